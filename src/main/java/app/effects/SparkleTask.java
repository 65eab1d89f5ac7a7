/*
 * Each tick divides span into count equal bands, colors each LED by the band its position falls
 * in, and eases it 6% toward that band's color in MivavexController.targetColors. The pattern does
 * not scroll, because the position ignores the state offset. The shared EffectState counter paces
 * the sparkles: after every threshold + 1 ticks, one band gets a new random saturated hue.
 */
package app.effects;

import android.graphics.Color;

import java.util.Random;
import java.util.TimerTask;

import app.mivavex.MivavexController;
import androidx.core.graphics.ColorUtils;

/**
 * Sparkle effect task.
 */
public final class SparkleTask extends TimerTask {

  public final int[] rgb = new int[3];
  public final float[] hsv = new float[3];
  public final int[] colors;
  public final EffectState state;
  public final Random random;
  public int offset;
  public boolean reverse;

  public SparkleTask(EffectState state) {
    this.state = state;
    // The entries start at 0, so every band is black until a sparkle assigns it a hue.
    this.colors = new int[state.count];
    this.random = new Random();
    this.reverse = false;
  }

  @Override
  public final void run() {
    final EffectState s = this.state;
    // Band width, e.g. span 255 and count 5 gives 51; a count of 0 throws ArithmeticException.
    final int step = s.span / s.count;
    int byteOffset = 0;

    for (int i = 0; i < MivavexController.ledCount; i++) {
      if (this.reverse) {
        this.offset = ((s.span * i) / MivavexController.ledCount) & 255;
      } else {
        this.offset = ((s.span * i) / MivavexController.ledCount) & 255;
      }

      for (int j = 0; j < s.count; j++) {
        // The first band whose upper bound exceeds the position wins: step 51 and position 120
        // pick band 2 (threshold 153). Positions past count * step match no band, so rgb keeps the
        // previous LED's color.
        int threshold = (j + 1) * step;
        if (this.offset < threshold) {
          if (threshold > step) {
            this.offset -= threshold - step;
          }
          this.rgb[0] = Color.red(this.colors[j]);
          this.rgb[1] = Color.green(this.colors[j]);
          this.rgb[2] = Color.blue(this.colors[j]);
          break;
        }
      }

      final int baseColor = Color.argb(0xFF, MivavexController.previousColors[byteOffset], MivavexController.previousColors[byteOffset + 1], MivavexController.previousColors[byteOffset + 2]);
      final int transitionColor = Color.argb(0xFF, this.rgb[0], this.rgb[1], this.rgb[2]);
      // A small 6% step per tick, so sparkles fade in slowly.
      final int finalColor = ColorUtils.compositeColors(ColorUtils.blendARGB(baseColor, transitionColor, 0.06f), Color.WHITE);

      MivavexController.targetColors[byteOffset] = Color.red(finalColor);
      MivavexController.targetColors[byteOffset + 1] = Color.green(finalColor);
      MivavexController.targetColors[byteOffset + 2] = Color.blue(finalColor);
      byteOffset += 3;
    }

    if (s.span / 2 <= 0) {
      this.reverse = !this.reverse;
    }

    if (s.counter >= s.threshold) {
      // Index 0 is chosen only when it is the only band, so otherwise the first band stays as it
      // is; count must be at least 1 or nextInt throws.
      int randomLed = Math.min(s.count - 1, Math.max(1, this.random.nextInt(s.count)));
      // The hue lands in 0..297 degrees in steps of 3, at full saturation and value.
      this.hsv[0] = this.random.nextInt(100) * 3.0f;
      this.hsv[1] = 1.0f;
      this.hsv[2] = 1.0f;
      this.colors[randomLed] = Color.HSVToColor(this.hsv);
      // Restarting the count spaces sparkles threshold + 1 ticks apart.
      s.counter = 0;
    } else {
      s.counter += 1;
    }
  }
}
