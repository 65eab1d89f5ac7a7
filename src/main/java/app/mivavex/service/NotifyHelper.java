/*
 * Static wrappers that fix arguments for notification setup, TextView auto-sizing, receiver
 * registration and foreground service starts. The notification builder and the channel use the
 * same channel id string. Each receiver registration passes RECEIVER_NOT_EXPORTED, with one
 * overload per registering component that are otherwise identical.
 */
package app.mivavex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.TextView;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.BootHelperActivity;
import com.zallaria.androidambiapp.common.views.LedSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

public abstract class NotifyHelper {
    public static Notification.Builder setBadgeIconType(Notification.Builder builder) {
        // No badge icon is shown for these notifications.
        return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static Notification.Builder createNotificationBuilder(AmbiAppService ambiAppService) {
        // This id must stay equal to the one in createNotificationChannel, or notifications are
        // posted to a channel that does not exist.
        return new Notification.Builder(ambiAppService, "com.zallaria.androidambiapp.service");
    }

    public static NotificationChannel createNotificationChannel() {
        // High importance lets the notification make sound and show as a heads-up.
        return new NotificationChannel("com.zallaria.androidambiapp.service", "Ambient Light Service", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder) {
        // GROUP_ALERT_ALL lets both the summary and the children of a group alert.
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static void setAutoSizeTextTypeUniformWithConfiguration(TextView textView, int autoSizeMinTextSize, int autoSizeMaxTextSize, int autoSizeStepGranularity) {
        // Minimum, maximum and step sizes are read as pixels.
        textView.setAutoSizeTextTypeUniformWithConfiguration(autoSizeMinTextSize, autoSizeMaxTextSize, autoSizeStepGranularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariationSettings(TextView textView, String fontVariationSettings) {
        textView.setFontVariationSettings(fontVariationSettings);
    }

    public static void setAutoSizeTextTypeUniformWithPresetSizes(TextView textView, int[] presetSizes) {
        // Preset sizes are read as pixels as well.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    // receivers are registered as not exported
    public static void registerReceiver(AmbiAppService ambiAppService, ActionReceiver actionReceiver, IntentFilter intentFilter) {
        // Other apps cannot send to these receivers, while system broadcasts such as screen on and
        // off still reach them.
        ambiAppService.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundService(BootHelperActivity bootHelperActivity, Intent intent) {
        // A service started this way must call startForeground shortly after it starts.
        bootHelperActivity.startForegroundService(intent);
    }

    public static void registerReceiver(LedSettingsActivity ledSettingsActivity, ActionReceiver actionReceiver, IntentFilter intentFilter) {
        ledSettingsActivity.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerReceiver(MainActivity mainActivity, ActionReceiver actionReceiver, IntentFilter intentFilter) {
        mainActivity.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundService(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }

    public static void registerReceiver(ProjectionHelperActivity projectionHelperActivity, ActionReceiver actionReceiver, IntentFilter intentFilter) {
        projectionHelperActivity.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundService(ProjectionHelperActivity projectionHelperActivity, Intent intent) {
        projectionHelperActivity.startForegroundService(intent);
    }

    public static Notification.Builder setSettingsText(Notification.Builder builder) {
        return builder.setSettingsText(null);
    }

    /**
     * Performs the same registration as the AmbiAppService overload of registerReceiver, under a
     * separate name.
     */
    public static void registerServiceReceiver(AmbiAppService ambiAppService, ActionReceiver actionReceiver, IntentFilter intentFilter) {
        ambiAppService.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static Notification.Builder setShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    public static Notification.Builder setTimeoutAfter(Notification.Builder builder) {
        return builder.setTimeoutAfter(0);
    }
}
