/*
 * Settings screen with eleven seek-bar rows and four cycling selectors: effect, color test
 * pattern, black border level and smoothing level. onCreate picks a theme, looks up the views,
 * posts ColorSettingsUpdater runnables and attaches ColorSeekListener objects, then maps each
 * stored selector string to its index in the matching name array. onClicked moves focus between a
 * row and its seek bar, or steps a selector with wraparound. A selector step saves the new name to
 * preferences and to the MivavexController static field, then applies it. The service is started
 * if needed and bound on each resume, and unbound on each pause.
 */
package com.zallaria.androidambiapp.common.views;

import app.ui.listeners.AmbiServiceConnection;
import app.ui.listeners.ColorSeekListener;
import app.ui.listeners.ColorSettingsUpdater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.resources.ThemedResources;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

import static app.mivavex.MivavexController.applyBlackLevel;
import static app.mivavex.MivavexController.blackBorderDetection;
import static app.mivavex.MivavexController.colorSmoothLevel;
import static app.mivavex.MivavexController.colorTestSelected;
import static app.mivavex.MivavexController.effectSelected;
import static app.mivavex.MivavexController.preferences;
import static app.mivavex.MivavexController.saveString;
import static com.zallaria.androidambiapp.common.AmbiAppService.running;

//Activity for color settings like test screens levels effects etc
public class ColorSettingsActivity extends Activity {

    /**
     * Set to this in onCreate and used as the context for every themed drawable lookup.
     */
    public ColorSettingsActivity activity;
    /**
     * Read only in onClicked, where it is null-checked before use.
     */
    public AmbiAppService service;

    /**
     * Each row is looked up by the view id given in onCreate; the ids do not follow the zone
     * numbering, for example zone1Row is battery_saver_row.
     */
    public LinearLayout zone1Row, zone2Row, zone3Row, zone4Row, zone5Row, zone6Row, zone7Row, zone8Row, zone9Row, zone10Row, zone11Row;
    /**
     * Each bar starts non-focusable and becomes focusable only while its row is activated by a
     * click.
     */
    public SeekBar zone1Seek, zone2Seek, zone3Seek, zone4Seek, zone5Seek, zone6Seek, zone7Seek, zone8Seek, zone9Seek, zone10Seek, zone11Seek;

    public RelativeLayout backgroundLayout;

    public String selectedEffect;
    /**
     * Position of selectedEffect in effectNames, kept within 0 to 7 by the wraparound in
     * onClicked.
     */
    public int effectIndex;
    public TextView effectText;
    /**
     * Eight names, so the valid indices 0 to 7 match the wrap bounds used by the effect arrows.
     */
    public static final String[] effectNames = {"Rainbow swirl CW","Rainbow swirl CCW","RGB swirl CW","RGB swirl CCW", "Twinkle random", "Running lights","Slow colors","Fast colors"};

    public String selectedColorTest;
    /**
     * Index into colorTestNames, also used directly as the case value in
     * updateColorTestBackground.
     */
    public int colorTestIndex;
    public TextView colorTestText;
    /**
     * Twenty-six names, so indices run 0 to 25, matching both the arrow wraparound and the switch
     * cases in updateColorTestBackground.
     */
    public static final String[] colorTestNames = {"No Color Test","Color Test 1","Color Test 2","Color Test 3","Color Test 4","Color Test 5","Color Test 6","Color Test 7","Color Test 8","Color Test 9","Color Test 10","Color Test 11","Color Test 12","Color Test 13","Color Test 14","Color Test 15","Color Test 16","Color Test 17","Color Test 18","Color Test 19","Color Test 20","Color Test 21","Color Test 22","Color Test 23","Color Test 24","Color Test 25"};

    public String selectedBlackLevel;
    public int blackLevelIndex;
    public TextView blackLevelText;
    /**
     * Eight names, so indices 0 to 7 match the black level arrow wraparound.
     */
    public static final String[] blackLevelNames = {"DISABLED","Black Level 3","Black Level 5","Black Level 7","Black Level 9","Black Level 11","Black Level 13","Black Level 15"};

    public String selectedSmoothLevel;
    public int smoothLevelIndex;
    public TextView smoothLevelText;
    /**
     * Six names, so indices 0 to 5 match the smoothing arrow wraparound.
     */
    public static final String[] smoothLevelNames = {"DISABLED","LOWEST","LOW","NORMAL","HIGH","HIGHEST"};

