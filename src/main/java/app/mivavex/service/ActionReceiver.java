/*
 * Dispatches broadcasts to one of five roles chosen by kind. Each role acts on a target object of
 * a matching type: the ambient service, the USB connection manager, the LED settings screen, the
 * main screen or the projection helper screen. The service role turns serial and UDP connection
 * events into transport-neutral LED stripe driver broadcasts and answers status queries from
 * static flags on AmbiAppService. The USB role reacts to device attach, detach and permission
 * results. Broadcasts sent by these two roles are consumed by the main screen role, which
 * refreshes its buttons, and by the helper role, which closes itself.
 */
package app.mivavex.service;

import app.mivavex.MivavexController;
import app.mivavex.SerialConnectThread;
import app.mivavex.UsbConnectionManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.LedSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

/**
 * Each instance is fixed to one role at construction, so a separate instance must be registered
 * per role, with an intent filter covering the actions that role handles.
 */
public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Object the handler acts on. It is cast to the type the kind's branch expects, so a mismatch
     * throws ClassCastException as soon as an action that uses it arrives.
     */
    public final Object target;
    /**
     * Role selector: 0 is the service, 1 the USB manager, 2 LED settings, 3 the main screen, and
     * any other value the projection helper.
     */
    public final int kind;

    public ActionReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object t = this.target;
        switch (this.kind) {
            // service state
            case 0: {
                // Serial and UDP events are handled the same way. A disconnect clears
                // serviceEnabled and a connect sets it, and each is rebroadcast as an LED stripe
                // driver action that the main screen role listens for.
                if (intent.getAction().equals("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED")) {
                    AmbiAppService.serviceEnabled = false;
                    Intent i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
                    context.sendBroadcast(i);

                } else if (intent.getAction().equals("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED")) {
                    // serviceEnabled is already true when applyMode runs, and the connected
                    // broadcast goes out only after applyMode returns.
                    AmbiAppService.serviceEnabled = true;
                    ((AmbiAppService)t).applyMode();
                    Intent i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
                    context.sendBroadcast(i);

                } else if (intent.getAction().equals("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED")) {
                    AmbiAppService.serviceEnabled = false;
                    Intent i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
                    context.sendBroadcast(i);

                } else if (intent.getAction().equals("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED")) {
                    AmbiAppService.serviceEnabled = true;
                    ((AmbiAppService)t).applyMode();
                    Intent i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
                    context.sendBroadcast(i);

                } else if (intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS")) {
                    // Status queries change nothing here. They reply with the started or stopped
                    // action for projection, effect or color, read from the current static flags.
                    if (AmbiAppService.projectionActive) {
                        Intent i = new Intent("com.zallaria.androidambiapp.PROJECTION_STARTED");
                        context.sendBroadcast(i);

                    } else {
                        Intent i = new Intent("com.zallaria.androidambiapp.PROJECTION_STOPED");
                        context.sendBroadcast(i);
                    }
                } else if (intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS")) {
                    if (AmbiAppService.isEffectEnabled()) {
                        Intent i = new Intent("com.zallaria.androidambiapp.EFFECT_STARTED");
                        context.sendBroadcast(i);

                    } else {
                        Intent i = new Intent("com.zallaria.androidambiapp.EFFECT_STOPED");
                        context.sendBroadcast(i);
                    }
                } else if (intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS")) {
                    if (AmbiAppService.colorActive) {
                        Intent i = new Intent("com.zallaria.androidambiapp.COLOR_STARTED");
                        context.sendBroadcast(i);

                    } else {
                        Intent i = new Intent("com.zallaria.androidambiapp.COLOR_STOPED");
                        context.sendBroadcast(i);
                    }
                } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    // The reaction to the screen turning off follows the screenOffAction string.
                    // Every listed choice stops projection first. STOP ALL also disconnects USB
                    // and stops UDP reception, while the other two switch to an effect or a single
                    // color, and any other value does nothing.
                    switch (MivavexController.screenOffAction) {
                        case "STOP ALL":
                            ((AmbiAppService)t).stopProjection();
                            ((AmbiAppService)t).usbConnectionManager.disconnect();
                            AmbiAppService.udpConnection.stopReceiving();
                            break;
                        case "COLOR EFFECT":
                            ((AmbiAppService)t).stopProjection();
                            ((AmbiAppService)t).toggleEffect();
                            break;
                        case "SINGLE COLOR":
                            ((AmbiAppService)t).stopProjection();
                            ((AmbiAppService)t).toggleColor();
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    // When the screen turns on, a toast reports whether a serial driver is
                    // present. Without one, the service releases its resources first, and
                    // applyMode runs in both cases.
                    if (UsbConnectionManager.driver != null) {
                        Toast.makeText(((AmbiAppService)t).getApplicationContext(), "SERIAL PORT CONNECTED", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(((AmbiAppService)t).getApplicationContext(), "SERIAL PORT NOT CONNECTED", Toast.LENGTH_SHORT).show();
                        ((AmbiAppService)t).releaseResources();
                    }
                    ((AmbiAppService)t).applyMode();
                } else if (intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED")) {
                    // A settings change only marks the screen as on in this branch.
                    AmbiAppService.screenOn = true;
                }
                break;
            }
            // USB device events
            case 1: {
                // A baud rate of 0 makes this role ignore attach and detach events. The permission
                // result further down is handled whatever the baud rate is.
                int baudRate = MivavexController.baudRate;
                if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    if (baudRate != 0) {
                        try {
                            // If a driver already exists, the old link is disconnected before
                            // permission is requested again, so a replugged device is set up from
                            // a new connection.
                            if (UsbConnectionManager.driver != null) {
                                ((UsbConnectionManager)t).disconnect();
                                ((UsbConnectionManager)t).requestDevicePermission();
                            } else {
                                ((UsbConnectionManager)t).requestDevicePermission();
                            }
                        } catch (Exception e) {
                            // A failure here is only printed, and the USB_CONNECTED broadcast
                            // below is still sent.
                            e.printStackTrace();
                        }

                        Intent i = new Intent("com.zallaria.androidambiapp.USB_CONNECTED");
                        context.sendBroadcast(i);
                    }

                } else if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    if (baudRate != 0) {
                        ((UsbConnectionManager)t).disconnect();
                        // Losing USB disables the service only when UDP is not also connected.
                        // USB_DISCONNECTED is broadcast either way.
                        if (!AmbiAppService.udpConnection.connected) {
                            AmbiAppService.serviceEnabled = false;
                            Intent i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
                            context.sendBroadcast(i);
                        }

                        Intent i2 = new Intent("com.zallaria.androidambiapp.USB_DISCONNECTED");
                        context.sendBroadcast(i2);
                    }

                } else if (intent.getAction().equals("com.zallaria.androidambiapp.usbservice.USB_PERMISSION")) {
                    // The grant arrives as a boolean extra named permission, read from the
                    // intent's extras bundle.
                    boolean granted = intent.getExtras().getBoolean("permission");
                    if (granted) {
                        // On a grant, the device is opened through the shared static usbManager
                        // and the connection is stored statically. Then a SerialConnectThread is
                        // started with this manager.
                        UsbConnectionManager.connection = UsbConnectionManager.usbManager.openDevice(UsbConnectionManager.device);
                        new SerialConnectThread((UsbConnectionManager)t).start();
                    } else {
                        // A refusal is broadcast so the main screen role can refresh its buttons.
                        Intent i = new Intent("com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED");
                        context.sendBroadcast(i);
                    }
                }
                break;
            }
            // LED settings screen
            case 2: {
                // Only a changed LED count is acted on, by rebuilding the settings screen's LED
                // map. Any other action is ignored.
                switch (intent.getAction()) {
                    case "com.zallaria.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED":
                        ((LedSettingsActivity)t).buildLedMap();
                        break;
                }
                break;
            }
            // main screen
            case 3: {
                // Every listed action refreshes the main screen's buttons from current state. The
                // three device failure actions also show a toast, and actions not listed are
                // ignored.
                switch (intent.getAction()) {
                    case "com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.NO_USB":
                    case "com.zallaria.androidambiapp.USB_DISCONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.USB_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.USB_NOT_SUPPORTED":
                        ((MainActivity)t).updateButtons();
                        Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
                        break;
                    case "com.zallaria.androidambiapp.ACTION_USB_DEVICE_NOT_WORKING":
                        ((MainActivity)t).updateButtons();
                        Toast.makeText(context, "USB device not working", Toast.LENGTH_SHORT).show();
                        break;
                    case "com.zallaria.androidambiapp.ACTION_CDC_DRIVER_NOT_WORKING":
                        ((MainActivity)t).updateButtons();
                        Toast.makeText(context, "USB CDC driver not working", Toast.LENGTH_SHORT).show();
                        break;
                    case "com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.ACTION_UDP_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.EFFECT_STARTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.PROJECTION_STARTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.COLOR_STARTED":
                        ((MainActivity)t).updateButtons();
                        break;
                    case "com.zallaria.androidambiapp.CLOSE_HELPER":
                        ((MainActivity)t).updateButtons();
                        break;
                }
                break;
            }
            // projection helper screen
            default: {
                // The helper screen closes itself once projection has started or when it is told
                // to close.
                switch (intent.getAction()) {
                    case "com.zallaria.androidambiapp.PROJECTION_STARTED":
                        ((ProjectionHelperActivity)t).finish();
                        break;
                    case "com.zallaria.androidambiapp.CLOSE_HELPER":
                        ((ProjectionHelperActivity)t).finish();
                        break;
                }
                break;
            }
        }
    }
}
