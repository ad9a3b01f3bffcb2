/*
 * Runs the Android VPN service that hosts a libbox command server and acts as its
 * PlatformInterface. onStartCommand puts the service in the foreground first. A CONNECT intent
 * then creates and starts a CommandServer with this service as the platform and feeds it the
 * runtime config. openTun, a PlatformInterface method, builds the VPN interface from TunOptions,
 * detaches its file descriptor and keeps it in rawTunFd. stopVpn and closeVpnResources release
 * that descriptor and then the server, and VpnController.connectionState is updated along the way.
 */
package com.bralazo.vpn.happy_vpn_desk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.latency.ApiCompat;
import app.latency.AndroidApiCompat;
import app.latency.EmptyLibboxHandler;
import app.latency.HttpProxyCompat;
import app.latency.LatencyCallback;
import app.latency.VpnController;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.util.ArrayList;

import kotlin.text.StringsKt;

public final class HappyVpnService extends VpnService implements PlatformInterface {
    /**
     * Points at the most recently constructed service. onDestroy clears it only while it still
     * refers to itself, so a newer instance is not wiped out by an older one being destroyed.
     */
    public static volatile HappyVpnService instance;
    /**
     * Holds the detached tunnel fd as an Integer, or null when none is held. The holder's closer
     * callback receives the fd whenever it is released.
     */
    public final ValueHolder rawTunFd = new ValueHolder(7, new LatencyCallback(1, this, HappyVpnService.class, "closeRawTunFd", "closeRawTunFd(I)V", 0, 0, 1));
    /**
     * Non-null only between a CONNECT and the next closeVpnResources, which detaches it before
     * closing it.
     */
    public CommandServer commandServer;

    public HappyVpnService() {
        instance = this;
    }

