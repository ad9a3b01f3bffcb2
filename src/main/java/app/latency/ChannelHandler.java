/*
 * Dispatches Flutter method-channel calls from the activity to VPN control, latency probes, an
 * HTTP fetch and an external-URI opener. Long work, such as latency tests, cancels and HTTP
 * fetches, is wrapped in a Runnable and handed to one of the activity's executors, which reply
 * later through the main handler. Quick calls answer on the spot. Connect either starts the VPN
 * directly or, when permission is still needed, parks the result and arguments on the activity for
 * its activity-result callback. Each branch either replies or hands the result on.
 */
package app.latency;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.util.Log;

import com.bralazo.vpn.happy_vpn_desk.HappyVpnService;
import com.bralazo.vpn.happy_vpn_desk.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * One handler serves three channels, chosen by kind. Kind 0 handles VPN and latency methods, kind
 * 1 the getString fetch, and any other value the open method. Unknown method names fall through to
 * result.notImplemented().
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
  /**
   * Selects which of the three channel behaviours onMethodCall runs, and is fixed at construction.
   */
  public final int kind;
  public final MainActivity activity;

  public ChannelHandler(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Each branch ends in a return, so no case falls through into the next.
    switch (this.kind) {
      case 0: {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method == null) {
          result.notImplemented();
          return;
        }
        switch (method) {
          case "testNodeDelays": {
            Object args = call.arguments;
            LinkedHashMap argumentMap = MainActivity.toLinkedHashMap(args);
            if (argumentMap != null) {
              // The test runs on workerPool so the platform thread is not blocked; the task
              // replies later with the delay map.
              activity.workerPool.execute(
                      new LatencyTestTask(
                              activity,
                              argumentMap,
                              result));
              return;
            }
            result.error("bad_args", "Invalid latency test arguments", null);
            return;
          }

          case "cancelNodeDelayTests": {
            Object args = call.arguments;
            LinkedHashMap argumentMap = MainActivity.toLinkedHashMap(args);
            if (argumentMap != null) {
              // The argument order of this constructor, with the map first, selects the cancel
              // kind of LatencyTestTask rather than the test kind.
              activity.workerPool.execute(new LatencyTestTask(argumentMap, activity, result));
              return;
            }
            result.error("bad_args", "Invalid latency cancel arguments", null);
            return;
          }

          case "connect": {
            Object args = call.arguments;
            LinkedHashMap argumentMap = MainActivity.toLinkedHashMap(args);
            if (argumentMap == null) {
              result.error("bad_args", "Invalid VPN connect arguments", null);
              return;
            }
            // prepare returns null when this app already holds VPN permission, so connect runs
            // immediately on this thread and its status map is the reply.
            Intent prepare = VpnService.prepare(activity);
            if (prepare == null) {
              result.success(
                      VpnController.INSTANCE.connect(activity, argumentMap));
            } else {
              // The VPN permission dialog answers in onActivityResult with this request code.
              activity.permissionCallback = result;
              // A second connect before the permission answer arrives overwrites both fields,
              // replacing the earlier pending result.
              activity.pendingOptions = argumentMap;
              activity.startActivityForResult(
                      prepare,
                      9107);
            }
            return;
          }

          case "getStatus": {
            // Reports the last state written by connect or disconnect, not a live query of the
            // service; it reads connected as soon as a start has been requested.
            result.success(VpnController.connectionState);
            return;
          }

          case "disconnect": {
            Context context = activity;
            Intrinsics.checkNotNullParameter(context, "context");
            Log.i("HappyVPN", "platform disconnect requested");
            // The service receives a disconnect action rather than being stopped directly, and the
            // reply does not wait for the tunnel to close.
            Intent intent = new Intent(context, HappyVpnService.class).setAction("com.bralazo.vpn.happy_vpn_desk.action.DISCONNECT");
            Intrinsics.checkNotNullExpressionValue(intent, "setAction(...)");
            Map status;
            try {
              context.startService(intent);
              VpnController.connectionState = "disconnected";
              Log.i("HappyVPN", "platform disconnect service stop requested");
              status = VpnController.buildStatus(
                      "disconnected",
                      "Android VPN disconnected");
            } catch (Exception error) {
              Log.e(
                      "HappyVPN",
                      "platform disconnect failed: " + error.getLocalizedMessage(),
                      error);
              // State is forced to disconnected even when sending the intent failed, and the reply
              // is still a success carrying the failure message, so Dart never sees an error here.
              VpnController.connectionState = "disconnected";
              String localizedMessage = error.getLocalizedMessage();
              status = VpnController.buildStatus(
                      "disconnected",
                      localizedMessage == null ? "Android VPN disconnect failed" : localizedMessage);
            }
            result.success(status);
            return;
          }

          case "getTrafficSnapshot": {
            // Always answers zero rates and totals with an empty process list; no traffic counters
            // are read.
            Integer zero = Integer.valueOf(0);
            result.success(
                    MapsKt.mapOf(
                            new Pair("uploadBytesPerSecond", zero),
                            new Pair("downloadBytesPerSecond", zero),
                            new Pair("uploadTotalBytes", zero),
                            new Pair("downloadTotalBytes", zero),
                            new Pair("processes", CollectionsKt.emptyList())));
            return;
          }

          default:
            result.notImplemented();
            return;
        }
      }
      case 1: {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(call, "call");
        if (!Intrinsics.areEqual(call.method, "getString")) {
          result.notImplemented();
          return;
        }
        Object args = call.arguments;
        LinkedHashMap argumentMap = MainActivity.toLinkedHashMap(args);
        Object urlValue = argumentMap == null ? null : argumentMap.get("url");
        String url = urlValue instanceof String ? (String) urlValue : null;
        // A missing map, a non-string url or an empty string all end here.
        if (url == null || url.length() == 0) {
          result.error("bad_args", "Invalid URL", null);
          return;
        }
        Object headersValue = argumentMap == null ? null : argumentMap.get("headers");
        // Headers that are not a map are treated as none rather than rejected.
        Map headers = headersValue instanceof Map ? (Map) headersValue : null;
        if (headers == null) {
          headers = MapsKt.emptyMap();
        } else {
          // Keep only entries whose key and value both have a string form.
          Set<Map.Entry> entries = headers.entrySet();
          ArrayList pairs = new ArrayList();
          Iterator<Map.Entry> it = entries.iterator();
          while (it.hasNext()) {
            Map.Entry entry = it.next();
            Object key = entry.getKey();
            String keyString = key == null ? null : key.toString();
            Object value = entry.getValue();
            String valueString = value == null ? null : value.toString();
            // Both parts are stringified, so {"X-Id": 7, "A": null} becomes {"X-Id": "7"}; an
            // entry with a null key or a null value is dropped.
            Pair pair = keyString == null || valueString == null ? null : new Pair(keyString, valueString);
            if (pair != null) {
              pairs.add(pair);
            }
          }
          headers = MapsKt.toMap(pairs);
        }
        // The fetch runs on backgroundPool, apart from the workerPool used for latency tests, and
        // HttpRequestTask replies via the main handler.
        activity.backgroundPool.execute(
                new HttpRequestTask(
                        activity,
                        url,
                        headers,
                        result));
        return;
      }

      default: {
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(call, "call");
        if (!Intrinsics.areEqual(call.method, "open")) {
          result.notImplemented();
          return;
        }
        Object args = call.arguments;

        LinkedHashMap<?, ?> argumentMap = MainActivity.toLinkedHashMap(args);
        Object urlValue = argumentMap == null ? null : argumentMap.get("url");
        String url = urlValue instanceof String ? (String) urlValue : null;
        if (url == null || url.length() == 0) {
          result.error("bad_args", "Invalid external URI", null);
          return;
        }
        boolean opened = false;
        try {
          // ACTION_VIEW lets the system choose an app for the URI; when none can handle it,
          // startActivity throws and the reply is false.
          context.startActivity(
              new Intent(
                  "android.intent.action.VIEW",
                  Uri.parse(url)));
          opened = true;
        } catch (Exception error) {
          Log.w(
                  "MainActivity",
                  "open external uri failed: " + error.getLocalizedMessage(),
                  error);
        }
        // Open failures are reported as false, not as a channel error.
        result.success(Boolean.valueOf(opened));
        return;
      }
    }
  }
}
