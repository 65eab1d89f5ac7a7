/*
 * Looks for a USB serial device and asks the user for permission to use it. The chosen device, its
 * connection and its serial driver are kept in static fields that SerialConnectThread reads. The
 * constructor registers ActionReceiver for attach, detach and the app's permission result. A baud
 * rate of 0 means UDP is in use, so no device is searched and not connected is broadcast.
 * disconnect() closes the driver and connection and clears all three static fields.
 */
package app.mivavex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.zallaria.androidambiapp.common.AmbiAppService;

import app.mivavex.serial.SerialDriver;
import app.mivavex.service.ActionReceiver;
import app.mivavex.service.NotifyHelper;
import app.mivavex.usbids.AdapterChipIds;
import app.mivavex.usbids.BridgeChipIds;
import app.mivavex.usbids.ConverterChipIds;
import app.mivavex.usbids.DeviceSupport;
import app.mivavex.usbids.UsbIds;

import java.util.HashMap;
import java.util.Map;

public final class UsbConnectionManager {

    /**
     * Static, and reassigned by each constructor call, so the most recently built manager's
     * service is the one used.
     */
    public static UsbManager usbManager;

    public static UsbDevice device;
    public static UsbDeviceConnection connection;
    public static SerialDriver driver;

    public final AmbiAppService service;
    public final ActionReceiver usbReceiver;
    public boolean connected;

    public UsbConnectionManager(AmbiAppService service) {
        connected = false;
        usbReceiver = new ActionReceiver(1, this);
        this.service = service;
        usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("com.zallaria.androidambiapp.usbservice.USB_PERMISSION");
        // On API 26 and later, registration goes through NotifyHelper instead of the service
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyHelper.registerReceiver(service, usbReceiver, filter);
        } else {
            service.registerReceiver(usbReceiver, filter);
        }
    }

    public final void requestDevicePermission() {
        if (MivavexController.baudRate != 0) {
            Context context = service;
            try {
                // Permission is requested for at most one device per call. The answer arrives
                // later as the USB_PERMISSION broadcast, not as a return value here.
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                if (!deviceList.isEmpty()) {
                    // Ask permission for the first supported device; a device is supported when it is
                    // a known serial chip or has a CDC data interface
                    for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                        UsbDevice usbDevice = entry.getValue();
                        // Device is written before it is checked, so each rejected entry resets it
                        // to null. If every entry is rejected, the check after the loop sees null.
                        device = usbDevice;
                        int vendorId = usbDevice.getVendorId();
                        int productId = device.getProductId();
                        // The checks run in order: the support check, then three vendor and
                        // product id tables, then an interface scan. Passing any one of them leads
                        // straight to the permission request.
                        if (!DeviceSupport.isSupported(device)) {
                            if (!UsbIds.contains(BridgeChipIds.ids, vendorId, productId)) {
                                if (!UsbIds.contains(ConverterChipIds.ids, vendorId, productId)) {
                                    if (!UsbIds.contains(AdapterChipIds.ids, vendorId, productId)) {
                                        int interfaceCount = device.getInterfaceCount();
                                        int i = 0;
                                        boolean hasCdcDataInterface = false;
                                        while (true) {
                                            // Scans interfaces 0 to count - 1. A device with no
                                            // interfaces never matches and is skipped.
                                            if (i > interfaceCount - 1) {
                                                break;
                                            }
                                            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                                                hasCdcDataInterface = true;
                                                break;
                                            }
                                            i++;
                                        }
                                        if (!hasCdcDataInterface) {
                                            connection = null;
                                            device = null;
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            Intent intent = new Intent("com.zallaria.androidambiapp.usbservice.USB_PERMISSION");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
                            // action. FLAG_MUTABLE lets the system add the device and the grant
                            // result as extras.
                            PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            usbManager.requestPermission(device, broadcast);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Stops at the first qualifying device, even if the request threw.
                        break;
                    }
                    // Null only when every listed device was rejected.
                    if (device == null) {
                        connected = false;
                        Intent notConnectedIntent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
                        context.sendBroadcast(notConnectedIntent);
                    }
                } else {
                    connected = false;
                    // An empty device list gets its own NO_USB broadcast rather than not
                    // connected.
                    Intent noUsbIntent = new Intent("com.zallaria.androidambiapp.NO_USB");
                    context.sendBroadcast(noUsbIntent);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            connected = false;
            Intent notConnectedIntent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
            service.sendBroadcast(notConnectedIntent);
        }
    }

    /**
     * Closes the driver first, then the connection, clearing each reference after its close. A
     * second call then only resets connected. If a close throws, the remaining steps, including
     * resetting connected, are skipped.
     */
    public final void disconnect() {
        try {
            if (driver != null) {
                driver.close();
                driver = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (device != null) {
                device = null;
            }
            connected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
