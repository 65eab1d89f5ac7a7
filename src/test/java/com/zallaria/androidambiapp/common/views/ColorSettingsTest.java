/*
 * Opens colour settings from a connected main screen and checks that its bars and selectors start
 * from the saved values, save each change, and apply it at once to the controller's tables and to
 * whatever mode is running. The screen is reached by clicking the main screen's button and
 * building the activity from the intent it started, and it must share the bound service.
 */
package com.zallaria.androidambiapp.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import app.mivavex.MivavexController;

import com.zallaria.androidambiapp.AppHost;
import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

import effects.EffectHelper;

import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorSettingsTest extends AppHost {
    /**
     * Set by openColorSettings; click and shown read from it, so they need that call first.
     */
    ColorSettingsActivity screen;

    static int resourceOf(Drawable drawable) {
        // The resource id Robolectric records for the drawable, so thumbs and backgrounds can be
        // compared with R.drawable values.
        return shadowOf(drawable).getCreatedFromResId();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
    }

    String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    ColorSettingsActivity openColorSettings() {
        main.get().colorSettingsButton.performClick();
        screen = Robolectric.buildActivity(ColorSettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    @Test
    public void barsShowTheSavedValuesAndApplyEachChangeAtOnce() throws Exception {
        // Saved before startConnected so the screen's bars open on them.
        MivavexController.saveInt("color_correction_red_balance_int", 70, prefs());
        MivavexController.saveInt("last_work_mode_int", 0, prefs());
        startConnected();
        openColorSettings();
        assertSame(service, screen.service);
        assertEquals(20, screen.zone1Seek.getProgress());
        assertEquals(50, screen.zone4Seek.getProgress());
        // zone6 shows the saved 70; this test saves nothing for the other three bars.
        assertEquals(70, screen.zone6Seek.getProgress());
        assertEquals(64, screen.zone11Seek.getProgress());

        screen.zone6Seek.setProgress(80);
        // setProgress runs the bar's listener at once: the value is saved, and the red balance
        // table is rebuilt with 64 at its top entry for 80.
        assertEquals(80, prefs().getInt("color_correction_red_balance_int", 0));
        assertEquals(64, MivavexController.redBalanceTable[255]);
        screen.zone10Seek.setProgress(83);
        assertEquals(127, MivavexController.greenGammaTable[128]);
        // Hue 0 at lightness 20 x 0.02 = 0.4 turns the running single colour to red 204
        screen.zone1Seek.setProgress(0);
        assertEquals("0", prefs().getString("static_color_seek_position", null));
        assertEquals(204, MivavexController.targetColors[0]);
        assertEquals(0, MivavexController.targetColors[1]);

        // A row hands focus to its bar, a click on the bar gives it back
        screen.zone3Row.performClick();
        assertTrue(screen.zone3Row.isActivated());
        // While the bar has the focus its thumb shows the yellow sun; a change turns the thumb
        // white, and the value reaches the controller at once.
        assertTrue(screen.zone3Seek.isFocused());
        assertEquals(R.drawable.ic_sun_white_yellow, resourceOf(screen.zone3Seek.getThumb()));
        screen.zone3Seek.setProgress(60);
        assertEquals(R.drawable.ic_sun_white, resourceOf(screen.zone3Seek.getThumb()));
        assertEquals(60, MivavexController.saturation);
        // The row also loses its activated state, and the thumb goes gray.
        screen.zone3Seek.performClick();
        assertFalse(screen.zone3Row.isActivated());
        assertTrue(screen.zone3Row.isFocused());
        assertEquals(R.drawable.ic_sun_white_gray, resourceOf(screen.zone3Seek.getThumb()));
    }

    @Test
    public void selectorsWrapAtBothEndsAndTakeEffect() throws Exception {
        startConnected();
        openColorSettings();
        assertEquals(100, screen.zone1Seek.getMax());
        assertEquals(49, screen.zone5Seek.getMax());
        assertEquals(128, screen.zone9Seek.getMax());

        // Choosing another effect restarts a running one with it
        main.get().effectButton.performClick();
        // The effect is started from the main screen first and its timer kept, so a new timer
        // after the change proves a restart.
        Timer running = AmbiAppService.effectHelper.timer;
        // Left steps back from the selected effect to "Fast colors", which is shown, saved and
        // made current.
        click(R.id.image_left_row);
        assertEquals("Fast colors", shown(R.id.textVolumeCurrent));
        assertEquals("Fast colors", prefs().getString("effect_selected", null));
        assertTrue(EffectHelper.effectEnabled);
        assertNotSame(running, AmbiAppService.effectHelper.timer);
        click(R.id.image_right_row);
        assertEquals("Rainbow swirl CW", MivavexController.effectSelected);

        click(R.id.image_left_row1);
        assertEquals("Color Test 25", shown(R.id.textColorTestCurrent));
        assertEquals(R.drawable.test24, resourceOf(screen.backgroundLayout.getBackground()));
        // Left and right are inverse steps: one right after one left comes back to No Color Test,
        // with the none background.
        click(R.id.image_right_row1);
        assertEquals("No Color Test", MivavexController.colorTestSelected);
        assertEquals(R.drawable.none, resourceOf(screen.backgroundLayout.getBackground()));

        click(R.id.image_right_row2);
        assertEquals("DISABLED", shown(R.id.textVolumeCurrent1));
        assertFalse(MivavexController.blackLevelEnabled);
        click(R.id.image_left_row2);
        assertEquals(15, MivavexController.blackLevel);

        // Two left steps pass DISABLED and wrap round to HIGHEST, whose smoothing value is 45 /
        // 1250; one right step from HIGHEST wraps back to DISABLED.
        click(R.id.image_color_smooth_level_left);
        assertEquals("DISABLED", prefs().getString("color_smooth_level_selected", null));
        assertFalse(AmbiAppService.smoothingEnabled);
        click(R.id.image_color_smooth_level_left);
        assertEquals("HIGHEST", shown(R.id.textColorSmoothLevelCurrent));
        assertEquals(45 / 1250f, AmbiAppService.colorSmoothingValue, 1e-6);
        click(R.id.image_color_smooth_level_right);
        assertEquals("DISABLED", MivavexController.colorSmoothLevel);
    }
}
