package com.jalmebex.sympla;

import android.view.MotionEvent;
import android.view.View;

class SearchClearTouchListener implements View.OnTouchListener {

    final ParticipantsActivity activity;

    SearchClearTouchListener(ParticipantsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP) &&
            activity.firstSearchTouch) {
            activity.firstSearchTouch = false;
            activity.onFirstSearchTouch();
        }
        if (activity.searchField.getCompoundDrawables()[2] == null) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        if (event.getX() > activity.searchField.getWidth() - activity.searchField
                .getPaddingRight() - activity.clearSearchDrawable.getIntrinsicWidth()) {
            activity.searchField.setText("");
            activity.searchField.setCompoundDrawables(null, null, null, null);
        }

        return false;
    }

}
