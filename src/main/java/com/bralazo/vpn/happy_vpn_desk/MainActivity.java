/*
 * Flutter host activity that bridges Dart to native code. onCreate wires three method channels,
 * each a ChannelHandler with its own mode index, and stores the latency event sink in
 * VpnController. The VPN permission flow keeps a pending result and connect options in
 * permissionCallback and pendingOptions, and onActivityResult consumes and clears both. httpGet
 * and toLinkedHashMap are static helpers for a blocking GET and for turning channel arguments into
 * string-keyed maps.
 */
package com.bralazo.vpn.happy_vpn_desk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.latency.ChannelHandler;
import app.latency.VpnController;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_FLAGS = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pools create threads on demand. Both are stopped with shutdownNow in onDestroy.
     */
    public final ExecutorService workerPool = Executors.newCachedThreadPool();
    public final ExecutorService backgroundPool = Executors.newCachedThreadPool();

    /**
     * Set together with pendingOptions while a VPN permission request is pending, and cleared
     * together once its result arrives.
     */
    public MethodChannel.Result permissionCallback;
    public LinkedHashMap pendingOptions;

    /**
     * Blocking GET that returns the body as UTF-8 text. Only HttpURLConnection targets
     * (http/https) are accepted; others throw IOException("Unsupported URL"). Header keys and
     * values are cast to String, so a non-String value throws ClassCastException.
     */
    public static String httpGet(String url, Map headers) throws IOException {
        String result;
        URLConnection connection = new URL(url).openConnection();
        HttpURLConnection http = connection instanceof HttpURLConnection ? (HttpURLConnection) connection : null;
        if (http == null) {
            throw new IOException("Unsupported URL");
        }
        http.setRequestMethod("GET");
        http.setConnectTimeout(30000);
        http.setReadTimeout(30000);
        http.setInstanceFollowRedirects(true);
        Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            http.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
        try {
            int code = http.getResponseCode();
            // Any status outside 200–299 fails. For example, 404 throws IOException("HTTP 404")
            // without reading the body.
            if (200 > code || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream input = http.getInputStream();
            byte[] bytes;
            try {
                // Starts with a buffer of at least 8192 bytes and reads until read returns -1.
                ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, input.available()));
                byte[] buffer = new byte[8192];
                int length = input.read(buffer);
                while (length >= 0) {
                    output.write(buffer, 0, length);
                    length = input.read(buffer);
                }
                bytes = output.toByteArray();
            } catch (Throwable readError) {
                // Close the stream while keeping the read failure as the thrown error.
                CloseableKt.closeFinally(input, readError);
                throw readError;
            }
            input.close();
            result = new String(bytes, StandardCharsets.UTF_8);
        } finally {
            // Disconnects on success and on every failure path.
            http.disconnect();
        }
        return result;
    }

    /**
     * Returns null for null or any non-Map value. Keys are converted with String.valueOf, so keys
     * 1 and "1" collide and the later entry wins. Insertion order is kept, and capacity never goes
     * below 16.
     */
    public static LinkedHashMap toLinkedHashMap(Object value) {
        Map source = value instanceof Map ? (Map) value : null;
        if (source == null) {
            return null;
        }
        Set set = source.entrySet();
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(set, 10));
        LinkedHashMap result = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Map.Entry entry : (Set<Map.Entry>) set) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /** Registers the VPN, HTTP and external-URI method channels and the latency event channel. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMethodCallHandler("happy_vpn/vpn", new ChannelHandler(this, 0));
        setMethodCallHandler("happy_vpn/http", new ChannelHandler(this, 1));
        setMethodCallHandler("happy_vpn/external", new ChannelHandler(this, 2));
        setEventListener("happy_vpn/latency_events", sink -> VpnController.eventSink = sink);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9107 is handled, and only while a callback is pending. Other results
        // pass through untouched.
        if (requestCode == 9107 && this.permissionCallback != null) {
            MethodChannel.Result callback = this.permissionCallback;
            LinkedHashMap options = this.pendingOptions;
            // Cleared before replying, so a duplicate result cannot answer the same Flutter call
            // twice.
            this.permissionCallback = null;
            this.pendingOptions = null;
            // Without saved options the request is reported as denied too.
            if (resultCode == RESULT_OK && options != null) {
                // The pending call is answered with whatever connect returns, starting the VPN
                // with the saved options.
                callback.success(VpnController.INSTANCE.connect(this, options));
            }
            else {
                callback.success(VpnController.buildStatus("disconnected", "Android VPN permission denied"));
            }
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones, so no work outlives the
        // activity.
        this.workerPool.shutdownNow();
        this.backgroundPool.shutdownNow();
        super.onDestroy();
    }
}
