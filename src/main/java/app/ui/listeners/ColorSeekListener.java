/*
 * Writes each seek bar change straight through to saved preferences and the live color settings in
 * MivavexController, then marks the bar's thumb. For each change it saves the value under the
 * setting's key, assigns the static field, rebuilds any derived tables, and sets the thumb to
 * style 2 when the bar sits on its neutral value or style 1 otherwise. The two static color bars
 * also reapply the hue through AmbiAppService when a service is bound.
 */
package app.ui.listeners;

import android.widget.SeekBar;

import app.mivavex.MivavexController;
import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;

/**
 * One listener per seek bar; kind selects which setting the progress writes to, both in
 * preferences and in the live MivavexController field.
 */
public final class ColorSeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Owns the seek bars; used for setSeekBarThumb and to check whether a service is bound.
     */
    public final ColorSettingsActivity activity;
    public final int kind;

    public ColorSeekListener(final ColorSettingsActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        switch (kind) {
            case 0: {
                MivavexController.saveInt("color_correction_brightness_int", progress, MivavexController.preferences);
                MivavexController.brightness = progress;
                // The two bounds are equal, so this is true only for exactly 50; for example 50
                // gives thumb style 2 and 49 or 51 gives style 1.
                if ((progress >= 50) && (progress <= 50)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 1: {
                MivavexController.saveInt("color_correction_black_threshold_int", progress, MivavexController.preferences);
                MivavexController.blackThreshold = progress;
                // The black threshold's neutral point is 0, so any threshold above 0 shows style
                // 1.
                if ((progress >= 0) && (progress <= 0)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 2: {
                MivavexController.saveInt("color_correction_red_balance_int", progress, MivavexController.preferences);
                MivavexController.redBalance = progress;
                // The balance tables are rebuilt after the field is set so they are computed from
                // the new value; the neutral point is 64.
                MivavexController.computeBalanceTables();
                if ((progress >= 64) && (progress <= 64)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 3: {
                MivavexController.saveInt("color_correction_green_balance_int", progress, MivavexController.preferences);
                MivavexController.greenBalance = progress;
                MivavexController.computeBalanceTables();
                if ((progress >= 64) && (progress <= 64)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 4: {
                MivavexController.saveInt("color_correction_blue_balance_int", progress, MivavexController.preferences);
                MivavexController.blueBalance = progress;
                MivavexController.computeBalanceTables();
                if ((progress >= 64) && (progress <= 64)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 5: {
                MivavexController.saveInt("color_correction_red_gamma_int", progress, MivavexController.preferences);
                MivavexController.redGamma = progress;
                // Gamma follows the balance cases but rebuilds the gamma tables, again after the
                // field is assigned so they see the new value; the neutral point is 64.
                MivavexController.computeGammaTables();
                if ((progress >= 64) && (progress <= 64)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 6: {
                MivavexController.saveInt("color_correction_green_gamma_int", progress, MivavexController.preferences);
                MivavexController.greenGamma = progress;
                MivavexController.computeGammaTables();
                if ((progress >= 64) && (progress <= 64)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 7: {
                MivavexController.saveInt("color_correction_blue_gamma_int", progress, MivavexController.preferences);
                MivavexController.blueGamma = progress;
                MivavexController.computeGammaTables();
                if ((progress >= 64) && (progress <= 64)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
            case 8: {
                // The static hue is kept as a decimal string, so progress 120 is stored as "120";
                // this bar gets no neutral thumb marking.
                final String progressString = Integer.toString(progress);
                MivavexController.saveString("static_color_seek_position", progressString, MivavexController.preferences);
                MivavexController.staticColorSeek = progressString;
                // The hue is reapplied only while the activity holds a bound service; without one
                // the new value is still saved to preferences.
                if (activity.service != null) {
                    AmbiAppService.applyColorHue();
                }
                break;
            }
            case 9: {
                final String progressString = Integer.toString(progress);
                MivavexController.saveString("static_color_lightness_seek_position", progressString, MivavexController.preferences);
                MivavexController.staticColorLightnessSeek = progressString;
                // Lightness is also stored as a string and, like brightness, is neutral at 50.
                if ((progress >= 50) && (progress <= 50)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                if (activity.service != null) {
                    AmbiAppService.applyColorHue();
                }
                break;
            }
            // Any kind outside 0 to 9 lands here and drives saturation, with 50 as the neutral
            // point.
            default: {
                MivavexController.saveInt("color_correction_saturation_int", progress, MivavexController.preferences);
                MivavexController.saturation = progress;
                if ((progress >= 50) && (progress <= 50)) {
                    activity.setSeekBarThumb(seekBar, 2);
                } else {
                    activity.setSeekBarThumb(seekBar, 1);
                }
                break;
            }
        }
    }

    /**
     * Touch start and end need no handling because every progress change is already saved as it
     * happens.
     */
    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
