/*
 * Checks the app's start through AppHost: launching the main screen leaves the service running in
 * the foreground, bound to the activity and showing the unconnected state. A second start command
 * to the running service lets go of the first command's UDP listener and USB receiver, and once
 * the service is destroyed the first wake lock is no longer held.
 */
package com.zallaria.androidambiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.View;

import app.mivavex.UdpConnection;
import app.mivavex.service.ActionReceiver;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHost {

    /** The README's start: the main screen starts its service in the foreground and binds it. */
    @Test
    public void mainScreenStartsAndBindsTheForegroundService() {
        MainActivity activity = startApp();

        assertTrue(AmbiAppService.running);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // assertSame passes only because prepareService registered this service's binder for the
        // activity's bind call.
        assertSame(service, activity.service);
        // No LED board is connected: the state image is off and the buttons are shown.
        assertFalse(AmbiAppService.serviceEnabled);
        assertEquals(R.drawable.off, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.colorButton.getVisibility());
        assertEquals("Color", activity.colorButton.getText().toString());
    }

    @Test
    public void aSecondStartCommandLetsGoOfTheFirstOnesLinksAndWakeLock() throws Exception {
        startOnWifi();
        // The first command's objects are kept before the second start can replace the static
        // fields.
        PowerManager.WakeLock firstLock = AmbiAppService.wakeLock;
        UdpConnection firstListener = AmbiAppService.udpConnection;
        ActionReceiver firstUsbReceiver = service.usbConnectionManager.usbReceiver;

        serviceController.startCommand(0, 2);
        idle();
        assertFalse(firstListener.running);
        // Matched by identity, so a receiver registered anew by the second command does not count.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == firstUsbReceiver));

        serviceController.destroy();
        // With the controller null, tearDownHost does not destroy the service a second time.
        serviceController = null;
        assertFalse(firstLock.isHeld());
    }
}
