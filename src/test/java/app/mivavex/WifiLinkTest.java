/*
 * Tests the WiFi link end to end: an announcing board gets frames, a silent board is dropped after
 * the timeout, and the activity's buttons stop and restart listening. A port held by another
 * socket is retried without spinning, and listening is refused while a baud rate is set.
 */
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

import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest extends AppHost {

    @Test
    public void announcedBoardGetsEveryFrame() throws Exception {
        MivavexController.saveInt("last_work_mode_int", 0, prefs());
        MainActivity activity = startOnWifi();
        announceUntil("the board did not connect", () -> sent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED"));
        assertEquals(R.drawable.on, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());

        DatagramPacket packet = board.receive();
        // The UDP frame matches the USB one: 6 header bytes plus 108 * 3 = 324 colour bytes, 330
        // in all.
        assertEquals(6 + 108 * 3, packet.getLength());
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x00, 0x6B, 0x3E}, Arrays.copyOf(packet.getData(), 6));
        assertTrue(packet.getPort() > 10000 && packet.getPort() <= 20000);
    }

    @Test
    public void silentBoardIsDroppedAfterTheTimeout() throws Exception {
        startOnWifi();
        assertEquals(20000, AmbiAppService.udpConnection.timeout);
        // A shorter timeout, taken at the listener's next wait, keeps the test short
        AmbiAppService.udpConnection.timeout = 300;
        announceUntil("the board did not connect", () -> AmbiAppService.serviceEnabled);
        // Earlier broadcasts are cleared so the waits below see only those sent after connecting.
        shadowOf(app).clearBroadcastIntents();

        waitUntilSent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
        waitUntilSent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
        assertFalse(AmbiAppService.serviceEnabled);
    }

    @Test
    public void listeningButtonsStopAndStartTheLink() throws Exception {
        MainActivity activity = startConnected();

        activity.wifiOffButton.performClick();
        waitUntil("the link stayed up", () -> !AmbiAppService.serviceEnabled);
        // The port must be free again before listening restarts, so the new listener can bind it.
        waitForUdpPortFree();

        activity.wifiOnButton.performClick();
        waitUntil("WiFi is not listening", () -> AmbiAppService.udpConnection.running);
        announceUntil("the board did not connect again", () -> AmbiAppService.serviceEnabled);
    }

    @Test
    public void aTakenPortIsTriedAgainOnlyAfterTheWait() throws Exception {
        UdpConnection connection = new UdpConnection();
        connection.timeout = 300;
        // Holding port 8888 keeps the listener from binding for the whole test.
        try (DatagramSocket taken = new DatagramSocket(8888)) {
            UdpReceiveTask task = new UdpReceiveTask(connection);
            // doInBackground runs on a plain thread so its CPU time can be measured.
            Thread listener = new Thread(() -> task.doInBackground(null));
            listener.start();
            Thread.sleep(1000);
            long busyNanos = ManagementFactory.getThreadMXBean().getThreadCpuTime(listener.getId());
            connection.running = false;
            listener.join(1000);
            // Under 100 ms of CPU in a second of wall time shows the listener waits between
            // binding attempts instead of retrying in a tight loop.
            assertTrue("the listener spun for " + busyNanos / 1000000 + " ms", busyNanos < 100000000L);
        }
    }

    @Test
    public void listeningWithABaudRateReportsWifiNotConnected() throws Exception {
        // The app starts with a baud rate set, unlike the 0 under which the USB test listens on
        // WiFi.
        MainActivity activity = startApp();
        shadowOf(app).clearBroadcastIntents();
        activity.wifiOnButton.performClick();
        assertTrue(sent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED"));
        assertFalse(AmbiAppService.udpConnection.running);
    }
}
