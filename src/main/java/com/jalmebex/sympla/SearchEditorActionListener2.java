/*
 * Handles the keyboard's Go and Search actions on the search field by hiding the soft keyboard. No
 * search is started here, because the list is already filtered as the text changes.
 */
package com.jalmebex.sympla;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SearchEditorActionListener2 implements TextView.OnEditorActionListener {

    final EventsActivity activity;

    SearchEditorActionListener2(EventsActivity eventsActivity) {
        this.activity = eventsActivity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEARCH) {

            // hides the soft keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    activity.searchText.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            // Returning true consumes the action; any other action id returns false, so the
            // field's default handling still runs.
            handled = true;
        }
        return handled;
    }
}
