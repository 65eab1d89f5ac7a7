/*
 * Hands the bound AmbiAppService to whichever activity created this connection and clears it again
 * on disconnect. The kind value picks the activity class to cast to: 0 for BootHelperActivity, 1
 * for ColorSettingsActivity, 2 for MainActivity and any other value for ProjectionHelperActivity,
 * so kind and activity must match or the cast throws ClassCastException. Beyond storing the
 * service, the boot helper closes itself, the main screen refreshes its buttons and the projection
 * helper asks for screen capture.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import app.mivavex.service.ServiceBinder;
import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.BootHelperActivity;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

public final class AmbiServiceConnection implements ServiceConnection {

    public final int kind;
    public final Activity activity;

    public AmbiServiceConnection(final Activity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        switch (kind) {
            case 0: {
                // The binder is cast to ServiceBinder, and its service field gives the service
                // instance.
                final AmbiAppService ambiService = ((ServiceBinder) service).service;
                final BootHelperActivity bootActivity = ((BootHelperActivity) activity);
                bootActivity.service = ambiService;
                // Once the service is stored the boot helper has no further work here, so it
                // finishes; it also finishes on disconnect.
                bootActivity.finish();
                break;
            }
            case 1: {
                final AmbiAppService ambiService = ((ServiceBinder) service).service;
                ((ColorSettingsActivity) activity).service = ambiService;
                break;
            }
            case 2: {
                final AmbiAppService ambiService = ((ServiceBinder) service).service;
                final MainActivity mainActivity = ((MainActivity) activity);
                mainActivity.service = ambiService;
                // Buttons are refreshed only when the service reports it is already running;
                // otherwise they keep their current state.
                if (AmbiAppService.running) {
                    mainActivity.updateButtons();
                }
                break;
            }
            default: {
                final AmbiAppService ambiService = ((ServiceBinder) service).service;
                final ProjectionHelperActivity projectionActivity = ((ProjectionHelperActivity) activity);
                projectionActivity.service = ambiService;
                // Screen capture is requested only while the service runs and its projection
                // manager exists; the user's answer comes back to the helper's onActivityResult
                // tagged with projectionRequestCode.
                if (AmbiAppService.running) {
                    final MediaProjectionManager projectionManager = AmbiAppService.projectionManager;
                    if (projectionManager != null) {
                        projectionActivity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                                projectionActivity.projectionRequestCode);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // Each branch drops the activity's service reference so the activity does not keep using a
        // service whose connection is gone.
        switch (kind) {
            case 0: {
                final BootHelperActivity bootActivity = ((BootHelperActivity) activity);
                bootActivity.service = null;
                bootActivity.finish();
                break;
            }
            case 1: {
                ((ColorSettingsActivity) activity).service = null;
                break;
            }
            case 2: {
                ((MainActivity) activity).service = null;
                break;
            }
            default: {
                ((ProjectionHelperActivity) activity).service = null;
                break;
            }
        }
    }
}
