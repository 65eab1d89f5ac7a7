/*
 * Runnable that calls back into LedSettingsActivity: kind 0 reapplies its layout parameters and
 * any other kind rebuilds its LED map, so one class serves two separate tasks.
 */
package app.ui.listeners;

import com.zallaria.androidambiapp.common.views.LedSettingsActivity;

public final class LedSettingsUpdater implements Runnable {

    public final LedSettingsActivity activity;
    public final int kind;

    public LedSettingsUpdater(final LedSettingsActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                activity.applyLayoutParams();
                break;
            }
            default: {
                activity.buildLedMap();
                break;
            }
        }
    }
}
