/*
 * Hides the on-screen keyboard through the activity whenever the view it is attached to is
 * clicked.
 */
package com.jalmebex.sympla;

import android.view.View;

class SymplaButtonClickListener implements View.OnClickListener {

    final SymplaActivity activity;

    SymplaButtonClickListener(SymplaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
    }
}
