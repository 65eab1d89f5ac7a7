/*
 * Handles each frame from an ImageReader, taking the latest frame and processing it only if about
 * 8.33 ms have passed since the last processed one. When black-level detection is on, it crops
 * equal margins taken from the detected borders. It then averages the pixels of each LED's
 * rectangle from MivavexController.ledTable into targetColors. A near-white center holds the
 * update back for the first two frames in a row. The image and bitmaps are released in every case.
 */
package app.mivavex.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import app.mivavex.MivavexController;
import app.mivavex.BorderObject;
import androidx.core.graphics.ColorUtils;

/**
 * Samples screen frames from an ImageReader and averages the pixels of each
 * LED region to determine LED colors.
 */
public final class ScreenColorSampler implements ImageReader.OnImageAvailableListener {

    /**
     * System.nanoTime of the last fully processed frame; skipped frames leave it unchanged.
     */
    public long lastReaderFrame;
    /**
     * Static, so every instance shares it; it counts consecutive frames whose center pixel is near
     * white.
     */
    public static int brightCheckCounter;

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        if (null == imageReader) {
            return;
        }

        Image image = null;
        Bitmap bitmap = null;
        Bitmap cropped = null;

        try {
            final long currentTimeNs = System.nanoTime();
            // acquireLatestImage drops older queued frames, and the image is closed in finally so
            // the reader keeps buffers free.
            image = imageReader.acquireLatestImage();

            if (null != image) {
                final double elapsedNanos = (double) (currentTimeNs - lastReaderFrame);

                // Process at most one frame every ~8.33 ms (120 frames per second)
                if (elapsedNanos >= 8.333333333333333E06) {
                    final Image.Plane[] planes = image.getPlanes();
                    final ByteBuffer buffer = planes[0].getBuffer();
                    final int pixelStride = planes[0].getPixelStride();
                    final int rowStride = planes[0].getRowStride();
                    // Extra bytes at the end of each row, e.g. width 1080, pixelStride 4 and
                    // rowStride 4352 give 32 bytes, or 8 pixels. The bitmap is made that much
                    // wider so copyPixelsFromBuffer keeps rows aligned.
                    final int rowPadding = rowStride - pixelStride * image.getWidth();

                    final int bufferWidth = image.getWidth();
                    final int bufferHeight = image.getHeight();

                    int xOffset = 0;
                    int yOffset = 0;
                    if (MivavexController.blackLevelEnabled) {
                        // Runs on the raw buffer before the bitmap copy, then stablePosition
                        // supplies the margins only when it is known.
                        MivavexController.detectBorders(buffer, bufferWidth, bufferHeight, rowStride, pixelStride);
                        final BorderObject stablePosition = MivavexController.stablePosition;
                        if (stablePosition != null && stablePosition.known) {
                            xOffset = stablePosition.horizontalBorderIndex;
                            yOffset = stablePosition.verticalBorderIndex;
                        } else {
                            xOffset = 0;
                            yOffset = 0;
                        }
                    }

                    bitmap = Bitmap.createBitmap(
                            bufferWidth + rowPadding / pixelStride,
                            bufferHeight,
                            Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    final int cropW = bufferWidth - xOffset * 2;
                    final int cropH = bufferHeight - yOffset * 2;
                    // The margins are trimmed equally from both sides: width 1080 and xOffset 100
                    // give cropW 880 and a crop 879 wide.
                    cropped = Bitmap.createBitmap(bitmap, xOffset, yOffset, cropW - 1, cropH - 1);

                    // Nearest-neighbour scaling to 3x3 makes pixel (1, 1) a single sample near the
                    // middle of the crop.
                    final Bitmap scaled = Bitmap.createScaledBitmap(cropped, 3, 3, false);
                    int centerColor = ColorUtils.compositeColors(scaled.getPixel(1, 1), Color.WHITE);

                    final int cR = Color.red(centerColor);
                    if (cR >= 253 && Color.green(centerColor) >= 253 && Color.blue(centerColor) >= 253) {
                        brightCheckCounter++;
                    } else {
                        brightCheckCounter = 0;
                    }

                    int ledBase = 0;
                    for (int i = 0; i < MivavexController.ledCount; i++) {
                        int avgR = Color.red(Color.BLACK);
                        int avgG = Color.green(Color.BLACK);
                        int avgB = Color.blue(Color.BLACK);
                        final int[] table = MivavexController.ledTable[i];

                        if (table[5] > 0) {
                            for (int col = 0; col < table[2] - table[1]; col++) {
                                for (int row = 0; row < table[4] - table[3]; row++) {
                                    // The crop is cropW - 1 wide, so cropW - 2 is its last valid
                                    // column; the y coordinate is clamped the same way.
                                    int red_x = Math.max(0, Math.min(table[1] + col, cropW - 2));
                                    int red_y = Math.max(0, Math.min(table[3] + row, cropH - 2));
                                    final int pixel = cropped.getPixel(red_x, red_y);
                                    // Channels are never negative, so max(1, ...) only lifts a
                                    // zero sum to 1.
                                    avgR = Math.max(1, avgR + Color.red(pixel));
                                    avgG = Math.max(1, avgG + Color.green(pixel));
                                    avgB = Math.max(1, avgB + Color.blue(pixel));
                                }
                            }
                        }

                        // On the first and second near-white frames in a row, targetColors keep
                        // their previous values; from the third on they update again.
                        if (brightCheckCounter != 0 && brightCheckCounter < 3) {
                            ledBase += 3;
                            continue;
                        }

                        // The sum is divided by ledTable[i][5], not by the number of pixels read:
                        // 5100 over 20 gives 255. A value of 0 throws ArithmeticException, which
                        // the catch below handles, leaving the remaining LEDs and lastReaderFrame
                        // unchanged.
                        final int elementCount = MivavexController.ledTable[i][5];
                        final int finalColor = ColorUtils.compositeColors(
                                Color.argb(255, avgR / elementCount, avgG / elementCount, avgB / elementCount),
                                Color.WHITE);

                        MivavexController.targetColors[ledBase] = Color.red(finalColor);
                        MivavexController.targetColors[ledBase + 1] = Color.green(finalColor);
                        MivavexController.targetColors[ledBase + 2] = Color.blue(finalColor);
                        ledBase += 3;
                    }
                    // Set only here, so throttling measures from the last processed frame rather
                    // than the last frame received.
                    lastReaderFrame = currentTimeNs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These run even after an exception, freeing the bitmaps' pixel memory and returning
            // the image to the reader.
            if (bitmap != null) bitmap.recycle();
            if (cropped != null) cropped.recycle();
            if (image != null) image.close();
        }
    }
}
