/*
 * Groups static helpers that each forward their arguments to one framework call, for text
 * auto-sizing, font variations, autofill marking, the sRGB color space, and the notification
 * channel, builder and foreground start used by the VPN service. No helper keeps state, and noop
 * does nothing. The channel id literal in createServiceChannel and
 * createForegroundNotificationBuilder must stay identical, so changing one means changing the
 * other.
 */
package app.latency;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bralazo.vpn.happy_vpn_desk.HappyVpnService;

import io.flutter.embedding.android.FlutterView;

public abstract class ApiCompat {
    public static void setAutoSizeUniformConfiguration(TextView textView, int minSize, int maxSize, int granularity) {
        // All sizes are in pixels.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * Sizes in the array are read as pixels, the same unit as the configuration variant above.
     */
    public static void setAutoSizePresetSizes(TextView textView, int[] sizes) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariations(TextView textView, String settings) {
        textView.setFontVariationSettings(settings);
    }

    public static void markImportantForAutofill(FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void noop() {
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * Low importance makes the ongoing service notification appear without sound.
     */
    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel(
                "happy_vpn_service",
                "HappyVPN",
                NotificationManager.IMPORTANCE_LOW
        );
    }

    public static Notification.Builder createForegroundNotificationBuilder(HappyVpnService service) {
        return new Notification.Builder(service, "happy_vpn_service");
    }

    /**
     * A service started this way is expected to call startForeground soon after it starts, or the
     * system stops it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
