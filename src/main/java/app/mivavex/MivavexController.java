/*
 * Turns stored preferences and the real display size into a table of screen sample regions, one
 * per LED around the screen edge, and then turns per-LED colors into serial frames. Everything
 * lives in static fields shared by all callers. loadSettings must run first, because it fills
 * ledCount, ledTable and the raw setting strings. applyFrameSettings, computeGammaTables,
 * computeBalanceTables and applyBlackLevel then derive the buffers, lookup tables and black level.
 * buildOutputFrame reads outputColors through those tables and returns a frame from the delay
 * queue; detectBorders uses blackLevel to track a stable letterbox position across frames.
 */
package app.mivavex;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import androidx.core.graphics.ColorUtils;

public final class MivavexController {
    /**
     * Total LEDs on the strip: two horizontal edges plus two vertical edges minus the bottom gap;
     * every per-LED array and the frame header length derive from it.
     */
    public static int ledCount;
    /**
     * One row per LED in output order, each holding seven ints: LED index, sample x start, x end,
     * y start, y end, region area in samples, and edge code (0 top, 1 right, 2 bottom, 3 left).
     */
    public static int[][] ledTable;
    // Gamma, saturation, brightness etc.
    public static int redBalance;
    public static int greenBalance;
    public static int blueBalance;
    public static int redGamma;
    public static int greenGamma;
    public static int blueGamma;
    public static int saturation;
    public static int brightness;
    public static int blackThreshold;
    public static String staticColorSeek;
    public static String staticColorLightnessSeek;
    public static String blackBorderDetection;
    public static String colorSmoothLevel;
    public static String effectSelected;
    public static String colorTestSelected;
    public static String startOnBoot;
    public static String screenOffAction;
    public static int lastWorkMode;
    // Serial
    public static int baudRate;
    // LED stripe
    public static String rgbByteOrder;
    public static String stripeDirection;
    public static int horizontalLeds;
    public static int verticalLeds;
    public static int bottomGapLeds;
    public static int firstLedOffset;
    // Capture
    public static String imageQuality;
    public static int sampleCount;
    public static int horizontalSamples;
    public static int verticalSamples;
    public static int horizontalDepth;
    public static int verticalDepth;
    public static DisplayMetrics displayMetrics;
    public static int densityDpi;
    public static Display display;
    public static int frameRate;
    public static String frameRateSetting;
    public static int frameDelay;
    public static String frameDelaySetting;
    /**
     * Fixed prefix copied to the front of every frame by buildOutputFrame; it is rebuilt only by
     * applyFrameSettings, so it must be refreshed after ledCount changes.
     */
    public static byte[] frameHeader;
    /**
     * Three ints per LED (red, green, blue); setStaticColor fills this array, and it is sized by
     * applyFrameSettings.
     */
    public static int[] targetColors;
    public static int[] previousColors;
    /**
     * Three ints per LED, each 0 to 255, that buildOutputFrame reads; values outside that range
     * would index past the gamma tables.
     */
    public static int[] outputColors;
    public static ContextWrapper context;
    public static SharedPreferences preferences;
    // Detection
    public static int blackLevel;
    public static boolean blackLevelEnabled;
    /**
     * Candidate border position that must repeat before it can become stablePosition; null until
     * the first candidate is adopted.
     */
    public static BorderObject pendingPosition;
    public static BorderObject stablePosition;
    /**
     * Consecutive detectBorders calls whose result matched pendingPosition; compared with exact
     * values 120 and 300, so its increments one at a time matter.
     */
    public static int stableCount;
    public static int unstableCount;
    /**
     * Ring of recent frames that delays output by frameDelay frames; its capacity equals
     * frameRate.
     */
    public static CircularBuffer frameQueue;

    // Color lookup tables
    public static final int[] redGammaTable = new int[256];
    public static final int[] greenGammaTable = new int[256];
    public static final int[] blueGammaTable = new int[256];
    /**
     * Signed per-level offsets from computeBalanceTables, ranging from -255 to 255, added to the
     * gamma-corrected level in buildOutputFrame.
     */
    public static final int[] redBalanceTable = new int[256];
    public static final int[] greenBalanceTable = new int[256];
    public static final int[] blueBalanceTable = new int[256];

    /**
     * Stores the context before loading settings, because loadSettings reads resources, the window
     * service and preferences through that static field.
     */
    public MivavexController(ContextWrapper context) {
        MivavexController.context = context;
        loadSettings();
    }

