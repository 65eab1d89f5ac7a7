/*
 * Declares the serial port operations on an opened USB device connection and chooses an
 * implementation for a device. CdcDriver, the only one created here, needs open() to return true
 * before any configure, read or write call.
 */
package app.mivavex.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * A serial port on an opened USB device.
 */
public abstract class SerialDriver {
    public final UsbDevice device;
    public final UsbDeviceConnection connection;

    public SerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * A CdcDriver for a device with a CDC data interface, null for any other device.
     */
    public static SerialDriver create(UsbDevice device, UsbDeviceConnection connection) {
        // One interface of the CDC data class is enough; every other device gets null, so callers
        // must check the result.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return new CdcDriver(device, connection);
            }
        }
        return null;
    }

    public abstract boolean open();

    public abstract void setBaudRate(int baudRate);

    public abstract void configureDataBits();

    public abstract void configureStopBits();

    public abstract void configureParity();

    public abstract void configureFlowControl();

    public abstract int read(byte[] buffer);

    public abstract int write(byte[] data);

    public abstract void close();
}
