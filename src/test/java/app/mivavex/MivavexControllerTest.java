/*
 * Checks MivavexController's static settings and output under Robolectric: settings saved as
 * preference strings go in through load(). The tests then cover the frame header, byte order and
 * output delay queue, the gamma and balance tables, the smoothing factors, the LED region table
 * and the black border detector. Each test reads and sets the controller's static fields directly,
 * so values left by one load() stay until the next recomputation.
 */
package app.mivavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zallaria.androidambiapp.common.AmbiAppService;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivavexControllerTest {

    /** Loads these settings as the service does when it starts. */
    static void load(String... keysAndValues) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.zallaria.androidambiapp_preferences", 0).edit();
        // Arguments are taken as key, value pairs; an odd count would index past the end and
        // throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // commit writes synchronously, so the settings are stored before the controller is built.
        editor.commit();
        // The instance itself is dropped; after constructing it, the frame settings and the tables
        // are recomputed in this order so each test starts from the saved values.
        new MivavexController(RuntimeEnvironment.getApplication());
        MivavexController.applyFrameSettings();
        MivavexController.computeBalanceTables();
        MivavexController.computeGammaTables();
        MivavexController.applyBlackLevel();
    }

    @Test
    public void framesFollowTheByteOrderTheHeaderAndTheDelay() {
        load("led_stripe_horizontal_leds_count", "100", "led_stripe_vertical_leds_count", "60",
                "led_stripe_bottom_gap_leds_count", "20", "display_frame_delay", "2 Frames");
        // 100 * 2 + 60 * 2 - 20 = 300 LEDs: 299 is 0x012B, and 0x01 ^ 0x2B ^ 0x55 = 0x7F
        assertEquals(300, MivavexController.ledCount);
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x01, 0x2B, 0x7F}, MivavexController.frameHeader);

        // Red over green over blue in, so each byte's rank tells its channel
        MivavexController.outputColors[0] = 255;
        // Blue is left at 0, so the three channels are strictly 255, 128 and 0 whatever order they
        // are sent in.
        MivavexController.outputColors[1] = 128;
        String[] orders = {"RGB", "RBG", "GRB", "BGR", "BRG", "GBR"};
        byte[][] frames = new byte[orders.length][];
        for (int i = 0; i < orders.length; i++) {
            MivavexController.rgbByteOrder = orders[i];
            if (i < 2) {
                // Two frames are held back before the first one is released
                assertThrows(BufferUnderflowException.class, MivavexController::buildOutputFrame);
                // Each frame is read straight from the queue's backing array, where the ith build
                // is expected to sit in slot i.
                frames[i] = (byte[]) ((Object[]) MivavexController.frameQueue.elements)[i];
            } else {
                // With a two-frame delay, build i returns the very array queued at build i - 2, so
                // frames leave in order and are not copied.
                assertSame(frames[i - 2], MivavexController.buildOutputFrame());
                frames[i] = (byte[]) ((Object[]) MivavexController.frameQueue.elements)[i];
            }
        }
        for (int i = 0; i < orders.length; i++) {
            // Six header bytes precede LED 0 and indexOf gives each channel's place, so for GRB
            // red is byte 7, green byte 6 and blue byte 8.
            int red = frames[i][6 + orders[i].indexOf('R')] & 0xFF;
            int green = frames[i][6 + orders[i].indexOf('G')] & 0xFF;
            int blue = frames[i][6 + orders[i].indexOf('B')] & 0xFF;
            assertTrue(orders[i], red > green && green > blue);
            assertEquals(6 + 300 * 3, frames[i].length);
        }
    }

    @Test
    public void gammaAndBalanceTablesAreFlatOnlyAtNeutral() {
        load();
        // Gamma 64 is the default exponent 1 / 0.768; balance 64 adds nothing
        assertEquals(103, MivavexController.redGammaTable[128]);
        // At the default gamma, full input maps to full output.
        assertEquals(255, MivavexController.redGammaTable[255]);
        assertEquals(0, MivavexController.redBalanceTable[255]);

        // Only red gamma changes, so green keeps the default 103 at input 128.
        MivavexController.redGamma = 83;
        MivavexController.greenBalance = 80;
        MivavexController.blueBalance = 48;
        MivavexController.computeGammaTables();
        MivavexController.computeBalanceTables();
        assertEquals(127, MivavexController.redGammaTable[128]);
        assertEquals(103, MivavexController.greenGammaTable[128]);
        // Green balance 80 is 16 above neutral 64 and adds 64 at input 255 but 32 at 128, so the
        // offset grows with the input; blue at 48, 16 below, subtracts 64 at 255.
        assertEquals(64, MivavexController.greenBalanceTable[255]);
        assertEquals(32, MivavexController.greenBalanceTable[128]);
        assertEquals(-64, MivavexController.blueBalanceTable[255]);
        // Red balance, left at neutral, still adds nothing.
        assertEquals(0, MivavexController.redBalanceTable[255]);
    }

    @Test
    public void smoothingLevelsScaleWithTheFrameRate() {
        load("display_frame_rate", "30 FPS");
        // Every level but DISABLED is the frame rate over a multiple of 250, e.g. NORMAL at 30 FPS
        // gives 30 / 750 = 0.04; DISABLED stays at 1.
        float[] expected = {1.0f, 30 / 250f, 30 / 500f, 30 / 750f, 30 / 1000f, 30 / 1250f};
        String[] levels = {"DISABLED", "LOWEST", "LOW", "NORMAL", "HIGH", "HIGHEST"};
        for (int i = 0; i < levels.length; i++) {
            MivavexController.colorSmoothLevel = levels[i];
            AmbiAppService.applySmoothingSettings();
            assertEquals(levels[i], expected[i], AmbiAppService.colorSmoothingValue, 1e-6);
            // Smoothing is on for every level except DISABLED.
            assertEquals(levels[i], i > 0, AmbiAppService.smoothingEnabled);
        }
    }

    /** The LED index each row of the region table was made for, in frame order. */
    static int[] ledOrder() {
        int[] order = new int[MivavexController.ledTable.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = MivavexController.ledTable[i][0];
        }
        return order;
    }

    @Test
    public void regionTableLeavesOutTheGapThenTurnsByTheOffsetAndReversesForCcw() {
        // 4 LEDs on top and bottom and 2 on each side, less a gap of 2, gives 10 LEDs; offset 0
        // keeps LED 0 first.
        load("led_stripe_horizontal_leds_count", "4", "led_stripe_vertical_leds_count", "2",
                "led_stripe_bottom_gap_leds_count", "2", "led_stripe_1st_led_offset", "0");
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, ledOrder());
        int[][] table = MivavexController.ledTable;
        // Top left to right, right top down, bottom right to left without its middle two, left bottom up
        assertEquals(0, table[0][1]);
        assertTrue(table[3][2] == MivavexController.horizontalSamples && table[3][3] == 0);
        assertTrue(table[4][3] < table[5][3] && table[4][6] == 1);
        // The bottom keeps 2 of its 4 LEDs, one at each outer quarter: LED 6 starts at three
        // quarters of the width and LED 7 ends within the first quarter.
        assertTrue(table[6][1] >= MivavexController.horizontalSamples * 3 / 4 && table[7][2] <= MivavexController.horizontalSamples / 4);
        assertTrue(table[8][3] > table[9][3] && table[9][1] == 0 && table[9][6] == 3);

        load("led_stripe_1st_led_offset", "1");
        // Offset 1 moves every LED one place earlier, so LED 1 comes first and LED 0 last.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0}, ledOrder());
        load("led_stripe_1st_led_offset", "-1");
        assertArrayEquals(new int[]{9, 0, 1, 2, 3, 4, 5, 6, 7, 8}, ledOrder());
        load("led_stripe_1st_led_offset", "1", "led_stripe_direction", "CCW");
        // CCW reverses the offset order 1, 2, ..., 9, 0 into 0, 9, 8, ..., 1.
        assertArrayEquals(new int[]{0, 9, 8, 7, 6, 5, 4, 3, 2, 1}, ledOrder());
    }

    /** A 30 x 30 RGBA frame of one grey with black bars of the given height above and below. */
    static ByteBuffer frame(int grey, int bars) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(30 * 30 * 4);
        for (int y = 0; y < 30; y++) {
            // Rows inside the top and bottom bars are black; the alpha byte is always 255.
            byte value = (byte) (y < bars || y >= 30 - bars ? 0 : grey);
            for (int x = 0; x < 30; x++) {
                buffer.put(new byte[]{value, value, value, (byte) 255});
            }
        }
        return buffer;
    }

    static void detect(ByteBuffer frame, int times) {
        for (int i = 0; i < times; i++) {
            // Width and height 30, a row stride of 30 * 4 = 120 bytes and 4 bytes per pixel,
            // matching the frames built by frame().
            MivavexController.detectBorders(frame, 30, 30, 30 * 4, 4);
        }
    }

    @Test
    public void blackBordersAreFoundAtTheBlackLevelAndOnlyAdoptedWhenSteady() {
        load();
        assertTrue(MivavexController.blackLevelEnabled);
        assertEquals(15, MivavexController.blackLevel);
        // Detector state is cleared so positions found under an earlier load() do not carry over.
        MivavexController.pendingPosition = null;
        MivavexController.stablePosition = null;
        MivavexController.unstableCount = 0;

        detect(frame(100, 4), 120);
        assertNull(MivavexController.stablePosition);
        // The 121st identical frame is the first to adopt the 4-row bars.
        detect(frame(100, 4), 1);
        assertEquals(new BorderObject(0, 4), MivavexController.stablePosition);
        detect(frame(100, 4), 1);

        // A new known position waits for 121 differing frames, then 300 steady ones
        detect(frame(100, 0), 121 + 299);
        // 121 + 299 = 420 frames are one short of the 121 + 300 = 421 needed.
        assertEquals(new BorderObject(0, 4), MivavexController.stablePosition);
        detect(frame(100, 0), 1);
        assertEquals(new BorderObject(0, 0), MivavexController.stablePosition);

        // Grey 10 is below level 15, so the whole frame is border: no position is known
        detect(frame(10, 0), 121 + 120);
        assertFalse(MivavexController.stablePosition.known);
        MivavexController.blackBorderDetection = "Black Level 3";
        MivavexController.applyBlackLevel();
        // After the change grey 10 is no longer taken as border, and 121 frames settle on no bars.
        detect(frame(10, 0), 121);
        assertEquals(new BorderObject(0, 0), MivavexController.stablePosition);
        // Two positions whose indexes hash alike are still told apart
        assertNotEquals(new BorderObject(0, 40), new BorderObject(1, 9));
    }
}
