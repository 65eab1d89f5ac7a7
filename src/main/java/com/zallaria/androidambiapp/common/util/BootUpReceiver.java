/*
 * Broadcast receiver that opens the boot helper activity in a new task, using the application
 * context, whichever action it is handed.
 */
package com.zallaria.androidambiapp.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallaria.androidambiapp.common.views.BootHelperActivity;

//Receiver for ambiapp auto restart on device boot
public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        }
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        }
        if(intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
        }
        if(intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
        }
        //The helper activity is launched for every received action
        Intent launchIntent = new Intent(context.getApplicationContext(), BootHelperActivity.class);
        // Android expects FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an activity, as the application context here is; without the flag the launch can
        // fail.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(launchIntent);
    }
}