    /**
     * Loads and parses all settings, calculates and creates the
     * LED borders.
     */
    public static void loadSettings() {
        // Package name plus "_preferences" is the name Android uses for an app's default shared
        // preferences, so this reads the same store a default preference screen writes to.
        final String PREFERENCES_NAME = MivavexController.context.getPackageName() + "_preferences";
        MivavexController.displayMetrics = MivavexController.context.getResources().getDisplayMetrics();
        WindowManager windowManager = (WindowManager) MivavexController.context.getSystemService(Context.WINDOW_SERVICE);
        MivavexController.densityDpi = MivavexController.displayMetrics.densityDpi;
        display = windowManager.getDefaultDisplay();

        // Serial
        preferences = MivavexController.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Numeric settings are stored as strings and parsed here; a stored value that is not a
        // number makes parseInt throw NumberFormatException and aborts the whole load.
        MivavexController.baudRate = Integer.parseInt(MivavexController.preferences.getString("serial_baudrate", "57600"));
        // LED stripe
        MivavexController.rgbByteOrder = MivavexController.preferences.getString("rgb_byte_order", "GRB");
        MivavexController.stripeDirection = MivavexController.preferences.getString("led_stripe_direction", "CW");
        MivavexController.horizontalLeds = Integer.parseInt(MivavexController.preferences.getString("led_stripe_horizontal_leds_count", "35"));
        MivavexController.verticalLeds = Integer.parseInt(MivavexController.preferences.getString("led_stripe_vertical_leds_count", "19"));
        MivavexController.bottomGapLeds = Integer.parseInt(MivavexController.preferences.getString("led_stripe_bottom_gap_leds_count", "0"));
        MivavexController.firstLedOffset = Integer.parseInt(MivavexController.preferences.getString("led_stripe_1st_led_offset", "1"));
        // With the defaults 35 and 19 and no gap this gives 35*2 + 19*2 - 0 = 108 LEDs.
        MivavexController.ledCount = MivavexController.horizontalLeds * 2 + MivavexController.verticalLeds * 2 - MivavexController.bottomGapLeds;
        // Capture
        MivavexController.horizontalDepth = Integer.parseInt(MivavexController.preferences.getString("image_region_horizontal_depth", "25"));
        MivavexController.verticalDepth = Integer.parseInt(MivavexController.preferences.getString("image_region_vertical_depth", "30"));
        MivavexController.imageQuality = MivavexController.preferences.getString("image_quality", "NORMAL");
        // An unrecognized quality string matches no case and leaves sampleCount at its previous
        // value, which is 0 on a first load.
        switch (MivavexController.imageQuality) {
            case "HIGH":
                MivavexController.sampleCount = 128;
                break;
            case "NORMAL":
                MivavexController.sampleCount = 64;
                break;
            case "LOW":
                MivavexController.sampleCount = 32;
                break;
            case "LOWEST":
                MivavexController.sampleCount = 16;
                break;
            case "HIGHEST":
                MivavexController.sampleCount = 256;
                break;
        }
        MivavexController.frameRateSetting = MivavexController.preferences.getString("display_frame_rate", "45 FPS");
        MivavexController.frameDelaySetting = MivavexController.preferences.getString("display_frame_delay", "DISABLED");

        float horizontalLedDepth;
        float verticalLedDepth;
        float currentHedge = 0.0f;
        float horizontalLedSpan;
        float verticalLedSpan;
        // Dynamic values
        int regionWidth;
        int regionHeight;
        int currentLedIndex;
        Point dimensions = new Point();
        MivavexController.display.getRealSize(dimensions);
        MivavexController.horizontalSamples = MivavexController.sampleCount;
        // Scales the sample grid height by the screen's aspect ratio so samples stay square; a 2:1
        // screen with 64 horizontal samples gives 64 / 2.0 = 32 rows.
        MivavexController.verticalSamples = (int) (MivavexController.horizontalSamples / ((float) dimensions.x / dimensions.y));

        // Calculate LED regions
        horizontalLedSpan = (((float)100 / MivavexController.horizontalLeds) / (float) 100);
        verticalLedSpan = (((float)100 / MivavexController.verticalLeds) / (float) 100);

        // Dynamic LED depths
        horizontalLedDepth = (float) MivavexController.horizontalDepth / 100;
        verticalLedDepth = (float) MivavexController.verticalDepth / 100;

        // Dynamic values
        regionWidth = MivavexController.horizontalSamples;
        regionHeight = MivavexController.verticalSamples;
        currentLedIndex = 0;

        // Float tables hold each region as screen fractions {x start, x end, y start, y end}; the
        // int tables hold the same region in sample-grid units plus index, area and edge code.
        float[][] topLedRegionTable = new float[MivavexController.horizontalLeds][4];
        int[][] topLedRegionPTable = new int[MivavexController.horizontalLeds][7];
        float[][] rightLedRegionTable = new float[MivavexController.verticalLeds][4];
        int[][] rightLedRegionPTable = new int[MivavexController.verticalLeds][7];
        float[][] bottomLedRegionTable = new float[MivavexController.horizontalLeds][4];
        int[][] bottomTmpLedRegionPTable = new int[MivavexController.horizontalLeds][7];
        int[][] bottomLedRegionPTable = new int[MivavexController.horizontalLeds - MivavexController.bottomGapLeds][7];
        float[][] leftLedRegionTable = new float[MivavexController.verticalLeds][4];
        int[][] leftLedRegionPTable = new int[MivavexController.verticalLeds][7];
        int[][] tmpPLedRegionMap = new int[MivavexController.ledCount][6];


        // Top
        for(int i = 0; i < MivavexController.horizontalLeds; i++) {
            // Top
            topLedRegionTable[i][0] = (i == 0) ? currentHedge : Math.max(0.0f, Math.min(topLedRegionTable[i - 1][0] + horizontalLedSpan, 1.0f));
            topLedRegionTable[i][1] = Math.max(0.0f, Math.min(topLedRegionTable[i][0] + horizontalLedSpan, 1.0f));
            topLedRegionTable[i][2] = 0.0f;
            topLedRegionTable[i][3] = Math.max(0.0f, Math.min(horizontalLedDepth, 1.0f));

            topLedRegionPTable[i][0] = currentLedIndex;
            // Starts are floored and ends ceiled, so rounding widens a region rather than leaving
            // gaps between neighbours. For LED 0 on a 64x32 grid: x runs 0 to ceil(0.0286*64) = 2,
            // y runs 0 to ceil(0.25*32) = 8.
            topLedRegionPTable[i][1] = (int) Math.floor(topLedRegionTable[i][0] * regionWidth);
            topLedRegionPTable[i][2] = (int) Math.ceil(topLedRegionTable[i][1] * regionWidth);
            topLedRegionPTable[i][3] = (int) Math.floor(topLedRegionTable[i][2] * regionHeight);
            topLedRegionPTable[i][4] = (int) Math.ceil(topLedRegionTable[i][3] * regionHeight);
            // Area is the sample count of the rectangle, width times height; the LED 0 example
            // gives 2 * 8 = 16.
            topLedRegionPTable[i][5] = (topLedRegionPTable[i][2] - topLedRegionPTable[i][1]) * (topLedRegionPTable[i][4] - topLedRegionPTable[i][3]);
            topLedRegionPTable[i][6] = 0;

            // Top currentLedIndex to work with right edge LEDs
            currentLedIndex++;
        }

        // Right
        for(int j = 0; j < MivavexController.verticalLeds; j++) {
            // Right
            rightLedRegionTable[j][0] = Math.max(0.0f, Math.min(1.0f - verticalLedDepth, 1.0f));
            rightLedRegionTable[j][1] = 1.0f;
            rightLedRegionTable[j][2] = (j == 0) ? 0.0f : Math.max(0.0f, Math.min(rightLedRegionTable[j - 1][2] + verticalLedSpan, 1.0f));
            rightLedRegionTable[j][3] = Math.max(0.0f, Math.min(rightLedRegionTable[j][2] + verticalLedSpan, 1.0f));

            rightLedRegionPTable[j][0] = currentLedIndex;
            rightLedRegionPTable[j][1] = (int) Math.floor(rightLedRegionTable[j][0] * regionWidth);
            rightLedRegionPTable[j][2] = (int) Math.ceil(rightLedRegionTable[j][1] * regionWidth);
            rightLedRegionPTable[j][3] = (int) Math.floor(rightLedRegionTable[j][2] * regionHeight);
            rightLedRegionPTable[j][4] = (int) Math.ceil(rightLedRegionTable[j][3] * regionHeight);
            rightLedRegionPTable[j][5] = (rightLedRegionPTable[j][2] - rightLedRegionPTable[j][1]) * (rightLedRegionPTable[j][4] - rightLedRegionPTable[j][3]);
            rightLedRegionPTable[j][6] = 1;

            // Right currentLedIndex to work with bottom edge LEDs
            currentLedIndex++;
        }

        // Bottom
        int bottomGapLedStart = (MivavexController.horizontalLeds - MivavexController.bottomGapLeds) / 2;
        int bottomGapLedStop = bottomGapLedStart + MivavexController.bottomGapLeds;
        for(int k = 0; k < MivavexController.horizontalLeds; k++) {
            // bottom
            bottomLedRegionTable[k][0] = (k == 0) ? Math.max(0.0f, Math.min(1.0f - horizontalLedSpan, 1.0f)) : Math.max(0.0f, Math.min(bottomLedRegionTable[k - 1][0] - horizontalLedSpan, 1.0f));
            bottomLedRegionTable[k][1] = Math.max(0.0f, Math.min(bottomLedRegionTable[k][0] + horizontalLedSpan, 1.0f));
            bottomLedRegionTable[k][2] = Math.max(0.0f, Math.min(1.0f - horizontalLedDepth, 1.0f));
            bottomLedRegionTable[k][3] = 1.0f;

            // LEDs inside the bottom gap are marked and skipped below
            if (MivavexController.bottomGapLeds > 0) {
                // Gap positions get the sentinel 99999999 instead of an index, and currentLedIndex
                // does not advance for them, so the left edge continues directly after the last
                // real bottom LED.
                bottomTmpLedRegionPTable[k][0] = (k >= bottomGapLedStart && k < bottomGapLedStop) ? 99999999 : currentLedIndex++;
            } else {
                bottomTmpLedRegionPTable[k][0] = currentLedIndex++;
            }

            bottomTmpLedRegionPTable[k][1] = (int) Math.floor(bottomLedRegionTable[k][0] * regionWidth);
            bottomTmpLedRegionPTable[k][2] = (int) Math.ceil(bottomLedRegionTable[k][1] * regionWidth);
            bottomTmpLedRegionPTable[k][3] = (int) Math.floor(bottomLedRegionTable[k][2] * regionHeight);
            bottomTmpLedRegionPTable[k][4] = (int) Math.ceil(bottomLedRegionTable[k][3] * regionHeight);
            bottomTmpLedRegionPTable[k][5] = (bottomTmpLedRegionPTable[k][2] - bottomTmpLedRegionPTable[k][1]) * (bottomTmpLedRegionPTable[k][4] - bottomTmpLedRegionPTable[k][3]);
            bottomTmpLedRegionPTable[k][6] = 2;
        }

        // Compacts the bottom rows, dropping sentinel rows; the target array has exactly
        // horizontalLeds - bottomGapLeds rows, which the count of non-sentinel rows matches.
        int bottomLedIndex = 0;
        for(int k = 0; k < MivavexController.horizontalLeds; k++) {
            if (bottomTmpLedRegionPTable[k][0] != 99999999) {
                bottomLedRegionPTable[bottomLedIndex][0] = bottomTmpLedRegionPTable[k][0];
                bottomLedRegionPTable[bottomLedIndex][1] = bottomTmpLedRegionPTable[k][1];
                bottomLedRegionPTable[bottomLedIndex][2] = bottomTmpLedRegionPTable[k][2];
                bottomLedRegionPTable[bottomLedIndex][3] = bottomTmpLedRegionPTable[k][3];
                bottomLedRegionPTable[bottomLedIndex][4] = bottomTmpLedRegionPTable[k][4];
                bottomLedRegionPTable[bottomLedIndex][5] = bottomTmpLedRegionPTable[k][5];
                bottomLedRegionPTable[bottomLedIndex][6] = bottomTmpLedRegionPTable[k][6];
                bottomLedIndex++;
            }
        }

        // Left
        for(int l = 0; l < MivavexController.verticalLeds; l++) {
            // Left
            leftLedRegionTable[l][0] = 0.0f;
            leftLedRegionTable[l][1] = Math.max(0.0f, Math.min(leftLedRegionTable[l][0] + verticalLedDepth, 1.0f));
            leftLedRegionTable[l][2] = (l == 0) ? Math.max(0.0f, Math.min(1.0f - verticalLedSpan, 1.0f)) : Math.max(0.0f, Math.min(leftLedRegionTable[l - 1][2] - verticalLedSpan, 1.0f));
            leftLedRegionTable[l][3] = (l == 0) ? 1.0f : Math.max(0.0f, Math.min(leftLedRegionTable[l - 1][3] - verticalLedSpan, 1.0f));

            leftLedRegionPTable[l][0] = currentLedIndex;
            leftLedRegionPTable[l][1] = (int) Math.floor(leftLedRegionTable[l][0] * regionWidth);
            leftLedRegionPTable[l][2] = (int) Math.ceil(leftLedRegionTable[l][1] * regionWidth);
            leftLedRegionPTable[l][3] = (int) Math.floor(leftLedRegionTable[l][2] * regionHeight);
            leftLedRegionPTable[l][4] = (int) Math.ceil(leftLedRegionTable[l][3] * regionHeight);
            leftLedRegionPTable[l][5] = (leftLedRegionPTable[l][2] - leftLedRegionPTable[l][1]) * (leftLedRegionPTable[l][4] - leftLedRegionPTable[l][3]);
            leftLedRegionPTable[l][6] = 3;

            // Advance LED index
            currentLedIndex++;
        }

        // CW, Merge all 1D PTables into a single one
        int currentRow = 0;

        // Concatenates the edges in clockwise order: top, right, bottom, left. arraycopy moves row
        // references, so each map entry becomes the seven-element row of its edge table.
        int[][] edgeTable = topLedRegionPTable;
        System.arraycopy(edgeTable, 0, tmpPLedRegionMap, currentRow, edgeTable.length);
        currentRow = edgeTable.length;
        edgeTable = rightLedRegionPTable;
        System.arraycopy(edgeTable, 0, tmpPLedRegionMap, currentRow, edgeTable.length);
        currentRow += edgeTable.length;
        edgeTable = bottomLedRegionPTable;
        System.arraycopy(edgeTable, 0, tmpPLedRegionMap, currentRow, edgeTable.length);
        currentRow += edgeTable.length;
        edgeTable = leftLedRegionPTable;
        System.arraycopy(edgeTable, 0, tmpPLedRegionMap, currentRow, edgeTable.length);

        // 1st LED offset: rotate the table
        int[][] wrappedRows = new int[Math.abs(MivavexController.firstLedOffset)][7];
        if (MivavexController.firstLedOffset < 0) {
            System.arraycopy(tmpPLedRegionMap, tmpPLedRegionMap.length - Math.abs(MivavexController.firstLedOffset), wrappedRows, 0, Math.abs(MivavexController.firstLedOffset));
            System.arraycopy(tmpPLedRegionMap, 0, tmpPLedRegionMap, Math.abs(MivavexController.firstLedOffset), tmpPLedRegionMap.length - Math.abs(MivavexController.firstLedOffset));
            System.arraycopy(wrappedRows, 0, tmpPLedRegionMap, 0, Math.abs(MivavexController.firstLedOffset));
        } else if (MivavexController.firstLedOffset > 0) {
            System.arraycopy(tmpPLedRegionMap, 0, wrappedRows, 0, Math.abs(MivavexController.firstLedOffset));
            System.arraycopy(tmpPLedRegionMap, Math.abs(MivavexController.firstLedOffset), tmpPLedRegionMap, 0, tmpPLedRegionMap.length - Math.abs(MivavexController.firstLedOffset));
            System.arraycopy(wrappedRows, 0, tmpPLedRegionMap, tmpPLedRegionMap.length - Math.abs(MivavexController.firstLedOffset), Math.abs(MivavexController.firstLedOffset));
        }
        // Counter-clockwise strips reverse the already rotated order, so the reversal is applied
        // after the offset.
        if (stripeDirection.equals("CCW")) {
            int fillPointer = tmpPLedRegionMap.length - 1;
            int[][] tmpPLedRegionMapRev = new int[tmpPLedRegionMap.length][7];
            for(int i = 0; i < tmpPLedRegionMap.length; ++i) {
                tmpPLedRegionMapRev[fillPointer] = tmpPLedRegionMap[i];
                fillPointer--;
            }
            System.arraycopy(tmpPLedRegionMapRev, 0, tmpPLedRegionMap, 0, tmpPLedRegionMapRev.length);
        }
        // Set
        MivavexController.ledTable = tmpPLedRegionMap;

        // Colors
        MivavexController.redBalance = MivavexController.preferences.getInt("color_correction_red_balance_int", 64);
        MivavexController.greenBalance = MivavexController.preferences.getInt("color_correction_green_balance_int", 64);
        MivavexController.blueBalance = MivavexController.preferences.getInt("color_correction_blue_balance_int", 64);
        MivavexController.redGamma = MivavexController.preferences.getInt("color_correction_red_gamma_int", 64);
        MivavexController.greenGamma = MivavexController.preferences.getInt("color_correction_green_gamma_int", 64);
        MivavexController.blueGamma = MivavexController.preferences.getInt("color_correction_blue_gamma_int", 64);
        MivavexController.saturation = MivavexController.preferences.getInt("color_correction_saturation_int", 50);
        MivavexController.brightness = MivavexController.preferences.getInt("color_correction_brightness_int", 50);
        MivavexController.preferences.getInt("color_correction_lightness_int", 50);
        MivavexController.blackThreshold = MivavexController.preferences.getInt("color_correction_black_threshold_int", 0);
        MivavexController.preferences.getInt("color_correction_blur_int", 25);
        // static_color_seek_position current position
        MivavexController.staticColorSeek = MivavexController.preferences.getString("static_color_seek_position", "20");
        MivavexController.staticColorLightnessSeek = MivavexController.preferences.getString("static_color_lightness_seek_position", "20");
        // bkack_border_detection_selected
        MivavexController.blackBorderDetection = MivavexController.preferences.getString("bkack_border_detection_selected", "Black Level 15");
        // color_smooth_level_selected
        MivavexController.colorSmoothLevel = MivavexController.preferences.getString("color_smooth_level_selected", "LOWEST");
        // effect_selected
        MivavexController.effectSelected = MivavexController.preferences.getString("effect_selected", "Rainbow swirl CW");
        // color_test_selected
        MivavexController.colorTestSelected = MivavexController.preferences.getString("color_test_selected", "No Color Test");
        // last_work_mode_int
        MivavexController.lastWorkMode = MivavexController.preferences.getInt("last_work_mode_int", -1);
        // start_on_boot ON
        MivavexController.startOnBoot = MivavexController.preferences.getString("start_on_boot", "ON");
        // screen_off_action
        MivavexController.screenOffAction = MivavexController.preferences.getString("screen_off_action", "STOP ALL");
    }

