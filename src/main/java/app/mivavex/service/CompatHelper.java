/*
 * Static wrappers, each making one platform or AndroidX call with fixed argument values.
 */
package app.mivavex.service;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.appcompat.widget.ButtonBarLayout;

import com.zallaria.androidambiapp.common.AmbiAppService;

import android.widget.PopupWindow;

public abstract class CompatHelper {
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setAllowSystemContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void saveAttributeDataForStyleables(ButtonBarLayout buttonBarLayout, Context context, int[] attrs, AttributeSet attrSet, TypedArray a) {
        // Passes 0 for both the default style attribute and the default style resource.
        buttonBarLayout.saveAttributeDataForStyleable(context, attrs, attrSet, a, 0, 0);
    }

    public static void startForegroundService(AmbiAppService ambiAppService, Notification notification) {
        // Uses fixed notification id 1, so a later call with the same id updates the same
        // notification. Connected-device and media-projection types are OR-ed together.
        ambiAppService.startForeground(1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    public static void setClippedToScreen(PopupWindow popupWindow) {
        popupWindow.setIsClippedToScreen(true);
    }

    public static void setBubbleMetadata(Notification.Builder builder) {
        // Passing null clears any bubble metadata on the builder.
        builder.setBubbleMetadata(null);
    }

    public static void setStableWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setTouchModal(PopupWindow popupWindow) {
        // Passing false makes the popup not touch-modal.
        popupWindow.setTouchModal(false);
    }
}
