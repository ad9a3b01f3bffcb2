package app.latency;

import android.net.ProxyInfo;
import android.net.VpnService;

/** Wrapper for an API added in Android 10 (API 29); callers check the SDK level. */
public abstract class HttpProxyCompat {
    public static void setHttpProxy(VpnService.Builder builder, ProxyInfo proxyInfo) {
        builder.setHttpProxy(proxyInfo);
    }
}
