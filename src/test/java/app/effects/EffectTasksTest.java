package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import app.mivavex.MivavexController;

import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectTasksTest {

    /** A black strip of this many LEDs. */
    static void strip(int leds) {
        MivavexController.ledCount = leds;
        // Three ints per LED: red, green, blue.
        MivavexController.targetColors = new int[leds * 3];
        MivavexController.previousColors = new int[leds * 3];
    }

    /** The colour that an effect is fading LED i towards from black. */
    static int target(int i) {
        return Color.rgb(MivavexController.targetColors[i * 3], MivavexController.targetColors[i * 3 + 1], MivavexController.targetColors[i * 3 + 2]);
    }

    @Test
    public void colourCyclesStartOnStripsOfMoreLedsThanMilliseconds() {
        // 1000 ms over 1500 LEDs is under 1 ms per LED; start must still succeed.
        strip(1500);
        FrameTimer frameTimer = new FrameTimer();
        frameTimer.duration = 1000;
        frameTimer.timer = new Timer();
        assertTrue(frameTimer.start());
        frameTimer.stop();
    }

    @Test
    public void rainbowAndSpectrumWrapTheirHuesAtTheSpan() {
        strip(3);
        ColorCycleController controller = new ColorCycleController(0);
        controller.span = 90;
        controller.offset = 90;
        // LED 2: 60 + 90 wraps to 60, the start of the last third, which is blue
        new RainbowTask(controller).run();
        assertEquals(Color.rgb(0, 0, 25), target(2));

        // 255 / 12 = 21 steps a band: hue 253 lies past band 12 and takes its pink
        strip(1);
        controller.span = 255;
        controller.offset = 253;
        new RainbowTask(controller, (byte) 0).run();
        assertEquals(Color.rgb(25, 0, 12), target(0));
    }

    @Test
    public void sparkleWithOneBandLightsIt() {
        strip(2);
        EffectState state = new EffectState();
        state.span = 255;
        // A single band is the edge case; it must still get a colour.
        state.count = 1;
        SparkleTask task = new SparkleTask(state);
        task.run();
        // A nonzero entry means LED 0 was lit.
        assertNotEquals(0, task.colors[0]);
    }
}
