/*
 * Runs on its own thread to open the USB serial device held in UsbConnectionManager's static
 * fields. It configures the port and waits for the device's greeting, reporting the outcome as a
 * broadcast through the manager's service. The manager's connected flag is set true only when
 * "Ada" appears in the data read. A baud rate of 0 skips the serial attempt and reports not
 * connected.
 */
package app.mivavex;

import android.content.Intent;

import app.mivavex.serial.CdcDriver;
import app.mivavex.serial.SerialDriver;

public final class SerialConnectThread extends Thread {
    public final UsbConnectionManager manager;

    public SerialConnectThread(UsbConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        int baudRate = MivavexController.baudRate;
        if (baudRate != 0) {
            try {
                // The static device and connection must already be set. A null driver from create
                // leads to the USB_NOT_SUPPORTED broadcast below.
                SerialDriver serialDriver = SerialDriver.create(UsbConnectionManager.device, UsbConnectionManager.connection);
                UsbConnectionManager.driver = serialDriver;
                // Each read gets at most four bytes, so the greeting can arrive split over several
                // reads and is gathered in str.
                byte[] buffer = new byte[4];
                if (serialDriver != null) {
                    if (serialDriver.open()) {
                        UsbConnectionManager.driver.setBaudRate(baudRate);
                        UsbConnectionManager.driver.configureDataBits();
                        UsbConnectionManager.driver.configureStopBits();
                        UsbConnectionManager.driver.configureParity();
                        UsbConnectionManager.driver.configureFlowControl();
                        // Read up to 10 times, waiting for the device's "Ada" greeting
                        String str = "";
                        for (int i = 0; !manager.connected && i < 10; i++) {
                            int count = UsbConnectionManager.driver.read(buffer);
                            // Each chunk is trimmed before it is appended, which drops whitespace
                            // and line breaks around the pieces.
                            str += new String(buffer, 0, count).trim();
                            if (str.contains("Ada")) {
                                manager.connected = true;
                                Intent intent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED");
                                manager.service.sendBroadcast(intent);
                                break;
                            }
                        }
                        if (!manager.connected) {
                            Intent notConnectedIntent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
                            manager.service.sendBroadcast(notConnectedIntent);
                        }
                        return;
                    }
                    // Reached when open() fails. The broadcast tells a CDC driver failure apart
                    // from other drivers.
                    manager.connected = false;
                    if (UsbConnectionManager.driver instanceof CdcDriver) {
                        Intent cdcIntent = new Intent("com.zallaria.androidambiapp.ACTION_CDC_DRIVER_NOT_WORKING");
                        manager.service.sendBroadcast(cdcIntent);
                        return;
                    } else {
                        Intent deviceIntent = new Intent("com.zallaria.androidambiapp.ACTION_USB_DEVICE_NOT_WORKING");
                        manager.service.sendBroadcast(deviceIntent);
                        return;
                    }
                }
                manager.connected = false;
                Intent unsupportedIntent = new Intent("com.zallaria.androidambiapp.USB_NOT_SUPPORTED");
                manager.service.sendBroadcast(unsupportedIntent);
                return;
            } catch (Exception e) {
                // A failure is reported as not connected below.
                e.printStackTrace();
            }
        }
        // Reached when the baud rate is 0 or a step above threw.
        manager.connected = false;
        Intent notConnectedIntent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
        manager.service.sendBroadcast(notConnectedIntent);
    }
}
