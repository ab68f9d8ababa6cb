/*
 * Handles touches on the search field. The first release after the search was hidden clears that
 * flag and removes the navigation bar padding, and a release over the right-hand clear icon
 * empties the text.
 */
package com.jalmebex.sympla;

import android.view.MotionEvent;
import android.view.View;

class SearchClearTouchListener implements View.OnTouchListener {

    final ParticipantsActivity activity;

    SearchClearTouchListener(ParticipantsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP) &&
            activity.searchHidden) {
            activity.searchHidden = false;
            activity.removeNavigationBarPadding();
        }
        if (activity.searchInput.getCompoundDrawables()[2] == null) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        // For example, with width 400, right padding 10 and a 40-wide icon, a release at any x
        // above 350 clears the field.
        if (event.getX() > activity.searchInput.getWidth() - activity.searchInput
                .getPaddingRight() - activity.clearIcon.getIntrinsicWidth()) {
            activity.searchInput.setText("");
            activity.searchInput.setCompoundDrawables(null, null, null, null);
        }

        // Always returns false, so the field still receives the touch for focus and cursor
        // placement.
        return false;
    }

}
