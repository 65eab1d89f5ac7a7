/*
 * Drives the LED modes end to end over a WifiBoard: the single colour, every effect, the
 * screen-off actions and screen capture. Each is checked through the frames the board receives or
 * through the service's static state. Frames are read as a 6-byte header followed by three bytes
 * per LED. Screen capture is granted with Grant through the helper screen. FrameReader makes the
 * app's image reader return a Frame built by the test, and the test then calls the app's listener
 * itself.
 */
package com.zallaria.androidambiapp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;

import android.compat.Compatibility;

import app.mivavex.MivavexController;

import com.zallaria.androidambiapp.AppHost;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

import effects.EffectHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LedModesTest extends AppHost {

    /**
     * Skips the 6 header bytes, so channel 1 of LED 2 is byte 6 + 2 * 3 + 1 = 13, masked to read 0
     * to 255.
     */
    static int led(byte[] frame, int index, int channel) {
        return frame[6 + index * 3 + channel] & 0xFF;
    }

    /**
     * A frame counts as lit only if some LED byte is above 20, so faint leftovers do not count; a
     * header-only frame is never lit.
     */
    static boolean lit(byte[] frame) {
        for (int i = 6; i < frame.length; i++) {
            if ((frame[i] & 0xFF) > 20) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void colorButtonShowsTheChosenColorThenBlack() throws Exception {
        // Hue 0 is red; lightness 25 x 0.02 = 0.5 is the full colour
        MivavexController.saveString("static_color_seek_position", "0", prefs());
        // Saved before startConnected so the app starts with them.
        MivavexController.saveString("static_color_lightness_seek_position", "25", prefs());
        MainActivity activity = startConnected();

        activity.colorButton.performClick();
        assertTrue(AmbiAppService.colorActive);
        // GRB order, and brightness 50 caps the value at half
        byte[] frame = board.frameWhere(f -> led(f, 0, 1) > 120);
        // 108 LEDs of three bytes each; every LED must show only its middle byte, near 127 (half
        // of 255), with a few steps of tolerance either way.
        for (int i = 0; i < 108; i++) {
            assertTrue(led(frame, i, 0) < 12 && led(frame, i, 1) > 120 && led(frame, i, 1) < 132 && led(frame, i, 2) < 12);
        }

        activity.colorButton.performClick();
        assertFalse(AmbiAppService.colorActive);
        // Switching off leaves no timer running and all 108 × 3 target values at zero;
        // assertArrayEquals also checks the array's length.
        assertNull(AmbiAppService.captureTimer);
        assertArrayEquals(new int[108 * 3], MivavexController.targetColors);
    }

    @Test
    public void everyEffectAnimatesAndSwitchesOffAndOnAgain() throws Exception {
        MainActivity activity = startConnected();
        for (String effect : ColorSettingsActivity.effectNames) {
            // Set directly, so the effect button starts this effect.
            MivavexController.effectSelected = effect;
            activity.effectButton.performClick();
            assertTrue(effect, EffectHelper.effectEnabled);
            // Only the effect writes the target colours, which switching off left black
            waitUntil(effect + " drew nothing", () -> Arrays.stream(MivavexController.targetColors).anyMatch(v -> v > 20));
            byte[] first = board.frameWhere(LedModesTest::lit);
            // A second lit frame unlike the first shows that the effect animates.
            board.frameWhere(f -> lit(f) && !Arrays.equals(f, first));

            activity.effectButton.performClick();
            assertFalse(effect, EffectHelper.effectEnabled);
            // Switching off here is what lets the next round's waitUntil prove that its own effect
            // drew.
            assertNull(AmbiAppService.captureTimer);
        }
    }

    void screenOff(String action) {
        // The action is read from the controller's static field, so it is set before the
        // broadcast, and idle runs the app's receiver.
        MivavexController.screenOffAction = action;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    @Test
    public void screenOffActionsThenScreenOnRestoresTheSavedMode() throws Exception {
        MainActivity activity = startConnected();
        // The colour goes on first so that NO ACTION has a mode to keep.
        activity.colorButton.performClick();

        screenOff("NO ACTION");
        assertTrue(AmbiAppService.colorActive);
        // Each action switches the other mode off, so only one of colour and effect is on after
        // each step.
        screenOff("COLOR EFFECT");
        assertTrue(EffectHelper.effectEnabled);
        assertFalse(AmbiAppService.colorActive);
        screenOff("SINGLE COLOR");
        assertTrue(AmbiAppService.colorActive);
        assertFalse(EffectHelper.effectEnabled);
        screenOff("STOP ALL");
        assertFalse(AmbiAppService.colorActive);
        assertFalse(AmbiAppService.serviceEnabled);
        assertFalse(AmbiAppService.udpConnection.running);
        assertNull(AmbiAppService.captureTimer);
        // STOP ALL closed the listener, and the port must be free before screen on so the app can
        // bind 8888 again.
        waitForUdpPortFree();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitUntil("WiFi is not listening", () -> AmbiAppService.udpConnection.running);
        // The link was dropped, so the board must announce again before the colour mode that was
        // on before STOP ALL can return.
        announceUntil("the saved colour mode did not come back", () -> AmbiAppService.serviceEnabled && AmbiAppService.colorActive);
        board.frameWhere(LedModesTest::lit);
    }

    /** The system's side of a screen capture grant. */
    static final class Grant extends IMediaProjection.Stub {
        /**
         * Set by stop, so tests can see that the app ended the projection.
         */
        boolean stopped;
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() { stopped = true; }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }

    /** Chooses the screen mode and grants the capture, as the system would. */
    Grant grantCapture(MainActivity activity) {
        activity.projectionButton.performClick();
        // The button's click starts ProjectionHelperActivity, which is checked by class name.
        Intent helperIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionHelperActivity.class.getName(), helperIntent.getComponent().getClassName());
        ActivityController<ProjectionHelperActivity> helper = Robolectric.buildActivity(ProjectionHelperActivity.class, helperIntent).setup();
        idle();
        // The helper asks for the capture permission by starting an activity for a result. The
        // test answers that request as the system would, with RESULT_OK and the grant's binder in
        // EXTRA_MEDIA_PROJECTION.
        Intent request = shadowOf(helper.get()).getNextStartedActivityForResult().intent;
        Grant grant = new Grant();
        shadowOf(helper.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant.asBinder()));
        idle();
        assertTrue(AmbiAppService.projectionActive);
        // The helper finishes once it has passed the grant on.
        assertTrue(helper.get().isFinishing());
        return grant;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = LedModesTest.FrameReader.class)
    public void screenButtonSendsTheScreenEdgesColours() throws Exception {
        // Android asks apps that target 34 or later, not this one, for a projection callback
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        MainActivity activity = startConnected();
        Grant grant = grantCapture(activity);

        // What the virtual display shows: green above, magenta below
        int width = MivavexController.horizontalSamples;
        int height = MivavexController.verticalSamples;
        // Four bytes per pixel in RGBA order, matching Frame's RGBA_8888 format and its row stride
        // of width * 4.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            // Rows above height / 2 are green and the rest magenta; alpha is always 255.
            byte[] rgba = y < height / 2 ? new byte[]{0, (byte) 200, 0, (byte) 255} : new byte[]{(byte) 200, 0, (byte) 200, (byte) 255};
            for (int x = 0; x < width; x++) {
                pixels.put(rgba);
            }
        }
        FrameReader.frame = new Frame(width, height, pixels);
        // No virtual display delivers images here, so the listener the app set on its reader is
        // read from the private field and called directly; it then reads FrameReader.frame.
        ImageReader.OnImageAvailableListener sampler = ReflectionHelpers.getField(AmbiAppService.imageReader, "mListener");
        sampler.onImageAvailable(AmbiAppService.imageReader);

        // GRB: the top LEDs turn green, the bottom ones red and blue, at the half brightness cap
        board.frameWhere(f -> IntStream.range(0, 34).allMatch(i -> led(f, i, 0) > 120 && led(f, i, 1) < 10 && led(f, i, 2) < 10)
                && IntStream.range(54, 88).allMatch(i -> led(f, i, 0) < 10 && led(f, i, 1) > 120 && led(f, i, 2) > 120));

        // A second click stops the capture, and the grant's stopped flag shows that the app called
        // stop on the projection.
        activity.projectionButton.performClick();
        assertFalse(AmbiAppService.projectionActive);
        assertTrue(grant.stopped);
        // Clears the override set at the start of this test.
        Compatibility.clearOverrides();
    }

    @Test
    public void aCaptureThatFailedToStartStillStops() throws Exception {
        // Without the override above, the virtual display is refused for want of a projection callback
        MainActivity activity = startConnected();
        Grant grant = grantCapture(activity);
        // No virtual display was made, yet the grant was taken, so stopping must still reach it.
        assertNull(AmbiAppService.virtualDisplay);

        activity.projectionButton.performClick();
        assertFalse(AmbiAppService.projectionActive);
        assertTrue(grant.stopped);
    }

    /** The host's capture: the reader hands out the test's frame. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        /**
         * Shared by the test and the shadow: the test sets it before the listener runs, and every
         * acquire returns it.
         */
        static Image frame;

        @Implementation
        protected Image acquireLatestImage() {
            return frame;
        }
    }

    /** A captured RGBA frame in one plane. */
    static final class Frame extends Image {
        final int width;
        final int height;
        final Plane plane;

        Frame(int width, int height, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            this.plane = new Plane() {
                // Rows are packed with no padding, so row y starts at byte y * width * 4.
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            };
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
        /**
         * Does nothing, so the same frame can be handed out again.
         */
        @Override public void close() {}
    }
}
