package com.jalmebex.sympla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ParticipantsSyncReceiver extends BroadcastReceiver {
    final ParticipantsActivity activity;

    ParticipantsSyncReceiver(ParticipantsActivity participantsActivity) {
        activity = participantsActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only records that the broadcast arrived. Acting on it is left to whatever reads
        // needsAdapterRefresh.
        activity.needsAdapterRefresh = true;
    }
}
