package app.mivavex.popup;

import android.os.Handler;
import android.widget.PopupWindow;

/**
 * A popup with an action that a touch inside it schedules on handler.
 */
public final class DropDownPopup {
    public PopupWindow popupWindow;
    public Handler handler;
    /**
     * Run by handler later, not at the moment of the touch.
     */
    public Runnable delayedAction;
}
