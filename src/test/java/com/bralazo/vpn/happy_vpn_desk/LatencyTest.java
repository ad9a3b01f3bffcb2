/*
 * Checks latency runs over the VPN channel. @Before launches a host and picks two free ports. run
 * builds arguments for three nodes: a socks inbound on portA, a mixed inbound on portB, and a
 * third node whose inboundTag c matches no inbound and whose port is passed in.
 */
package com.bralazo.vpn.happy_vpn_desk;

import static com.bralazo.vpn.happy_vpn_desk.ChannelsTest.args;
import static com.bralazo.vpn.happy_vpn_desk.VpnTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** testNodeDelays and cancelNodeDelayTests, with their events, through the VPN channel. */
@RunWith(RobolectricTestRunner.class)
public class LatencyTest {
    private CallFileRunner host;
    private int portA;
    private int portB;

    @Before
    public void launch() throws Exception {
        host = new CallFileRunner().launch();
        portA = freePort();
        portB = freePort();
    }

    /**
     * unserved is node-c's proxy port; the config opens no inbound there.
     */
    Map<String, Object> run(String requestId, String url, int unserved) {
        String config = "{\"inbounds\": [{\"type\": \"socks\", \"tag\": \"a\", \"listen_port\": " + portA
                + "}, {\"type\": \"mixed\", \"tag\": \"b\", \"listen_port\": " + portB + "}]}";
        List<Object> nodes = List.of(args("nodeTag", "node-a", "inboundTag", "a", "proxyPort", portA),
                args("nodeTag", "node-b", "inboundTag", "b", "proxyPort", portB),
                args("nodeTag", "node-c", "inboundTag", "c", "proxyPort", unserved));
        return args("requestId", requestId, "runtimeConfig", config, "nodes", nodes, "url", url);
    }

    @Test
    public void delaysThroughTheLocalSocksPortsWithOneEventPerNode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
            Map reply = (Map) host.call("happy_vpn/vpn", "testNodeDelays", run("r1", url, freePort())).value;
            Map delays = (Map) reply.get("delays");
            // node-a and node-b reach the server through their local inbounds, so both delays are
            // above 0; node-c gets 0.
            assertTrue(reply.toString(), (Integer) delays.get("node-a") > 0 && (Integer) delays.get("node-b") > 0);
            assertEquals(0, delays.get("node-c"));
            // One event per node, including the node that failed.
            assertEquals(3, host.events.size());
            assertTrue(host.events.toString().contains("nodeTag=node-c, delay=0"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsASlowRun() throws Exception {
        // The socket accepts connections into its backlog of 8 but never reads or answers, so
        // probes through it hang until cancelled.
        try (ServerSocket silent = new ServerSocket(0, 8, java.net.InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // Sent without waiting, because the run answers only after the cancel below.
            CallFileRunner.Answer running = host.send("happy_vpn/vpn", "testNodeDelays", run("slow", url, silent.getLocalPort()));
            // Pumps for one second so the run is underway before it is cancelled.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                host.pump(10);
            }
            Map canceled = (Map) host.call("happy_vpn/vpn", "cancelNodeDelayTests", args("requestId", "slow")).value;
            assertEquals("canceled", canceled.get("status"));
            while (!running.done) {
                host.pump(10);
            }
            // A cancelled run answers 0 for every node, in input order.
            assertEquals("{node-a=0, node-b=0, node-c=0}", ((Map) running.value).get("delays").toString());
        }
    }

    @Test
    public void badArguments() {
        // A list and a plain string where a map is expected are both bad_args.
        assertEquals("bad_args", host.call("happy_vpn/vpn", "testNodeDelays", List.of()).errorCode);
        assertEquals("bad_args", host.call("happy_vpn/vpn", "cancelNodeDelayTests", "x").errorCode);
    }
}
