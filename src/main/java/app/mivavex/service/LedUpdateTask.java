/*
 * Timer task with two roles chosen by kind. Kind 0 is the output tick: it moves outputColors
 * toward targetColors, builds a frame and sends it to whichever of USB serial and UDP is
 * connected. Any other kind advances a FrameTimer hue cycle that writes targetColors for the
 * output tick to pick up. All three color arrays are static on MivavexController and hold red,
 * green and blue, three entries per LED.
 */
package app.mivavex.service;

import app.mivavex.MivavexController;
import app.mivavex.UdpSendTask;
import app.mivavex.UsbConnectionManager;
import app.effects.FrameTimer;

import android.graphics.Color;
import android.os.AsyncTask;

import com.zallaria.androidambiapp.common.AmbiAppService;

import java.util.TimerTask;

import androidx.core.graphics.ColorUtils;

public final class LedUpdateTask extends TimerTask {
    public final Object target;
    public final int kind;

    public LedUpdateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object t = this.target;
        switch (this.kind) {
            case 0: {
                try {
                    byte[] data;
                    // When effect, color and smoothing are all enabled, the target is copied
                    // straight to the output with no blending.
                    if (AmbiAppService.isEffectEnabled() && AmbiAppService.colorActive && AmbiAppService.smoothingEnabled) {
                        System.arraycopy(MivavexController.targetColors, 0, MivavexController.outputColors, 0, MivavexController.targetColors.length);
                    } else {
                        // The current output is kept in previousColors first, because outputColors
                        // is overwritten inside the loop.
                        System.arraycopy(MivavexController.outputColors, 0, MivavexController.previousColors, 0, MivavexController.outputColors.length);
                        int index = 0;
                        for (int i = 0; i < MivavexController.ledCount; i++) {
                            // blendARGB weights the previous color by 1 - colorSmoothingValue. For
                            // example, a red of 200 moving toward 100 with a value of 0.25 gives
                            // 175, so smaller values change the output more slowly.
                            int srcPixel = Color.argb(0xff, MivavexController.previousColors[index], MivavexController.previousColors[index + 1], MivavexController.previousColors[index + 2]);
                            int targetPixel = Color.argb(0xff, MivavexController.targetColors[index], MivavexController.targetColors[index + 1], MivavexController.targetColors[index + 2]);

                            // Calculate smoothing
                            targetPixel = ColorUtils.blendARGB(srcPixel, targetPixel, AmbiAppService.colorSmoothingValue);
                            targetPixel = ColorUtils.compositeColors(targetPixel, Color.WHITE);
                            MivavexController.outputColors[index] = Color.red(targetPixel);
                            MivavexController.outputColors[index + 1] = Color.green(targetPixel);
                            MivavexController.outputColors[index + 2] = Color.blue(targetPixel);

                            index += 3;
                        }
                    }
                    try {
                        data = MivavexController.buildOutputFrame();
                        // A null frame skips sending for this tick.
                        if(data == null) return;
                        // USB and UDP are checked separately, so when both are connected the same
                        // frame goes to each.
                        if (((AmbiAppService) t).usbConnectionManager.connected) {
                            try {
                                if (UsbConnectionManager.driver != null) {
                                    UsbConnectionManager.driver.write(data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // udp
                        if(AmbiAppService.udpConnection.connected) {
                            new UdpSendTask(AmbiAppService.udpConnection, data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Exceptions are printed and swallowed so run never throws, since an exception
                    // escaping a java.util.Timer task ends the timer's thread.
                    e.printStackTrace();
                }
            }
            break;
        default: {
            FrameTimer frameTimer = (FrameTimer) t;
            // step rises by one per tick and returns to 0 once it passes duration. For example,
            // with duration 100 and step 25 the hue is 360 / 100 * 25 = 90 degrees.
            if (frameTimer.step > frameTimer.duration) frameTimer.step = 0; else frameTimer.step += 1;
            float degrees = 360.0F / frameTimer.duration * frameTimer.step;
            int srcColor = Color.HSVToColor(new float[]{degrees, 1.0f, 1.0f});

            int index = 0;
            for (int j = 0; j < MivavexController.ledCount; j++) {
                int targetColor =  Color.argb(255, MivavexController.previousColors[index], MivavexController.previousColors[index+1], MivavexController.previousColors[index+2]);
                // Each LED moves 10% from its previous color toward the hue, so the change fades
                // in over several ticks. previousColors is refreshed only by the kind 0 tick.
                targetColor = ColorUtils.blendARGB(targetColor, ColorUtils.compositeColors(srcColor, Color.WHITE), 0.1f);
                targetColor = ColorUtils.compositeColors(targetColor, Color.WHITE);
                MivavexController.targetColors[index] = Color.red(targetColor);
                MivavexController.targetColors[index + 1] = Color.green(targetColor);
                MivavexController.targetColors[index + 2] = Color.blue(targetColor);
                index += 3;
            }
            break;
        }
        }
    }
}