    /**
     * The second constructor argument is 1 here, where the boot helper activity passes 0.
     */
    public final AmbiServiceConnection serviceConnection = new AmbiServiceConnection(this, 1);

    //Init method and UI events
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        //Check is TV
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            //TV
            this.setTheme(R.style.ColorSettingsTV);
        } else {
            //Mobile
            this.setTheme(R.style.ColorSettingsPhone);
        }
        // The theme is chosen above, before super.onCreate and setContentView, so the inflated
        // layout picks it up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        activity = this;
        // Must be found before updateColorTestBackground runs later in this method, because that
        // method sets this layout's background.
        backgroundLayout = findViewById(R.id.layoutBackground);
        zone1Row = findViewById(R.id.battery_saver_row);
        zone1Row.setFocusable(true);
        // Posting queues the updater on the row's message queue, so it runs after onCreate returns
        // rather than during inflation.
        zone1Row.post(new ColorSettingsUpdater(this,7));
        zone2Row = findViewById(R.id.startMinimized_row);
        zone2Row.setFocusable(true);
        zone3Row = findViewById(R.id.minimizeOnStart_row);
        zone3Row.setFocusable(true);
        zone4Row = findViewById(R.id.minimizeOnBack_row);
        zone4Row.setFocusable(true);
        // This row is kept only in a local variable, so onClicked cannot change it; it is just
        // made focusable.
        LinearLayout zone4Row1 = findViewById(R.id.minimizeOnStartDelay_row);
        zone4Row1.setFocusable(true);
        zone5Row = findViewById(R.id.minimizeOnTriggerDelay_row);
        zone5Row.setFocusable(true);
        zone6Row = findViewById(R.id.startOnBoot_row);
        zone6Row.setFocusable(true);
        zone7Row = findViewById(R.id.multi_screen_row);
        zone7Row.setFocusable(true);
        zone8Row = findViewById(R.id.freerotation_row);
        zone8Row.setFocusable(true);
        zone9Row = findViewById(R.id.devicespace_row);
        zone9Row.setFocusable(true);
        zone10Row = findViewById(R.id.detectOrientation_row);
        zone10Row.setFocusable(true);
        zone11Row = findViewById(R.id.autosmooth_row);
        zone11Row.setFocusable(true);
        //Value updaters
        //SEEKS
        zone1Seek = findViewById(R.id.seekBar1);
        // Keeping the bar non-focusable lets D-pad focus move from row to row instead of stopping
        // on each bar.
        zone1Seek.setFocusable(false);
        zone1Seek.post(new ColorSettingsUpdater(this,8));
        // The updater and the listener get the same code for bars 1 to 3.
        zone1Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 8));
        zone2Seek = findViewById(R.id.seekBar2);
        zone2Seek.setFocusable(false);
        zone2Seek.post(new ColorSettingsUpdater(this,9));
        zone2Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 9));
        zone3Seek = findViewById(R.id.seekBar3);
        zone3Seek.setFocusable(false);
        zone3Seek.post(new ColorSettingsUpdater(this,10));
        zone3Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 10));
        zone4Seek = findViewById(R.id.seekBar4);
        zone4Seek.setFocusable(false);
        // From bar 4 on, the updater codes are 11 and then 0 to 6.
        zone4Seek.post(new ColorSettingsUpdater(this,11));
        // Bar 4's listener gets 0 while its updater gets 11; for bars 5 to 11 the listener code is
        // the updater code plus one, ending at 7.
        zone4Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 0));
        zone5Seek = findViewById(R.id.seekBar5);
        zone5Seek.setFocusable(false);
        zone5Seek.post(new ColorSettingsUpdater(this,0));
        zone5Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 1));
        zone6Seek = findViewById(R.id.seekBar6);
        zone6Seek.setFocusable(false);
        zone6Seek.post(new ColorSettingsUpdater(this,1));
        zone6Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 2));
        zone7Seek = findViewById(R.id.seekBar7);
        zone7Seek.setFocusable(false);
        zone7Seek.post(new ColorSettingsUpdater(this,2));
        zone7Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 3));
        zone8Seek = findViewById(R.id.seekBar8);
        zone8Seek.setFocusable(false);
        zone8Seek.post(new ColorSettingsUpdater(this,3));
        zone8Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 4));
        zone9Seek = findViewById(R.id.seekBar9);
        zone9Seek.setFocusable(false);
        zone9Seek.post(new ColorSettingsUpdater(this,4));
        zone9Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 5));
        zone10Seek = findViewById(R.id.seekBar10);
        zone10Seek.setFocusable(false);
        zone10Seek.post(new ColorSettingsUpdater(this,5));
        zone10Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 6));
        zone11Seek = findViewById(R.id.seekBar11);
        zone11Seek.setFocusable(false);
        zone11Seek.post(new ColorSettingsUpdater(this,6));
        zone11Seek.setOnSeekBarChangeListener(new ColorSeekListener(this, 7));
        //EFFECT
        selectedEffect = effectSelected;
        // If no name matches, the index stays 0 while the text still shows the stored string.
        for (int i = 0;i < effectNames.length;i++) {
            // The names are distinct, so at most one index matches.
            if(selectedEffect.equals(effectNames[i])){
                effectIndex = i;
            }
        }
        // The effect name is shown in the view with id textVolumeCurrent.
        effectText = findViewById(R.id.textVolumeCurrent);
        effectText.setText(selectedEffect);
        //COLOR TEST
        selectedColorTest = colorTestSelected;
        // An unmatched value leaves the index at 0, which selects the "none" background.
        for (int i = 0;i < colorTestNames.length;i++) {
            // For example, a stored "Color Test 3" matches at index 3, which
            // updateColorTestBackground maps to drawable test16.
            if(selectedColorTest.equals(colorTestNames[i])){
                colorTestIndex = i;
            }
        }
        colorTestText = findViewById(R.id.textColorTestCurrent);
        colorTestText.setText(selectedColorTest);
        // The background is set once here from the loaded index, then again after each color test
        // arrow click.
        updateColorTestBackground();
        //BLACK BORDER
        selectedBlackLevel = blackBorderDetection;
        // An unmatched value leaves the index at 0.
        for (int i = 0;i < blackLevelNames.length;i++) {
            if(selectedBlackLevel.equals(blackLevelNames[i])){
                blackLevelIndex = i;
            }
        }
        // The black level name is shown in the view with id textVolumeCurrent1.
        blackLevelText = findViewById(R.id.textVolumeCurrent1);
        blackLevelText.setText(selectedBlackLevel);
        //SMOOTHING SETTINGS
        selectedSmoothLevel = colorSmoothLevel;
        // An unmatched value leaves the index at 0.
        for (int i = 0;i < smoothLevelNames.length;i++) {
            if(selectedSmoothLevel.equals(smoothLevelNames[i])){
                smoothLevelIndex = i;
            }
        }
        smoothLevelText = findViewById(R.id.textColorSmoothLevelCurrent);
        smoothLevelText.setText(selectedSmoothLevel);
    }

    //On resume
    @Override
    public final void onResume() {
        super.onResume();
        // The service is started with a plain startService here, unlike the boot helper, which
        // uses the foreground path on Android O and later.
        if (!running) {
            Intent ambiapplicationIntent = new Intent(this, AmbiAppService.class);
            startService(ambiapplicationIntent);
        }
        // It is bound on every resume, paired with the unbind in onPause.
        bindService(new Intent(this, AmbiAppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //On destroy
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    //On pause
    @Override
    public final void onPause() {
        super.onPause();
        // serviceConnection is final and set at construction, so every pause unbinds the
        // connection bound in the matching onResume.
        if (serviceConnection != null) unbindService(serviceConnection);
    }

    //Handle clicks on rows, seek bars and selector arrows
    public void onClicked(View v) {
        // Clicking a row activates it, hands focus to its seek bar and shows the yellow thumb
        // (mode 2), so the bar can then be adjusted.
        if (v.getId() == R.id.battery_saver_row) {
            zone1Row.setActivated(true);
            zone1Seek.setFocusable(true);
            zone1Seek.requestFocus();
            setSeekBarThumb(zone1Seek, 2);
        }
        else if (v.getId() == R.id.seekBar1) {
            // Clicking the focused bar reverses that step: the row is deactivated and refocused,
            // the bar stops being focusable, and mode 0 falls to the gray thumb.
            zone1Row.setActivated(false);
            zone1Row.requestFocus();
            zone1Seek.setFocusable(false);
            setSeekBarThumb(zone1Seek, 0);
        }
        else if (v.getId() == R.id.startMinimized_row) {
            // Rows 1 and 2 always get the yellow thumb on activation, with no progress check.
            zone2Row.setActivated(true);
            zone2Seek.setFocusable(true);
            zone2Seek.requestFocus();
            setSeekBarThumb(zone2Seek, 2);
        }
        else if (v.getId() == R.id.seekBar2) {
            zone2Row.setActivated(false);
            zone2Row.requestFocus();
            zone2Seek.setFocusable(false);
            setSeekBarThumb(zone2Seek, 0);
        }
        else if (v.getId() == R.id.minimizeOnStart_row) {
            zone3Row.setActivated(true);
            zone3Seek.setFocusable(true);
            zone3Seek.requestFocus();
            int barPoszition = zone3Seek.getProgress();
            // Both bounds are 50, so this is true only when progress is exactly 50: 50 gives the
            // yellow thumb (mode 2), and 49 or 51 gives white (mode 1).
            if ((barPoszition >= 50) && (barPoszition <= 50)) {
                setSeekBarThumb(zone3Seek, 2);
            } else {
                setSeekBarThumb(zone3Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar3) {
            zone3Row.setActivated(false);
            zone3Row.requestFocus();
            zone3Seek.setFocusable(false);
            setSeekBarThumb(zone3Seek, 0);
        }
        else if (v.getId() == R.id.minimizeOnBack_row) {
            zone4Row.setActivated(true);
            zone4Seek.setFocusable(true);
            zone4Seek.requestFocus();
            int barPoszition = zone4Seek.getProgress();
            // The same exact-50 test applies to row 4.
            if ((barPoszition >= 50) && (barPoszition <= 50)) {
                setSeekBarThumb(zone4Seek, 2);
            } else {
                setSeekBarThumb(zone4Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar4) {
            zone4Row.setActivated(false);
            zone4Row.requestFocus();
            zone4Seek.setFocusable(false);
            setSeekBarThumb(zone4Seek, 0);
        }
        else if (v.getId() == R.id.minimizeOnTriggerDelay_row) {
            zone5Row.setActivated(true);
            zone5Seek.setFocusable(true);
            zone5Seek.requestFocus();
            int barPoszition = zone5Seek.getProgress();
            // Row 5 uses 0 as its single yellow-thumb value, so only an empty bar shows yellow.
            if ((barPoszition >= 0) && (barPoszition <= 0)) {
                setSeekBarThumb(zone5Seek, 2);
            } else {
                setSeekBarThumb(zone5Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar5) {
            zone5Row.setActivated(false);
            zone5Row.requestFocus();
            zone5Seek.setFocusable(false);
            setSeekBarThumb(zone5Seek, 0);
        }
        else if (v.getId() == R.id.startOnBoot_row) {
            zone6Row.setActivated(true);
            zone6Seek.setFocusable(true);
            zone6Seek.requestFocus();
            int barPoszition = zone6Seek.getProgress();
            // Rows 6 to 11 test for exactly 64: progress 64 gives mode 2 (yellow), 63 gives mode 1
            // (white).
            if ((barPoszition >= 64) && (barPoszition <= 64)) {
                setSeekBarThumb(zone6Seek, 2);
            } else {
                setSeekBarThumb(zone6Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar6) {
            zone6Row.setActivated(false);
            zone6Row.requestFocus();
            zone6Seek.setFocusable(false);
            setSeekBarThumb(zone6Seek, 0);
        }
        else if (v.getId() == R.id.multi_screen_row) {
            zone7Row.setActivated(true);
            zone7Seek.setFocusable(true);
            zone7Seek.requestFocus();
            int barPoszition = zone7Seek.getProgress();
            if ((barPoszition >= 64) && (barPoszition <= 64)) {
                setSeekBarThumb(zone7Seek, 2);
            } else {
                setSeekBarThumb(zone7Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar7) {
            zone7Row.setActivated(false);
            zone7Row.requestFocus();
            zone7Seek.setFocusable(false);
            setSeekBarThumb(zone7Seek, 0);
        }
        else if (v.getId() == R.id.freerotation_row) {
            zone8Row.setActivated(true);
            zone8Seek.setFocusable(true);
            zone8Seek.requestFocus();
            int barPoszition = zone8Seek.getProgress();
            if ((barPoszition >= 64) && (barPoszition <= 64)) {
                setSeekBarThumb(zone8Seek, 2);
            } else {
                setSeekBarThumb(zone8Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar8) {
            zone8Row.setActivated(false);
            zone8Row.requestFocus();
            zone8Seek.setFocusable(false);
            setSeekBarThumb(zone8Seek, 0);
        }
        else if (v.getId() == R.id.devicespace_row) {
            zone9Row.setActivated(true);
            zone9Seek.setFocusable(true);
            zone9Seek.requestFocus();
            int barPoszition = zone9Seek.getProgress();
            if ((barPoszition >= 64) && (barPoszition <= 64)) {
                setSeekBarThumb(zone9Seek, 2);
            } else {
                setSeekBarThumb(zone9Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar9) {
            zone9Row.setActivated(false);
            zone9Row.requestFocus();
            zone9Seek.setFocusable(false);
            setSeekBarThumb(zone9Seek, 0);
        }
        else if (v.getId() == R.id.detectOrientation_row) {
            zone10Row.setActivated(true);
            zone10Seek.setFocusable(true);
            zone10Seek.requestFocus();
            int barPoszition = zone10Seek.getProgress();
            if ((barPoszition >= 64) && (barPoszition <= 64)) {
                setSeekBarThumb(zone10Seek, 2);
            } else {
                setSeekBarThumb(zone10Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar10) {
            zone10Row.setActivated(false);
            zone10Row.requestFocus();
            zone10Seek.setFocusable(false);
            setSeekBarThumb(zone10Seek, 0);
        }
        else if (v.getId() == R.id.autosmooth_row) {
            zone11Row.setActivated(true);
            zone11Seek.setFocusable(true);
            zone11Seek.requestFocus();
            int barPoszition = zone11Seek.getProgress();
            if ((barPoszition >= 64) && (barPoszition <= 64)) {
                setSeekBarThumb(zone11Seek, 2);
            } else {
                setSeekBarThumb(zone11Seek, 1);
            }
        }
        else if (v.getId() == R.id.seekBar11) {
            zone11Row.setActivated(false);
            zone11Row.requestFocus();
            zone11Seek.setFocusable(false);
            setSeekBarThumb(zone11Seek, 0);
        }
        else if (v.getId() == R.id.image_left_row) {
            // The left arrow steps back with wraparound: index 0 goes to 7, the last of the eight
            // effects.
            if (effectIndex > 0) {
                effectIndex--;
            } else {
                effectIndex = 7;
            }
            String newEffectSelected = effectNames[effectIndex];
            // The name is saved to preferences and copied into the static effectSelected, so the
            // stored setting and the in-memory value stay equal.
            saveString("effect_selected", newEffectSelected, preferences);
            effectSelected = newEffectSelected;
            effectText.setText(effectNames[effectIndex]);
            // This reads the bound service, which is null until the bind completes. toggleEffect
            // is called only while an effect is enabled.
            if(service != null && service.isEffectEnabled()){
                service.toggleEffect();
            }
        }
        else if (v.getId() == R.id.image_right_row) {
            // The right arrow steps forward, and index 7 wraps to 0.
            if (effectIndex < 7) {
                effectIndex++;
            } else {
                effectIndex = 0;
            }
            String newEffectSelected = effectNames[effectIndex];
            saveString("effect_selected", newEffectSelected, preferences);
            effectSelected = newEffectSelected;
            effectText.setText(effectNames[effectIndex]);
            if(service != null && service.isEffectEnabled()){
                service.toggleEffect();
            }
        }
        else if (v.getId() == R.id.image_left_row1) {
            // Stepping left from "No Color Test" (0) wraps to index 25, "Color Test 25".
            if (colorTestIndex > 0) {
                colorTestIndex--;
            } else {
                colorTestIndex = 25;
            }
            String newColorTestSelected = colorTestNames[colorTestIndex];
            saveString("color_test_selected", newColorTestSelected, preferences);
            colorTestSelected = newColorTestSelected;
            colorTestText.setText(colorTestNames[colorTestIndex]);
            // The background is refreshed after the index changes, so the pattern matches the
            // shown name.
            updateColorTestBackground();
        } else if (v.getId() == R.id.image_right_row1) {
            // Stepping right from 25 wraps back to 0, which shows the none drawable.
            if (colorTestIndex < 25) {
                colorTestIndex++;
            } else {
                colorTestIndex = 0;
            }
            String newColorTestSelected = colorTestNames[colorTestIndex];
            saveString("color_test_selected", newColorTestSelected, preferences);
            colorTestSelected = newColorTestSelected;
            colorTestText.setText(colorTestNames[colorTestIndex]);
            updateColorTestBackground();
        } else if (v.getId() == R.id.image_left_row2) {
            if (blackLevelIndex > 0) {
                blackLevelIndex--;
            } else {
                blackLevelIndex = 7;
            }
            String newBlackLevelSelected = blackLevelNames[blackLevelIndex];
            // The key spelling is kept as is; it must match wherever this preference is read back.
            saveString("bkack_border_detection_selected", newBlackLevelSelected, preferences);
            blackBorderDetection = newBlackLevelSelected;
            blackLevelText.setText(blackLevelNames[blackLevelIndex]);
            // applyBlackLevel runs only after blackBorderDetection is updated, so anything it
            // reads from that static sees the new level.
            applyBlackLevel();
        } else if (v.getId() == R.id.image_right_row2) {
            // Right steps 0 to 7 and then wraps to DISABLED at 0.
            if (blackLevelIndex < 7) {
                blackLevelIndex++;
            } else {
                blackLevelIndex = 0;
            }
            String newBlackLevelSelected = blackLevelNames[blackLevelIndex];
            saveString("bkack_border_detection_selected", newBlackLevelSelected, preferences);
            blackBorderDetection = newBlackLevelSelected;
            blackLevelText.setText(blackLevelNames[blackLevelIndex]);
            applyBlackLevel();
        } else if (v.getId() == R.id.image_color_smooth_level_left) {
            // Left from DISABLED (0) wraps to HIGHEST (5).
            if (smoothLevelIndex > 0) {
                smoothLevelIndex--;
            } else {
                smoothLevelIndex = 5;
            }
            String newSmoothLevelSelected = smoothLevelNames[smoothLevelIndex];
            saveString("color_smooth_level_selected", newSmoothLevelSelected, preferences);
            colorSmoothLevel = newSmoothLevelSelected;
            smoothLevelText.setText(smoothLevelNames[smoothLevelIndex]);
            // This static call on the service class goes through no bound instance, so it does not
            // wait for the bind to complete.
            AmbiAppService.applySmoothingSettings();
        } else if (v.getId() == R.id.image_color_smooth_level_right) {
            // Right from HIGHEST (5) wraps back to DISABLED (0).
            if (smoothLevelIndex < 5) {
                smoothLevelIndex++;
            } else {
                smoothLevelIndex = 0;
            }
            String newSmoothLevelSelected = smoothLevelNames[smoothLevelIndex];
            saveString("color_smooth_level_selected", newSmoothLevelSelected, preferences);
            colorSmoothLevel = newSmoothLevelSelected;
            smoothLevelText.setText(smoothLevelNames[smoothLevelIndex]);
            AmbiAppService.applySmoothingSettings();
        }
    }

    //Update drawable
    public final void updateColorTestBackground(){
        // Indices map to drawables out of numeric order; for example, 1 gives test0, 2 gives
        // test9, 10 gives test1 and 24 gives test23. An index outside 0 to 25 leaves the
        // background unchanged.
        switch (colorTestIndex) {
            case 0: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.none)); break;
            case 1: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test0)); break;
            case 2: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test9)); break;
            case 3: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test16)); break;
            case 4: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test17)); break;
            case 5: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test18)); break;
            case 6: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test19)); break;
            case 7: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test20)); break;
            case 8: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test21)); break;
            case 9: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test22)); break;
            case 10: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test1)); break;
            case 11: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test2)); break;
            case 12: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test3)); break;
            case 13: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test4)); break;
            case 14: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test5)); break;
            case 15: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test6)); break;
            case 16: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test7)); break;
            case 17: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test8)); break;
            case 18: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test10)); break;
            case 19: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test11)); break;
            case 20: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test12)); break;
            case 21: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test13)); break;
            case 22: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test14)); break;
            case 23: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test15)); break;
            case 24: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test23)); break;
            case 25: backgroundLayout.setBackground(ThemedResources.getDrawable(activity, R.drawable.test24)); break;
        }
    }

    //Update thumb state
    public final void setSeekBarThumb(SeekBar seekBar, int mode){
        // Mode 1 is white, 2 yellow and 3 dim, and any other value, including the 0 passed on
        // deactivation, gives gray.
        if(mode == 1){
            seekBar.setThumb(ThemedResources.getDrawable(activity, R.drawable.ic_sun_white));
        }
        else if(mode == 2) {
            seekBar.setThumb(ThemedResources.getDrawable(activity, R.drawable.ic_sun_white_yellow));
        }
        else if(mode == 3) {
            seekBar.setThumb(ThemedResources.getDrawable(activity, R.drawable.ic_sun_white_dim));
        }
        else {
            seekBar.setThumb(ThemedResources.getDrawable(activity, R.drawable.ic_sun_white_gray));
        }
    }


}
