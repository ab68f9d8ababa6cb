/*
 * Handles touches on the events search field. The first finger lift after the search was hidden
 * marks it shown again and removes the navigation bar padding. A lift over the right-hand clear
 * icon empties the text and drops the icon. It always returns false, so the field still receives
 * the touch for normal editing.
 */
package com.jalmebex.sympla;

import android.view.MotionEvent;
import android.view.View;

class ClearSearchTouchListener implements View.OnTouchListener {

    final EventsActivity activity;

    ClearSearchTouchListener(EventsActivity eventsActivity) {
        activity = eventsActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && activity.searchHidden) {
            activity.searchHidden = false;

            activity.removeNavigationBarPadding();
        }

        // Index 2 is the right compound drawable, which SearchTextWatcher2 sets only while text is
        // present, so without it there is nothing to clear.
        if (activity.searchText.getCompoundDrawables()[2] == null) {
            return false;
        }

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        // x greater than width - PaddingRight - IconWidth, so the touch hit the clear icon
        if (event.getX() > activity.searchText.getWidth() - activity.searchText.getPaddingRight() - activity.clearIcon.getIntrinsicWidth()) {
            activity.searchText.setText("");
            activity.searchText.setCompoundDrawables(null, null, null, null);
        }
        return false;
    }
}