    /**
     * Applies the frame rate and frame delay settings and prepares the frame
     * header, the color buffers and the frame queue.
     */
    public static void applyFrameSettings() {

        // Unrecognized strings match no case and keep the previous frameRate; on a first call that
        // is 0, which gives the queue zero capacity.
        switch (MivavexController.frameRateSetting) {
            case "30 FPS":
                MivavexController.frameRate = 30;
                break;
            case "45 FPS":
                MivavexController.frameRate = 45;
                break;
            case "60 FPS":
                MivavexController.frameRate = 60;
                break;
            case "120 FPS":
                MivavexController.frameRate = 120;
                break;
        }
        switch (MivavexController.frameDelaySetting) {
            case "DISABLED":
                frameDelay = 0;
                break;
            case "1 Frame":
                frameDelay = 1;
                break;
            case "2 Frames":
                frameDelay = 2;
                break;
            case "3 Frames":
                frameDelay = 3;
                break;
            case "4 Frames":
                frameDelay = 4;
                break;
            case "5 Frames":
                frameDelay = 5;
                break;
            case "6 Frames":
                frameDelay = 6;
                break;
            case "7 Frames":
                frameDelay = 7;
                break;
            case "8 Frames":
                frameDelay = 8;
                break;
            case "9 Frames":
                frameDelay = 9;
                break;
            case "10 Frames":
                frameDelay = 10;
                break;
        }

        // The header carries ledCount - 1 as a high byte and a low byte plus a check byte. For 108
        // LEDs, n = 107: high byte 0, low byte 0x6B, check 0x00 ^ 0x6B ^ 0x55 = 0x3E.
        int n = MivavexController.ledCount - 1;
        MivavexController.frameHeader = new byte[]{ 65, 100, 97, (byte) (n >> 8), (byte) (n & 0xFF), (byte) ((n >> 8) ^ (n & 0xFF) ^ 0x55)};
        // Reallocated here, so earlier color contents are dropped and the arrays match the current
        // ledCount.
        MivavexController.targetColors = new int[MivavexController.ledCount * 3];
        MivavexController.previousColors = new int[MivavexController.ledCount * 3];
        MivavexController.outputColors = new int[MivavexController.ledCount * 3];
        // A fresh queue with head equal to tail is empty, so the first frameDelay calls to
        // buildOutputFrame have no delayed frame to return.
        CircularBuffer queue = new CircularBuffer(0);
        queue.elements = new Object[MivavexController.frameRate];
        queue.head = 0;
        queue.tail = 0;
        queue.delay = MivavexController.frameDelay;
        MivavexController.frameQueue = queue;
    }

