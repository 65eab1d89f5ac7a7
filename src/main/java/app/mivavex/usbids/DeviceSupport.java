/*
 * Holds a table of USB vendor and product id pairs and says whether a device's pair appears in it.
 */
package app.mivavex.usbids;

import android.hardware.usb.UsbDevice;

/**
 * FTDI USB-serial chips, as {vendorId, productId}.
 */
public final class DeviceSupport {
    public static final int[][] ids = {{0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015}};

    public static boolean isSupported(UsbDevice device) {
        return UsbIds.contains(ids, device.getVendorId(), device.getProductId());
    }
}
