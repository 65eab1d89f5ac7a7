/*
 * Shows and edits the LED strip and capture settings, and keeps a live preview of how the strip
 * runs around the screen. onCreate copies the current values from MivavexController's static
 * fields into this class's static fields, then calls updateLabels, applyLayoutParams and
 * buildLedMap in that order. onClicked changes one value per button press and saves it through
 * MivavexController.saveString. It then recomputes ledCount, the clamped first-LED offset and the
 * six-byte frame header, and repeats the same three refresh calls. buildLedMap needs ledMap sized
 * to ledCount and the four preview containers already found, and both callers arrange that first.
 * A broadcast receiver is registered in onResume and removed in onPause, and Back broadcasts a
 * settings-changed intent before finishing.
 */
package com.zallaria.androidambiapp.common.views;

import app.mivavex.MivavexController;
import app.mivavex.service.ActionReceiver;
import app.mivavex.service.NotifyHelper;
import app.ui.listeners.LedSettingsUpdater;

import com.zallaria.androidambiapp.R;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LedSettingsActivity extends Activity {
    
    /**
     * onCreate sets both hostActivity and context to this activity. context is the Context for
     * every view built by createRow and the label factories; hostActivity registers the receiver
     * and sends the back-press broadcast.
     */
    public LedSettingsActivity hostActivity;
    public LedSettingsActivity context;
    
    /**
     * Top, center and bottom regions have zero height and split the height by weight;
     * applyLayoutParams sets those weights from horizontalDepth.
     */
    public LinearLayout topRegion;
    public LinearLayout centerRegion;
    public LinearLayout bottomRegion;
    
    /**
     * Left, middle and right regions have zero width and split the width by weight;
     * applyLayoutParams sets those weights from verticalDepth.
     */
    public LinearLayout leftRegion;
    public LinearLayout middleRegion;
    public LinearLayout rightRegion;
    
    /**
     * buildLedMap empties and refills these containers on every refresh. The rows receive
     * width-weighted dots and the columns height-weighted ones.
     */
    public LinearLayout topRow;
    public LinearLayout bottomRow;
    
    public LinearLayout rightColumn;
    public LinearLayout leftColumn;
    
    /**
     * updateLabels refreshes these value labels from the static settings below.
     */
    public TextView horizontalLedsValue;
    public TextView verticalLedsValue;
    public TextView bottomGapValue;
    public TextView firstOffsetValue;
    public TextView horizontalDepthValue;
    public TextView verticalDepthValue;
    
    public TextView imageQualityValue;
    public TextView baudRateValue;
    public TextView rgbByteOrderValue;
    public TextView startOnBootValue;
    public TextView screenOffActionValue;
    public TextView stripeDirectionValue;
    public TextView ledCountValue;
    public TextView ambiHeaderValue;
    public TextView frameRateValue;
    public TextView frameDelayView;
    
    /**
     * ledMap[k][0] holds the zero-based strip address shown at preview position k, with positions
     * running top row, right column, bottom row, then left column. onCreate and every click
     * reallocate it to ledCount rows before buildLedMap fills it.
     */
    public static int[][] ledMap;
    /**
     * These static settings are shared by every instance of this activity. onCreate loads them
     * from MivavexController and onClicked changes and saves them. ledCount must stay equal to
     * 2*horizontalLeds + 2*verticalLeds - bottomGapLeds for buildLedMap to work.
     */
    public static int horizontalLeds;
    public static int verticalLeds;
    public static int bottomGapLeds;
    public static int firstLedOffset;
    public static int horizontalDepth;
    public static int verticalDepth;
    public static int ledCount;

    /**
     * updateLabels shows a rate of 0 as "WiFi Enabled". Each option array is paired with an index.
     * onClicked wraps those indexes with literal limits equal to the array length minus one, so
     * changing an array's length means changing its limits there too.
     */
    public static final int[] baudRates = {0, 115200, 230400, 460800, 921600};
    /**
     * Position of baudRate in baudRates. When the loaded rate matches no entry it keeps its
     * earlier value, which is 0 on a fresh instance.
     */
    public int baudIndex;
    public static int baudRate;
    
    public static final String[] rgbByteOrders = {"RGB", "RBG", "BRG", "BGR", "GRB", "GBR"};
    public int rgbIndex;
    public static String rgbByteOrder;
    
    public static final String[] stripeDirections = {"CW", "CCW"};
    public int directionIndex;
    public static String stripeDirection;
    
    public static final String[] imageQualities = {"LOWEST", "LOW", "NORMAL", "HIGH", "HIGHEST"};
    public int qualityIndex;
    public static String imageQuality;
    
    public static final String[] bootOptions = {"ON", "OFF"};
    public int bootIndex;
    public static String startOnBoot;
    
    public static final String[] screenOffActions = {"NO ACTION", "STOP ALL", "SINGLE COLOR", "COLOR EFFECT"};
    public int screenOffIndex;
    public static String screenOffAction;
    
    public static final String[] frameRates = {"30 FPS", "45 FPS", "60 FPS", "120 FPS"};
    public int frameRateIndex;
    public static String frameRate;
    
    public static final String[] frameDelays = {"DISABLED", "1 Frame", "2 Frames", "3 Frames", "4 Frames", "5 Frames", "6 Frames", 
            "7 Frames", "8 Frames", "9 Frames", "10 Frames"};
    public int frameDelayIndex;
    public static String frameDelay;
    
    /**
     * Six-byte header that updateLabels shows in hex. onCreate replaces this array with
     * MivavexController.frameHeader, and onClicked rewrites its bytes from ledCount.
     */
    public static byte[] ambiHeader = new byte[6];
    
    /**
     * Registered for the LED-count-changed action in onResume and unregistered in onPause, so it
     * only receives between those two calls.
     */
    public final ActionReceiver settingsReceiver = new ActionReceiver(2, this);
    
    /**
     * Turns the capture depths into a border frame for the preview. Top and bottom each get weight
     * horizontalDepth and the center gets the rest of 100; left, middle and right work the same
     * way with verticalDepth. For example, horizontalDepth 10 gives weights 10, 80 and 10, so each
     * horizontal band takes 10% of the height.
     */
    public final void applyLayoutParams() {
        
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        topParams.gravity = Gravity.TOP;
        topParams.weight = horizontalDepth;
        topRegion.setLayoutParams(topParams);
        
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        centerParams.gravity = Gravity.CENTER;
        // onClicked keeps horizontalDepth at most 50, so this weight never drops below 0. At 50
        // the top and bottom bands fill the whole height.
        centerParams.weight = 100 - horizontalDepth * 2;
        centerRegion.setLayoutParams(centerParams);
        
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomParams.weight = horizontalDepth;
        bottomRegion.setLayoutParams(bottomParams);
        
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        leftParams.gravity = Gravity.START;
        leftParams.weight = verticalDepth;
        leftRegion.setLayoutParams(leftParams);
        
        LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        middleParams.gravity = Gravity.CENTER;
        // verticalDepth is likewise capped at 50 by onClicked, so the middle weight stays at 0 or
        // above.
        middleParams.weight = 100 - verticalDepth * 2;
        middleRegion.setLayoutParams(middleParams);
        
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        rightParams.gravity = Gravity.START;
        rightParams.weight = verticalDepth;
        rightRegion.setLayoutParams(rightParams);
        
    }

    /**
     * Builds the physical address of every LED position around the screen. Positions go top row,
     * right column, bottom row (minus the gap), then left column. The result is reversed for CCW,
     * then rotated by firstLedOffset, so that a larger offset moves LED 1 clockwise in both
     * directions, as in MivavexController's LED table. The preview is then redrawn from it.
     * Requires ledCount to equal 2*h + 2*v - gap and |firstLedOffset| <= ledCount.
     */
    public final void buildLedMap() {
        
        // Next zero-based strip address. It rises through the top row, right column, bottom row
        // and left column in that order, ending at ledCount when the sizes agree.
        int ledAddress = 0;
        
        // Every map is an array of one-element rows. System.arraycopy below moves those row
        // references rather than the ints, so ledMap ends up holding rows taken from the segment
        // maps or from the reversed copy.
        int[][] ledMapTemp = new int[ledCount][1];
        
        int[][] topRowMap = new int[horizontalLeds][1];
        int[][] rightColumnMap = new int[verticalLeds][1];
        // bottomRowZeroMap has a slot for every bottom position, gap included, while bottomRowMap
        // holds only the h - g addressed ones. onClicked keeps bottomGapLeds between 0 and
        // horizontalLeds, so that length is never negative.
        int[][] bottomRowZeroMap = new int[horizontalLeds][1];
        int[][] bottomRowMap = new int[horizontalLeds - bottomGapLeds][1];
        int[][] leftColumnMap = new int[verticalLeds][1];
        
        /* Map top row */
        for (int i = 0; i < topRowMap.length; i++) {
            topRowMap[i][0] = ledAddress++;
        }
        
        /* Map right column */
        for (int i = 0; i < rightColumnMap.length; i++) {
            rightColumnMap[i][0] = ledAddress++;
        }
        
        /* 
         * Map bottom row; the LEDs inside the centred gap
         * are marked with 99999999 and get no address.
         */
        for (int i = 0; i < bottomRowZeroMap.length; i++) {
            
            if (bottomGapLeds > 0) {
                // The gap is centred by first skipping (h - g) / 2 positions. For example, h = 10
                // and g = 2 put the gap at indices 4 and 5, so indices 0-3 and 6-9 receive the
                // next eight addresses.
                if (i >= (horizontalLeds - bottomGapLeds) / 2 && 
                        i < ((horizontalLeds - bottomGapLeds) / 2) + bottomGapLeds) {
                    bottomRowZeroMap[i][0] = 99999999;
                } else {
                    bottomRowZeroMap[i][0] = ledAddress++;
                }
            } else {
                bottomRowZeroMap[i][0] = ledAddress++;
            }
        }
        
        /* 
         * Now, we have bottomRowZeroMap, WITH all the
         * leds on bottom row in the right order, skippable with 99999999 number
         * Now we must copy everything to bottomRowMap without the
         * skippable 99999999 number.
         */
        for (int i = 0, j = 0; i < bottomRowZeroMap.length; i++) {    
            // j advances only on addressed entries, so bottomRowMap is filled exactly when the
            // number of marked slots equals bottomGapLeds.
            if (bottomRowZeroMap[i][0] != 99999999) {
                bottomRowMap[j][0] = bottomRowZeroMap[i][0];
                j++;
            }
        }
        
        /* Map left column */
        for (int i = 0; i < leftColumnMap.length; i++) {
            leftColumnMap[i][0] = ledAddress++;
        }
        
        /* Put everything to single map*/
        System.arraycopy(topRowMap, 0, ledMapTemp, 0, topRowMap.length);
        // Each segment lands right after the previous one. Positions 0..h-1 are the top row,
        // h..h+v-1 the right column, then come h-g bottom positions and v left positions.
        System.arraycopy(rightColumnMap, 0, ledMapTemp, topRowMap.length, rightColumnMap.length);
        System.arraycopy(bottomRowMap, 0, ledMapTemp, topRowMap.length + 
                rightColumnMap.length, bottomRowMap.length);
        System.arraycopy(leftColumnMap, 0, ledMapTemp, topRowMap.length + 
                rightColumnMap.length + bottomRowMap.length, leftColumnMap.length);
        
        // Apply to direction
        if (stripeDirection.equals("CCW")) {
            // Reversal gives the CCW order: position k takes the address that position
            // ledCount-1-k had. With ledCount 5, [0,1,2,3,4] becomes [4,3,2,1,0], moving address 0
            // to the last position.
            int[][] reversedLedMap = new int[ledMapTemp.length][1];
            
            for (int i = 0, j = ledMapTemp.length - 1; i < ledMapTemp.length; i++) {
                reversedLedMap[j][0] = ledMapTemp[i][0];
                j--;
            }
            
            System.arraycopy(reversedLedMap, 0, ledMapTemp, 0, reversedLedMap.length);
        }
        
        // Sync with the firstLedOffset
        int[][] bufferMap = new int[Math.abs(firstLedOffset)][1];
        // A positive offset rotates the map right: the last offset entries are saved, the rest
        // shift up by offset, and the saved entries go to the front. With ledCount 5 and offset 2,
        // [0,1,2,3,4] becomes [3,4,0,1,2], so address 0 sits at position 2. An offset of 0 skips
        // both branches, and an offset equal to ledCount saves the whole map and leaves it
        // unchanged.
        if (firstLedOffset > 0) {
            System.arraycopy(ledMapTemp, ledMapTemp.length - Math.abs(firstLedOffset), bufferMap, 0, Math.abs(firstLedOffset));
            // Source and destination overlap here. System.arraycopy copies as if through a
            // temporary array, so the shift never reads an entry it has already overwritten.
            System.arraycopy(ledMapTemp, 0, ledMapTemp, Math.abs(firstLedOffset), ledMapTemp.length - Math.abs(firstLedOffset));
            System.arraycopy(bufferMap, 0, ledMapTemp, 0, Math.abs(firstLedOffset));
        } else if (firstLedOffset < 0) {
            // A negative offset rotates left instead: offset -2 turns [0,1,2,3,4] into
            // [2,3,4,0,1], putting address 0 at position 3.
            System.arraycopy(ledMapTemp, 0, bufferMap, 0, Math.abs(firstLedOffset));
            System.arraycopy(ledMapTemp, Math.abs(firstLedOffset), ledMapTemp, 0, ledMapTemp.length - Math.abs(firstLedOffset));
            System.arraycopy(bufferMap, 0, ledMapTemp, ledMapTemp.length - Math.abs(firstLedOffset), Math.abs(firstLedOffset));
        }
        
        // ledMap must already have at least ledCount rows; both callers allocate it with exactly
        // ledCount just before this call.
        System.arraycopy(ledMapTemp, 0, ledMap, 0, ledMapTemp.length);
        
        // Clearing all four containers makes each call redraw the preview from scratch instead of
        // appending to the previous drawing.
        topRow.removeAllViews();
        bottomRow.removeAllViews();
        rightColumn.removeAllViews();
        leftColumn.removeAllViews();
        
        /* Let's draw the map of leds to LedSettings Activity */
        for (int i = 0, k = 0, l = 0, m = (horizontalLeds - bottomGapLeds - 1), 
                n = verticalLeds - 1, o = 0, p = 0, q = 0; k < ledCount; k++) {
            
            // k visits every preview position once. l, o, q and i count labels already placed on
            // the top, right, bottom and left sides, and p counts bottom positions drawn. m and n
            // start at their segment length minus one and drop by 2 as k rises by 1, so k+m and
            // k+n read the bottom and left segments backwards. A side shows a number only at its
            // first position, its last position and wherever address 0 (LED 1) sits; every other
            // position gets a plain dot.
            if (k < horizontalLeds) {
                
                // l is 0 only at k = 0, because that first position always takes this branch and
                // increments l.
                if (l == 0 || ledMap[k][0] + 1 == 1 || k == horizontalLeds - 1) {
                    
                    // LED 1 gets a purple marker whose arrow shows the running direction: on the
                    // top row CW points right and CCW points left. The marker branches set no
                    // padding.
                    if ((ledMap[k][0] + 1 == 1) && (stripeDirection.equals("CCW"))) {
                        TextView topRowMarker = createHorizontalLabel();
                        topRowMarker.setTextColor(Color.parseColor("#d056f4"));
                        topRowMarker.setText("◀ 1");
                        topRow.addView(topRowMarker);
                    } else if ((ledMap[k][0] + 1 == 1) && (stripeDirection.equals("CW"))) {
                        TextView topRowMarker = createHorizontalLabel();
                        topRowMarker.setTextColor(Color.parseColor("#d056f4"));
                        topRowMarker.setText("1 ▶");
                        topRow.addView(topRowMarker);
                    } else {
                        TextView topRowMarker = createHorizontalLabel();
                        topRowMarker.setText(Integer.toString(ledMap[k][0] + 1));
                        // The first label gets 4 px of right padding and later labels get 4 px of
                        // left padding, which spaces the digits from the dots beside them.
                        if (l == 0) {
                            topRowMarker.setPadding(0, 0, 4, 0);
                        } else {
                            topRowMarker.setPadding(4, 0, 0, 0);
                        }
                        topRow.addView(topRowMarker);
                    }
                    
                    l++;
                } else {
                    // Each unlabelled top position becomes a width-weighted dot slot, nudged down
                    // by 2 px of top padding.
                    LinearLayout ledRow = createRow(false, false);
                    ledRow.setPadding(0, 2, 0, 0);
                    topRow.addView(ledRow);
                }
            }
            
            // Right-column positions h..h+v-1 are read forward from top to bottom, so a CW strip
            // shows LED 1 with a downward arrow.
            if (k >= horizontalLeds && k < horizontalLeds + verticalLeds) {
                
                if (o == 0 || ledMap[k][0] + 1 == 1 || k + 1 == horizontalLeds + verticalLeds) {
                    
                    if ((ledMap[k][0] + 1 == 1) && (stripeDirection.equals("CCW"))) {
                        TextView rightColumnMarker = createVerticalLabel();
                        rightColumnMarker.setTextColor(Color.parseColor("#d056f4"));
                        rightColumnMarker.setText("▲\n1");
                        rightColumn.addView(rightColumnMarker);
                    } else if ((ledMap[k][0] + 1 == 1) && (stripeDirection.equals("CW"))) {
                        TextView rightColumnMarker = createVerticalLabel();
                        rightColumnMarker.setTextColor(Color.parseColor("#d056f4"));
                        rightColumnMarker.setText("1\n▼");
                        rightColumn.addView(rightColumnMarker);
                    } else {
                        TextView rightColumnMarker = createVerticalLabel();
                        rightColumnMarker.setText(Integer.toString(ledMap[k][0] + 1));
                        if (o == 0) {
                            rightColumnMarker.setPadding(0, 0, 0, 4);
                        } else {
                            rightColumnMarker.setPadding(0, 4, 0, 0);
                        }
                        rightColumn.addView(rightColumnMarker);
                    }
                    
                    o++;
                } else {
                    LinearLayout ledColumn = createRow(true, false);
                    rightColumn.addView(ledColumn);
                }
            }
            
            // Views are added left to right while k+m walks the bottom segment from its last entry
            // back to its first, so the segment's first address appears at the right end. For
            // example, with h = 10, v = 5 and g = 0, k = 15 reads ledMap[24] and k = 16 reads
            // ledMap[23]. If the gap covers the whole row, this range is empty and no red dots
            // appear.
            if (k >= horizontalLeds + verticalLeds && k < (horizontalLeds * 2) + 
                    verticalLeds - bottomGapLeds) {
                
                // Once (h - g) / 2 bottom positions are drawn, g red dots are inserted in one go;
                // with h = 10 and g = 2 they follow the fourth position.
                if (p == (horizontalLeds - bottomGapLeds) / 2) {
                    for (int j = 0; j < bottomGapLeds; j++) {
                        
                        LinearLayout ledRowRed = createRow(false, true);
                        ledRowRed.setPadding(0, 2, 0, 0);
                        bottomRow.addView(ledRowRed);
                    }
                }
                
                if (q == 0 || ledMap[k + m][0] + 1 == 1 || k + 1 == (horizontalLeds * 2) + 
                        verticalLeds - bottomGapLeds) {
                    
                    // Because the bottom segment is read backwards, the arrows flip: here CW
                    // points left and CCW points right.
                    if ((ledMap[k + m][0] + 1 == 1) && (stripeDirection.equals("CW"))) {
                        TextView bottomRowMarker = createHorizontalLabel();
                        bottomRowMarker.setTextColor(Color.parseColor("#d056f4"));
                        bottomRowMarker.setText("◀ 1");
                        bottomRow.addView(bottomRowMarker);
                    } else if ((ledMap[k + m][0] + 1 == 1) && (stripeDirection.equals("CCW"))) {
                        TextView bottomRowMarker = createHorizontalLabel();
                        bottomRowMarker.setTextColor(Color.parseColor("#d056f4"));
                        bottomRowMarker.setText("1 ▶");
                        bottomRow.addView(bottomRowMarker);
                    } else {
                        TextView bottomRowMarker = createHorizontalLabel();
                        bottomRowMarker.setText(Integer.toString(ledMap[k + m][0] + 1));
                        if (q == 0) {
                            bottomRowMarker.setPadding(0, 0, 4, 0);
                        } else {
                            bottomRowMarker.setPadding(4, 0, 0, 0);
                        }
                        bottomRow.addView(bottomRowMarker);
                    }
                    
                    q++;
                } else {
                    LinearLayout ledRow = createRow(false, false);
                    ledRow.setPadding(0, 2, 0, 0);
                    bottomRow.addView(ledRow);
                }
                
                // m drops by 2 while k rises by 1, so k + m moves one entry back through the
                // bottom segment on each step.
                m -= 2;
                p++;
            }
            
            // The left column takes the last v positions, read backwards through k + n. Views
            // added top to bottom therefore show the segment from its end, and a CW strip's LED 1
            // arrow points up.
            if (k >= (horizontalLeds * 2) + verticalLeds - bottomGapLeds) {
                
                if ((k < (horizontalLeds * 2) + (verticalLeds * 2) - bottomGapLeds)) {
                    
                    if (i == 0 || ledMap[k + n][0] + 1 == 1 || k + 1 == (horizontalLeds * 2) + 
                            (verticalLeds * 2) - bottomGapLeds) {
                        
                        if ((ledMap[k + n][0] + 1 == 1) && (stripeDirection.equals("CW"))) {
                            TextView leftColumnMarker = createVerticalLabel();
                            leftColumnMarker.setTextColor(Color.parseColor("#d056f4"));
                            leftColumnMarker.setText("▲\n1");
                            leftColumn.addView(leftColumnMarker);
                        } else if ((ledMap[k + n][0] + 1 == 1) && (stripeDirection.equals("CCW"))) {
                            TextView leftColumnMarker = createVerticalLabel();
                            leftColumnMarker.setTextColor(Color.parseColor("#d056f4"));
                            leftColumnMarker.setText("1\n▼");
                            leftColumn.addView(leftColumnMarker);
                        } else {
                            TextView leftColumnMarker = createVerticalLabel();
                            leftColumnMarker.setText(Integer.toString(ledMap[k + n][0] + 1));
                            if (i == 0) {
                                leftColumnMarker.setPadding(0, 0, 0, 4);
                            } else {
                                leftColumnMarker.setPadding(0, 4, 0, 0);
                            }
                            leftColumn.addView(leftColumnMarker);
                        }
                        
                        i++;
                    } else {
                        LinearLayout ledColumn = createRow(true, false);
                        leftColumn.addView(ledColumn);
                    }
                    
                    // Same stepping as m: k + n falls by one per left-column position.
                    n -= 2;
                }
            }
        }
    
    }
    
    /**
     * Builds one unlabelled dot slot. The outer layout has weight 1 along the row (zero width,
     * full height), or along the column when layoutVertical is true (full width, zero height), so
     * the dots on a side share whatever space the labels leave. Inside sits a centred 3 by 3 pixel
     * square, red for a bottom-gap slot and white otherwise.
     */
    public final LinearLayout createRow(boolean layoutVertical, boolean forBottomGap) {
        
        LinearLayout led = new LinearLayout(context);
        LinearLayout.LayoutParams ledParams;
        
        if (!layoutVertical) {
            ledParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        } else {
            ledParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        }
            
            ledParams.gravity = Gravity.CENTER;
            led.setLayoutParams(ledParams);
            led.setGravity(Gravity.CENTER);
            led.setBackgroundColor(Color.TRANSPARENT);
            led.setOrientation(LinearLayout.VERTICAL);
            
            LinearLayout ledRow = new LinearLayout(context);
            LinearLayout.LayoutParams ledRowParams = new LinearLayout.LayoutParams(3, 3);
            ledRowParams.gravity = Gravity.CENTER;
            ledRow.setLayoutParams(ledRowParams);
            ledRow.setGravity(Gravity.CENTER);
            
            if (forBottomGap) {
                ledRow.setBackgroundColor(Color.RED);
            } else {
                ledRow.setBackgroundColor(Color.WHITE);
            }
            
            ledRow.setOrientation(LinearLayout.HORIZONTAL);
            led.addView(ledRow);
            
        return led;
        
    }

    /**
     * Label for a row position: its width wraps the text and its height fills the row, so unlike
     * the weighted dots it takes only the space its number needs. The text is white, 10sp and
     * centred.
     */
    public final TextView createHorizontalLabel() {
        
        TextView ledAddress = new TextView(context);
        LinearLayout.LayoutParams ledAddressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ledAddressParams.gravity = Gravity.CENTER;
        ledAddress.setLayoutParams(ledAddressParams);
        ledAddress.setGravity(Gravity.CENTER);
        ledAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ledAddress.setTextColor(Color.parseColor("#FFFFFF"));
        ledAddress.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        
        return ledAddress;
        
    }
    
    /**
     * Column counterpart of createHorizontalLabel: full width, with height wrapped to the text,
     * which spans two lines for the LED 1 marker.
     */
    public final TextView createVerticalLabel() {
        
        TextView ledAddress = new TextView(context);
        LinearLayout.LayoutParams ledAddressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ledAddressParams.gravity = Gravity.CENTER;
        ledAddress.setLayoutParams(ledAddressParams);
        ledAddress.setGravity(Gravity.CENTER);
        ledAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ledAddress.setTextColor(Color.parseColor("#FFFFFF"));
        ledAddress.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        
        return ledAddress;
        
    }
    
    /**
     * Copies every static setting into its text view. It is called after onCreate's load and after
     * each click, always before the preview is rebuilt.
     */
    public final void updateLabels() {
        
        horizontalLedsValue.setText(Integer.toString(horizontalLeds));
        verticalLedsValue.setText(Integer.toString(verticalLeds));
        bottomGapValue.setText(Integer.toString(bottomGapLeds));
        firstOffsetValue.setText(Integer.toString(firstLedOffset));
        stripeDirectionValue.setText(stripeDirection);
        rgbByteOrderValue.setText(rgbByteOrder);
        if (baudRate == 0) {
            baudRateValue.setText("WiFi Enabled");
        } else {
            baudRateValue.setText(Integer.toString(baudRate));
        }
        startOnBootValue.setText(startOnBoot);
        screenOffActionValue.setText(screenOffAction);
        horizontalDepthValue.setText(Integer.toString(horizontalDepth));
        verticalDepthValue.setText(Integer.toString(verticalDepth));
        imageQualityValue.setText(imageQuality);
        ledCountValue.setText(Integer.toString(ledCount));
        
        // Each byte is masked with 0xFF so negative bytes print as two hex digits instead of a
        // sign-extended int, and values below 0x10 get a leading zero. A header built for ledCount
        // 100 prints as 416461006336.
        StringBuffer hexString = new StringBuffer();
        
        for (byte b : ambiHeader) {
            if ((b & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(b & 0xFF));
        }

        ambiHeaderValue.setText(hexString.toString());
        
        frameRateValue.setText(frameRate);
        frameDelayView.setText(frameDelay);
        
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEVISION) || getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_LEANBACK)) {
            // The theme is set before super.onCreate and setContentView so it applies to the
            // inflated layout. Television and leanback devices get the leanback theme.
            setTheme(R.style.AppBaseTheme_Leanback);
        } else { 
            setTheme(R.style.AppBaseTheme_Normal);
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led_settings_activity);
        // Both references must be set before buildLedMap creates views and before onResume
        // registers the receiver.
        context = this;
        hostActivity = this;
        
        topRegion = findViewById(R.id.topRegion);
        centerRegion = findViewById(R.id.centerRegion);
        bottomRegion = findViewById(R.id.bottomRegion);
        leftRegion = findViewById(R.id.leftRegion);
        middleRegion = findViewById(R.id.middleRegion);
        rightRegion = findViewById(R.id.rightRegion);
        
        topRow = findViewById(R.id.topRow);
        bottomRow = findViewById(R.id.bottomRow);
        rightColumn = findViewById(R.id.rightColumn);
        leftColumn = findViewById(R.id.leftColumn);
        
        horizontalLedsValue = findViewById(R.id.horizontalLedsEdit);
        verticalLedsValue = findViewById(R.id.verticalLedsEdit);
        bottomGapValue = findViewById(R.id.bottomGapLedsEdit);
        firstOffsetValue = findViewById(R.id.firstLedOffsetEdit);
        stripeDirectionValue = findViewById(R.id.stripeDirectionEdit);
        rgbByteOrderValue = findViewById(R.id.rgbByteOrderEdit);
        baudRateValue = findViewById(R.id.baudRateEdit);
        startOnBootValue = findViewById(R.id.startOnBootEdit);
        screenOffActionValue = findViewById(R.id.screenOffActionEdit);
        horizontalDepthValue = findViewById(R.id.horizontalDepthEdit);
        verticalDepthValue = findViewById(R.id.verticalDepthEdit);
        imageQualityValue = findViewById(R.id.imageQualityEdit);
        ledCountValue = findViewById(R.id.ledCountEdit);
        ambiHeaderValue = findViewById(R.id.ambiHeaderEdit);
        frameRateValue = findViewById(R.id.frameRateEdit);
        frameDelayView = findViewById(R.id.frameDelayEdit);

        // The loaded ledCount sizes ledMap, and buildLedMap assumes it equals 2h + 2v - g.
        horizontalLeds = MivavexController.horizontalLeds;
        verticalLeds = MivavexController.verticalLeds;
        bottomGapLeds = MivavexController.bottomGapLeds;
        firstLedOffset = MivavexController.firstLedOffset;
        ledCount = MivavexController.ledCount;
        ledMap = new int[ledCount][1];

        // The stored offset is clamped to [-ledCount, ledCount] and saved back, so the rotation
        // buffer in buildLedMap never exceeds the map. For example, ledCount 96 with a stored
        // offset of 120 becomes 96.
        if (firstLedOffset > ledCount) {
            firstLedOffset = ledCount;
        }
        if (firstLedOffset < (ledCount * -1)) {
            firstLedOffset = ledCount * -1;
        }
        MivavexController.saveString("led_stripe_1st_led_offset", Integer.toString(firstLedOffset), MivavexController.preferences);
        
        horizontalDepth = MivavexController.horizontalDepth;
        verticalDepth = MivavexController.verticalDepth;
        
        imageQuality = MivavexController.imageQuality;
        // Each lookup scans its option array and keeps the position of the matching entry. With no
        // match the index keeps its earlier value, and the next click steps from there.
        for (int j = 0; j < imageQualities.length; j++) {
            if (imageQuality.equals(imageQualities[j])) {
                qualityIndex = j;
            }
        }
        
        baudRate = MivavexController.baudRate;
        for (int j = 0; j < baudRates.length; j++) {
            if (baudRate == baudRates[j]) {
                baudIndex = j;
            }
        }
        
        rgbByteOrder = MivavexController.rgbByteOrder;
        for (int j = 0; j < rgbByteOrders.length; j++) {
            if (rgbByteOrder.equals(rgbByteOrders[j])) {
                rgbIndex = j;
            }
        }
        
        stripeDirection = MivavexController.stripeDirection;
        for (int j = 0; j < stripeDirections.length; j++) {
            if (stripeDirection.equals(stripeDirections[j])) {
                directionIndex = j;
            }
        }
        
        startOnBoot = MivavexController.startOnBoot;
        for (int j = 0; j < bootOptions.length; j++) {
            if (startOnBoot.equals(bootOptions[j])) {
                bootIndex = j;
            }
        }
        
        screenOffAction = MivavexController.screenOffAction;
        for (int j = 0; j < screenOffActions.length; j++) {
            if (screenOffAction.equals(screenOffActions[j])) {
                screenOffIndex = j;
            }
        }
        
        frameRate = MivavexController.frameRateSetting;
        for (int j = 0; j < frameRates.length; j++) {
            if (frameRate.equals(frameRates[j])) {
                frameRateIndex = j;
            }
        }
        
        frameDelay = MivavexController.frameDelaySetting;
        for (int j = 0; j < frameDelays.length; j++) {
            if (frameDelay.equals(frameDelays[j])) {
                frameDelayIndex = j;
            }
        }
        
        ambiHeader = MivavexController.frameHeader;
        
        // Labels, region weights and preview are refreshed in the same order that onClicked uses.
        updateLabels();
        applyLayoutParams();
        buildLedMap();
        
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        IntentFilter intentFilter = new IntentFilter();
        
        // On Android O and later the receiver is registered through NotifyHelper; below that it
        // goes straight to the platform call.
        intentFilter.addAction("com.zallaria.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyHelper.registerReceiver(hostActivity, settingsReceiver, intentFilter);
        } else {
            hostActivity.registerReceiver(settingsReceiver, intentFilter);
        }
        
        // View.post queues these LedSettingsUpdater runnables, with arguments 0 and 1, on the UI
        // thread instead of running them now.
        topRegion.post(new LedSettingsUpdater(this, 0));
        topRow.post(new LedSettingsUpdater(this, 1));
        
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        
        // Balances the registration made in onResume, so every resume registers anew.
        unregisterReceiver(settingsReceiver);
    }
    
    @Override
    public final void onBackPressed() {
        // Back broadcasts that settings changed, then calls finish directly instead of
        // super.onBackPressed.
        Intent intent = new Intent("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED");
        hostActivity.sendBroadcast(intent);
        
        finish();
    }
    
    /**
     * Handles every plus and minus button. A view has one id, so at most one branch changes a
     * value. The shared tail after the branches runs on every click, whichever view was clicked.
     */
    public void onClicked(View view) {
        if (view.getId() == R.id.horizontalLedsMinus) {
            // horizontalLeds stays between bottomGapLeds and 250, verticalLeds between 1 and 150,
            // and bottomGapLeds between 0 and horizontalLeds. This keeps the bottom row's count of
            // addressed LEDs from going negative.
            if ((horizontalLeds - 1) >= bottomGapLeds) {
                horizontalLeds--;
                MivavexController.saveString("led_stripe_horizontal_leds_count", Integer.toString(horizontalLeds), MivavexController.preferences);
            }
        }
        if (view.getId() == R.id.horizontalLedsPlus) {
            if ((horizontalLeds + 1) <= 250) {
                horizontalLeds++;
                MivavexController.saveString("led_stripe_horizontal_leds_count", Integer.toString(horizontalLeds), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.verticalLedsMinus) {
            if ((verticalLeds - 1) > 0) {
                verticalLeds--;
                MivavexController.saveString("led_stripe_vertical_leds_count", Integer.toString(verticalLeds), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.verticalLedsPlus) {
            if ((verticalLeds + 1) <= 150) {
                verticalLeds++;
                MivavexController.saveString("led_stripe_vertical_leds_count", Integer.toString(verticalLeds), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.bottomGapLedsMinus) {
            if ((bottomGapLeds - 1) >= 0) {
                bottomGapLeds--;
                MivavexController.saveString("led_stripe_bottom_gap_leds_count", Integer.toString(bottomGapLeds), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.bottomGapLedsPlus) {
            if ((bottomGapLeds + 1) <= horizontalLeds) {
                bottomGapLeds++;
                MivavexController.saveString("led_stripe_bottom_gap_leds_count", Integer.toString(bottomGapLeds), MivavexController.preferences);
            }            
        }
        // The offset moves by one only while its new absolute value stays within the current
        // ledCount. The prefix operator changes the field before it is converted and saved.
        if (view.getId() == R.id.leftFirstLedOffset) {
            if (Math.abs(firstLedOffset - 1) <= ledCount) {
                MivavexController.saveString("led_stripe_1st_led_offset", Integer.toString(--firstLedOffset), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.rightFirstLedOffset) {
            if (Math.abs(firstLedOffset + 1) <= ledCount) {
                MivavexController.saveString("led_stripe_1st_led_offset", Integer.toString(++firstLedOffset), MivavexController.preferences);
            }            
        }
        // The horizontalDepthPlus button lowers horizontalDepth (minimum 2) and
        // horizontalDepthMinus raises it (maximum 50). The vertical pair works the same way, with
        // a minimum of 1.
        if (view.getId() == R.id.horizontalDepthPlus) {
            if ((horizontalDepth - 1) >= 2) {
                horizontalDepth--;
                MivavexController.saveString("image_region_horizontal_depth", Integer.toString(horizontalDepth), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.horizontalDepthMinus) {
            if ((horizontalDepth + 1) <= 50) {
                horizontalDepth++;
                MivavexController.saveString("image_region_horizontal_depth", Integer.toString(horizontalDepth), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.verticalDepthPlus) {
            if ((verticalDepth - 1) >= 1) {
                verticalDepth--;
                MivavexController.saveString("image_region_vertical_depth", Integer.toString(verticalDepth), MivavexController.preferences);
            }            
        }
        if (view.getId() == R.id.verticalDepthMinus) {
            if ((verticalDepth + 1) <= 50) {
                verticalDepth++;
                MivavexController.saveString("image_region_vertical_depth", Integer.toString(verticalDepth), MivavexController.preferences);
            }            
        }
        // These selectors cycle: a Plus button steps to the previous entry and wraps from the
        // first to the last, and a Minus button steps to the next and wraps back to the first.
        // From baudIndex 0 (rate 0), Plus gives index 4, which is 921600.
        if (view.getId() == R.id.baudRatePlus) {
            if (baudIndex > 0) {
                baudIndex--;
            } else {
                baudIndex = 4;
            }
            baudRate = baudRates[baudIndex];
            
            MivavexController.saveString("serial_baudrate", Integer.toString(baudRate), MivavexController.preferences);
        }
        if (view.getId() == R.id.baudRateMinus) {
            if (baudIndex < 4) {
                baudIndex++;
            } else {
                baudIndex = 0;
            }
            baudRate = baudRates[baudIndex];
            
            MivavexController.saveString("serial_baudrate", Integer.toString(baudRate), MivavexController.preferences);
        }
        if (view.getId() == R.id.rgbByteOrderPlus) {
            if (rgbIndex > 0) {
                rgbIndex--;
            } else {
                rgbIndex = 5;
            }
            rgbByteOrder = rgbByteOrders[rgbIndex];
            
            MivavexController.saveString("rgb_byte_order", rgbByteOrder, MivavexController.preferences);
        }
        if (view.getId() == R.id.rgbByteOrderMinus) {
            if (rgbIndex < 5) {
                rgbIndex++;
            } else {
                rgbIndex = 0;
            }
            rgbByteOrder = rgbByteOrders[rgbIndex];
            
            MivavexController.saveString("rgb_byte_order", rgbByteOrder, MivavexController.preferences);
        }
        if (view.getId() == R.id.stripeDirectionPlus) {
            if (directionIndex > 0) {
                directionIndex--;
            } else {
                directionIndex = 1;
            }
            stripeDirection = stripeDirections[directionIndex];

            MivavexController.saveString("led_stripe_direction", stripeDirection, MivavexController.preferences);
        }
        if (view.getId() == R.id.stripeDirectionMinus) {
            if (directionIndex < 1) {
                directionIndex++;
            } else {
                directionIndex = 0;
            }
            stripeDirection = stripeDirections[directionIndex];

            MivavexController.saveString("led_stripe_direction", stripeDirection, MivavexController.preferences);
        }
        if (view.getId() == R.id.imageQualityPlus) {
            if (qualityIndex > 0) {
                qualityIndex--;
            } else {
                qualityIndex = 4;
            }
            imageQuality = imageQualities[qualityIndex];
            
            MivavexController.saveString("image_quality", imageQuality, MivavexController.preferences);
        }
        if (view.getId() == R.id.imageQualityMinus) {
            if (qualityIndex < 4) {
                qualityIndex++;
            } else {
                qualityIndex = 0;
            }
            imageQuality = imageQualities[qualityIndex];
            
            MivavexController.saveString("image_quality", imageQuality, MivavexController.preferences);
        }
        if (view.getId() == R.id.startOnBootPlus) {
            if (bootIndex > 0) {
                bootIndex--;
            } else {
                bootIndex = 1;
            }
            startOnBoot = bootOptions[bootIndex];
            
            MivavexController.saveString("start_on_boot", startOnBoot, MivavexController.preferences);
            // Start-on-boot and screen-off action are also written straight into
            // MivavexController's fields; the other selectors only save the preference.
            MivavexController.startOnBoot = startOnBoot;
        }
        if (view.getId() == R.id.startOnBootMinus) {
            if (bootIndex < 1) {
                bootIndex++;
            } else {
                bootIndex = 0;
            }
            startOnBoot = bootOptions[bootIndex];
            
            MivavexController.saveString("start_on_boot", startOnBoot, MivavexController.preferences);
            MivavexController.startOnBoot = startOnBoot;
        }
        if (view.getId() == R.id.screenOffActionPlus) {
            if (screenOffIndex > 0) {
                screenOffIndex--;
            } else {
                screenOffIndex = 3;
            }
            screenOffAction = screenOffActions[screenOffIndex];
            
            MivavexController.saveString("screen_off_action", screenOffAction, MivavexController.preferences);
            MivavexController.screenOffAction = screenOffAction;
        }
        if (view.getId() == R.id.screenOffActionMinus) {
            if (screenOffIndex < 3) {
                screenOffIndex++;
            } else {
                screenOffIndex = 0;
            }
            screenOffAction = screenOffActions[screenOffIndex];
            
            MivavexController.saveString("screen_off_action", screenOffAction, MivavexController.preferences);
            MivavexController.screenOffAction = screenOffAction;
        }
        if (view.getId() == R.id.frameRatePlus) {
            if (frameRateIndex > 0) {
                frameRateIndex--;
            } else {
                frameRateIndex = 3;
            }
            frameRate = frameRates[frameRateIndex];
            
            MivavexController.saveString("display_frame_rate", frameRate, MivavexController.preferences);
        }
        if (view.getId() == R.id.frameRateMinus) {
            if (frameRateIndex < 3) {
                frameRateIndex++;
            } else {
                frameRateIndex = 0;
            }
            frameRate = frameRates[frameRateIndex];
            
            MivavexController.saveString("display_frame_rate", frameRate, MivavexController.preferences);
        }
        if (view.getId() == R.id.frameDelayPlus) {
            if (frameDelayIndex > 0) {
                frameDelayIndex--;
            } else {
                frameDelayIndex = 10;
            }
            frameDelay = frameDelays[frameDelayIndex];
            
            MivavexController.saveString("display_frame_delay", frameDelay, MivavexController.preferences);
        }
        if (view.getId() == R.id.frameDelayMinus) {
            if (frameDelayIndex < 10) {
                frameDelayIndex++;
            } else {
                frameDelayIndex = 0;
            }
            frameDelay = frameDelays[frameDelayIndex];
            
            MivavexController.saveString("display_frame_delay", frameDelay, MivavexController.preferences);
        }
            
        // ledCount is recomputed from the three counts on every click. For example, 30 horizontal,
        // 20 vertical and a gap of 4 give 60 + 40 - 4 = 96. ledMap is then reallocated to that
        // size for buildLedMap.
        ledCount = horizontalLeds * 2 + verticalLeds * 2 - bottomGapLeds;
        ledMap = new int[ledCount][1];
        
        // A smaller count can leave the offset outside [-ledCount, ledCount], so it is clamped
        // again and saved on every click.
        if (firstLedOffset > ledCount) {
            firstLedOffset = ledCount;
        }
        if (firstLedOffset < (ledCount * -1)) {
            firstLedOffset = ledCount * -1;
        }
        MivavexController.saveString("led_stripe_1st_led_offset", Integer.toString(firstLedOffset), MivavexController.preferences);
        
        // The header is rebuilt after every click, not only after count changes, so it always
        // matches the ledCount just computed above. ambiHeader may be the same array as
        // MivavexController.frameHeader, because onCreate assigns that reference to it, so these
        // writes can reach the controller too.
        ambiHeader[0] = 'A';
        ambiHeader[1] = 'd';
        ambiHeader[2] = 'a';

        // Bytes 3 and 4 hold ledCount - 1 as a big-endian 16-bit value, and byte 5 is their XOR
        // with 0x55. For ledCount 300, 299 is 0x012B, giving 0x01, 0x2B and 0x01 ^ 0x2B ^ 0x55 =
        // 0x7F. At the plus limits of 250 and 150, ledCount reaches 800, well inside 16 bits.
        ambiHeader[3] = (byte)((ledCount-1)>>8);
        ambiHeader[4] = (byte)((ledCount-1)&0xff);
        // Both bytes are sign-extended to int before the XOR. The cast back to byte keeps only the
        // low 8 bits, which equal the XOR of the two original bytes with 0x55.
        ambiHeader[5] = (byte)(ambiHeader[3]^ambiHeader[4]^0x55);
        
        // The refresh runs after the header is written, so updateLabels shows the new header
        // bytes.
        updateLabels();
        applyLayoutParams();
        buildLedMap();
        
    }
    
}
