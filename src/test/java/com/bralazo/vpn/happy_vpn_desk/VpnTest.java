/*
 * Covers connecting through the VPN channel with and without consent, an empty config, and starts
 * of HappyVpnService from intents alone. config builds a tun inbound with mtu 1400, IPv4 and IPv6
 * addresses, auto_route, an IPv4 exclude and an HTTP proxy to a mixed inbound on mixedPort.
 * @Before resets the static connection state, picks a free port and launches a host. fdTarget and
 * assertRefused check that the tunnel descriptor and the proxy port are released after a stop.
 */
package com.bralazo.vpn.happy_vpn_desk;

import static com.bralazo.vpn.happy_vpn_desk.ChannelsTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.latency.VpnController;

import com.android.internal.net.VpnConfig;

import device.ShadowVpnServiceBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/** Connect, the consent dialog, disconnect, and the service's own paths. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * The intent action these tests use to start the service directly.
     */
    static final String CONNECT = "com.bralazo.vpn.happy_vpn_desk.action.CONNECT";
    private CallFileRunner host;
    private int mixedPort;

    /**
     * Port 0 lets the system choose; the socket is closed on return so the config can bind that
     * port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * routes is inserted as written between auto_route and the exclude list, so a non-empty value
     * has to end with a comma; "" adds no route addresses.
     */
    String config(String routes) {
        return "{\"inbounds\": [{\"type\": \"tun\", \"mtu\": 1400, \"inet4_address\": \"172.19.0.1/30\","
                + " \"inet6_address\": [\"fdfe:dcba:9876::1/126\"], \"auto_route\": true, " + routes
                + " \"inet4_route_exclude_address\": [\"192.168.0.0/16\"], \"platform\": {\"http_proxy\":"
                + " {\"enabled\": true, \"server\": \"127.0.0.1\", \"server_port\": " + mixedPort
                + ", \"bypass_domain\": [\"localhost\"]}}}, {\"type\": \"mixed\", \"listen_port\": " + mixedPort + "}]}";
    }

    @Before
    public void launch() throws IOException {
        // The state is static, so it is reset in case an earlier test left it connected.
        VpnController.connectionState = "disconnected";
        mixedPort = freePort();
        host = new CallFileRunner().launch();
    }

    /** What a descriptor number points at; it changes once the descriptor is closed. */
    static String fdTarget(Object fd) {
        try {
            // Reads the /proc/self/fd link; a number that is no longer open has no link and gives
            // "closed".
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
        } catch (IOException closed) {
            return "closed";
        }
    }

    static void assertRefused(int port) {
        // A successful connection means something still listens; the AssertionError from fail is
        // not an IOException, so it is not swallowed below.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still open");
        } catch (IOException refused) {
        }
    }

    @Test
    public void connectWithConsentBuildsTheTunnelAndDisconnectTearsItDown() throws Exception {
        // A null prepare result means no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
        String routes = "\"inet4_route_address\": [\"10.0.0.0/8\"], \"inet6_route_address\": \"2000::/3\",";
        Map status = (Map) host.call("happy_vpn/vpn", "connect", args("runtimeConfig", config(routes))).value;
        // Delivers anything still queued after the answer, such as the service start.
        host.pump(0);
        assertEquals("connected", status.get("status"));
        HappyVpnService service = host.service.get();
        VpnConfig tunnel = ShadowVpnServiceBuilder.lastConfig;
        assertEquals(1400, tunnel.mtu);
        // The IPv6 address is printed in its uncompressed form.
        assertEquals("[172.19.0.1/30, fdfe:dcba:9876:0:0:0:0:1/126]", tunnel.addresses.toString());
        String routeText = tunnel.routes.toString();
        assertTrue(routeText, routeText.contains("10.0.0.0/8") && routeText.contains("2000:0:0:0:0:0:0:0/3") && routeText.contains("192.168.0.0/16"));
        assertTrue(routeText, !routeText.contains("0.0.0.0/0"));
        assertEquals("[172.19.0.2]", tunnel.dnsServers.toString());
        assertEquals(mixedPort, tunnel.proxyInfo.getPort());
        assertEquals("[localhost]", String.valueOf(java.util.Arrays.asList(tunnel.proxyInfo.getExclusionList())));
        // The app's own package is kept out of the tunnel.
        assertEquals("[com.bralazo.vpn.happy_vpn_desk]", tunnel.disallowedApplications.toString());
        assertEquals(1007, shadowOf(service).getLastForegroundNotificationId());
        Object fd = service.rawTunFd.value;
        String tun = fdTarget(fd);
        // Under the shadow builder the tunnel descriptor is a pipe.
        assertTrue(tun, tun.contains("pipe"));
        // Connecting shows the mixed inbound is listening while connected.
        new Socket("127.0.0.1", mixedPort).close();

        Map stopped = (Map) host.call("happy_vpn/vpn", "disconnect", null).value;
        host.pump(0);
        assertEquals("disconnected", stopped.get("status"));
        // Null here means the service stopped itself and pump destroyed it.
        assertNull(host.service);
        // The tunnel descriptor is closed and the proxy port released.
        assertNotEquals(tun, fdTarget(fd));
        assertRefused(mixedPort);
        assertEquals("disconnected", host.call("happy_vpn/vpn", "getStatus", null).value);
    }

    @Test
    public void consentDialogConnectsOnOkAndAnswersDeniedOtherwise() {
        Map<String, Object> options = args("runtimeConfig", config(""));
        host.consentGranted = false;
        Map denied = (Map) host.call("happy_vpn/vpn", "connect", options).value;
        // On a refused consent the answer carries a message and no service is started.
        assertEquals("Android VPN permission denied", denied.get("message"));
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedService());

        host.consentGranted = true;
        assertEquals("connected", ((Map) host.call("happy_vpn/vpn", "connect", options).value).get("status"));
        host.pump(0);
        assertTrue(ShadowVpnServiceBuilder.lastConfig.routes.toString().contains("0.0.0.0/0"));
        // Destroyed by hand so the tunnel and port are released, since this test never
        // disconnects.
        host.service.destroy();
    }

    @Test
    public void emptyConfigIsRejectedBeforeAnyServiceStarts() {
        ShadowVpnService.setPrepareResult(null);
        // A config of only spaces counts as empty and is rejected before any service start.
        Map status = (Map) host.call("happy_vpn/vpn", "connect", args("runtimeConfig", "  ")).value;
        assertEquals("Android VPN config is empty", status.get("message"));
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedService());
    }

    /**
     * Starts the service without the host, with start id 1.
     */
    ServiceController<HappyVpnService> start(Intent intent) {
        ServiceController<HappyVpnService> controller = Robolectric.buildService(HappyVpnService.class, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    @Test
    public void serviceStopsOnAMissingActionABlankConfigOrAFailedStart() {
        // A missing action, another action and a blank config each make the service stop itself,
        // yet it still went into the foreground first.
        for (Intent intent : new Intent[] {new Intent(), new Intent("other"), new Intent(CONNECT).putExtra("runtimeConfig", " ")}) {
            HappyVpnService service = start(intent).get();
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(1007, shadowOf(service).getLastForegroundNotificationId());
        }
        VpnController.connectionState = "connected";
        // Truncated JSON makes the start fail: the state falls back to disconnected, no command
        // server is kept, and a service error is logged.
        HappyVpnService failed = start(new Intent(CONNECT).putExtra("runtimeConfig", "{\"inbounds\": [")).get();
        assertTrue(shadowOf(failed).isStoppedBySelf());
        assertEquals("disconnected", VpnController.connectionState);
        assertNull(failed.commandServer);
        assertTrue(ShadowLog.getLogsForTag("HappyVPN").stream().anyMatch(log -> log.msg.startsWith("libbox: service error:")));
    }

    @Test
    public void secondConnectReleasesTheFirstTunnelAndOnDestroyCleansUp() throws IOException {
        Intent connect = new Intent(CONNECT).putExtra("runtimeConfig", config(""));
        ServiceController<HappyVpnService> controller = start(connect);
        HappyVpnService service = controller.get();
        Object firstFd = service.rawTunFd.value;
        String first = fdTarget(firstFd);
        // A second start on the same service with start id 2 should close the first descriptor and
        // open a new one.
        controller.withIntent(connect).startCommand(0, 2);
        Object secondFd = service.rawTunFd.value;
        String second = fdTarget(secondFd);
        assertNotEquals(first, fdTarget(firstFd));
        new Socket("127.0.0.1", mixedPort).close();

        // onDestroy closes the second descriptor, frees the port and clears the static instance.
        controller.destroy();
        assertNotEquals(second, fdTarget(secondFd));
        assertRefused(mixedPort);
        assertNull(HappyVpnService.instance);
    }
}
