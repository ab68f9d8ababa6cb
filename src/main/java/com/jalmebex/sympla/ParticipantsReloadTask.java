package com.jalmebex.sympla;

import com.jalmebex.sympla.api.ParticipantsDownloadResult;

class ParticipantsReloadTask extends ParticipantsLoadTask {

    final ParticipantsActivity activity2;

    ParticipantsReloadTask(ParticipantsActivity activity2,
                           boolean initialLoad) {
        super(activity2, initialLoad);
        this.activity2 = activity2;
    }

    @Override
    protected void applyResult(ParticipantsDownloadResult result) {
        super.applyResult(result);
        activity2.scrollListToLastSelection2();
    }
}
