/*
 * Drives a CDC ACM serial port: open() claims the first communication-class and the first CDC data
 * interface and keeps the data interface's bulk endpoints. The configure methods send class
 * requests to the control interface, and read and write use the bulk endpoints. Every method after
 * open() depends on what a successful open() stored. Each line coding setter resends all the kept
 * fields.
 */
package app.mivavex.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * USB CDC ACM serial port: line settings by class requests on the control interface, data over
 * the bulk endpoints of the data interface.
 */
public final class CdcDriver extends SerialDriver {
    // Class requests to an interface: SET_LINE_CODING and SET_CONTROL_LINE_STATE (DTR | RTS)
    public static final int REQUEST_TYPE = 0x21;
    public static final int SET_LINE_CODING = 0x20;
    public static final int SET_CONTROL_LINE_STATE = 0x22;
    public static final int DTR_RTS = 0x03;
    public static final int TIMEOUT = 1000;

    public UsbInterface controlInterface;
    public UsbInterface dataInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public UsbRequest readRequest;
    /**
     * Baud rate, data bits, stop bits and parity are kept between calls because setLineCoding
     * always sends all four together.
     */
    public int baudRate = 9600;
    public int dataBits = 8;
    // 0 is one stop bit, and no parity
    public int stopBits;
    public int parity;

    public CdcDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Only the first interface of each class is kept; later interfaces of the same class
            // are passed over.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
        // The data interface is claimed before the control interface, and a device with no control
        // interface can still open; true forces each claim by detaching any kernel driver.
        if (connection == null || dataInterface == null || !connection.claimInterface(dataInterface, true)
                || (controlInterface != null && !connection.claimInterface(controlInterface, true))) {
            return false;
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            // Only bulk endpoints count; if there are several in one direction, the last one found
            // is the one kept.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            return false;
        }
        readRequest = new UsbRequest();
        return readRequest.initialize(connection, inEndpoint);
    }

    public void setLineCoding() {
        // These seven bytes are the CDC line coding: the baud rate little-endian, then stop bits,
        // parity and data bits, so 9600 with the defaults gives 0x80, 0x25, 0x00, 0x00, 0, 0, 8.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, controlIndex(), lineCoding, lineCoding.length, TIMEOUT);
    }

    public int controlIndex() {
        // Class requests go to the control interface, or to the data interface when the device has
        // none.
        return controlInterface != null ? controlInterface.getId() : dataInterface.getId();
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void configureDataBits() {
        // Always eight data bits, whatever value the field held before.
        dataBits = 8;
        setLineCoding();
    }

    @Override
    public void configureStopBits() {
        stopBits = 0;
        setLineCoding();
    }

    @Override
    public void configureParity() {
        parity = 0;
        setLineCoding();
    }

    /**
     * No flow control: DTR and RTS are simply raised, which also tells the board to start.
     */
    @Override
    public void configureFlowControl() {
        connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, DTR_RTS, controlIndex(), null, 0, TIMEOUT);
    }

    /**
     * Waits for the board to fill buffer and returns the number of bytes read.
     */
    @Override
    public int read(byte[] buffer) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // requestWait blocks until any queued request completes; if it returns some other request,
        // or queuing fails, nothing counts as read and 0 is returned.
        if (!readRequest.queue(byteBuffer) || connection.requestWait() != readRequest) {
            return 0;
        }
        // The completed request leaves the buffer's position at the number of bytes received.
        return byteBuffer.position();
    }

    @Override
    public int write(byte[] data) {
        // Returns the number of bytes sent, or a negative value if the transfer fails or times
        // out.
        return connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    @Override
    public void close() {
        // The request exists only if open() got as far as creating it.
        if (readRequest != null) {
            readRequest.close();
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.releaseInterface(dataInterface);
    }
}
