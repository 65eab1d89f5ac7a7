/*
 * Each tick paints every LED with a color chosen from its position along span plus the
 * controller's scrolling offset, eases it toward that color, writes the result to
 * MivavexController.targetColors, then advances the offset. Mode 0 maps the position onto a
 * three-segment red, green and blue ramp; mode 1 picks one of twelve fixed colors. previousColors
 * and targetColors hold three ints (R, G, B) per LED for ledCount LEDs. The controller's offset is
 * read and changed on the Timer thread.
 */
package app.effects;

import android.graphics.Color;

import java.util.TimerTask;

import app.mivavex.MivavexController;
import androidx.core.graphics.ColorUtils;

/**
 * Rainbow (mode 0) and spectrum (mode 1) color cycle animation task.
 */
public final class RainbowTask extends TimerTask {
    public final ColorCycleController owner;
    public final int mode;
    /**
     * Scratch color for the LED being painted, overwritten for every LED.
     */
    public final int[] rgb = new int[3];
    /**
     * Scratch value per LED: set from the position, then rebased within its segment.
     */
    public int hue;

    public RainbowTask(ColorCycleController controller) {
        this.mode = 0;
        this.owner = controller;
    }

    /**
     * The byte argument only selects this constructor for mode 1; its value is not read.
     */
    public RainbowTask(ColorCycleController controller, byte dummy) {
        this.mode = 1;
        this.owner = controller;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Steps by 3 per LED to address the R, G and B entries of the color arrays.
                int byteOffset = 0;
                int ledIndex = 0;
                while (ledIndex < MivavexController.ledCount) {
                    ColorCycleController controller = this.owner;
                    if (!controller.reverse) {
                        // Each LED gets a hue spread across span plus the scrolling offset,
                        // wrapped to 0..span - 1; e.g. span 255, 60 LEDs, LED 30, offset 10
                        // gives 127 + 10 = 137.
                        this.hue = Math.floorMod(((controller.span * ledIndex) / MivavexController.ledCount) + controller.offset, controller.span);
                    } else {
                        // Subtracting the offset scrolls the other way, and floorMod wraps
                        // negatives into range: span 255, LED 0, offset 10 gives -10, which
                        // becomes 245. A span of 0 makes floorMod throw ArithmeticException.
                        this.hue = Math.floorMod(((controller.span * ledIndex) / MivavexController.ledCount) - controller.offset, controller.span);
                    }

                    int span = controller.span;
                    // Segments are thirds of span, so channel values reach 255 only when span is
                    // about 255.
                    if (this.hue < span / 3) {
                        // First segment: red rises while green falls, so hue 40 gives 120, 135, 0.
                        this.rgb[0] = this.hue * 3;
                        this.rgb[1] = 255 - this.rgb[0];
                        this.rgb[2] = 0;
                    } else if (this.hue < span / 3 * 2) {
                        // Rebased to the segment start, e.g. span 255 and hue 100 gives 15, so red
                        // 210 falls while blue 45 rises.
                        this.hue -= span / 3;
                        this.rgb[0] = 255 - this.hue * 3;
                        this.rgb[1] = 0;
                        this.rgb[2] = this.hue * 3;
                    } else {
                        // Third segment: green rises and blue falls, closing the loop back toward
                        // the first segment.
                        this.hue -= span / 3 * 2;
                        this.rgb[0] = 0;
                        this.rgb[1] = this.hue * 3;
                        this.rgb[2] = 255 - this.rgb[1];
                    }

                    // blendARGB at 0.1 moves the previous color 10% toward the new one per tick,
                    // e.g. red 0 toward 200 gives 20, so colors fade in over many ticks.
                    final int baseColor = Color.argb(255, MivavexController.previousColors[byteOffset], MivavexController.previousColors[byteOffset + 1], MivavexController.previousColors[byteOffset + 2]);
                    final int transitionColor = Color.argb(255, this.rgb[0], this.rgb[1], this.rgb[2]);
                    // Both inputs are opaque, so compositing over white returns the blended color
                    // unchanged with full alpha.
                    final int blended = ColorUtils.compositeColors(ColorUtils.blendARGB(baseColor, transitionColor, 0.1f), Color.WHITE);

                    MivavexController.targetColors[byteOffset] = Color.red(blended);
                    MivavexController.targetColors[byteOffset + 1] = Color.green(blended);
                    MivavexController.targetColors[byteOffset + 2] = Color.blue(blended);

                    byteOffset += 3;
                    ledIndex++;
                }

                final ColorCycleController controller = this.owner;
                // The offset counts 0 through span and then returns to 0, giving one full scroll
                // of the pattern.
                if (controller.offset >= controller.span) {
                    controller.offset = 0;
                } else {
                    controller.offset++;
                }

                // Without this return, execution would fall through into the default block and
                // repaint every LED in spectrum colors.
                return;
            }
            default: {
                int byteOffset = 0;
                int ledIndex = 0;
                while (ledIndex < MivavexController.ledCount) {
                    ColorCycleController controller = this.owner;
                    if (!controller.reverse) {
                        this.hue = Math.floorMod(((controller.span * ledIndex) / MivavexController.ledCount) + controller.offset, controller.span);
                    } else {
                        this.hue = Math.floorMod(((controller.span * ledIndex) / MivavexController.ledCount) - controller.offset, controller.span);
                    }

                    // Twelve bands of span / 12, e.g. span 255 gives 21, stepping red, orange,
                    // yellow, yellow-green, green, green with some blue, cyan, azure, blue,
                    // violet, magenta and pink.
                    int rgbSplit = controller.span / 12;
                    // Hues at or above 12 * rgbSplit take the last band.
                    if (this.hue < rgbSplit) {
                        this.rgb[0] = 0xFF;
                        this.rgb[1] = 0;
                        this.rgb[2] = 0;
                    } else if (this.hue < rgbSplit * 2) {
                        this.hue -= rgbSplit;
                        this.rgb[0] = 0xFF;
                        this.rgb[1] = 128;
                        this.rgb[2] = 0;
                    } else if (this.hue < rgbSplit * 3) {
                        this.hue -= rgbSplit * 2;
                        this.rgb[0] = 0xFF;
                        this.rgb[1] = 0xFF;
                        this.rgb[2] = 0;
                    } else if (this.hue < 4 * rgbSplit) {
                        this.hue -= rgbSplit * 3;
                        this.rgb[0] = 128;
                        this.rgb[1] = 0xFF;
                        this.rgb[2] = 0;
                    } else if (this.hue < 5 * rgbSplit) {
                        this.hue -= 4 * rgbSplit;
                        this.rgb[0] = 0;
                        this.rgb[1] = 0xFF;
                        this.rgb[2] = 0;
                    } else if (this.hue < 6 * rgbSplit) {
                        this.hue -= 5 * rgbSplit;
                        this.rgb[0] = 0;
                        this.rgb[1] = 0xFF;
                        this.rgb[2] = 80;
                    } else if (this.hue < 7 * rgbSplit) {
                        this.hue -= 6 * rgbSplit;
                        this.rgb[0] = 0;
                        this.rgb[1] = 0xFF;
                        this.rgb[2] = 0xFF;
                    } else if (this.hue < 8 * rgbSplit) {
                        this.hue -= 7 * rgbSplit;
                        this.rgb[0] = 0;
                        this.rgb[1] = 128;
                        this.rgb[2] = 0xFF;
                    } else if (this.hue < 9 * rgbSplit) {
                        this.hue -= 8 * rgbSplit;
                        this.rgb[0] = 0;
                        this.rgb[1] = 0;
                        this.rgb[2] = 0xFF;
                    } else if (this.hue < 10 * rgbSplit) {
                        this.hue -= 9 * rgbSplit;
                        this.rgb[0] = 128;
                        this.rgb[1] = 0;
                        this.rgb[2] = 0xFF;
                    } else if (this.hue < 11 * rgbSplit) {
                        this.hue -= 10 * rgbSplit;
                        this.rgb[0] = 0xFF;
                        this.rgb[1] = 0;
                        this.rgb[2] = 0xFF;
                    } else {
                        this.hue -= 11 * rgbSplit;
                        this.rgb[0] = 0xFF;
                        this.rgb[1] = 0;
                        this.rgb[2] = 128;
                    }

                    // The same 10% easing and opaque composite as mode 0.
                    final int baseColor = Color.argb(255, MivavexController.previousColors[byteOffset], MivavexController.previousColors[byteOffset + 1], MivavexController.previousColors[byteOffset + 2]);
                    final int transitionColor = Color.argb(255, this.rgb[0], this.rgb[1], this.rgb[2]);
                    final int blended = ColorUtils.compositeColors(ColorUtils.blendARGB(baseColor, transitionColor, 0.1f), Color.WHITE);

                    MivavexController.targetColors[byteOffset] = Color.red(blended);
                    MivavexController.targetColors[byteOffset + 1] = Color.green(blended);
                    MivavexController.targetColors[byteOffset + 2] = Color.blue(blended);

                    byteOffset += 3;
                    ledIndex++;
                }

                // The same offset advance as mode 0.
                final ColorCycleController controller = this.owner;
                if (controller.offset >= controller.span) {
                    controller.offset = 0;
                } else {
                    controller.offset++;
                }
            }
        }
    }
}
