package app.effects;

import java.util.Timer;

/**
 * State for the sparkle and stripe effect animations.
 */
public final class EffectState {
    /**
     * Shared by SparkleTask; counter runs 0..threshold, then resets.
     */
    public int mode;
    public int counter;
    public int threshold;
    public int count; //effect count
    public int span; //effect span
    public boolean reverse;
    public int offset; //effect offset
    public Timer timer;
}
