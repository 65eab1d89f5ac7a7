/*
 * Tests the LED settings screen: held buttons that repeat, the bounds of the counts, depths and
 * first LED offset, list selectors that wrap, and the preview map of LED numbers. It also checks
 * that leaving the screen sends SETTINGS_CHANGED so the main screen rebuilds the strip. Most tests
 * save settings first and open the screen from a started app with openLedSettings. The first test
 * also drives a connected board to check the new frame's length and header.
 */
package com.zallaria.androidambiapp.common.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mivavex.MivavexController;

import com.zallaria.androidambiapp.AppHost;
import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.util.AutoRepeatButton;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedSettingsTest extends AppHost {

    /**
     * Moves the main looper's clock forward, so delayed repeat clicks run without real waiting.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(LedSettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(LedSettingsActivity screen, int id, int times) {
        for (int i = 0; i < times; i++) {
            screen.findViewById(id).performClick();
        }
    }

    /** Saves these LED settings, then opens LED settings from the main screen. */
    LedSettingsActivity openLedSettings(String... keysAndValues) {
        // Arguments come in key, value pairs; each pair is saved before the app starts so the
        // screen reads it.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            MivavexController.saveString(keysAndValues[i], keysAndValues[i + 1], prefs());
        }
        startApp();
        main.get().ledSettingsButton.performClick();
        // The main screen is paused, as it would be when another screen opens over it.
        main.pause();
        LedSettingsActivity screen = Robolectric.buildActivity(LedSettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    @Test
    public void heldButtonsChangeTheStripAndBackAppliesItOnTheMainScreen() throws Exception {
        MivavexController.saveInt("last_work_mode_int", 0, prefs());
        MainActivity activity = startConnected();
        activity.ledSettingsButton.performClick();
        // Opening LED settings stops the UDP listener and the colour; the wait for the port lets
        // the main screen listen again after Back.
        assertFalse(AmbiAppService.udpConnection.running);
        assertFalse(AmbiAppService.colorActive);
        waitForUdpPortFree();
        main.pause();
        LedSettingsActivity screen = Robolectric.buildActivity(LedSettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Held by touch: one click at once, one after 500 ms, then every 200 ms, ever sooner
        AutoRepeatButton plus = screen.findViewById(R.id.horizontalLedsPlus);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Down at 0 ms and up at 600 ms gives clicks at 0 and 500 ms, two steps up; the next idle
        // shows that no click comes after the release.
        idleFor(600);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(1000);
        assertEquals("37", text(screen, R.id.horizontalLedsEdit));
        AutoRepeatButton verticalPlus = screen.findViewById(R.id.verticalLedsPlus);
        // A held DPAD_CENTER key repeats as a touch does, and after 900 ms the repeat delay has
        // shrunk below its starting value.
        verticalPlus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        idleFor(900);
        verticalPlus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idleFor(1000);
        assertEquals("22", text(screen, R.id.verticalLedsEdit));
        assertTrue(verticalPlus.currentDelay < verticalPlus.repeatDelay);

        // 37 * 2 + 22 * 2 = 118 LEDs: 117 is 0x75, and 0x75 ^ 0x55 = 0x20
        assertEquals("118", text(screen, R.id.ledCountEdit));
        // The header field shows, in hex, the same six bytes that the frame starts with at the end
        // of this test.
        assertEquals("416461007520", text(screen, R.id.ambiHeaderEdit));
        assertEquals("37", prefs().getString("led_stripe_horizontal_leds_count", null));
        assertEquals("22", prefs().getString("led_stripe_vertical_leds_count", null));

        // Back broadcasts SETTINGS_CHANGED; the main screen applies it once it resumes and its
        // delayed work has run.
        screen.onBackPressed();
        assertTrue(sent("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED"));
        main.resume();
        idle();
        idleFor(500);
        assertEquals(118, MivavexController.ledCount);
        announceUntil("the strip did not come back", () -> AmbiAppService.serviceEnabled && AmbiAppService.colorActive);
        // Only a frame of 6 + 118 × 3 = 360 bytes shows the new count.
        byte[] frame = board.frameWhere(f -> f.length == 6 + 118 * 3);
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x00, 0x75, 0x20}, Arrays.copyOf(frame, 6));
    }

    @Test
    public void aCancelledTouchStopsTheRepeat() {
        // The app was never connected here, so the buttons are shown to work without a board.
        LedSettingsActivity screen = openLedSettings();
        AutoRepeatButton plus = screen.findViewById(R.id.horizontalLedsPlus);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(600);
        // A scrolling parent takes the gesture over
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        idleFor(1000);
        // The same two clicks come as in a touch held for 600 ms, and none follow the cancel.
        assertEquals("37", text(screen, R.id.horizontalLedsEdit));
    }

    @Test
    public void countsAndDepthsStopAtTheirUpperBounds() {
        LedSettingsActivity screen = openLedSettings("led_stripe_horizontal_leds_count", "250",
                "led_stripe_vertical_leds_count", "150",
                "image_region_horizontal_depth", "50",
                "image_region_vertical_depth", "1");

        // One step past each bound leaves every value where it was.
        click(screen, R.id.horizontalLedsPlus, 1);
        click(screen, R.id.verticalLedsPlus, 1);
        click(screen, R.id.horizontalDepthMinus, 1);
        click(screen, R.id.verticalDepthPlus, 1);
        assertEquals("250", text(screen, R.id.horizontalLedsEdit));
        assertEquals("150", text(screen, R.id.verticalLedsEdit));
        assertEquals("50", text(screen, R.id.horizontalDepthEdit));
        assertEquals("1", text(screen, R.id.verticalDepthEdit));
        // 250 * 2 + 150 * 2 = 800 LEDs.
        assertEquals("800", text(screen, R.id.ledCountEdit));
        // The centre regions' weights are what the depths leave
        assertEquals(0f, ((LinearLayout.LayoutParams) screen.centerRegion.getLayoutParams()).weight, 0f);
        assertEquals(98f, ((LinearLayout.LayoutParams) screen.middleRegion.getLayoutParams()).weight, 0f);
    }

    @Test
    public void lowerBoundsHoldTheFirstLedStaysOnTheStripAndListsWrap() {
        LedSettingsActivity screen = openLedSettings("led_stripe_horizontal_leds_count", "2",
                "led_stripe_vertical_leds_count", "1",
                "led_stripe_bottom_gap_leds_count", "2",
                "image_region_horizontal_depth", "2",
                "image_region_vertical_depth", "50",
                "serial_baudrate", "115200");

        // The row never drops below the gap, nor the gap past the row
        click(screen, R.id.horizontalLedsMinus, 1);
        click(screen, R.id.bottomGapLedsPlus, 1);
        click(screen, R.id.verticalLedsMinus, 1);
        click(screen, R.id.horizontalDepthPlus, 1);
        click(screen, R.id.verticalDepthMinus, 1);
        // Every click here is refused, so all five values still read as saved.
        assertEquals("2", text(screen, R.id.horizontalLedsEdit));
        assertEquals("2", text(screen, R.id.bottomGapLedsEdit));
        assertEquals("1", text(screen, R.id.verticalLedsEdit));
        assertEquals("2", text(screen, R.id.horizontalDepthEdit));
        assertEquals("50", text(screen, R.id.verticalDepthEdit));
        // 2 * 2 + 1 * 2 - 2 = 4 LEDs, and the first LED moves no further than that
        assertEquals("4", text(screen, R.id.ledCountEdit));
        // Six steps right stop at 4 and ten steps left stop at -4, so the offset stays within plus
        // or minus the LED count; the last value is saved.
        click(screen, R.id.rightFirstLedOffset, 6);
        assertEquals("4", text(screen, R.id.firstLedOffsetEdit));
        click(screen, R.id.leftFirstLedOffset, 10);
        assertEquals("-4", text(screen, R.id.firstLedOffsetEdit));
        assertEquals("-4", prefs().getString("led_stripe_1st_led_offset", null));

        // Each row holds the minus and plus buttons, the value's text, and how many values the
        // list has.
        int[][] lists = {{R.id.baudRateMinus, R.id.baudRatePlus, R.id.baudRateEdit, 5},
                {R.id.rgbByteOrderMinus, R.id.rgbByteOrderPlus, R.id.rgbByteOrderEdit, 6},
                {R.id.stripeDirectionMinus, R.id.stripeDirectionPlus, R.id.stripeDirectionEdit, 2},
                {R.id.imageQualityMinus, R.id.imageQualityPlus, R.id.imageQualityEdit, 5},
                {R.id.startOnBootMinus, R.id.startOnBootPlus, R.id.startOnBootEdit, 2},
                {R.id.screenOffActionMinus, R.id.screenOffActionPlus, R.id.screenOffActionEdit, 4},
                {R.id.frameRateMinus, R.id.frameRatePlus, R.id.frameRateEdit, 4},
                {R.id.frameDelayMinus, R.id.frameDelayPlus, R.id.frameDelayEdit, 11}};
        for (int[] list : lists) {
            // Index 0 tests the minus button and index 1 the plus button.
            for (int button = 0; button < 2; button++) {
                // A whole round passes both ends and comes back, through every value
                String start = text(screen, list[2]);
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < list[3]; i++) {
                    click(screen, list[button], 1);
                    seen.add(text(screen, list[2]));
                }
                assertEquals(start, text(screen, list[2]));
                // The value is back at the start after exactly that many clicks, with that many
                // distinct texts, so the list is one cycle with no repeats.
                assertEquals(list[3], seen.size());
            }
        }
        // The baud rate is 115200 again after the rounds; the next value up is WiFi, saved as "0",
        // and the one after that wraps to 921600.
        click(screen, R.id.baudRatePlus, 1);
        assertEquals("WiFi Enabled", text(screen, R.id.baudRateEdit));
        assertEquals("0", prefs().getString("serial_baudrate", null));
        click(screen, R.id.baudRatePlus, 1);
        assertEquals("921600", text(screen, R.id.baudRateEdit));
    }

    /** The cells of a preview row or column: a number, or a dot in its colour. */
    static String[] cells(LinearLayout line) {
        String[] cells = new String[line.getChildCount()];
        for (int i = 0; i < cells.length; i++) {
            View cell = line.getChildAt(i);
            // A TextView holds a number; otherwise the cell's first child is a coloured dot, red
            // for a gap.
            cells[i] = cell instanceof TextView ? ((TextView) cell).getText().toString()
                    : ((ColorDrawable) ((LinearLayout) cell).getChildAt(0).getBackground()).getColor() == Color.RED ? "gap" : "dot";
        }
        return cells;
    }

    @Test
    public void ledMapShowsTheGapAndTheFirstLedForEitherDirection() {
        LedSettingsActivity screen = openLedSettings("led_stripe_horizontal_leds_count", "6",
                "led_stripe_vertical_leds_count", "3",
                "led_stripe_bottom_gap_leds_count", "2",
                "led_stripe_1st_led_offset", "0");

        // 16 LEDs clockwise from the top left; the bottom row runs right to left round its gap
        assertArrayEquals(new String[]{"1 ▶", "dot", "dot", "dot", "dot", "6"}, cells(screen.topRow));
        // 6 + 3 + 6 + 3 - 2 = 16: top row 1 to 6, right column 7 to 9, bottom row 10 to 13 around
        // its two gap cells, left column 14 to 16; only the ends are numbered, and LED 1 carries
        // the arrow.
        assertArrayEquals(new String[]{"7", "dot", "9"}, cells(screen.rightColumn));
        assertArrayEquals(new String[]{"13", "dot", "gap", "gap", "dot", "10"}, cells(screen.bottomRow));
        assertArrayEquals(new String[]{"16", "dot", "14"}, cells(screen.leftColumn));

        click(screen, R.id.rightFirstLedOffset, 2);
        // Two steps right move LED 1 two cells along the top row, so the row now starts at LED 15.
        assertArrayEquals(new String[]{"15", "dot", "1 ▶", "dot", "dot", "4"}, cells(screen.topRow));

        // Counter-clockwise the offset still turns LED 1 clockwise, as the LED table does
        click(screen, R.id.stripeDirectionPlus, 1);
        // The arrow now points left and the numbering runs the other way: the top row ends at 13,
        // and the right column counts down from 12 to 10.
        assertArrayEquals(new String[]{"2", "◀ 1", "dot", "dot", "dot", "13"}, cells(screen.topRow));
        assertArrayEquals(new String[]{"12", "dot", "10"}, cells(screen.rightColumn));
    }
}
