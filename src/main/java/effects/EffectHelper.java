package effects;

import app.effects.ColorCycleController;
import app.effects.EffectState;
import app.effects.FrameTimer;
import app.effects.SparkleTask;
import app.effects.StripeTask;
import app.mivavex.MivavexController;

import java.util.Timer;

/**
 * Runs the effect named by MivavexController.effectSelected on its own Timer; kind is kept as the
 * service passes it.
 */
public final class EffectHelper {
    /**
     * Static, so every helper shares it while each keeps its own timer. Any helper's stopEffect
     * clears it.
     */
    public static boolean effectEnabled;

    public final int kind;
    public Timer timer;

    public EffectHelper(int kind) {
        this.kind = kind;
    }

    /**
     * Ends a running effect first, then starts the selected one. Returns, and leaves in
     * effectEnabled, whether it started.
     */
    public final boolean startEffect() {
        // Cancels this helper's previous timer first, so its old effect never runs alongside the
        // new one.
        stopEffect();
        timer = new Timer();
        // A switch on a null string throws NullPointerException, so effectSelected must be set.
        String effect = MivavexController.effectSelected;
        switch (effect) {
            case "Rainbow swirl CW":
            case "Rainbow swirl CCW":
            case "RGB swirl CW":
            case "RGB swirl CCW": {
                ColorCycleController controller = new ColorCycleController(effect.startsWith("Rainbow") ? 0 : 1);
                controller.reverse = effect.endsWith("CCW");
                controller.span = 255;
                controller.rate = 30;
                controller.timer = timer;
                effectEnabled = controller.start();
                break;
            }
            case "Twinkle random":
            case "Running lights": {
                EffectState state = new EffectState();
                state.span = 255;
                state.count = 8;
                state.threshold = effect.equals("Twinkle random") ? 15 : 60;
                state.timer = timer;
                // Runs at once and then every 33 ms, about 30 frames a second.
                timer.schedule(effect.equals("Twinkle random") ? new SparkleTask(state) : new StripeTask(state), 0, 33);
                // Set without a check; the other branches take the result of start.
                effectEnabled = true;
                break;
            }
            case "Slow colors":
            case "Fast colors": {
                FrameTimer frameTimer = new FrameTimer();
                // The interval is duration / ledCount ms, so these stay at 1 ms or more for up to
                // 1000 LEDs.
                frameTimer.duration = effect.equals("Slow colors") ? 3000 : 1000;
                frameTimer.timer = timer;
                effectEnabled = frameTimer.start();
                break;
            }
            default:
                // An unknown name leaves the new timer with nothing scheduled; the next stopEffect
                // cancels it.
                effectEnabled = false;
                break;
        }
        return effectEnabled;
    }

    /**
     * Cancels the effect's timer and returns whether an effect was running.
     */
    public final boolean stopEffect() {
        boolean wasRunning = effectEnabled;
        // cancel stops future runs and purge drops the cancelled tasks. Nulling the field lets a
        // repeated call skip this.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        effectEnabled = false;
        // This is the shared flag, so it can report an effect started by another helper.
        return wasRunning;
    }
}