    // True if any channel reaches the black level
    public static boolean reachesBlackLevel(int r, int g, int b) {
        // With blackLevel 0, any pixel qualifies because channels are never negative, so detection
        // stops on the first sample and reports a border of 0.
        return r >= blackLevel || g >= blackLevel || b >= blackLevel;
    }

    /**
     * Detects the black borders around the current sample or app/video.
     * We check 3 positions per axis for borders.
     * Since we don't need to know the exact border width, once we find it
     * we stop scanning. A border of -1 means no content was found.
     */
    public static void detectBorders(final ByteBuffer buffer, int imageWidth, int imageHeight, int rowStride, int pixelStride) {
        int pixelPos, red, green, blue;
        // Sample rows sit at one third and two thirds of the height, and sample columns at one
        // third and two thirds of the width.
        int thirdWidth = imageWidth/3;
        int thirdHeightIter2 = (imageHeight/3) * 2;
        int thirdHeightIter1 = imageHeight/3;
        int thirdWidthIter2 = (imageWidth/3) * 2;

        int border = -1;
        int borderTop = -1;
        int halfHeight = imageHeight/2;
        int halfWidth = imageWidth /2;

        // position(0).mark() sets a mark so the second loop can reset(); the absolute get(index)
        // calls themselves never move the position.
        for(((Buffer) buffer).position(0).mark(); ;) {
            border++;
            if(border >= thirdWidth) {
                border = -1;
                break;
            }
            // Each pixel's three bytes, at offsets 0, 1 and 2 from the pixel start, are read as
            // red, green and blue.
            pixelPos = border * pixelStride;
            // We check 3 samples, and break when we detect a border
            // Top
            pixelPos = thirdHeightIter1 * rowStride + pixelPos;
            red = buffer.get(pixelPos) & 0xFF;
            green = buffer.get(pixelPos + 1) & 0xFF;
            blue = buffer.get(pixelPos + 2) & 0xFF;
            if(reachesBlackLevel(red, green, blue)) {
                break;
            }
            pixelPos = border * pixelStride;

            // Bottom
            pixelPos = thirdHeightIter2 * rowStride + pixelPos;
            red = buffer.get(pixelPos) & 0xFF;
            green = buffer.get(pixelPos + 1) & 0xFF;
            blue = buffer.get(pixelPos + 2) & 0xFF;
            if(reachesBlackLevel(red, green, blue)) {
                break;
            }

            // Center, scanned from the right
            int halfWidthIter2 = imageWidth - border - 1;
            pixelPos = halfHeight * rowStride + halfWidthIter2 * pixelStride;
            red = buffer.get(pixelPos) & 0xFF;
            green = buffer.get(pixelPos + 1) & 0xFF;
            blue = buffer.get(pixelPos + 2) & 0xFF;
            if(reachesBlackLevel(red, green, blue)) {
                break;
            }
        }

        // Rows are scanned from the top at the one-third and two-thirds columns, and from the
        // bottom on the middle column, up to a third of the height; if no sample qualifies,
        // borderTop becomes -1.
        for(((Buffer) buffer).reset();;) {
            borderTop++;
            if(borderTop >= thirdHeightIter1) {
                borderTop = -1;
                break;
            }
            pixelPos = borderTop * rowStride;

            // Left
            red = buffer.get(thirdWidth * pixelStride + pixelPos) & 0xFF;
            green = buffer.get(thirdWidth * pixelStride + pixelPos + 1) & 0xFF;
            blue = buffer.get(thirdWidth * pixelStride + pixelPos + 2) & 0xFF;
            if(reachesBlackLevel(red, green, blue)) {
                break;
            }

            // Right
            red = buffer.get(thirdWidthIter2 * pixelStride + pixelPos) & 0xFF;
            green = buffer.get(thirdWidthIter2 * pixelStride + pixelPos + 1) & 0xFF;
            blue = buffer.get(thirdWidthIter2 * pixelStride + pixelPos + 2) & 0xFF;
            if(reachesBlackLevel(red, green, blue)) {
                break;
            }

            // Center, scanned from the bottom
            int halfWidthIter2 = imageHeight - borderTop - 1;
            pixelPos = halfWidth * pixelStride + halfWidthIter2 * rowStride;
            red = buffer.get(pixelPos) & 0xFF;
            green = buffer.get(pixelPos + 1) & 0xFF;
            blue = buffer.get(pixelPos + 2) & 0xFF;
            if(reachesBlackLevel(red, green, blue)) {
                break;
            }
        }

        BorderObject currentPosition = new BorderObject(border, borderTop);

        // A differing result is ignored until more than 120 differing calls have piled up since
        // the last match. Only then does it become the new pendingPosition, with the stable count
        // restarted.
        if(MivavexController.pendingPosition == null || !MivavexController.pendingPosition.equals(currentPosition)) {
            MivavexController.unstableCount++;
            if(MivavexController.unstableCount > 120) {
                MivavexController.pendingPosition = currentPosition;
                MivavexController.stableCount = 0;
            } else {
                return;
            }
        } else {
            MivavexController.unstableCount = 0;
            MivavexController.stableCount++;
        }
        // A known position replaces an unknown or missing stable one at once, but replaces another
        // known one only when stableCount reaches exactly 300. An unknown position is adopted at
        // exactly 120 matches.
        if(MivavexController.stablePosition == null || !MivavexController.stablePosition.equals(currentPosition)) {
            if(currentPosition.known) {
                if(MivavexController.stablePosition == null || !MivavexController.stablePosition.known || MivavexController.stableCount == 300) {
                    MivavexController.stablePosition = currentPosition;
                }
            } else if(MivavexController.stableCount == 120) {
                MivavexController.stablePosition = currentPosition;
            }
        } else {
            MivavexController.unstableCount = 0;
        }
    }