    /**
     * Used only on API 33 and later. It returns false instead of throwing on any failure, such as
     * an unparsable address, so openTun counts only the excludes that succeeded and carries on
     * with the rest.
     */
    public static boolean addRouteExclude(VpnService.Builder builder, String address, int prefix) {
        try {
            AndroidApiCompat.excludeRoute(builder, AndroidApiCompat.ipPrefixOf(InetAddress.getByName(address), prefix));
            Log.i("HappyVPN", "openTun routeExclude=" + address + "/" + prefix);
            return true;
        } catch (Exception e) {
            Log.w("HappyVPN", "openTun routeExclude failed " + address + "/" + prefix + ": " + e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Does nothing when no fd is held. Exceptions from the closer are logged and not propagated,
     * so callers' teardown continues.
     */
    public final void closeTunFd() {
        ValueHolder holder = this.rawTunFd;
        try {
            Integer capturedFd = (Integer) holder.value;
            boolean hadFd = capturedFd != null;
            if (capturedFd != null) {
                // Cleared before the closer runs, so the same fd is handed over at most once even
                // if the closer throws.
                holder.value = null;
                ((LatencyCallback) holder.closer).invoke(capturedFd);
            }
            if (hadFd) {
                Log.i("HappyVPN", "tun raw fd close completed");
            }
        } catch (Exception e) {
            Log.w("HappyVPN", "tun raw fd close failed: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Takes the server out of the field before anything else, so a repeated or nested call sees
     * null and does not close it twice. Teardown order is tun fd, then closeService, then close.
     * Each step has its own try, so a failure in one still lets the later steps run.
     */
    public final void closeVpnResources() {
        CommandServer server = this.commandServer;
        this.commandServer = null;
        Log.i("HappyVPN", "closeVpnResources begin hasServer=" + (server != null) + " hasTunFd=" + (this.rawTunFd.value != null));
        closeTunFd();
        try {
            if (server != null) {
                server.closeService();
            }
            if (server != null) {
                Log.i("HappyVPN", "command server closeService completed");
            }
        } catch (Exception e) {
            Log.w("HappyVPN", "command server closeService failed: " + e.getLocalizedMessage(), e);
        }
        try {
            if (server != null) {
                server.close();
            }
            if (server != null) {
                Log.i("HappyVPN", "command server close completed");
            }
        } catch (Exception e) {
            Log.w("HappyVPN", "command server close failed: " + e.getLocalizedMessage(), e);
        }
        Log.i("HappyVPN", "closeVpnResources end");
    }

    /**
     * Passing false keeps the service alive, as onDestroy does, since it is already finishing.
     * STOP_FOREGROUND_REMOVE also removes the notification.
     */
    public final void stopVpn(boolean selfStop) {
        Log.i("HappyVPN", "stopVpn begin finishService=" + selfStop);
        closeVpnResources();
        // Set to disconnected on every stop, whether or not anything was running.
        VpnController.connectionState = "disconnected";
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (selfStop) {
            stopSelf();
        }
        Log.i("HappyVPN", "stopVpn end finishService=" + selfStop);
    }

    /**
     * Throws instead of returning an iterator, so any libbox path that asks for interfaces fails
     * with this exception.
     */
    @Override
    public final NetworkInterfaceIterator getInterfaces() {
        throw new UnsupportedOperationException("Android network interface getter is not implemented");
    }

    @Override
    public final ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        throw new UnsupportedOperationException("Android connection owner lookup is not implemented");
    }

    /**
     * From here the remaining platform hooks are mostly stubs: empty bodies, null results or fixed
     * flags.
     */
    @Override
    public final void clearDNSCache() {
    }

    @Override
    public final void startDefaultInterfaceMonitor(InterfaceUpdateListener interfaceUpdateListener) {
    }

    @Override
    public final boolean includeAllNetworks() {
        return false;
    }

    @Override
    public final LocalDNSTransport localDNSTransport() {
        return null;
    }

    @Override
    public final StringIterator systemCertificates() {
        return EmptyLibboxHandler.EMPTY_HANDLER;
    }

    @Override
    public final void sendNotification(io.nekohasekai.libbox.Notification notification) {
    }

    @Override
    public final WIFIState readWIFIState() {
        return null;
    }

    @Override
    public final boolean underNetworkExtension() {
        return false;
    }

    /**
     * Returns true, which pairs with autoDetectInterfaceControl below, where sockets handed over
     * by libbox get protected.
     */
    @Override
    public final boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public final boolean useProcFS() {
        return false;
    }

    @Override
    public final void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public final void autoDetectInterfaceControl(int fd) {
        // VpnService.protect routes this socket outside the tunnel so its traffic does not loop
        // back into the VPN. A false result is only logged.
        boolean isProtected = protect(fd);
        Log.i("HappyVPN", "protect socket fd=" + fd + " result=" + isProtected);
    }

    @Override
    public final void onDestroy() {
        Log.i("HappyVPN", "service onDestroy begin");
        // Passes false because the system is already destroying the service. stopVpn still closes
        // the server and fd and removes the notification.
        stopVpn(false);
        if (instance == this) {
            instance = null;
        }
        Log.i("HappyVPN", "service onDestroy end");
        super.onDestroy();
    }

    /**
     * Every start goes foreground first, whatever the action. A null, unknown or unmatched action
     * stops the service. Returning START_NOT_STICKY means the system does not restart it
     * without a new intent.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String actionText = intent != null ? intent.getAction() : null;
        Log.i("HappyVPN", "service onStartCommand action=" + (actionText != null ? actionText : "null") + " startId=" + startId);
        int sdkInt = Build.VERSION.SDK_INT;
        // Notification channels exist only from Android O. The channel is registered before the
        // notification below is built for it.
        if (sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.noop();
            NotificationChannel channel = ApiCompat.createServiceChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes any existing intent with the same request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notificationBuilder = sdkInt >= Build.VERSION_CODES.O ? ApiCompat.createForegroundNotificationBuilder(this) : new Notification.Builder(this);
        Notification notification = notificationBuilder.setContentTitle("HappyVPN").setContentText("VPN \u6b63\u5728\u8fd0\u884c").setSmallIcon(R.drawable.ic_notification).setContentIntent(contentIntent).setOngoing(true).build();
        startForeground(1007, notification);
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "com.bralazo.vpn.happy_vpn_desk.action.CONNECT":
                    String stringExtra = intent.getStringExtra("runtimeConfig");
                    // A missing extra becomes the empty string, so the blank check below handles
                    // absent and whitespace-only configs alike.
                    final String config = stringExtra != null ? stringExtra : "";
                    Log.i("HappyVPN", "startVpn begin configLength=" + config.length());
                    if (StringsKt.isBlank(config)) {
                        VpnController.connectionState = "disconnected";
                        Log.w("HappyVPN", "startVpn ignored: empty runtime config");
                        // Only stopSelf runs here. The cleanup of server and notification is left
                        // to onDestroy, which calls stopVpn(false).
                        stopSelf();
                    } else {
                        try {
                            VpnController.INSTANCE.setupLibbox(this);
                            // Closes any previous server and tun fd first, so a repeated CONNECT
                            // replaces the running session instead of leaving the old one open.
                            closeVpnResources();
                            CommandHandler handler = new CommandHandler(14, this);
                            // This service is passed as the PlatformInterface, so later libbox
                            // calls such as openTun and autoDetectInterfaceControl land in this
                            // class.
                            this.commandServer = Libbox.newCommandServer(handler, this);
                            CommandServer server = this.commandServer;
                            if (server != null) {
                                server.start();
                            }
                            Log.i("HappyVPN", "command server started");
                            CommandServer runningServer = this.commandServer;
                            if (runningServer != null) {
                                // Starts or reloads with default OverrideOptions. Any exception
                                // thrown during this call, including one from openTun, reaches the
                                // catch below.
                                runningServer.startOrReloadService(config, new OverrideOptions());
                            }
                            Log.i("HappyVPN", "libbox service started or reloaded");
                            // Reached only when both start calls returned without throwing.
                            VpnController.connectionState = "connected";
                        } catch (Exception e) {
                            Log.e("HappyVPN", "startVpn failed: " + e.getLocalizedMessage(), e);
                            VpnController.connectionState = "disconnected";
                            // The error text is recorded on the server before stopVpn closes it. A
                            // null message falls back to a fixed text.
                            CommandServer failedServer = this.commandServer;
                            if (failedServer != null) {
                                String message = e.getLocalizedMessage();
                                failedServer.setError(message != null ? message : "Android libbox start failed");
                            }
                            // Passes true, so the failed start also ends the service.
                            stopVpn(true);
                        }
                    }
                    return START_NOT_STICKY;
                case "com.bralazo.vpn.happy_vpn_desk.action.DISCONNECT":
                    stopVpn(true);
                    return START_NOT_STICKY;
            }
        }
        stopVpn(true);
        return START_NOT_STICKY;
    }

    @Override
    public final int openTun(TunOptions options) {
        // Builds the whole VpnService.Builder configuration, establishes it and returns the raw fd
        // to libbox. Throws IllegalStateException when establish yields no descriptor.
        Log.i("HappyVPN", "openTun begin mtu=" + options.getMTU() + " autoRoute=" + options.getAutoRoute() + " strictRoute=" + options.getStrictRoute() + " httpProxy=" + options.isHTTPProxyEnabled());
        VpnService.Builder sessionBuilder = new VpnService.Builder().setSession("HappyVPN");
        Integer mtuValue = Integer.valueOf(options.getMTU());
        // Any MTU of zero or below falls back to 9000. For example, getMTU() 0 gives 9000, while
        // 1500 stays 1500.
        if (mtuValue.intValue() <= 0) {
            mtuValue = null;
        }
        VpnService.Builder builder = sessionBuilder.setMtu(mtuValue != null ? mtuValue.intValue() : 9000);
        RoutePrefixIterator inet4Address = options.getInet4Address();
        int addressCount = 0;
        // Either iterator may be null. IPv4 and IPv6 addresses both add to one addressCount, so
        // two v4 and one v6 prefix log added=3.
        while (inet4Address != null && inet4Address.hasNext()) {
            RoutePrefix prefix = inet4Address.next();
            builder.addAddress(prefix.address(), prefix.prefix());
            addressCount++;
            Log.i("HappyVPN", "openTun address=" + prefix.address() + "/" + prefix.prefix());
        }
        RoutePrefixIterator inet6Address = options.getInet6Address();
        while (inet6Address != null && inet6Address.hasNext()) {
            RoutePrefix prefix = inet6Address.next();
            builder.addAddress(prefix.address(), prefix.prefix());
            addressCount++;
            Log.i("HappyVPN", "openTun address=" + prefix.address() + "/" + prefix.prefix());
        }
        Log.i("HappyVPN", "openTun addresses added=" + addressCount);
        RoutePrefixIterator inet4RouteAddress = options.getInet4RouteAddress();
        int routeCount = 0;
        if (inet4RouteAddress == null || !inet4RouteAddress.hasNext()) {
            if (options.getAutoRoute()) {
                builder.addRoute("0.0.0.0", 0);
                routeCount = 1;
                Log.i("HappyVPN", "openTun route=0.0.0.0/0 default");
            } else {
                Log.i("HappyVPN", "openTun ipv4 routes skipped autoRoute=false");
            }
        } else {
            int ipv4RouteCount = 0;
            while (inet4RouteAddress.hasNext()) {
                RoutePrefix prefix = inet4RouteAddress.next();
                builder.addRoute(prefix.address(), prefix.prefix());
                ipv4RouteCount++;
            }
            routeCount = ipv4RouteCount;
        }
        RoutePrefixIterator inet6RouteAddress = options.getInet6RouteAddress();
        // IPv6 routes are added only as listed. No IPv6 default route is ever added here, even
        // with autoRoute on.
        while (inet6RouteAddress != null && inet6RouteAddress.hasNext()) {
            RoutePrefix prefix = inet6RouteAddress.next();
            builder.addRoute(prefix.address(), prefix.prefix());
            routeCount++;
        }
        Log.i("HappyVPN", "openTun routes added=" + routeCount);
        int sdkInt = Build.VERSION.SDK_INT;
        // Route exclusion is used only from API 33 (TIRAMISU). On older versions, both exclude
        // lists are ignored entirely.
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            Log.i("HappyVPN", "openTun route excludes skipped sdk=" + sdkInt);
        } else {
            int excludeCount = 0;
            for (RoutePrefixIterator inet4RouteExcludeAddress = options.getInet4RouteExcludeAddress(); inet4RouteExcludeAddress != null && inet4RouteExcludeAddress.hasNext(); ) {
                RoutePrefix prefix = inet4RouteExcludeAddress.next();
                String address = prefix.address();
                if (addRouteExclude(builder, address, prefix.prefix())) {
                    excludeCount++;
                }
            }
            for (RoutePrefixIterator inet6RouteExcludeAddress = options.getInet6RouteExcludeAddress(); inet6RouteExcludeAddress != null && inet6RouteExcludeAddress.hasNext(); ) {
                RoutePrefix prefix = inet6RouteExcludeAddress.next();
                String address = prefix.address();
                if (addRouteExclude(builder, address, prefix.prefix())) {
                    excludeCount++;
                }
            }
            Log.i("HappyVPN", "openTun route excludes added=" + excludeCount);
        }
        String dnsServer = "172.19.0.2";
        try {
            String value = options.getDNSServerAddress().getValue();
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (!StringsKt.isBlank(trimmed)) {
                dnsServer = trimmed;
            }
        } catch (Exception ignored) {
        }
        builder.addDnsServer(dnsServer);
        Log.i("HappyVPN", "openTun dnsServer=" + dnsServer);
        // The proxy is set only from API 29 (Q). The bypass domains become the exclusion list of a
        // direct ProxyInfo built from the server host and port.
        if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ArrayList<String> arrayList = new ArrayList<>();
            StringIterator httpProxyBypassDomain = options.getHTTPProxyBypassDomain();
            while (httpProxyBypassDomain != null && httpProxyBypassDomain.hasNext()) {
                String domain = httpProxyBypassDomain.next();
                arrayList.add(domain);
            }
            ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(options.getHTTPProxyServer(), options.getHTTPProxyServerPort(), arrayList);
            HttpProxyCompat.setHttpProxy(builder, proxyInfo);
            Log.i("HappyVPN", "openTun httpProxy=" + options.getHTTPProxyServer() + ":" + options.getHTTPProxyServerPort() + " bypass=" + arrayList.size());
        } else {
            Log.i("HappyVPN", "openTun httpProxy skipped enabled=" + options.isHTTPProxyEnabled() + " sdk=" + Build.VERSION.SDK_INT);
        }
        try {
            // Keeps this app's own traffic outside the tunnel. A failure is logged and the tunnel
            // is still established without the exclusion.
            builder.addDisallowedApplication(getPackageName());
            Log.i("HappyVPN", "openTun disallowedApplication=" + getPackageName());
        } catch (Exception e) {
            Log.w("HappyVPN", "openTun disallowedApplication failed: " + e.getLocalizedMessage(), e);
        }
        // Releases any fd still held before establish, so the old interface is let go before a new
        // one is created.
        closeTunFd();
        // Returns null when the app is not prepared for VPN or its permission was revoked, which
        // leads to the exception below.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("Android TUN establish failed");
        }
        // detachFd hands ownership of the raw fd to this code, and the ParcelFileDescriptor no
        // longer closes it. From here on, rawTunFd's closer is the only path that releases it.
        int detachFd = descriptor.detachFd();
        // Release any descriptor still held before storing the new one.
        ValueHolder holder = this.rawTunFd;
        Integer currentFd = (Integer) holder.value;
        if (currentFd != null) {
            holder.value = null;
            ((LatencyCallback) holder.closer).invoke(currentFd);
        }
        // Stores the new fd so closeTunFd and a later openTun can release it.
        holder.value = Integer.valueOf(detachFd);
        Log.i("HappyVPN", "openTun established fd=" + detachFd);
        return detachFd;
    }

}
