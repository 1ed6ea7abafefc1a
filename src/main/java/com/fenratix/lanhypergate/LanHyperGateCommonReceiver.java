/*
 * Starts the background service on any broadcast this receiver gets, whatever the intent's action
 * or contents.
 */
package com.fenratix.lanhypergate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LanHyperGateCommonReceiver extends BroadcastReceiver {
    public LanHyperGateCommonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LanHyperGateService.start(context);
    }
}
