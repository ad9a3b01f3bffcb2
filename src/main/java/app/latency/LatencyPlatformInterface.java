/*
 * Gives libbox a minimal platform layer for latency probing, not for carrying tunnel traffic.
 * autoDetectInterfaceControl is the one callback with real work: it hands each socket descriptor
 * to the running VPN service's protect so probe traffic avoids the tunnel. Opening a TUN, listing
 * interfaces and looking up connection owners throw UnsupportedOperationException. Monitors,
 * notifications and DNS cache clearing are ignored. Certificates come from the shared empty
 * iterator.
 */
package app.latency;

import android.util.Log;

import com.bralazo.vpn.happy_vpn_desk.HappyVpnService;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class LatencyPlatformInterface implements PlatformInterface {
    /**
     * Shared by every instance; once the first unprotected socket sets it to true, the warning
     * below is not logged again while it stays true.
     */
    public static final AtomicBoolean protectWarned = new AtomicBoolean(false);

    @Override
    public final void autoDetectInterfaceControl(int fd) {
        HappyVpnService service = HappyVpnService.instance;
        boolean isProtected = false;
        // A missing service instance and a false result from protect are treated the same way: the
        // socket counts as unprotected.
        if (service != null && service.protect(fd)) {
            isProtected = true;
        }
        // Warn only once when no running VPN service can protect the socket.
        if (!isProtected && protectWarned.compareAndSet(false, true)) {
            Log.w("HappyVPN", "Android latency protect socket skipped: no active VpnService");
        }
    }

    @Override
    public final void clearDNSCache() {
    }

    @Override
    public final void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public final ConnectionOwner findConnectionOwner(
            int ipProtocol,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort
    ) {
        throw new UnsupportedOperationException("Android latency connection owner lookup is not implemented");
    }

    @Override
    public final NetworkInterfaceIterator getInterfaces() {
        throw new UnsupportedOperationException("Android latency network interface getter is not implemented");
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
    public final int openTun(TunOptions options) {
        Intrinsics.checkNotNullParameter(options, "options");
        // The options check runs before the throw, so a null argument fails the null check instead
        // of raising UnsupportedOperationException.
        throw new UnsupportedOperationException("Android latency TUN is not implemented");
    }

    @Override
    public final WIFIState readWIFIState() {
        return null;
    }

    @Override
    public final void sendNotification(Notification notification) {
    }

    @Override
    public final void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public final StringIterator systemCertificates() {
        // The empty iterator adds no system certificates.
        return EmptyLibboxHandler.EMPTY_ITERATOR;
    }

    @Override
    public final boolean underNetworkExtension() {
        return false;
    }

    @Override
    public final boolean usePlatformAutoDetectInterfaceControl() {
        // Returning true selects the platform-side socket control that autoDetectInterfaceControl
        // provides.
        return true;
    }

    @Override
    public final boolean useProcFS() {
        return false;
    }
}
