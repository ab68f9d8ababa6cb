/*
 * Closes the given cursor when the dialog it is attached to is dismissed, so the cursor lives
 * exactly as long as that dialog; the activity reference is only stored.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;
import android.database.Cursor;

class CursorCloseOnDismissListener implements DialogInterface.OnDismissListener {
    final ParticipantsActivity activity;
    final Cursor cursor;

    CursorCloseOnDismissListener(ParticipantsActivity participantsActivity, Cursor cursor) {
        activity = participantsActivity;
        this.cursor = cursor;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cursor.close();
    }
}
