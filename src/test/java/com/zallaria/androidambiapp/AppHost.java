package com.zallaria.androidambiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.mivavex.MivavexController;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Plays the system around the app: it starts and binds AmbiAppService when MainActivity asks for
 * it, and tears both down after each test.
 */
public abstract class AppHost {
    protected Application app;
    protected ActivityController<MainActivity> main;
    protected ServiceController<AmbiAppService> serviceController;
    protected AmbiAppService service;
    protected WifiBoard board;

    @Before
    public void setUpHost() {
        // Robolectric gives each test a new Application, so it is looked up again before every
        // test.
        app = RuntimeEnvironment.getApplication();
    }

    /** Makes the service that a screen's bindService call will reach. */
    protected void prepareService() {
        // Must run before the screen is set up: the binder has to be registered by the time the
        // screen calls bindService.
        serviceController = Robolectric.buildService(AmbiAppService.class, new Intent(app, AmbiAppService.class));
        service = serviceController.get();
        // Robolectric does not create a service on bindService. This mapping hands the screen this
        // service's binder instead.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AmbiAppService.class), service.binder);
    }

    /** Answers a screen's request to start the service, as the system would. */
    protected void startRequestedService() {
        // The screen's startService call is only recorded. This checks that it named
        // AmbiAppService before the controller plays the service's lifecycle.
        assertEquals(AmbiAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Start id 1 is the first start. A second start on the same service uses 2.
        serviceController.create().startCommand(0, 1).bind();
        idle();
    }

    /** Launches the main screen and answers its start and bind requests for the service. */
    protected MainActivity startApp() {
        prepareService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        startRequestedService();
        return main.get();
    }

    /** Launches the app with WiFi chosen (baud rate 0) and brings the board online. */
    protected MainActivity startOnWifi() throws Exception {
        // Saved before launch, since the service reads the link settings when it starts.
        MivavexController.saveString("serial_baudrate", "0", prefs());
        MainActivity activity = startApp();
        waitUntil("WiFi is not listening", () -> AmbiAppService.udpConnection.running);
        board = new WifiBoard();
        return activity;
    }

    /** Launches the app on WiFi with the board announced and the link up. */
    protected MainActivity startConnected() throws Exception {
        MainActivity activity = startOnWifi();
        announceUntil("the board did not connect", () -> AmbiAppService.serviceEnabled);
        return activity;
    }

    /** The board announces itself over and over, as a real one does, until the condition holds. */
    protected void announceUntil(String what, BooleanSupplier condition) throws Exception {
        // The deadline is checked after the condition, so a condition that first holds on the last
        // round still passes.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            board.announce();
            // Gives the app's listener thread time to take the datagram before the looper runs
            // what that thread posted.
            Thread.sleep(20);
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue(what, System.currentTimeMillis() < deadline);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preferences that the app's settings live in. */
    protected SharedPreferences prefs() {
        // The name that default shared preferences use; mode 0 is private.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    /** Whether the app has broadcast this action. */
    protected boolean sent(String action) {
        idle();
        // A copy, since the app's threads may broadcast meanwhile
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            // Null entries are skipped rather than matched.
            if (intent != null && action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds, for five seconds at most. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected void waitUntilSent(String action) throws InterruptedException {
        waitUntil(action + " was not sent", () -> sent(action));
        // Lets the receivers of a broadcast sent just before the check run too
        idle();
    }

    /**
     * Once listening has been stopped, wakes the app's UDP listeners with datagrams that are no
     * announcement until port 8888 is given up.
     */
    protected static void waitForUdpPortFree() throws Exception {
        waitUntil("port 8888 stayed taken", () -> {
            // Sent from an ephemeral loopback port. A poke that cannot be sent counts as "not free
            // yet".
            try (DatagramSocket poke = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                poke.send(new DatagramPacket(new byte[]{'x'}, 1, InetAddress.getLoopbackAddress(), 8888));
            } catch (Exception unsent) {
                return false;
            }
            // Binding 8888 succeeds only once the app's socket is closed. The probe closes at
            // once, so the port is left free for the next bind.
            try (DatagramSocket probe = new DatagramSocket(8888)) {
                return true;
            } catch (Exception taken) {
                return false;
            }
        });
    }

    @After
    public void tearDownHost() throws Exception {
        if (main != null) {
            // Tests that open another screen pause the main one themselves. Pause is called only
            // from the resumed state.
            if (main.get().isResumed()) {
                main.pause();
            }
            main.stop().destroy();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        idle();
        // The next test's service must be able to bind 8888, so this waits until the app has given
        // it up.
        waitForUdpPortFree();
        if (board != null) {
            board.close();
        }
    }
}
