/*
 * Gives an auto-repeat button press-and-hold behaviour for the D-pad center key, as
 * ControlTouchListener does for touch. Key down clicks once and schedules the button's repeat task
 * after its initial delay. Key up cancels the task. Releasing one of the listed LED count buttons
 * also sends a settings-changed broadcast through the button's context.
 */
package app.mivavex;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.util.AutoRepeatButton;

public final class AutoRepeatKeyListener implements View.OnKeyListener {
    public final AutoRepeatButton button;

    public AutoRepeatKeyListener(AutoRepeatButton button) {
        this.button = button;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Cancels any pending repeat first, so a second down event never leaves two repeat
            // tasks queued.
            button.removeCallbacks(button.repeatTask);
            button.performClick();
            // The interval is reset to repeatDelay on every press, before the first delayed run.
            button.currentDelay = button.repeatDelay;
            button.postDelayed(button.repeatTask, button.initialDelay);
            return true;
        }
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            button.removeCallbacks(button.repeatTask);
            // Releasing one of the LED count buttons announces the changed settings
            if (v.getId() == R.id.buttonUnderlight || v.getId() == R.id.buttonUnderlightLeft || v.getId() == R.id.buttonUnderlightRight
                    || v.getId() == R.id.buttonAboveUnderlight || v.getId() == R.id.buttonAboveLeft || v.getId() == R.id.buttonAboveRight
                    || v.getId() == R.id.buttonRightAboveLeft || v.getId() == R.id.buttonRightAboveRight
                    || v.getId() == R.id.buttonLeftAboveLeft || v.getId() == R.id.buttonLeftAboveRight) {
                Intent intent = new Intent("com.zallaria.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED");
                button.context.sendBroadcast(intent);
            }
            return true;
        }
        // Other keys and actions return false, so the view's default key handling still gets them.
        return false;
    }
}
