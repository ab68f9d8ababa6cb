/*
 * Handles the Done key on the login form by hiding the soft keyboard and, when both fields hold
 * text, starting login.
 */
package com.jalmebex.sympla;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class LoginEditorActionListener implements TextView.OnEditorActionListener {

    final SymplaActivity activity;

    LoginEditorActionListener(SymplaActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm =
                    (InputMethodManager)activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    activity.passwordInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Username and password must be non-empty.
            if (!activity.emailInput.getText().toString().equals("") &&
                    !activity.passwordInput.getText().toString().equals("")) {
                activity.login();
            }
            // Done counts as handled even when a field is empty, so no default editor action
            // follows. Any other action id returns false and is left to the default handling.
            handled = true;
        }
        return handled;
    }

}
