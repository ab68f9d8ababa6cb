/*
 * Shows the help screen with the app version and HTML help texts. A send-log button stays hidden
 * until the user taps the screen three times within a short span.
 */
package com.jalmebex.sympla;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

public class HelpActivity extends ParentActivity {
	

@Override
protected void reload() {
	super.reload();
}

private int clickCount = 0;
private long lastClickTime = 0;

	@Override
	protected View getContentView() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		
		// Stays empty if the package lookup fails, so the label then gets only a trailing space.
		String version="";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView lblVersion = (TextView)findViewById(R.id.lblVersion);
		lblVersion.append(" " + version);

		TextView lblHelp02 = (TextView)findViewById(R.id.lblHelp02);
		lblHelp02.setText(Html.fromHtml(getString(R.string.help02)));

		TextView lblHelp07 = (TextView)findViewById(R.id.lblHelp07);
		lblHelp07.setText(Html.fromHtml(getString(R.string.help07)));
		// Only this text gets link handling, so only its links respond to taps.
		lblHelp07.setMovementMethod(LinkMovementMethod.getInstance());

		Button btnSendLog = (Button)findViewById(R.id.buttonSendLog);
		btnSendLog.setOnClickListener(new SendLogClickListener(this));
		btnSendLog.setVisibility(View.GONE);

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Only finger-up events count and are consumed; every other action returns false.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			long clickTime = System.currentTimeMillis();
			// The 3000 ms window runs from the first tap of a series, not from the previous tap.
			// Taps at 0, 1000 and 2500 ms reach 3, but a tap at 3500 ms starts a new series at 1.
			if ((lastClickTime != 0) && ((clickTime-lastClickTime) <= 3000L) ) {
				this.clickCount +=1;
			} else {
				this.lastClickTime = clickTime;
				this.clickCount = 1;
			}
			// three touches within the time span reveal the send log button
			if (this.clickCount==3) {
				// The count restarts at 1 while lastClickTime is kept, so two more taps inside the
				// same window count to 3 again.
				this.clickCount = 1;
				Button send = (Button)findViewById(R.id.buttonSendLog);
				send.setVisibility(View.VISIBLE);
				send.requestFocus();
			}
			result = true;
		}
		return result;
	}

}
