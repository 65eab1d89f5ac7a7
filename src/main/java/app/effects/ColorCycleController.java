/*
 * Holds the speed, span, direction and scrolling offset shared with RainbowTask, and schedules one
 * on the caller's Timer: mode 0 builds the rainbow task and any other mode the spectrum task. The
 * caller must assign timer before start. Each tick of the task advances offset. stop cancels the
 * timer, drops it and resets offset, so a new Timer must be assigned before starting again.
 */
package app.effects;

import java.util.Timer;

/**
 * Runs the rainbow (mode 0) or spectrum (any other mode) color cycle task on a timer.
 */
public final class ColorCycleController {
    /**
     * Ticks per second: the period is 1000 / rate ms, so 20 gives 50 ms; 0 throws
     * ArithmeticException and above 1000 gives a 0 ms period that Timer rejects, both making start
     * return false.
     */
    public int rate; //effect speed
    public boolean reverse;
    public int offset; //effect offset
    public int span; //effect span
    public Timer timer;
    public final int mode;

    public ColorCycleController(int mode) {
        this.mode = mode;
    }

    public final boolean start() {
        switch (this.mode) {
            case 0: {
                boolean success = false;
                try {
                    // Any failure, including a null timer, is caught and reported as false.
                    this.timer.schedule(new RainbowTask(this), 0, 1000 / this.rate);
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }
            default: {
                boolean success = false;
                try {
                    this.timer.schedule(new RainbowTask(this, (byte) 0), 0, 1000 / this.rate);
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }
        }
    }

    public final boolean stop() {
        switch (this.mode) {
            case 0: {
                boolean success = false;
                try {
                    this.timer.cancel();
                    this.timer.purge();
                    // A cancelled Timer accepts no new tasks, so it is dropped here and a fresh
                    // one is needed before the next start.
                    this.timer = null;
                    // The next run begins again with the unshifted pattern.
                    this.offset = 0;
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }
            default: {
                boolean success = false;
                try {
                    this.timer.cancel();
                    this.timer.purge();
                    this.timer = null;
                    this.offset = 0;
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }
        }
    }
}
