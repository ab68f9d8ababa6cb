/*
 * Runs the parent load and then scrolls the list to the last selection, for initial loads as well
 * as later ones.
 */
package com.jalmebex.sympla;

import com.jalmebex.sympla.api.ParticipantsDownloadResult;

class ParticipantsReloadTask extends ParticipantsLoadTask {

    ParticipantsReloadTask(ParticipantsActivity activity,
                           boolean initialLoad) {
        super(activity, initialLoad);
    }

    @Override
    protected void applyResult(ParticipantsDownloadResult result) {
        super.applyResult(result);
        activity.scrollListToLastSelection();
    }
}
