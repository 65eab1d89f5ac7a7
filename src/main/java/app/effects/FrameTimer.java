package app.effects;

import java.util.Timer;

import app.mivavex.MivavexController;
import app.mivavex.service.LedUpdateTask;

/**
 * Schedules a LedUpdateTask at an interval derived from the duration and the LED count.
 */
public final class FrameTimer {
    public float interval;
    public float duration;
    public Timer timer;
    public int step;
    public final boolean start() {
        boolean success = false;
        try {
            // Interval is the duration split across LEDs, in the float units passed to Timer as
            // milliseconds.
            this.interval = this.duration / ((float) MivavexController.ledCount);

            // Double the interval until it reaches at least 1 ms, the shortest period Timer takes.
            // A duration of 0 stays at 0, which Timer rejects, so start returns false.
            while (this.interval > 0f && this.interval < 1.0f) {
                this.interval = this.interval * 2.0f;
            }

            this.step = 0;
            this.timer.schedule(new LedUpdateTask(1, this), 0, (long) this.interval);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
    public final boolean stop() {
        boolean success = false;
        try {
            // After stop the timer is null, so start needs a new Timer set first.
            timer.cancel();
            timer.purge();
            timer = null;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

}
