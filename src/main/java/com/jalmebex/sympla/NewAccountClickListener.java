/*
 * A click handler tied to one SymplaActivity: each click starts an ACTION_VIEW intent for the
 * new_account_url string resource, as LoginTest checks on lblNewAccount.
 */
package com.jalmebex.sympla;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import br.com.jalmebex.sympla.R;

/**
 * Opens the sign-up page in a browser.
 */
class NewAccountClickListener implements View.OnClickListener {

    final SymplaActivity activity;

    NewAccountClickListener(SymplaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.new_account_url))));
    }
}
