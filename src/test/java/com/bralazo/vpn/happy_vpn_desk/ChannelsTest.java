/*
 * Each test gets a freshly launched CallFileRunner host from @Before, sends calls through
 * host.call, and checks the answer's value or errorCode.
 */
package com.bralazo.vpn.happy_vpn_desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status, HTTP and external-URI methods, through the channels that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private CallFileRunner host;

    /**
     * Builds a map from alternating keys and values; null values are kept, and a repeated key
     * keeps its last value. Example: args("a", 1, "b", null) gives {a=1, b=null}.
     */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Before
    public void launch() {
        host = new CallFileRunner().launch();
    }

    @Test
    public void statusAndTrafficSnapshot() {
        // A freshly launched activity reports disconnected, zero download bytes and an empty
        // process list.
        assertEquals("disconnected", host.call("happy_vpn/vpn", "getStatus", null).value);
        Map snapshot = (Map) host.call("happy_vpn/vpn", "getTrafficSnapshot", null).value;
        assertEquals(0, snapshot.get("downloadTotalBytes"));
        assertEquals(List.of(), snapshot.get("processes"));
    }

    @Test
    public void getStringSendsStringHeadersAndFailsOnErrors() throws Exception {
        Map<String, String> seen = new HashMap<>();
        // Port 0 lets the system pick a free port; the handler records two request headers for the
        // assertions.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst gives null when the header was not sent.
            seen.put("count", exchange.getRequestHeaders().getFirst("X-Count"));
            seen.put("empty", exchange.getRequestHeaders().getFirst("X-Empty"));
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // Only /ok gets 200; any other path gets 404 with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The integer header should arrive as the text "42", and the null-valued header should
            // not be sent at all.
            Map<String, Object> headers = args("X-Count", 42, "X-Empty", null);
            assertEquals("hello", host.call("happy_vpn/http", "getString", args("url", base + "/ok", "headers", headers)).value);
            assertEquals("42", seen.get("count"));
            assertNull(seen.get("empty"));

            // This call has no headers key at all.
            CallFileRunner.Answer missing = host.call("happy_vpn/http", "getString", args("url", base + "/missing"));
            assertEquals("request_failed", missing.errorCode);
            // On a non-2xx status the error message carries the status code.
            assertEquals("HTTP 404", missing.value);
            // A file URL fails as request_failed; an empty URL and arguments that are not a map
            // are rejected as bad_args.
            assertEquals("request_failed", host.call("happy_vpn/http", "getString", args("url", "file:///etc/hostname")).errorCode);
            assertEquals("bad_args", host.call("happy_vpn/http", "getString", args("url", "")).errorCode);
            assertEquals("bad_args", host.call("happy_vpn/http", "getString", "not a map").errorCode);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openStartsAViewIntentOrAnswersFalse() {
        // The started activity's data is the URL that was passed in.
        assertEquals(true, host.call("happy_vpn/external", "open", args("url", "https://example.org/help")).value);
        assertEquals("https://example.org/help", shadowOf(host.activity).getNextStartedActivity().getDataString());

        // With activity checking on, starting an intent that nothing handles throws, and open
        // answers false instead of an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, host.call("happy_vpn/external", "open", args("url", "nothing://handles")).value);
        // A URL that is not a string is bad_args.
        assertEquals("bad_args", host.call("happy_vpn/external", "open", args("url", 7)).errorCode);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Includes the channel name "other", for which the test also expects not_implemented.
        for (String channel : new String[] {"happy_vpn/vpn", "happy_vpn/http", "happy_vpn/external", "other"}) {
            assertEquals("not_implemented", host.call(channel, "restart", null).errorCode);
        }
    }
}
