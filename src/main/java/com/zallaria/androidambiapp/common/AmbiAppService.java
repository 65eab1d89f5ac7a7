/*
 * Runs a foreground Android service that drives LED output in one of three work modes: a computed
 * static color (mode 0), an effect from EffectHelper (mode 1), or colors sampled from the screen
 * through MediaProjection (mode 2). onStartCommand has to run first, because it sets up the
 * controller settings, replaces the USB and UDP links, registers the status receiver, goes
 * foreground and takes a wake lock. Binding calls applyMode, which stops whatever mode runs and
 * then starts the one in MivavexController.lastWorkMode. All three modes share the one static
 * captureTimer, which runs LedUpdateTask once per frame, and most state sits in public static
 * fields.
 */
package com.zallaria.androidambiapp.common;

import effects.EffectHelper;

import app.mivavex.MivavexController;
import app.mivavex.UdpConnection;
import app.mivavex.UsbConnectionManager;

import app.mivavex.service.ActionReceiver;
import app.mivavex.service.CompatHelper;
import app.mivavex.service.LedUpdateTask;
import app.mivavex.service.NotifyHelper;
import app.mivavex.service.ScreenColorSampler;
import app.mivavex.service.ServiceBinder;

import androidx.core.graphics.ColorUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zallaria.androidambiapp.R;

import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

import java.util.Timer;

public class AmbiAppService extends Service {
    private final static String TAG = "AmbiAppService";

    /**
     * Becomes true only at the end of onStartCommand and false in onDestroy, so it stays false
     * while a start command is still partway through.
     */
    public static boolean running = false;

    public final ServiceBinder binder = new ServiceBinder(this);

    /**
     * Set to this service in onCreate; onStartCommand passes it to the USB and UDP links and to
     * receiver registration, so it must not be read before onCreate.
     */
    public AmbiAppService instance;

    /**
     * Stored screen-capture permission result; onStartCommand resets it to null, so the first
     * projection after each start command opens ProjectionHelperActivity instead of calling
     * restoreProjection.
     */
    public static Intent projectionIntent;

    /**
     * Non-null only between a successful restoreProjection and stopProjection; startScreenCapture
     * reads it without a null check.
     */
    public static MediaProjection mediaProjection;

    public static boolean screenOn;

    /**
     * True while mode 0 runs; applyColorHue changes nothing while it is false.
     */
    public static boolean colorActive;
    /**
     * The single timer that feeds LedUpdateTask in every mode; startCaptureTimer replaces it and
     * cancelCaptureTimer clears it, so at most one schedule is held through this field.
     */
    public static Timer captureTimer;

    /**
     * Gate for starting any mode: when false, startProjection, toggleEffect and toggleColor each
     * broadcast CLOSE_HELPER instead.
     */
    public static boolean serviceEnabled;

    /**
     * Receives the status, screen, settings and connection broadcasts listed in the filter built
     * in onStartCommand.
     */
    public final ActionReceiver screenReceiver = new ActionReceiver(0, this);

    /**
     * Guards the first block of stopProjection, which releases the projection, display and reader
     * only when this is true.
     */
    public static boolean projectionActive;
    public static MediaProjectionManager projectionManager;
    public static ImageReader imageReader;
    public static VirtualDisplay virtualDisplay;

    /**
     * Partial wake lock, created at most once while held, and held from the end of onStartCommand
     * until onDestroy.
     */
    public static PowerManager.WakeLock wakeLock;

    public MivavexController frameSettings;
    public MivavexController balanceSettings;
    public static EffectHelper effectHelper;
    public MivavexController blackLevelSettings;

    public UsbConnectionManager usbConnectionManager;
    public static UdpConnection udpConnection;

    public static boolean smoothingEnabled;
    /**
     * Filled by applySmoothingSettings; the starting value 1 equals the DISABLED case.
     */
    public static float colorSmoothingValue = 1;

    public static Notification notification;

