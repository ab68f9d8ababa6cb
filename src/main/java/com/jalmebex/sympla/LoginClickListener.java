/*
 * Forwards a click on its view straight to the activity's login method, without checking the
 * fields.
 */
package com.jalmebex.sympla;

import android.view.View;

public class LoginClickListener implements View.OnClickListener {
    
    final SymplaActivity activity;
    
    public LoginClickListener(SymplaActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(View v) {
        activity.login();
    }

}
