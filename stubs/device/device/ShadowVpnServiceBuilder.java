package device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.google.common.net.InetAddresses;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device stand-in (Robolectric has no VPN device), on the class path of the tests and the example
 * only: establish() keeps the VpnConfig that the builder filled in and returns the read end of a
 * pipe in place of the TUN device; the app check asks Robolectric's PackageManager; the String
 * overloads parse numeric addresses (never DNS) and hand them to the InetAddress overloads.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile VpnConfig lastConfig;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        lastConfig = config;
        return ParcelFileDescriptor.createPipe()[0];
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(InetAddresses.forString(address));
    }
}
