/*
 * Handles touches for two kinds of target. For an auto-repeat button, a press clicks once and
 * starts the button's repeat task. A release or cancel stops it and, for the listed LED count
 * buttons, sends the settings broadcast. For a drop-down popup, a press inside the showing popup's
 * width and height schedules the popup's delayed action after 250 ms, and a release removes it.
 */
package app.mivavex;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.util.AutoRepeatButton;

import app.mivavex.popup.DropDownPopup;

public final class ControlTouchListener implements View.OnTouchListener {
    // 0: target is an AutoRepeatButton, otherwise a DropDownPopup
    public final int kind;
    public final Object target;

    public ControlTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 0: {
                int action = event.getAction();
                AutoRepeatButton button = (AutoRepeatButton) target;
                if (action == MotionEvent.ACTION_DOWN) {
                    // Cancels any queued repeat before scheduling, so repeated down events never
                    // stack tasks.
                    button.removeCallbacks(button.repeatTask);
                    button.performClick();
                    button.currentDelay = button.repeatDelay;
                    button.postDelayed(button.repeatTask, button.initialDelay);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    button.removeCallbacks(button.repeatTask);
                    // Releasing one of the LED count buttons announces the changed settings
                    if (v.getId() == R.id.buttonUnderlight || v.getId() == R.id.buttonUnderlightLeft || v.getId() == R.id.buttonUnderlightRight
                            || v.getId() == R.id.buttonAboveUnderlight || v.getId() == R.id.buttonAboveLeft || v.getId() == R.id.buttonAboveRight
                            || v.getId() == R.id.buttonRightAboveLeft || v.getId() == R.id.buttonRightAboveRight
                            || v.getId() == R.id.buttonLeftAboveLeft || v.getId() == R.id.buttonLeftAboveRight) {
                        Intent intent = new Intent("com.zallaria.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED");
                        button.context.sendBroadcast(intent);
                    }
                }
                // Button touches are always consumed, so the view's own touch handling doesn't run
                // on top of the performClick above.
                return true;
            }
            default: {
                int action = event.getAction();
                // The coordinates are relative to the view that received the touch, and they are
                // checked against the popup's size below.
                int x = (int) event.getX();
                int y = (int) event.getY();
                DropDownPopup holder = (DropDownPopup) target;
                if (action == MotionEvent.ACTION_DOWN) {
                    PopupWindow popupWindow = holder.popupWindow;
                    if (popupWindow != null && popupWindow.isShowing() && x >= 0 && x < holder.popupWindow.getWidth() && y >= 0 && y < holder.popupWindow.getHeight()) {
                        // A press held 250 ms inside the popup runs delayedAction, unless a
                        // release removes it first.
                        holder.handler.postDelayed(holder.delayedAction, 250L);
                    }
                }
                if (action == MotionEvent.ACTION_UP) {
                    holder.handler.removeCallbacks(holder.delayedAction);
                }
                // Returns false, so the touched view still handles the event normally.
                return false;
            }
        }
    }
}
