/*
 * Holds process-wide VPN state and starts the VPN service for the channel handler. Static fields
 * carry the connection state, the main-thread handler and a single latency tester whose progress
 * events are posted to the main thread. setupLibbox prepares the Libbox runtime once, and both
 * connect and the latency task call it before use. connect summarizes the supplied config for the
 * log, rejects a blank one, then asks the service to start and records connected.
 */
package app.latency;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralazo.vpn.happy_vpn_desk.HappyVpnService;

import io.flutter.plugin.common.EventChannel;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import probe.LatencyTester;

public final class VpnController {
  public static final VpnController INSTANCE = new VpnController();
  /**
   * Written by connect and by the disconnect handler and read by getStatus; it is volatile so
   * readers on other threads see the latest write. Only disconnected or connected are ever
   * assigned here.
   */
  public static volatile String connectionState = "disconnected";
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The same tester instance serves test tasks and cancel tasks alike.
   */
  public static final LatencyTester latencyTester = new LatencyTester(VpnController::sendLatencyEvent);
  public static volatile EventChannel.EventSink eventSink;
  public static volatile boolean libboxReady = false;

  public static Map<String, Object> buildStatus(String status, String message) {
    return MapsKt.mapOf(
        new Pair("status", status),
        new Pair("platform", "mobile"),
        new Pair("message", message));
  }

  private static void sendLatencyEvent(Map<String, Object> event) {
    // Null events are dropped; others are posted to the main thread, wrapped as LatencyEventPoster
    // kind 1.
    if (event == null) {
      return;
    }
    mainHandler.post(new LatencyEventPoster(1, event));
  }

  /**
   * Synchronized so that concurrent latency and connect calls set up Libbox only once. libboxReady
   * is set only after Libbox.setup returns, so a setup that throws is retried on the next call.
   */
  public final synchronized void setupLibbox(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    if (libboxReady) {
      return;
    }

    Context appContext = context.getApplicationContext();
    File baseDir = new File(appContext.getFilesDir(), "libbox");
    // The mkdirs result is ignored; it is false when the directory already exists.
    baseDir.mkdirs();
    File workingDir = new File(appContext.getCacheDir(), "libbox_working");
    workingDir.mkdirs();
    File tempDir = new File(appContext.getCacheDir(), "libbox_temp");
    tempDir.mkdirs();

    SetupOptions options = new SetupOptions();
    // The base path lives under persistent files, while the working and temp paths live under the
    // cache directory, which the system may clear.
    options.setBasePath(baseDir.getAbsolutePath());
    options.setWorkingPath(workingDir.getAbsolutePath());
    options.setTempPath(tempDir.getAbsolutePath());
    options.setFixAndroidStack(true);
    options.setCommandServerListenPort(0);
    options.setCommandServerSecret("");
    options.setLogMaxLines(300);
    options.setDebug(false);
    Libbox.setup(options);
    libboxReady = true;
  }

  public final Map<String, Object> connect(Context context, LinkedHashMap<String, Object> options) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(options, "arguments");

    Object configValue = options.get("runtimeConfig");
    // A missing or non-string runtimeConfig becomes empty, which the blank check below rejects
    // after logging.
    String runtimeConfig = configValue instanceof String ? (String) configValue : "";
    String configSummary;
    Object accessModeValue = options.get("accessMode");
    Object proxyModeValue = options.get("proxyMode");
    Object selectedNodeTagValue = options.get("selectedNodeTag");
    Object proxyPortValue = options.get("proxyPort");
    // Short description of the runtime config for the connect log line.
    try {
      // An empty or malformed config throws here, giving for example length=0,summary=unavailable.
      JSONObject configJson = new JSONObject(runtimeConfig);
      JSONObject route = configJson.optJSONObject("route");
      JSONObject dns = configJson.optJSONObject("dns");
      JSONArray inbounds = configJson.optJSONArray("inbounds");
      JSONArray outbounds = configJson.optJSONArray("outbounds");
      configSummary =
          "length=" + runtimeConfig.length() + ","
              + "tun=" + StringsKt.contains(runtimeConfig, "\"type\": \"tun\"", false) + ","
              + "httpProxy=" + StringsKt.contains(runtimeConfig, "\"http_proxy\"", false) + ","
              + "autoDetect=" + (route != null && route.optBoolean("auto_detect_interface", false)) + ","
              + "dnsHijack=" + (StringsKt.contains(runtimeConfig, "\"protocol\": \"dns\"", false) || StringsKt.contains(runtimeConfig, "\"action\": \"hijack-dns\"", false)) + ","
              + "routeFinal=" + (route != null ? route.optString("final", "") : "") + ","
              + "routeRules=" + (route != null ? route.optJSONArray("rules") != null ? route.optJSONArray("rules").length() : 0 : 0) + ","
              + "dnsServers=" + (dns != null ? dns.optJSONArray("servers") != null ? dns.optJSONArray("servers").length() : 0 : 0) + ","
              + "inbounds=" + (inbounds != null ? inbounds.length() : 0) + ","
              + "outbounds=" + (outbounds != null ? outbounds.length() : 0) + ","
              + "excludeRoute=" + (StringsKt.contains(runtimeConfig, "\"inet4_route_exclude_address\"", false)
              || StringsKt.contains(runtimeConfig, "\"inet6_route_exclude_address\"", false)) + ","
              + "log=" + (configJson.optJSONObject("log") != null ? configJson.optJSONObject("log").optString("level", "") : "");
    } catch (Exception error) {
      configSummary = "length=" + runtimeConfig.length() + ",summary=unavailable";
    }
    Log.i("HappyVPN", "platform connect accessMode=" + accessModeValue
        + " proxyMode=" + proxyModeValue
        + " selectedNode=" + selectedNodeTagValue
        + " proxyPort=" + proxyPortValue
        + " config=" + configSummary);
    // isBlank also rejects a config made only of whitespace; the service is not started in that
    // case.
    if (StringsKt.isBlank(runtimeConfig)) {
      Log.w("HappyVPN", "platform connect rejected: empty runtime config");
      return buildStatus("disconnected", "Android VPN config is empty");
    }

    Intent intent =
        new Intent(context, HappyVpnService.class)
            .setAction("com.bralazo.vpn.happy_vpn_desk.action.CONNECT")
            .putExtra("runtimeConfig", runtimeConfig);

    try {
      setupLibbox(context);
      // From Android O the service must be started as a foreground service; older versions use a
      // plain startService.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        ApiCompat.startForegroundService(context, intent);
      } else {
        context.startService(intent);
      }
      // connected is recorded once the start is requested, without waiting for the service to
      // report back.
      connectionState = "connected";
      Log.i("HappyVPN", "platform connect service start requested");
      return buildStatus("connected", "Android VPN service started");
    } catch (Exception error) {
      Log.e("HappyVPN", "platform connect failed: " + error.getLocalizedMessage(), error);
      // Any failure, including a Libbox setup error, leaves the state disconnected and returns the
      // error text, or a fixed message when there is none.
      connectionState = "disconnected";
      return buildStatus(
          "disconnected",
          error.getLocalizedMessage() == null ? "Android VPN start failed" : error.getLocalizedMessage());
    }
  }

}
