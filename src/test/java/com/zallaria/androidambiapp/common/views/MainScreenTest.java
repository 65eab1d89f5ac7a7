/*
 * Robolectric tests for the main screen, the boot helper and the web screen, using helpers and the
 * app and service fields inherited from AppHost. Drawables are compared by the resource id they
 * were created from, and started activities and services are read from the application's shadow.
 * The first test starts from an already connected activity, drives every button, and follows the
 * state image through a disconnect and a reconnect. The boot test flips the start_on_boot
 * preference between two broadcasts. The web test checks how back presses walk the page history
 * before the screen closes.
 */
package com.zallaria.androidambiapp.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.mivavex.MivavexController;

import com.zallaria.androidambiapp.AppHost;
import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

import effects.EffectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost {

    /**
     * Returns the drawable resource id the view's background was inflated from, so buttons can be
     * compared with R.drawable ids rather than with drawable instances.
     */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void stateAndButtonsFollowTheServiceAndTheButtonsAct() throws Exception {
        MainActivity activity = startConnected();
        assertEquals(R.drawable.on, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());
        // Clicking a button gives it its cbutton variant. Clicking the effect button then returns
        // the color button to button_class, while the projection button keeps button_effect, so
        // only the last clicked button is highlighted.
        activity.colorButton.performClick();
        assertEquals(R.drawable.cbutton_class, background(activity.colorButton));
        activity.effectButton.performClick();
        assertEquals(R.drawable.button_class, background(activity.colorButton));
        assertEquals(R.drawable.cbutton_screen, background(activity.effectButton));
        assertEquals(R.drawable.button_effect, background(activity.projectionButton));

        // Reconnect: the link drops, then the board is taken back
        activity.reconnectButton.performClick();
        assertTrue(sent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED"));
        assertEquals(R.drawable.off, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());
        // Polls until serviceEnabled turns true and fails with the given message otherwise, so the
        // state image is read only after the board is back.
        announceUntil("the board did not reconnect", () -> AmbiAppService.serviceEnabled);
        assertEquals(R.drawable.on, shadowOf(activity.stateImage.getDrawable()).getCreatedFromResId());

        activity.websiteButton.performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // next one.
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Exit must switch effects off, make the service stop itself and finish the activity.
        activity.exitButton.performClick();
        assertFalse(EffectHelper.effectEnabled);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootStartsAndBindsTheServiceOnlyWhenStartOnBootIsOn() {
        prepareService();
        // With OFF, the quick-boot broadcast still opens the helper activity, which finishes at
        // once and starts no service.
        MivavexController.saveString("start_on_boot", "OFF", prefs());
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        idle();
        BootHelperActivity off = Robolectric.buildActivity(BootHelperActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(off.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        MivavexController.saveString("start_on_boot", "ON", prefs());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent helper = shadowOf(app).getNextStartedActivity();
        assertEquals(BootHelperActivity.class.getName(), helper.getComponent().getClassName());
        BootHelperActivity on = Robolectric.buildActivity(BootHelperActivity.class, helper).setup().get();
        // The requested service is started before on.service is compared, so the helper holds the
        // same instance the host holds.
        startRequestedService();
        assertSame(service, on.service);
        assertTrue(on.isFinishing());
        assertTrue(AmbiAppService.running);
    }

    @Test
    public void webPageLoadsTheVendorSiteAndBackWalksItsHistory() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Setup alone loads the page; no click is needed.
        assertEquals("https://vendor.example", shadowOf(web.webView).getLastLoadedUrl());
        // The host's history after a link on the page was followed
        shadowOf(web.webView).pushEntryToHistory("https://vendor.example");
        shadowOf(web.webView).pushEntryToHistory("https://vendor.example/leds");
        // The first back press is spent on one goBack and leaves the screen open, and the second
        // finishes it.
        web.onBackPressed();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
