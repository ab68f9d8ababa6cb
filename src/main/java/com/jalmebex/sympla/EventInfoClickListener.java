/*
 * On each click, has the event-info activity prepare for an update, then starts a fresh
 * UpdateEventInfoTask bound to it.
 */
package com.jalmebex.sympla;

import android.view.View;

class EventInfoClickListener implements View.OnClickListener
{
	
	final EventInfoActivity activity;
	
	EventInfoClickListener(final EventInfoActivity eventInfoActivity) {
		activity = eventInfoActivity;
	}
	
	@Override
	public void onClick(View view) {
		activity.prepareUpdate();
		new UpdateEventInfoTask(activity).execute();
	}
	
}
