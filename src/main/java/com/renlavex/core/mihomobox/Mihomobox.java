/*
 * Static native interface to a proxy core, bridged through go.Seq. The static initializer calls
 * Seq.touch before _init, so the first use of any member prepares the bridge, and calling the
 * empty touch method is enough to force that initialization. The calls start, reload and stop the
 * core, select proxies and groups, run latency tests, read traffic counters and tune memory. The
 * nested proxy classes wrap a reference number so that callbacks whose methods are native can be
 * passed as DelayListener or SocketProtector.
 */
package com.renlavex.core.mihomobox;

import go.Seq;

public abstract class Mihomobox {
    static {
        Seq.touch();
        _init();
    }

    /**
     * Never instantiated, because every member is static.
     */
    private Mihomobox() {
    }

    private static native void _init();

    public static void touch() {
    }

    public static native void closeAllConnections();
    public static native long downloadSpeed();
    public static native void freeOSMemory();
    public static native String groupDelay(String groupName, String url, long timeoutMs);
    public static native String groupMembers(String groupName);
    public static native String groupNow(String groupName);
    public static native void handleMemoryPressure(boolean deepTrim);
    public static native void killSwitch(String mode);
    public static native long proxyDelay(String name, String url, long timeoutMs);
    /**
     * Results arrive through onResult.onDelay, whose requestId parameter lets a caller tell
     * concurrent tests apart.
     */
    public static native void proxyDelayAsync(long requestId, String proxyName, String url, long timeoutMs, DelayListener onResult);
    public static native void reload(String path);
    public static native void setController(String controllerAddress);
    public static native void setHomeDir(String homeDir);
    public static native void setMemoryLimit(long bytes);
    public static native void setSocketProtect(SocketProtector protector);
    public static native void start(String config);
    public static native void stop();
    public static native void switchProxy(String groupName, String proxyName);
    public static native long totalDownload();

    public static native long totalUpload();

    public static native boolean tunRunning();

    public static native long uploadSpeed();

    public static native String version();

    public static final class proxyDelayListener implements Seq.Proxy, DelayListener {
        public final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * The constructor registers the wrapper with Seq under refnum. incRefnum adds another
         * reference before handing the same number back.
         */
        public proxyDelayListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public native void onDelay(long requestId, String proxyName, long latencyMs);

    }

    public static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        public final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public native boolean protect(long fd);

    }
}
