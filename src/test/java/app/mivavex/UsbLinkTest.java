/*
 * Drives the whole app against a simulated USB board. board() builds the device, plugIn()
 * registers it with Robolectric's UsbManager shadow and answerPermission() sends the app's
 * permission broadcast. boardSends() feeds bytes once the app reads, and boardReceives() collects
 * what it writes. Each test checks the broadcasts sent and the static state of AmbiAppService and
 * UsbConnectionManager, for a greeting, unsupported devices, refused permission, detaching and a
 * baud rate of 0.
 */
package app.mivavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.zallaria.androidambiapp.AppHost;
import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest extends AppHost {

    /** A board with a CDC control interface and, when cdc is set, a CDC data interface. */
    static UsbDevice board(int vendorId, int productId, boolean cdc) {
        // The control interface's one interrupt IN endpoint is never looked at by CdcDriver.open,
        // which scans only the data interface.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        // With cdc false the data interface is vendor-specific, so SerialDriver.create finds no
        // CDC data interface.
        UsbInterface data = new UsbInterface(1, 0, "data", cdc ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // Address 0x81 has the IN direction bit set and 0x02 does not, so CdcDriver takes them as
        // its in and out endpoints.
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 2, 0, 0, "maker", "board", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    void plugIn(UsbDevice device) {
        // true marks the device as permitted in the shadow; the app's own permission broadcast is
        // still answered separately.
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /** Answers the app's USB permission request as the system would. */
    void answerPermission(boolean granted) {
        app.sendBroadcast(new Intent("com.zallaria.androidambiapp.usbservice.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /** The board writes bytes once the app reads from it. */
    static void boardSends(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                // The shadow throws IllegalStateException until the app has a read pending, so
                // this retries every 10 ms for up to 5 s.
                shadowOf(UsbConnectionManager.connection).writeIncomingData(text.getBytes());
                return;
            } catch (IllegalStateException notReadingYet) {
                assertTrue("the app never read from the board", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
        }
    }

    /** Reads what the app wrote to the board, on a thread of its own so later writes never block. */
    static byte[] boardReceives(int length) throws Exception {
        FutureTask<byte[]> read = new FutureTask<>(() -> {
            byte[] bytes = new byte[length];
            // readFully blocks until exactly length bytes arrive, and get gives up after 5 s
            // instead of hanging.
            new DataInputStream(shadowOf(UsbConnectionManager.connection).getOutgoingDataStream()).readFully(bytes);
            return bytes;
        });
        new Thread(read).start();
        return read.get(5, TimeUnit.SECONDS);
    }

    void connectBoard() throws Exception {
        plugIn(board(0x2341, 0x0043, true));
        startApp();
        answerPermission(true);
        // The greeting starts with the same three letters as every frame header.
        boardSends("Ada\n");
        waitUntilSent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
    }

    @Test
    public void boardGreetsThenEveryFrameGoesToIt() throws Exception {
        MivavexController.saveInt("last_work_mode_int", 0, prefs());
        startApp();
        // With no device plugged in, starting reports no USB.
        assertTrue(sent("com.zallaria.androidambiapp.NO_USB"));
        plugIn(board(0x2341, 0x0043, true));
        // The device is plugged in after start, so only the attach broadcast makes the app find
        // it.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(sent("com.zallaria.androidambiapp.USB_CONNECTED"));
        answerPermission(true);
        boardSends("Ada\n");
        waitUntilSent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");

        MainActivity activity = main.get();
        assertTrue(AmbiAppService.serviceEnabled);
        assertEquals(R.drawable.on, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());
        // 108 LEDs by default: the count less one is 0x006B, and 0x00 ^ 0x6B ^ 0x55 = 0x3E
        byte[] frame = boardReceives(6 + 108 * 3);
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x00, 0x6B, 0x3E}, Arrays.copyOf(frame, 6));
    }

    @Test
    public void devicesThatCannotServeAreReported() throws Exception {
        // Neither a listed chip nor CDC: skipped
        plugIn(board(0x1234, 0x5678, false));
        startApp();
        assertTrue(sent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED"));
        assertNull(UsbConnectionManager.device);
        // The host is torn down so the second scenario starts a fresh app.
        tearDownHost();

        // A CP210x bridge has no CDC data interface: asked for, then not supported
        plugIn(board(0x10C4, 0xEA60, false));
        startApp();
        answerPermission(true);
        waitUntilSent("com.zallaria.androidambiapp.USB_NOT_SUPPORTED");
        // The receiver runs once the USB thread has handed the broadcast to the main looper
        waitUntil("the toast was not shown",
                () -> "USB device not supported".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AmbiAppService.serviceEnabled);
    }

    @Test
    public void refusedPermissionAndMissingGreetingLeaveTheLinkDown() throws Exception {
        plugIn(board(0x2341, 0x0043, true));
        startApp();
        answerPermission(false);
        // A refusal is reported by its own broadcast.
        assertTrue(sent("com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED"));

        answerPermission(true);
        boardSends("0123456789012345678901234567890123456789");
        // Forty bytes that never contain the greeting leave the serial port reported as not
        // connected.
        waitUntilSent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
        assertFalse(AmbiAppService.serviceEnabled);
        // The connection manager's own connected flag also stays false.
        assertFalse(service.usbConnectionManager.connected);
    }

    @Test
    public void detachingDisconnectsAndDropsTheStripUnlessWifiIsUp() throws Exception {
        connectBoard();
        // With the WiFi link marked connected, the detach drops only the USB driver and the
        // service stays enabled.
        AmbiAppService.udpConnection.connected = true;
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertTrue(sent("com.zallaria.androidambiapp.USB_DISCONNECTED"));
        assertNull(UsbConnectionManager.driver);
        assertTrue(AmbiAppService.serviceEnabled);

        AmbiAppService.udpConnection.connected = false;
        // A second detach with WiFi down also reports the strip lost and disables the service.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertTrue(sent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED"));
        assertFalse(AmbiAppService.serviceEnabled);
    }

    @Test
    public void baudRateZeroIgnoresUsbAndListensOnWifi() throws Exception {
        MivavexController.saveString("serial_baudrate", "0", prefs());
        plugIn(board(0x2341, 0x0043, true));
        startApp();
        // A baud rate of 0 leaves USB alone: the device is never taken, and attach and detach send
        // nothing.
        assertNull(UsbConnectionManager.device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertFalse(sent("com.zallaria.androidambiapp.USB_CONNECTED"));
        assertFalse(sent("com.zallaria.androidambiapp.USB_DISCONNECTED"));
        waitUntil("WiFi is not listening", () -> AmbiAppService.udpConnection.running);
    }
}
