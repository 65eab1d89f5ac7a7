/*
 * Handles every button on the main screen, chosen by kind: 0 to 2 switch the mode through
 * MainActivity.setMode, 3 shuts down and leaves, 4 releases service resources, 5 stops output and
 * opens LED settings, 6 opens color settings and any other kind opens the web screen. Each service
 * call is guarded by a null check because the activity's service field is null until the binding
 * connects and again after it drops.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;
import com.zallaria.androidambiapp.common.views.LedSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.WebActivity;

public final class MainClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MainClickListener(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0: {
                MainActivity.setMode(activity, 0);
                break;
            }
            case 1: {
                MainActivity.setMode(activity, 1);
                break;
            }
            case 2: {
                MainActivity.setMode(activity, 2);
                break;
            }
            case 3: {
                // Any exception while stopping is printed and swallowed, so finishAndRemoveTask
                // still runs and the task is closed either way.
                try {
                    if (activity.service != null) {
                        activity.service.stopProjection();
                        activity.service.stopSelf();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                activity.finishAndRemoveTask();
                break;
            }
            case 4: {
                if (activity.service != null) {
                    activity.service.releaseResources();
                }
                break;
            }
            case 5: {
                if (activity.service != null) {
                    // Projection, USB and UDP output are stopped before the LED settings open, but
                    // only when a service is bound; without one the screen opens anyway.
                    activity.service.stopProjection();
                    activity.service.usbConnectionManager.disconnect();
                    AmbiAppService.udpConnection.stopReceiving();
                }
                final Intent ledSettingsIntent = new Intent(activity, LedSettingsActivity.class);
                // NEW_TASK together with REORDER_TO_FRONT brings an existing instance of the
                // target activity forward instead of stacking another copy.
                ledSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ledSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(ledSettingsIntent);
                break;
            }
            case 6: {
                final Intent colorSettingsIntent = new Intent(activity, ColorSettingsActivity.class);
                colorSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                colorSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(colorSettingsIntent);
                break;
            }
            default: {
                final Intent webIntent = new Intent(activity, WebActivity.class);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(webIntent);
                break;
            }
        }
    }
}
