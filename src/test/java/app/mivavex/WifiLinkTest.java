package app.mivavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zallaria.androidambiapp.AppHost;
import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The board: it announces itself to port 8888 from port P and takes frames on port P - 1. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest extends AppHost {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    DatagramSocket frames;
    DatagramSocket announcer;

    void boardOnline() throws Exception {
        while (announcer == null) {
            frames = new DatagramSocket(0, LOOPBACK);
            try {
                announcer = new DatagramSocket(frames.getLocalPort() + 1, LOOPBACK);
            } catch (Exception portTaken) {
                frames.close();
            }
        }
        frames.setSoTimeout(5000);
    }

    void announce() throws Exception {
        announcer.send(new DatagramPacket("Ada_01".getBytes(), 6, LOOPBACK, 8888));
    }

    @After
    public void boardOffline() {
        if (announcer != null) {
            announcer.close();
            frames.close();
        }
    }

    MainActivity startOnWifi() throws Exception {
        MivavexController.saveString("serial_baudrate", "0", prefs());
        MainActivity activity = startApp();
        waitUntil("WiFi is not listening", () -> AmbiAppService.helperState.running);
        boardOnline();
        return activity;
    }

    @Test
    public void announcedBoardGetsEveryFrame() throws Exception {
        MivavexController.saveInt("last_work_mode_int", 0, prefs());
        MainActivity activity = startOnWifi();
        announce();
        waitUntilSent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
        assertEquals(R.drawable.on, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());

        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        frames.receive(packet);
        assertEquals(6 + 108 * 3, packet.getLength());
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x00, 0x6B, 0x3E}, Arrays.copyOf(packet.getData(), 6));
        assertTrue(packet.getPort() > 10000 && packet.getPort() <= 20000);
    }

    @Test
    public void silentBoardIsDroppedAfterTheTimeout() throws Exception {
        startOnWifi();
        assertEquals(20000, AmbiAppService.helperState.timeout);
        // A shorter timeout, taken at the listener's next wait, keeps the test short
        AmbiAppService.helperState.timeout = 300;
        announce();
        waitUntil("the board did not connect", () -> AmbiAppService.serviceEnabled);
        shadowOf(app).clearBroadcastIntents();

        waitUntilSent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
        assertTrue(sent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED"));
        assertFalse(AmbiAppService.serviceEnabled);
    }

    @Test
    public void listeningButtonsStopAndStartTheLink() throws Exception {
        MainActivity activity = startOnWifi();
        announce();
        waitUntil("the board did not connect", () -> AmbiAppService.serviceEnabled);

        activity.websiteButton.performClick();
        waitUntil("the link stayed up", () -> !AmbiAppService.serviceEnabled);
        waitForUdpPortFree();

        activity.helpButton.performClick();
        waitUntil("WiFi is not listening", () -> AmbiAppService.helperState.running);
        announce();
        waitUntil("the board did not connect again", () -> AmbiAppService.serviceEnabled);
    }

    @Test
    public void listeningWithABaudRateReportsWifiNotConnected() throws Exception {
        MainActivity activity = startApp();
        shadowOf(app).clearBroadcastIntents();
        activity.helpButton.performClick();
        assertTrue(sent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED"));
        assertFalse(AmbiAppService.helperState.running);
    }
}