    // Saves int into shared prefs
    public static void saveInt(String nameIn, int dataIn, SharedPreferences prefsIn) {
        // commit() writes synchronously before returning; its boolean result is not checked.
        SharedPreferences.Editor editor = prefsIn.edit();
        editor.putInt(nameIn, dataIn);
        editor.commit();
    }

    // Saves string into shared prefs
    public static void saveString(String nameIn, String dataIn, SharedPreferences prefsIn) {
        SharedPreferences.Editor editor = prefsIn.edit();
        editor.putString(nameIn, dataIn);
        editor.commit();
    }

    // Calculates white balance lookup tables ..
    public static void computeBalanceTables() {
        int offsetR = MivavexController.redBalance;
        int offsetG = MivavexController.greenBalance;
        int offsetB = MivavexController.blueBalance;

        // Red
        if (offsetR > 64) {
            offsetR = offsetR - 64;
        } else if (offsetR < 64) {
            offsetR = -(64 - offsetR);
        } else if (offsetR == 64) {
            offsetR = 0;
        }

        // Green
        if (offsetG > 64) {
            offsetG = offsetG - 64;
        } else if (offsetG < 64) {
            offsetG = -(64 - offsetG);
        } else if (offsetG == 64) {
            offsetG = 0;
        }

        // Blue
        if (offsetB > 64) {
            offsetB = offsetB - 64;
        } else if (offsetB < 64) {
            offsetB = -(64 - offsetB);
        } else if (offsetB == 64) {
            offsetB = 0;
        }
        // The offset times 4 is the correction applied at level 255; offset 16 gives 64.
        double multR = offsetR * 4.0;
        double multG = offsetG * 4.0;
        double multB = offsetB * 4.0;
        for (int i = 0; i < 256; i++)
        {
            // Red
            int red = (int)(i * multR) / 255;
            if (red > 255) { red = 255; } else if (red < -255) { red = -255; }
            redBalanceTable[i] = red;

            // Green
            int green = (int)(i * multG) / 255;
            if (green > 255) { green = 255; } else if (green < -255) { green = -255; }
            greenBalanceTable[i] = green;

            // Blue
            int blue = (int)(i * multB) / 255;
            if (blue > 255) { blue = 255; } else if (blue < -255) { blue = -255; }
            blueBalanceTable[i] = blue;
        }
    }

