package com.jalmebex.sympla;

import android.widget.CompoundButton;

class FilterCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final FilterCheckboxAdapter adapter;

    FilterCheckedChangeListener(FilterCheckboxAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean isChecked) {
        String checkText = box.getText().toString();
        synchronized (adapter.activity.filterLock) {
            if (isChecked) {
                adapter.activity.tempFilters.add(checkText);
            } else {
                adapter.activity.tempFilters.remove(checkText);
            }
        }
    }
}
