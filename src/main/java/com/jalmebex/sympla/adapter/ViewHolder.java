package com.jalmebex.sympla.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of a participant list item so they are looked up only once per inflated view.
 */
class ViewHolder {

    /**
     * Filled once in newView and read by bindView through the item view's tag.
     */
    public TextView participantName;
    public TextView ticketName;
    public Button checkInButton;
    public Button removeButton;
    public ImageView cancelButton;
    public ImageView checkIcon;
}