    // Apply black level
    public static void applyBlackLevel() {
        // Maps the selection string to the level detectBorders compares against; an unrecognized
        // string leaves both fields unchanged.
        switch (MivavexController.blackBorderDetection) {
            case "DISABLED":
                MivavexController.blackLevel = 0;
                MivavexController.blackLevelEnabled = false;
                break;
            case "Black Level 3":
                MivavexController.blackLevel = 3;
                MivavexController.blackLevelEnabled = true;
                break;
            case "Black Level 5":
                MivavexController.blackLevel = 5;
                MivavexController.blackLevelEnabled = true;
                break;
            case "Black Level 7":
                MivavexController.blackLevel = 7;
                MivavexController.blackLevelEnabled = true;
                break;
            case "Black Level 9":
                MivavexController.blackLevel = 9;
                MivavexController.blackLevelEnabled = true;
                break;
            case "Black Level 11":
                MivavexController.blackLevel = 11;
                MivavexController.blackLevelEnabled = true;
                break;
            case "Black Level 13":
                MivavexController.blackLevel = 13;
                MivavexController.blackLevelEnabled = true;
                break;
            case "Black Level 15":
                MivavexController.blackLevel = 15;
                MivavexController.blackLevelEnabled = true;
                break;
        }
    }


    public static void setStaticColor(int color) {
        // Compositing over opaque white blends a translucent color toward white, while a fully
        // opaque color passes through unchanged.
        int staticColor = ColorUtils.compositeColors(color, Color.WHITE);

        int pointer = 0;
        // Needs targetColors sized by applyFrameSettings for the current ledCount; a larger
        // ledCount would index past the array.
        for (int i = 0; i < MivavexController.ledCount; i++) {
            MivavexController.targetColors[pointer] = Color.red(staticColor);
            MivavexController.targetColors[pointer + 1] = Color.green(staticColor);
            MivavexController.targetColors[pointer + 2] = Color.blue(staticColor);
            pointer += 3;
        }
    }

