/*
 * Each getter reads its tun option from the inbound's JSON on every call, and a missing key gives
 * 0, false, an empty string or an empty iterator. The HTTP proxy options are read from
 * platform.http_proxy, which becomes an empty object when it is absent.
 */
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for libbox (a Go library with native code, not served): the options of a config's tun
 * inbound that the platform needs to build the tunnel, read from the inbound's JSON.
 */
public final class TunOptions {
    private final JSONObject inbound;
    private final JSONObject httpProxy;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
        this.httpProxy = proxy == null ? new JSONObject() : proxy;
    }

    /** A field may hold one string or a list of them. */
    private static List<String> strings(JSONObject object, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            String single = object.optString(key, "");
            if (!single.isEmpty()) {
                values.add(single);
            }
        } else {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        }
        return values;
    }

    private RoutePrefixIterator prefixes(String key) {
        Iterator<String> values = strings(inbound, key).iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return new RoutePrefix(values.next());
            }
        };
    }

    public int getMTU() {
        return inbound.optInt("mtu", 0);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route", false);
    }

    public boolean getStrictRoute() {
        return inbound.optBoolean("strict_route", false);
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("inet4_address");
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("inet6_address");
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes("inet4_route_address");
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes("inet6_route_address");
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return prefixes("inet4_route_exclude_address");
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return prefixes("inet6_route_exclude_address");
    }

    /**
     * The tunnel's DNS server is the address after the tun's own first address (IPv4 first):
     * 172.19.0.1/30 gives 172.19.0.2. No tun address gives an empty value.
     */
    public StringBox getDNSServerAddress() throws Exception {
        List<String> addresses = strings(inbound, "inet4_address");
        addresses.addAll(strings(inbound, "inet6_address"));
        if (addresses.isEmpty()) {
            return new StringBox("");
        }
        byte[] bytes = InetAddress.getByName(new RoutePrefix(addresses.get(0)).address()).getAddress();
        for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) {
        }
        return new StringBox(InetAddress.getByAddress(bytes).getHostAddress());
    }

    public boolean isHTTPProxyEnabled() {
        return httpProxy.optBoolean("enabled", false);
    }

    public String getHTTPProxyServer() {
        return httpProxy.optString("server", "");
    }

    public int getHTTPProxyServerPort() {
        return httpProxy.optInt("server_port", 0);
    }

    public StringIterator getHTTPProxyBypassDomain() {
        List<String> domains = strings(httpProxy, "bypass_domain");
        Iterator<String> values = domains.iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public int len() {
                return domains.size();
            }

            @Override
            public String next() {
                return values.next();
            }
        };
    }
}
