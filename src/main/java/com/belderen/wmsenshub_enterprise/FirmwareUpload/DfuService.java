/*
 * Adapts the Nordic DFU base service to this app by naming the activity that opens when the user
 * taps one of its notifications.
 */
package com.belderen.wmsenshub_enterprise.FirmwareUpload;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import firmware.update.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    /**
     * Returns the class launched from a tapped DFU notification.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