    // Calculate gamma table for "faster" interpolation
    public static void computeGammaTables() {
        // Get colors
        int redGamma = MivavexController.redGamma;
        int greenGamma = MivavexController.greenGamma;
        int blueGamma = MivavexController.blueGamma;
        // Each stored value times 0.012 becomes the gamma, so the default 64 gives 0.768 and an
        // exponent of 1/0.768, about 1.30, which darkens the midtones.
        double redGammaMul = redGamma * 0.012;
        double greenGammaMul = greenGamma * 0.012;
        double blueGammaMul = blueGamma * 0.012;
        for(int i=0; i<256; i++)
        {
            // Level 128 maps to about 104 at the default setting; 0 stays 0 and 255 stays 255. The
            // min guards the top end.
            MivavexController.redGammaTable[i] = Math.min(255, (int)(255.0 * Math.pow(i / 255.0, 1.0 / redGammaMul)));
            MivavexController.greenGammaTable[i] = Math.min(255, (int)(255.0 * Math.pow(i / 255.0, 1.0 / greenGammaMul)));
            MivavexController.blueGammaTable[i] = Math.min(255, (int)(255.0 * Math.pow(i / 255.0, 1.0 / blueGammaMul)));
        }
    }

    // Save last work mode
    public static void saveLastWorkMode(int workMode) {
        // Persists the mode first and then updates the in-memory copy, so a later loadSettings
        // reads the same value.
        saveInt("last_work_mode_int", workMode, MivavexController.preferences);
        MivavexController.lastWorkMode = workMode;
    }


