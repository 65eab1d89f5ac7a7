package app.ui.listeners;

import android.view.View;

import com.zallaria.androidambiapp.common.AmbiAppService;

/**
 * Starts udpConnection for kind 0 and stops it for any other kind; it works on the static service
 * state, so no activity reference is kept.
 */
public final class AmbiModeClickListener implements View.OnClickListener {

    public final int kind;

    public AmbiModeClickListener(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0: {
                AmbiAppService.udpConnection.startReceiving();
                break;
            }
            default: {
                AmbiAppService.udpConnection.stopReceiving();
                break;
            }
        }
    }
}
