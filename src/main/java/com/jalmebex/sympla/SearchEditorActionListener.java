/*
 * Closes the soft keyboard when the search field's Go or Search action fires, but starts no search
 * itself.
 */
package com.jalmebex.sympla;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final ParticipantsActivity activity;

    SearchEditorActionListener(ParticipantsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_GO
            || actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm =
                    (InputMethodManager)activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    activity.searchInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Returning true for these actions consumes them, so no default editor behaviour runs;
            // any other action id is passed on as unhandled.
            handled = true;
        }
        return handled;
    }
}