    // Prepare output frame to be sent over serial, queue it and return the delayed frame
    public static byte[] buildOutputFrame() {
        // Build frame
        byte[] frame = new byte[MivavexController.frameHeader.length + (MivavexController.ledCount * 3)];
        System.arraycopy(MivavexController.frameHeader, 0, frame, 0, MivavexController.frameHeader.length);
        // Loop
        int frameIndex = MivavexController.frameHeader.length;
        int offset = 0;
        for (int i = 0; i < MivavexController.ledCount; i++) {
            // Get
            int[] colors = { MivavexController.outputColors[offset], MivavexController.outputColors[offset + 1], MivavexController.outputColors[offset + 2] };

            // Visual processing
            int[] clRgb = { 0, 0, 0 };

            // Get
            int[] rgb = new int[3];
            rgb[0] = colors[0];
            rgb[1] = colors[1];
            rgb[2] = colors[2];

            // Get values
            float saturationF = MivavexController.saturation * 0.02F;
            float brightnessF = MivavexController.brightness * 0.01F;
            float whiteThresholdF = (50 - MivavexController.blackThreshold) * 0.02F;

            // Apply gamma tables
            clRgb[0] = MivavexController.redGammaTable[rgb[0]];
            clRgb[1] = MivavexController.greenGammaTable[rgb[1]];
            clRgb[2] = MivavexController.blueGammaTable[rgb[2]];

            // Apply white balance tables
            clRgb[0] = Math.min(255, Math.round((float)(clRgb[0] * 2 + MivavexController.redBalanceTable[clRgb[0]] * 2))/2);
            clRgb[1] = Math.min(255, Math.round((float)(clRgb[1] * 2 + MivavexController.greenBalanceTable[clRgb[1]] * 2))/2);
            clRgb[2] = Math.min(255, Math.round((float)(clRgb[2] * 2 + MivavexController.blueBalanceTable[clRgb[2]] * 2))/2);

            // Calculate lightness
            float[] hsl = new float[3];
            ColorUtils.RGBToHSL(clRgb[0], clRgb[1], clRgb[2], hsl);

            // boost lightness
            hsl[2] = (float) Math.pow(hsl[2], 0.95F);

            //back to rgb
            int clrLightBoost = ColorUtils.HSLToColor(hsl);
            clRgb[0] = Color.red(clrLightBoost);
            clRgb[1] = Color.green(clrLightBoost);
            clRgb[2] = Color.blue(clrLightBoost);

            float[] hsv = new float[3];
            Color.RGBToHSV(clRgb[0], clRgb[1], clRgb[2], hsv);

            // Only caps saturation, so colors already below the cap keep their saturation.
            if (hsv[1] > saturationF) {
                hsv[1] = saturationF;
            }

            //boost brightness
            hsv[2] = (float) Math.pow(hsv[2], 1.0F / whiteThresholdF);

            //clip value to given max/min
            if (hsv[2] > brightnessF) {
                hsv[2] = brightnessF;
            }

            int clrProcessed = Color.HSVToColor(hsv);

            // HSVToColor yields an opaque color, so compositing over white leaves it unchanged
            // here.
            clrProcessed = ColorUtils.compositeColors(clrProcessed, Color.WHITE);

            // Follow RGB byte order
            switch (MivavexController.rgbByteOrder) {
                case "RGB":
                    frame[frameIndex] = (byte) Color.red(clrProcessed);
                    frame[frameIndex + 1] = (byte) Color.green(clrProcessed);
                    frame[frameIndex + 2] = (byte) Color.blue(clrProcessed);
                    frameIndex += 3;
                    break;
                case "RBG":
                    frame[frameIndex] = (byte) Color.red(clrProcessed);
                    frame[frameIndex + 1] = (byte) Color.blue(clrProcessed);
                    frame[frameIndex + 2] = (byte) Color.green(clrProcessed);
                    frameIndex += 3;
                    break;
                case "GRB":
                    frame[frameIndex] = (byte) Color.green(clrProcessed);
                    frame[frameIndex + 1] = (byte) Color.red(clrProcessed);
                    frame[frameIndex + 2] = (byte) Color.blue(clrProcessed);
                    frameIndex += 3;
                    break;

                case "BGR":
                    frame[frameIndex] = (byte) Color.blue(clrProcessed);
                    frame[frameIndex + 1] = (byte) Color.green(clrProcessed);
                    frame[frameIndex + 2] = (byte) Color.red(clrProcessed);
                    frameIndex += 3;
                    break;
                case "BRG":
                    frame[frameIndex] = (byte) Color.blue(clrProcessed);
                    frame[frameIndex + 1] = (byte) Color.red(clrProcessed);
                    frame[frameIndex + 2] = (byte) Color.green(clrProcessed);
                    frameIndex += 3;
                    break;
                case "GBR":
                    frame[frameIndex] = (byte) Color.green(clrProcessed);
                    frame[frameIndex + 1] = (byte) Color.blue(clrProcessed);
                    frame[frameIndex + 2] = (byte) Color.red(clrProcessed);
                    frameIndex += 3;
                    break;
                default:
                    break;
            }
            // Add up
            offset += 3;
        }

        // Push the frame into the ring buffer
        CircularBuffer queue = MivavexController.frameQueue;
        int tail = queue.tail;
        int head = queue.head;
        if (tail == head - 1) {
            throw new BufferOverflowException();
        }
        Object[] items = (Object[]) queue.elements;
        items[tail] = frame;
        queue.tail = (tail + 1) % items.length;
        // Only release a frame once the configured delay has been buffered
        if ((head > queue.tail ? head - items.length : head) >= queue.tail - queue.delay) {
            throw new BufferUnderflowException();
        }
        // Returns the oldest queued frame, which lags the newest by delay frames; with delay 0 it
        // is the frame just built.
        Object delayedFrame = items[head];
        queue.head = (head + 1) % items.length;
        return (byte[]) delayedFrame;
    }

    /**
     * Leaves every static field as it is and loads nothing; callers must have set context and run
     * loadSettings elsewhere.
     */
    public MivavexController() {}
}