    /**
     * Rebuilds a MediaProjection from the stored permission result without asking the user, then
     * starts the capture display before the per-frame timer and announces the new status.
     * projectionIntent must be non-null, otherwise the clone call throws into the catch and
     * nothing starts.
     */
    public final void restoreProjection() {
        try {
            if (projectionManager != null) {

                // Passing a clone leaves projectionIntent unchanged, so the grant can be restored
                // again on a later mode switch.
                mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) projectionIntent.clone());

                // A null projection leaves projectionActive false, so a later stopProjection skips
                // this mode.
                if (mediaProjection != null) {
                    Log.d(TAG, "readPermissionObject: Media projection started");

                    projectionActive = true;

                    startScreenCapture();
                    startCaptureTimer();

                    sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS"));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops every mode, not only projection; each of the three blocks has its own try, so a
     * failure in one still lets the next run. Each active mode calls cancelCaptureTimer, which
     * sleeps 500 ms, so one call can block the caller for up to 1.5 s.
     */
    public final void stopProjection() {
        try {
            if (projectionActive) {
                Log.d(TAG, "stopProjection: Media projection stopped");

                // The order is projection, then display, then reader. The display and the reader
                // are missing when startScreenCapture failed partway.
                mediaProjection.stop();
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }

                // Cleared so the next restoreProjection and startScreenCapture build new objects.
                mediaProjection = null;
                virtualDisplay = null;
                imageReader = null;

                projectionActive = false;

                cancelCaptureTimer();

                sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS"));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            // stopEffect runs only while an effect is enabled; if it returns false, no broadcast
            // is sent and the timer keeps running.
            if (isEffectEnabled() && effectHelper.stopEffect()) {
                sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS"));

                cancelCaptureTimer();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            if (colorActive) {
                colorActive = false;

                sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS"));

                cancelCaptureTimer();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces any running timer so only one LedUpdateTask schedule exists, then runs the task at
     * once and again every 1000 / frameRate ms.
     */
    public final void startCaptureTimer() {
        try {
            // Runs at most once, because the body sets the field to null.
            while (captureTimer != null) {
                captureTimer.cancel();
                captureTimer.purge();
                captureTimer = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            // One update per frame at the configured frame rate
            captureTimer = new Timer();
            // Integer division: 30 fps gives a 33 ms period and 60 fps gives 16 ms. A frame rate
            // of 0 throws ArithmeticException, and one above 1000 gives period 0, which Timer
            // rejects; both cases end in the catch with no task scheduled.
            captureTimer.schedule(new LedUpdateTask(0, this), 0, (1000 / MivavexController.frameRate));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets the LEDs to black, blocks the calling thread for half a second and only then stops the
     * timer, so the timer keeps running during the wait.
     */
    public static void cancelCaptureTimer() {
        MivavexController.setStaticColor(Color.BLACK);

        SystemClock.sleep(500L);

        try {
            while (captureTimer != null) {
                captureTimer.cancel();
                captureTimer.purge();
                captureTimer = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Mirrors the screen into a virtual display of horizontalSamples by verticalSamples pixels, so
     * frames arrive at that reduced size in an ImageReader holding up to 6 images. Each frame is
     * handed to ScreenColorSampler. If mediaProjection is null, the call throws into the catch
     * after the reader was already created.
     */
    public static void startScreenCapture() {
        try {
            imageReader = ImageReader.newInstance(MivavexController.horizontalSamples, MivavexController.verticalSamples, PixelFormat.RGBA_8888, 6);
            if (imageReader != null) {
                // Handler() binds to the calling thread's Looper, so the display and frame
                // callbacks run on that thread; on a thread without a Looper this throws and ends
                // in the catch.
                Handler handler = new Handler();

                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "ScreenCapture",
                        MivavexController.horizontalSamples,
                        MivavexController.verticalSamples,
                        MivavexController.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, handler);

                ScreenColorSampler screenColorSampler = new ScreenColorSampler();

                imageReader.setOnImageAvailableListener(screenColorSampler, handler);

                Log.d(TAG, "createVirtualDisplay: Virtual display created");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the static color from two slider strings: hue is seek × 3.15 degrees at full
     * saturation, and HSL lightness is lightness seek × 0.02. For example, seek 40 with lightness
     * 25 gives hue 126° at lightness 0.5, a fully saturated green, while lightness 50 gives white.
     * A non-numeric string throws NumberFormatException into the catch and leaves the LED color as
     * it was.
     */
    public static void applyColorHue() {
        try {
            if (colorActive) {
                int colorSaturation = Integer.parseInt(MivavexController.staticColorSeek);
                int colorBrightness = Integer.parseInt(MivavexController.staticColorLightnessSeek);

                int newColor = Color.HSVToColor(new float[]{colorSaturation * 3.15f, 1.0f, 1.0f});

                float[] hsl = new float[3];

                ColorUtils.RGBToHSL(Color.red(newColor), Color.green(newColor), Color.blue(newColor), hsl);

                hsl[2] = colorBrightness * 0.02f;

                MivavexController.setStaticColor(ColorUtils.compositeColors(ColorUtils.HSLToColor(hsl), Color.WHITE));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static boolean isEffectEnabled() {
        return EffectHelper.effectEnabled;
    }

    /**
     * Maps the level name to frameRate / divisor, where HIGHEST uses the largest divisor (1250)
     * and LOWEST the smallest (250). At 30 fps, NORMAL gives 30 / 750 = 0.04 and LOWEST gives 30 /
     * 250 = 0.12. An unknown name matches no case and keeps the previous values, and a null name
     * throws from the switch.
     */
    public static void applySmoothingSettings() {
        switch (MivavexController.colorSmoothLevel) {
            case "HIGHEST":
                smoothingEnabled = true;
                colorSmoothingValue = (float) MivavexController.frameRate / 1250.0F;
                break;
            case "DISABLED":
                smoothingEnabled = false;
                colorSmoothingValue = 1.0F;
                break;
            case "HIGH":
                smoothingEnabled = true;
                colorSmoothingValue = (float) MivavexController.frameRate / 1000.0F;
                break;
            case "NORMAL":
                smoothingEnabled = true;
                colorSmoothingValue = (float) MivavexController.frameRate / 750.0F;
                break;
            case "LOW":
                smoothingEnabled = true;
                colorSmoothingValue = (float) MivavexController.frameRate / 500.0F;
                break;
            case "LOWEST":
                smoothingEnabled = true;
                colorSmoothingValue = (float) MivavexController.frameRate / 250.0F;
                break;
        }

        Log.w(TAG, "COLOR_SMOOTHING_ENABLED: " + smoothingEnabled);
        Log.w(TAG, "COLOR_SMOOTHING_VALUE: " + colorSmoothingValue);
    }

    /**
     * Restarts both links: it drops USB and stops UDP, reloads settings, asks again for USB device
     * permission and starts UDP receiving. It needs usbConnectionManager and udpConnection set,
     * which onStartCommand does just before calling it.
     */
    public final void releaseResources() {
        usbConnectionManager.disconnect();
        udpConnection.stopReceiving();

        MivavexController.loadSettings();

        try {
            // Reconnect when a serial port is already open
            if (UsbConnectionManager.driver != null) {
                usbConnectionManager.disconnect();
                usbConnectionManager.requestDevicePermission();
            } else {
                usbConnectionManager.requestDevicePermission();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        udpConnection.startReceiving();
    }

    /**
     * On O and later a notification has to belong to a registered channel, so the channel is
     * created before the builder uses its ID; older versions use the plain builder with only an
     * icon.
     */
    public final Notification buildNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.icon_ledflag)
                    .build();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.createNotificationChannel(NotifyHelper.createNotificationChannel());
            }

            notification = new NotificationCompat.Builder(this, "com.zallaria.androidambiapp.service")
                    .setSmallIcon(R.drawable.icon_ledflag)
                    .setContentTitle("Ambient Light Service")
                    .setContentText("Service started")
                    .build();
        }

        return notification;
    }

    /**
     * stopProjection runs first so the new mode never overlaps an old one; a lastWorkMode other
     * than 0, 1 or 2 only stops.
     */
    public final void applyMode() {
        int currentWorkMode = MivavexController.lastWorkMode;

        stopProjection();

        if (currentWorkMode == 1) {
            toggleEffect();
        } else if (currentWorkMode == 0) {
            toggleColor();
        } else if (currentWorkMode == 2) {
            startProjection();
        }
    }

    /**
     * Without a stored permission result it opens ProjectionHelperActivity to ask the user and
     * starts nothing itself; with one, restoreProjection starts capture directly. A projection
     * that is already active is left running.
     */
    private void startProjection() {
        try {
            final Intent closeHelperIntent = new Intent("com.zallaria.androidambiapp.CLOSE_HELPER");

            if (serviceEnabled) {
                if (!projectionActive) {
                    if (projectionIntent == null) {
                        Log.d(TAG, "startProjection: Asking permission again");

                        Intent permissionIntent = new Intent(this, ProjectionHelperActivity.class);
                        // A service has no task of its own, so starting an activity from it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        startActivity(permissionIntent);
                    } else {
                        Log.d(TAG, "startProjection: Getting permission for the object");

                        restoreProjection();
                    }
                }
            } else {
                sendBroadcast(closeHelperIntent);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Starts the effect, or stops and restarts it when one already runs. On success it broadcasts
     * EFFECT_STATUS and starts the per-frame timer; if the stop or the start fails, it broadcasts
     * CLOSE_HELPER instead.
     */
    public final void toggleEffect() {
        try {
            final Intent closeHelperIntent = new Intent("com.zallaria.androidambiapp.CLOSE_HELPER");

            if (serviceEnabled) {
                if (!isEffectEnabled()) {
                    getApplicationContext();
                    if (effectHelper.startEffect()) {
                        sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS"));

                        startCaptureTimer();
                    } else {
                        sendBroadcast(closeHelperIntent);
                    }
                } else {
                    if (effectHelper.stopEffect()) {
                        getApplicationContext();
                        if (effectHelper.startEffect()) {
                            sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS"));

                            startCaptureTimer();
                        } else {
                            sendBroadcast(closeHelperIntent);
                        }
                    } else {
                        sendBroadcast(closeHelperIntent);
                    }
                }
            } else {
                sendBroadcast(closeHelperIntent);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void toggleColor() {
        try {
            final Intent closeHelperIntent = new Intent("com.zallaria.androidambiapp.CLOSE_HELPER");

            if (serviceEnabled) {
                // Must be set before applyColorHue, which returns without change while colorActive
                // is false.
                colorActive = true;
                applyColorHue();
                sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS"));

                startCaptureTimer();
            } else {
                sendBroadcast(closeHelperIntent);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Every bind re-applies the saved mode and restarts whatever is running, so it relies on
     * onStartCommand having already created effectHelper.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        Toast.makeText(getApplicationContext(), "Ambient Light Service Started", Toast.LENGTH_SHORT).show();

        applyMode();

        return binder;
    }

    @Override
    public final void onCreate() {
        instance = AmbiAppService.this;

        super.onCreate();
    }

    @Override
    public final int onStartCommand(Intent startCommandIntent, int flags, int startId) {
        Log.v(TAG, "Start command received");

        super.onStartCommand(startCommandIntent, flags, startId);

        if (startCommandIntent == null || startCommandIntent.getAction() == null) {
            Log.v(TAG, "Null " +
                    (startCommandIntent == null ? "intent" : "action") +
                    " provided to start command");
        } else {
            Log.v(TAG, "Start command action: " + startCommandIntent.getAction());
        }

        // The controller is set up and its frame, balance, gamma and black-level steps run before
        // any link is built.
        new MivavexController(instance);

        frameSettings = new MivavexController();
        MivavexController.applyFrameSettings();

        balanceSettings = new MivavexController();
        MivavexController.computeBalanceTables();
        MivavexController.computeGammaTables();

        blackLevelSettings = new MivavexController();
        MivavexController.applyBlackLevel();

        // A repeated start command first lets go of the links that the previous one made.
        if (usbConnectionManager != null) {
            unregisterReceiver(usbConnectionManager.usbReceiver);
        }
        usbConnectionManager = new UsbConnectionManager(instance);

        // The new link is fully set up before the old one stops receiving, and the field is
        // swapped only after that.
        UdpConnection connection = new UdpConnection();
        connection.connected = false;
        connection.running = false;
        connection.lastReceiveTime = System.currentTimeMillis();
        // The timeout is in milliseconds (20 s); sends bind local ports counting up from 10000.
        connection.timeout = 20000;
        connection.address = null;
        connection.port = 0;
        connection.sendPort = 10000;
        UdpConnection.service = instance;
        if (udpConnection != null) {
            udpConnection.stopReceiving();
        }
        udpConnection = connection;

        applySmoothingSettings();

        effectHelper = new EffectHelper(3);

        // Every start command forgets the previous projection grant and mode flags.
        projectionIntent = null;
        projectionActive = false;
        colorActive = false;
        screenOn = false;

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // A wake lock still held from an earlier start command is kept, so only one is ever held.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.zallaria.androidambiapp:wakelockTag");
        }

        IntentFilter serviceIntentFilter = new IntentFilter();

        // The three STATUS actions are the same ones this service broadcasts when a mode starts or
        // stops.
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS");
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS");
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS");
        serviceIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        serviceIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED");
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED");
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
        serviceIntentFilter.addAction("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyHelper.registerServiceReceiver(instance, screenReceiver, serviceIntentFilter);
        } else {
            instance.registerReceiver(screenReceiver, serviceIntentFilter);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatHelper.startForegroundService(this, buildNotification());
        } else {
            startForeground(1, buildNotification());
        }

        // The links restart only after the new managers, settings and foreground state exist.
        releaseResources();

        if (!wakeLock.isHeld()) {
            // Acquired without a timeout, so it stays held until onDestroy releases it.
            wakeLock.acquire();
        }

        running = true;

        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again with a null intent, a case the logging above handles.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            stopProjection();

            usbConnectionManager.disconnect();
            udpConnection.stopReceiving();

            if (usbConnectionManager.usbReceiver != null) {
                usbConnectionManager.service.unregisterReceiver(usbConnectionManager.usbReceiver);
            }

            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }

            Toast.makeText(getApplicationContext(), "Ambient Light Service Terminated", Toast.LENGTH_SHORT).show();

            running = false;

            super.onDestroy();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
