/*
 * Closes the delay option dialog and then stores the value for the chosen item through
 * DelayConfig.setDelay.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;

import com.jalmebex.common.settings.DelayConfig;

class DelayOptionClickListener implements DialogInterface.OnClickListener {

    final EventInfoActivity activity;

    DelayOptionClickListener(EventInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Items 0 to 8 step up by 500 from 3000, so item 4 gives 5000, while item 9 jumps to 8000.
        // Any other index, including negative button codes, leaves the stored delay unchanged.
        switch (which) {
            case 0:
                DelayConfig.setDelay(3000);
                break;
            case 1:
                DelayConfig.setDelay(3500);
                break;
            case 2:
                DelayConfig.setDelay(4000);
                break;
            case 3:
                DelayConfig.setDelay(4500);
                break;
            case 4:
                DelayConfig.setDelay(5000);
                break;
            case 5:
                DelayConfig.setDelay(5500);
                break;
            case 6:
                DelayConfig.setDelay(6000);
                break;
            case 7:
                DelayConfig.setDelay(6500);
                break;
            case 8:
                DelayConfig.setDelay(7000);
                break;
            case 9:
                DelayConfig.setDelay(8000);
                break;
            default:
                break;
        }
    }
}
