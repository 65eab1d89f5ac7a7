package tasks;

import app.mivavex.MivavexController;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.util.AutoRepeatButton;
import com.zallaria.androidambiapp.common.views.MainActivity;

/**
 * Runnable posted to a view or handler; kind 4 treats target as AutoRepeatButton and repeats its
 * click, kind 5 treats target as MainActivity and applies changed settings.
 */
public final class RepeatTask implements Runnable {
    public final int kind;
    public final Object target;

    public RepeatTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every kind other than 4 takes the settings path, not only kind 5.
        switch (kind) {
            case 4: {
                // Each repeat comes a little sooner, down to minDelay, until the press ends.
                AutoRepeatButton button = (AutoRepeatButton) target;
                button.performClick();
                // Reposts before shortening, so each wait is the delay from before the step. For
                // example, 400 with step 50 and min 100 waits 400, 350, 300, down to 100 and then
                // stays there.
                button.postDelayed(this, button.currentDelay);
                button.currentDelay = Math.max(button.minDelay, button.currentDelay - button.delayStep);
                break;
            }
            default: {
                // Cleared before resources are released. target must be a MainActivity whose
                // service is set.
                AmbiAppService.screenOn = false;
                ((MainActivity) target).service.releaseResources();
                MivavexController.applyFrameSettings();
                AmbiAppService.applySmoothingSettings();
                break;
            }
        }
    }
}
