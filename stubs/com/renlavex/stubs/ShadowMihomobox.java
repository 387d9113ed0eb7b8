/*
 * Stand-in for the native proxy core (mihomo built with gomobile), which can't be had here: a
 * Robolectric shadow of the Mihomobox natives that MihomoCore calls. It keeps the core's
 * bookkeeping from the profile that it is given and carries no traffic, so the speed and total
 * natives, left unshadowed, read 0.
 */
package com.renlavex.stubs;

import com.renlavex.core.mihomobox.DelayListener;
import com.renlavex.core.mihomobox.Mihomobox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.yaml.snakeyaml.Yaml;

@Implements(value = Mihomobox.class, isInAndroidSdk = false)
public class ShadowMihomobox {

    /** Reported for a proxy that is unknown or unreachable. */
    public static final long DELAY_FAILED = -1L;

    private static final Map<String, Map<?, ?>> proxies = new HashMap<>();
    private static final Map<String, List<?>> groups = new HashMap<>();
    private static final Map<String, String> selected = new HashMap<>();
    private static ServerSocket controller;

    @Implementation
    protected static synchronized void start(String config) {
        Object root = new Yaml().load(config);
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("profile is not a YAML mapping");
        }
        Map<?, ?> profile = (Map<?, ?>) root;
        Object tun = profile.get("tun");
        if (tun instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) tun).get("enable"))
                && !(((Map<?, ?>) tun).get("file-descriptor") instanceof Integer)) {
            throw new IllegalArgumentException("tun enabled without a file-descriptor");
        }
        stop();
        for (Map<?, ?> proxy : entries(profile, "proxies")) {
            proxies.put(String.valueOf(proxy.get("name")), proxy);
        }
        for (Map<?, ?> group : entries(profile, "proxy-groups")) {
            Object members = group.get("proxies");
            groups.put(String.valueOf(group.get("name")), members instanceof List ? (List<?>) members : List.of());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> entries(Map<?, ?> profile, String name) {
        Object list = profile.get(name);
        return list instanceof List ? (List<Map<?, ?>>) list : List.of();
    }

    @Implementation
    protected static synchronized void stop() {
        proxies.clear();
        groups.clear();
        selected.clear();
    }

    @Implementation
    protected static String version() {
        return "mihomo stand-in (Robolectric shadow)";
    }

    /** A group's current member: the one last switched to, else its first. */
    @Implementation
    protected static synchronized String groupNow(String groupName) {
        List<?> members = groups.get(groupName);
        if (members == null || members.isEmpty()) {
            return null;
        }
        return selected.getOrDefault(groupName, String.valueOf(members.get(0)));
    }

    @Implementation
    protected static synchronized void switchProxy(String groupName, String proxyName) {
        List<?> members = groups.get(groupName);
        if (members == null || !members.contains(proxyName)) {
            throw new IllegalArgumentException(proxyName + " is not in group " + groupName);
        }
        selected.put(groupName, proxyName);
    }

    /** Times a TCP connection to the proxy's server and port, reported from another thread. */
    @Implementation
    protected static synchronized void proxyDelayAsync(long requestId, String proxyName, String url,
            long timeoutMs, DelayListener onResult) {
        Map<?, ?> proxy = proxies.get(proxyName);
        // The url argument is ignored and the result is the time of a plain TCP connect to the
        // proxy's server, whereas mihomo's delay test fetches the url through the proxy.
        new Thread(() -> onResult.onDelay(requestId, proxyName, connectTime(proxy, timeoutMs)),
                "core-stand-in-delay").start();
    }

    private static long connectTime(Map<?, ?> proxy, long timeoutMs) {
        if (proxy == null) {
            return DELAY_FAILED;
        }
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(String.valueOf(proxy.get("server")),
                    Integer.parseInt(String.valueOf(proxy.get("port")))), (int) timeoutMs);
            return (System.nanoTime() - begin) / 1_000_000L;
        } catch (IOException | RuntimeException unreachable) {
            return DELAY_FAILED;
        }
    }

    /** Binds the external controller on host:port, or closes it when the address is empty. */
    @Implementation
    protected static synchronized void setController(String controllerAddress) {
        try {
            if (controller != null) {
                controller.close();
                controller = null;
            }
            if (!controllerAddress.isEmpty()) {
                int colon = controllerAddress.lastIndexOf(':');
                ServerSocket socket = new ServerSocket();
                try {
                    socket.bind(new InetSocketAddress(controllerAddress.substring(0, colon),
                            Integer.parseInt(controllerAddress.substring(colon + 1))));
                } catch (IOException taken) {
                    socket.close();
                    throw taken;
                }
                controller = socket;
            }
        } catch (IOException e) {
            throw new IllegalStateException("external controller " + controllerAddress + ": " + e.getMessage(), e);
        }
    }
}
