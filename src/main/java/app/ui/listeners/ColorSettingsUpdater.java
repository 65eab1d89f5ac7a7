/*
 * Pushes one stored color setting back into its seek bar on the color settings screen, chosen by
 * kind, and resets that bar's thumb to style 0. Each numeric case reads the MivavexController
 * field, saves it under its preference key, writes it back, sets the bar's progress and then the
 * thumb; the static color cases parse the stored string first. As a Runnable that touches views,
 * it has to run on the thread that owns the activity's views. Its kind numbers do not line up with
 * ColorSeekListener's: here 0 is black threshold, while there 0 is brightness.
 */
package app.ui.listeners;

import app.mivavex.MivavexController;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;

public final class ColorSettingsUpdater implements Runnable {

    /**
     * Source of the zone seek bars and rows that each case updates.
     */
    public final ColorSettingsActivity activity;
    public final int kind;

    public ColorSettingsUpdater(final ColorSettingsActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 cover black threshold, the three balances and the three gammas on zone5Seek
        // to zone11Seek. Kind 7 only moves focus, 8 and 9 are the static hue and lightness on
        // zone1Seek and zone2Seek, 10 is saturation on zone3Seek, and any other kind is brightness
        // on zone4Seek.
        switch (kind) {
            case 0: {
                final int progress = MivavexController.blackThreshold;
                // The save and assignment below store what is already held.
                MivavexController.saveInt("color_correction_black_threshold_int", progress, MivavexController.preferences);
                MivavexController.blackThreshold = progress;
                // The thumb is set after setProgress, so within this runnable style 0 is the last
                // style applied to the bar.
                activity.zone5Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone5Seek, 0);
                break;
            }
            case 1: {
                final int progress = MivavexController.redBalance;
                // Same read, save and write-back as kind 0, here for the red balance.
                MivavexController.saveInt("color_correction_red_balance_int", progress, MivavexController.preferences);
                MivavexController.redBalance = progress;
                activity.zone6Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone6Seek, 0);
                break;
            }
            case 2: {
                final int progress = MivavexController.greenBalance;
                MivavexController.saveInt("color_correction_green_balance_int", progress, MivavexController.preferences);
                MivavexController.greenBalance = progress;
                activity.zone7Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone7Seek, 0);
                break;
            }
            case 3: {
                final int progress = MivavexController.blueBalance;
                MivavexController.saveInt("color_correction_blue_balance_int", progress, MivavexController.preferences);
                MivavexController.blueBalance = progress;
                activity.zone8Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone8Seek, 0);
                break;
            }
            case 4: {
                final int progress = MivavexController.redGamma;
                MivavexController.saveInt("color_correction_red_gamma_int", progress, MivavexController.preferences);
                MivavexController.redGamma = progress;
                activity.zone9Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone9Seek, 0);
                break;
            }
            case 5: {
                final int progress = MivavexController.greenGamma;
                MivavexController.saveInt("color_correction_green_gamma_int", progress, MivavexController.preferences);
                MivavexController.greenGamma = progress;
                activity.zone10Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone10Seek, 0);
                break;
            }
            case 6: {
                final int progress = MivavexController.blueGamma;
                MivavexController.saveInt("color_correction_blue_gamma_int", progress, MivavexController.preferences);
                MivavexController.blueGamma = progress;
                activity.zone11Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone11Seek, 0);
                break;
            }
            case 7: {
                // Kind 7 changes no setting; it only gives input focus to the first row.
                activity.zone1Row.requestFocus();
                break;
            }
            case 8: {
                final String progressString = MivavexController.staticColorSeek;
                MivavexController.saveString("static_color_seek_position", progressString, MivavexController.preferences);
                MivavexController.staticColorSeek = progressString;
                // parseInt throws NumberFormatException if the stored string is null or not a
                // plain decimal integer; for example "120" sets progress 120 while "12.5" throws.
                // This case leaves the thumb as it is.
                activity.zone1Seek.setProgress(Integer.parseInt(progressString));
                break;
            }
            case 9: {
                final String progressString = MivavexController.staticColorLightnessSeek;
                MivavexController.saveString("static_color_lightness_seek_position", progressString,
                        MivavexController.preferences);
                MivavexController.staticColorLightnessSeek = progressString;
                // Lightness takes the same string parsing route and then, unlike the hue bar, also
                // resets its thumb.
                activity.zone2Seek.setProgress(Integer.parseInt(progressString));
                activity.setSeekBarThumb(activity.zone2Seek, 0);
                break;
            }
            case 10: {
                final int progress = MivavexController.saturation;
                MivavexController.saveInt("color_correction_saturation_int", progress, MivavexController.preferences);
                MivavexController.saturation = progress;
                activity.zone3Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone3Seek, 0);
                break;
            }
            default: {
                final int progress = MivavexController.brightness;
                MivavexController.saveInt("color_correction_brightness_int", progress, MivavexController.preferences);
                MivavexController.brightness = progress;
                activity.zone4Seek.setProgress(progress);
                activity.setSeekBarThumb(activity.zone4Seek, 0);
                break;
            }
        }
    }
}
