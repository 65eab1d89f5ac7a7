/*
 * Each tick splits span into count bands, shifted by the shared EffectState offset, and paints
 * even bands in colors[1] and odd bands black. It moves each LED 80% toward that color in
 * MivavexController.targetColors. After painting, the offset advances, so the stripes scroll. The
 * counter changes colors[1] to a random hue halfway through each run and reverses the scroll
 * direction at threshold. colors[1] is read, so count must be at least 2.
 */
package app.effects;

import android.graphics.Color;

import java.util.Random;
import java.util.TimerTask;

import app.mivavex.MivavexController;
import androidx.core.graphics.ColorUtils;

/**
 * Stripe scrolling effect task.
 */
public final class StripeTask extends TimerTask {

  public final int[] rgb = new int[3];
  public final float[] hsv = new float[3];
  /**
   * Only index 1 is read or written; its starting value 0 paints the lit stripes black until the
   * first color change.
   */
  public final int[] colors;
  public final EffectState state;
  public final Random random;
  public int offset;

  public StripeTask(EffectState state) {
    this.state = state;
    this.colors = new int[state.count];
    this.random = new Random();
  }

  @Override
  public final void run() {
    final EffectState s = this.state;
    final int step = s.span / s.count;
    int byteOffset = 0;
    for (int i = 0; i < MivavexController.ledCount; i++) {
      if (s.reverse) {
        // The & 255 wraps a negative position into 0..255, e.g. -5 becomes 251.
        this.offset = ((s.span * i) / MivavexController.ledCount - s.offset) & 255;
      } else {
        this.offset = ((s.span * i) / MivavexController.ledCount + s.offset) & 255;
      }

      for (int j = 0; j < s.count; j++) {
        int threshold = (j + 1) * step;
        if (this.offset < threshold) {
          if (threshold > step) {
            this.offset -= threshold - step;
          }

          // Alternating bands give the stripes: even indexes lit, odd ones black.
          if ((j & 1) == 0) {
            this.rgb[0] = Color.red(this.colors[1]);
            this.rgb[1] = Color.green(this.colors[1]);
            this.rgb[2] = Color.blue(this.colors[1]);
          } else {
            this.rgb[0] = 0;
            this.rgb[1] = 0;
            this.rgb[2] = 0;
          }
          break;
        }
      }

      final int baseColor = Color.argb(0xFF, MivavexController.previousColors[byteOffset], MivavexController.previousColors[byteOffset + 1], MivavexController.previousColors[byteOffset + 2]);
      final int transitionColor = Color.argb(0xFF, this.rgb[0], this.rgb[1], this.rgb[2]);
      // Moving 80% per tick makes the stripes follow the scroll closely.
      final int finalColor = ColorUtils.compositeColors(ColorUtils.blendARGB(baseColor, transitionColor, 0.8f), Color.WHITE);

      MivavexController.targetColors[byteOffset] = Color.red(finalColor);
      MivavexController.targetColors[byteOffset + 1] = Color.green(finalColor);
      MivavexController.targetColors[byteOffset + 2] = Color.blue(finalColor);
      byteOffset += 3;
    }

    // The offset runs 0 through span and then wraps to 0.
    if (s.offset >= s.span) {
      s.offset = 0;
    } else {
      s.offset += 1;
    }

    // With threshold 100, the new color arrives at counter 50, midway between direction changes.
    if (s.counter == s.threshold / 2) {
      this.hsv[0] = this.random.nextInt(100) * 3.0f;
      this.hsv[1] = 1.0f;
      this.hsv[2] = 1.0f;
      this.colors[1] = Color.HSVToColor(this.hsv);
    }

    if (s.counter >= s.threshold) {
      // Every threshold + 1 ticks the scroll turns around and the count restarts.
      s.reverse = !s.reverse;
      s.counter = 0;
    } else {
      s.counter += 1;
    }
  }
}
