/*
 * Keeps the activity's pending filter set in step with one checkbox. Checking adds the box's label
 * and unchecking removes it, under the shared lock, and repeating either has no further effect on
 * the set.
 */
package com.jalmebex.sympla;

import android.widget.CompoundButton;

class FilterCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final FilterCheckboxAdapter adapter;

    FilterCheckedChangeListener(FilterCheckboxAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean isChecked) {
        String checkText = box.getText().toString();
        synchronized (adapter.activity.lock) {
            if (isChecked) {
                adapter.activity.savedFilters.add(checkText);
            } else {
                adapter.activity.savedFilters.remove(checkText);
            }
        }
    }
}
