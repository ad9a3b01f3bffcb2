/*
 * Calls the latency platform, the libbox handlers, the display-feature filters, the layout
 * dispatcher, the API wrappers and the posters directly rather than through the channels. Several
 * tests write static state first, such as HappyVpnService.instance, the warn-once flag,
 * VpnController.connectionState and VpnController.eventSink, so that the result depends only on
 * the test itself. Log assertions count entries under the HappyVPN tag.
 */
package com.bralazo.vpn.happy_vpn_desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.sidecar.SidecarDisplayFeature;

import app.latency.AndroidApiCompat;
import app.latency.ApiCompat;
import app.latency.EmptyLibboxHandler;
import app.latency.LatencyCallback;
import app.latency.LatencyPlatformInterface;
import app.latency.ResultPoster;
import app.latency.VpnController;
import app.window.feature.FeatureBoundsFilter;
import app.window.feature.FeatureNotFoldFilter;
import app.window.feature.FeatureOriginFilter;
import app.window.feature.FeatureTypeFilter;
import app.window.layout.LayoutInfoConsumer;
import app.window.layout.LayoutInfoDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The latency platform, the libbox handlers, the window filters and dispatch, and the wrappers. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * Counts HappyVPN log entries whose message contains the text.
     */
    static long logCount(String text) {
        return ShadowLog.getLogsForTag("HappyVPN").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void latencyPlatformWarnsOnceWithoutAServiceAndSupportsNoTun() {
        // With no service instance and the warn-once flag cleared, the warning count starts from
        // zero.
        HappyVpnService.instance = null;
        LatencyPlatformInterface.protectWarned.set(false);
        LatencyPlatformInterface platform = new LatencyPlatformInterface();
        // Two protect requests for descriptors 3 and 4 should log the skip warning only once.
        platform.autoDetectInterfaceControl(3);
        platform.autoDetectInterfaceControl(4);
        assertEquals(1, logCount("protect socket skipped"));
        assertThrows(UnsupportedOperationException.class, platform::getInterfaces);
        assertThrows(UnsupportedOperationException.class, () -> platform.findConnectionOwner(6, "10.0.0.1", 1, "10.0.0.2", 2));
        // openTun with null options throws NullPointerException.
        assertThrows(NullPointerException.class, () -> platform.openTun(null));
    }

    @Test
    public void libboxHandlersLogTrimmedMessagesAndStopTheVpn() {
        // The message is trimmed and logged with a prefix, and a blank one is dropped. The total
        // of one entry shows nothing else was logged.
        EmptyLibboxHandler.EMPTY_HANDLER.writeDebugMessage("  route ready \n");
        EmptyLibboxHandler.EMPTY_HANDLER.writeDebugMessage("   ");
        assertEquals(1, logCount("Android latency libbox: route ready"));
        assertEquals(1, ShadowLog.getLogsForTag("HappyVPN").size());
        // The empty iterator has no next element and a length of 0.
        assertTrue(!EmptyLibboxHandler.EMPTY_ITERATOR.hasNext() && EmptyLibboxHandler.EMPTY_ITERATOR.len() == 0);

        HappyVpnService service = Robolectric.buildService(HappyVpnService.class).create().get();
        // Set to connected first, so the check below shows serviceStop reset it.
        VpnController.connectionState = "connected";
        // serviceStop should make the service stop itself and leave the state disconnected.
        new CommandHandler(14, service).serviceStop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("disconnected", VpnController.connectionState);
    }

    /**
     * Each filter is a Kotlin Function1 over a SidecarDisplayFeature; this builds a feature from
     * the rect and type and unboxes the Boolean result.
     */
    static boolean matches(Object filter, Rect rect, int type) {
        return (Boolean) ((kotlin.jvm.functions.Function1) filter).invoke(new SidecarDisplayFeature(rect, type));
    }

    @Test
    public void displayFeatureFilters() {
        // The bounds filter rejects an all-zero rect but accepts one that is 10 wide and 0 high.
        assertTrue(!matches(FeatureBoundsFilter.INSTANCE, new Rect(), 1) && matches(FeatureBoundsFilter.INSTANCE, new Rect(0, 0, 10, 0), 1));
        // The not-fold filter rejects a type 1 feature of 10 by 10, and accepts a type 1 feature
        // with zero width or a type 2 feature.
        assertTrue(!matches(FeatureNotFoldFilter.INSTANCE, new Rect(0, 0, 10, 10), 1));
        assertTrue(matches(FeatureNotFoldFilter.INSTANCE, new Rect(0, 0, 0, 10), 1) && matches(FeatureNotFoldFilter.INSTANCE, new Rect(0, 0, 10, 10), 2));
        // The origin filter accepts a rect with top 0 and rejects one with top 5; both have left
        // 5.
        assertTrue(matches(FeatureOriginFilter.INSTANCE, new Rect(5, 0, 9, 9), 1) && !matches(FeatureOriginFilter.INSTANCE, new Rect(5, 5, 9, 9), 1));
        // The type filter accepts type 2 and rejects type 3.
        assertTrue(matches(FeatureTypeFilter.INSTANCE, new Rect(), 2) && !matches(FeatureTypeFilter.INSTANCE, new Rect(), 3));
    }

    @Test
    public void layoutInfoReachesTheDispatchersListeners() {
        LayoutInfoDispatcher dispatcher = new LayoutInfoDispatcher();
        List<WindowLayoutInfo> seen = new ArrayList<>();
        dispatcher.listeners.add(seen::add);
        WindowLayoutInfo info = new WindowLayoutInfo();
        // The consumer is given the dispatcher with dispatch's name and JVM signature; invoke
        // should reach dispatch, which stores latest and calls each listener.
        new LayoutInfoConsumer(1, dispatcher, LayoutInfoDispatcher.class, "dispatch", "dispatch(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0, 0).invoke(info);
        assertEquals(List.of(info), seen);
        assertSame(info, dispatcher.latest);
    }

    @Test
    public void apiWrappers() throws Exception {
        HappyVpnService service = Robolectric.buildService(HappyVpnService.class).create().get();
        // The foreground notification built for the service uses the channel that
        // createServiceChannel returns.
        assertEquals(ApiCompat.createServiceChannel().getId(), ApiCompat.createForegroundNotificationBuilder(service).build().getChannelId());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // The arguments are minimum 10, maximum 40 and step 2; the step is read back.
        ApiCompat.setAutoSizeUniformConfiguration(text, 10, 40, 2);
        assertEquals(2, text.getAutoSizeStepGranularity());
        assertEquals("10.0.0.0/8", AndroidApiCompat.ipPrefixOf(InetAddress.getByName("10.1.2.3"), 8).toString());
        assertEquals(0L, AndroidApiCompat.defaultFlags().getValue());
    }

    @Test
    public void resultPosterAndLatencyCallbacks() throws Exception {
        List<Object> delivered = new ArrayList<>();
        // Running the poster should hand the typeface to the font callback.
        new ResultPoster(4, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                delivered.add(typeface);
            }
        }, Typeface.DEFAULT).run();
        assertEquals(List.of(Typeface.DEFAULT), delivered);

        // The sink appends to the same list, so the latency event lands at index 1.
        VpnController.eventSink = delivered::add;
        Map<String, Object> event = Map.of("nodeTag", "node-a");
        // invoke only posts the event: the list stays at one entry until the main looper idles.
        new LatencyCallback(1, null, VpnController.class, "sendLatencyEvent", "sendLatencyEvent(Ljava/util/Map;)V", 0, 0, 0).invoke(event);
        assertEquals(1, delivered.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event, delivered.get(1));

        // The read end of a new pipe is detached, so the test owns a raw descriptor number.
        int fd = ParcelFileDescriptor.createPipe()[0].detachFd();
        String open = VpnTest.fdTarget(fd);
        // closeRawTunFd should close it, which changes what the number points at.
        new LatencyCallback(1, null, HappyVpnService.class, "closeRawTunFd", "closeRawTunFd(I)V", 0, 0, 1).invoke(fd);
        assertNotEquals(open, VpnTest.fdTarget(fd));
    }
}
