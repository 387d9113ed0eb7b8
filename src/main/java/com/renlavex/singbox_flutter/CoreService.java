/*
 * Runs the resident core as a bound service whose single binder takes every client request through
 * invoke, which parses the JSON arguments, closes or keeps the request's file descriptor, and
 * dispatches on the method name. Some verbs act inline on the binder thread, others hand a
 * Callable to one of three static executor lanes through submit, and testDelay replies from a
 * delay listener; every reply goes to CoreHub keyed by the caller's request id. Profile payloads
 * arrive as a file descriptor and are used only when their SHA-256 matches the hex digest in the
 * arguments. Failures map to per-method fallback values through failureFor.
 */
package com.renlavex.singbox_flutter;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renlavex.core.mihomobox.DelayListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * The resident core service. Hosts [CoreHost] and serves [ICoreService]: every core verb arrives
 * through `invoke` and is answered through [CoreHub].
 *
 * When the last client unbinds, [CoreService.onUnbind] calls [CoreHost.shutdown].
 */
public final class CoreService extends Service {
    private static final String TAG = "CoreService";

    /** `testDelay` result when the core is not running. */
    public static final long DELAY_CORE_UNAVAILABLE = -2L;
    /**
     * Cap for readPayload: 16 * 1024 * 1024 = 16,777,216 bytes; a body that grows past it is
     * dropped.
     */
    private static final int MAX_PAYLOAD_BYTES = 16 * 1024 * 1024;

    // ---------------------------------------------------------------- session plane

    private final ICoreService.Stub binder = new ICoreService.Stub() {

        @Override
        public void registerCallback(ICoreCallback cb) {
            // A null callback is ignored, so nothing is registered and no error reaches the
            // client.
            if (cb != null) CoreHub.INSTANCE.register(cb);
        }

        @Override
        public void unregisterCallback(ICoreCallback cb) {
            if (cb != null) CoreHub.INSTANCE.unregister(cb);
        }

        @Override
        public Bundle getState() {
            // getState runs synchronously on the calling binder thread and reads coreInfo directly
            // instead of going through an executor lane.
            Map<String, Object> info = MihomoCore.INSTANCE.coreInfo();

            Bundle bundle = new Bundle();
            // Missing or mistyped entries fall back to defaults.
            Object owner = info.get("owner");
            bundle.putString("owner", owner instanceof String ? (String) owner : "NONE");
            Object gen = info.get("gen");
            // Only a boxed Integer is accepted; a Long or Double stored under "gen" (or "attempt")
            // yields 0, so the map must carry ints for these counters.
            bundle.putInt("gen", gen instanceof Integer ? (Integer) gen : 0);
            Object ready = info.get("ready");
            bundle.putBoolean("ready", ready instanceof Boolean && (Boolean) ready);
            Object fp = info.get("fp");
            // "fp" and "attemptFp" default to null, while "owner" and "reason" always carry text
            // ("NONE" and "" when absent).
            bundle.putString("fp", fp instanceof String ? (String) fp : null);
            Object attempt = info.get("attempt");
            bundle.putInt("attempt", attempt instanceof Integer ? (Integer) attempt : 0);
            Object attemptFp = info.get("attemptFp");
            bundle.putString("attemptFp", attemptFp instanceof String ? (String) attemptFp : null);
            Object reason = info.get("reason");
            bundle.putString("reason", reason instanceof String ? (String) reason : "");
            bundle.putString("vpnStatus", CoreHub.INSTANCE.getVpnStatus());
            bundle.putString("version", MihomoCore.INSTANCE.getCachedVersion());
            return bundle;
        }

        @Override
        public void invoke(ICoreCallback cb, long id, String method, String argsJson,
                ParcelFileDescriptor body) {
            // A call with no callback or no method cannot be answered, so the body descriptor is
            // closed and the request is dropped without any reply.
            if (cb == null || method == null) {
                closeQuietly(body);
                return;
            }
            // Only exceptions thrown synchronously by dispatch are caught here; work handed to an
            // executor lane reports its own failures through submit.
            try {
                dispatch(cb, id, method, argsJson, body);
            } catch (Throwable crash) {
                // A dispatch crash still answers the caller with the method's failure value.
                Log.e(TAG, "invoke(" + method + ") failed: " + crash);
                closeQuietly(body);
                CoreHub.INSTANCE.reply(cb, id, failureFor(method));
            }
        }
    };

    private void dispatch(ICoreCallback cb, long id, String method, String argsJson,
            ParcelFileDescriptor body) {
        JSONObject args;
        try {
            // A null, empty or unparsable argument string all become an empty object, so every
            // later optX lookup falls back to its default; for example switchProxy then sees name
            // "" and replies false.
            args = argsJson == null || argsJson.isEmpty() ? new JSONObject() : new JSONObject(
                    argsJson);
        } catch (Throwable bad) {
            args = new JSONObject();
        }
        final Context context = getApplicationContext();

        // Only applyResidentProfile / patchTunMode read the body; every other verb closes it
        // up front.
        if (!"applyResidentProfile".equals(method) && !"patchTunMode".equals(method)) {
            closeQuietly(body);
        }

        // setClientForeground, setNoticeEnabled, shutdownResident, resync, initCore,
        // markVpnIntent, clearVpnIntent, applyResidentProfile and clearResidentProfile send no
        // reply from this method; the lane verbs reply through submit, while testDelay and unknown
        // methods reply directly.
        switch (method) {
            case "setClientForeground":
                // The key must be present: a missing "foreground" leaves the client's state
                // unchanged instead of applying the true default.
                if (args.has("foreground")) {
                    CoreHub.INSTANCE.setForeground(cb, args.optBoolean("foreground", true));
                }
                break;

            case "setNoticeEnabled":
                if (args.has("enabled")) {
                    CoreHub.INSTANCE.setNoticeEnabled(args.optBoolean("enabled", true));
                }
                break;

            case "shutdownResident":
                // Only the latest client may shut down the resident core; a stale client's
                // request is ignored.
                if (CoreHub.INSTANCE.isLatestClient(cb)) {
                    CoreHost.INSTANCE.shutdown();
                } else {
                    Log.i(TAG, "shutdownResident from a stale client ignored");
                }
                break;

            case "resync":
                CoreHub.INSTANCE.resync(cb);
                break;

            case "initCore":
                CoreHost.INSTANCE.init(context);
                break;

            case "setExternalController":
                // The flag is read before submit so the lambda captures a plain boolean; a missing
                // key requests false.
                final boolean enabled = args.optBoolean("enabled", false);
                submit(portExecutor, cb, id, method, () -> {
                    // setController returns null on success and an error value otherwise, giving
                    // {"ok":true,"error":null} or {"ok":false,"error":...}; this reply is not
                    // wrapped in the "v" envelope.
                    Object error = MihomoCore.INSTANCE.setController(enabled);
                    return new JSONObject()
                            .put("ok", error == null)
                            .put("error", error == null ? JSONObject.NULL : error);
                });
                break;

            case "getVersion":
                // Runs on the cached query pool, so a slow version lookup does not hold up
                // switchProxy or patchTunMode on the control lane.
                submit(queryExecutor, cb, id, method, () -> value(MihomoCore.INSTANCE.version()));
                break;

            case "markVpnIntent":
                MihomoCore.INSTANCE.markVpnIntent();
                break;

            case "clearVpnIntent":
                MihomoCore.INSTANCE.clearVpnIntent();
                // Optionally resume an idle resident core.
                if (args.optBoolean("resume", false)) {
                    CoreHost.INSTANCE.resumeIfIdle(context);
                }
                break;

            case "applyResidentProfile": {
                // A missing or empty "sha256" argument makes readPayload return null, so a profile
                // is applied only with a matching digest.
                String profile = readPayload(body, args.optString("sha256"));
                if (profile == null) {
                    Log.w(TAG, "applyResidentProfile: payload missing / sha256 mismatch, dropped");
                    // This verb sends no reply even when the payload is dropped; only the log
                    // records it.
                    return;
                }
                CoreHost.INSTANCE.applyProfile(context, profile);
                break;
            }

            case "clearResidentProfile":
                CoreHost.INSTANCE.clearProfile(context);
                break;

            case "switchProxy":
                final String name = args.optString("name");
                submit(ctlExecutor, cb, id, method, () -> {
                    // An empty name short-circuits to false on the control lane without touching
                    // the core.
                    if (name.isEmpty()) {
                        return value(false);
                    }
                    MihomoCore.SelectResult result = MihomoCore.INSTANCE.switchProxy(name);
                    // selectValue maps OK to true and FAILED to false; any other result throws,
                    // and submit then replies with failureFor("switchProxy"), which is
                    // {"v":false}.
                    return selectValue(result);
                });
                break;

            case "testDelay":
                testDelay(cb, id, args);
                break;

            case "groupNow":
                final String group = args.optString("group");
                submit(queryExecutor, cb, id, method,
                        () -> value(group.isEmpty()
                                ? null
                                : MihomoCore.INSTANCE.groupNow(group)));
                break;

            case "patchTunMode": {
                final String profile = readPayload(body, args.optString("sha256"));
                if (profile == null) {
                    Log.w(TAG, "patchTunMode: payload missing / sha256 mismatch");
                    // Unlike applyResidentProfile, a rejected payload here is answered with
                    // {"v":false}, so the caller's request still gets a result.
                    CoreHub.INSTANCE.reply(cb, id, value(false));
                    return;
                }
                final String selected = args.optString("selectedProxyName");
                // Runs on the single control thread, so a TUN reload and a proxy switch never
                // overlap and execute in arrival order.
                submit(ctlExecutor, cb, id, method, () -> selectValue(
                        MihomoCore.INSTANCE.reloadVpn(profile, selected)));
                break;
            }

            default:
                Log.w(TAG, "unknown method: " + method);
                // Unknown methods still get the default failure value {"v":null}.
                CoreHub.INSTANCE.reply(cb, id, failureFor(method));
        }
    }

    /**
     * Replies -1 for an empty name or a measurement that could not be started, and
     * DELAY_CORE_UNAVAILABLE (-2) when the core is not running, so the two cases stay
     * distinguishable.
     */
    private void testDelay(ICoreCallback cb, long id, JSONObject args) {
        final String name = args.optString("name");
        if (name.isEmpty()) {
            CoreHub.INSTANCE.reply(cb, id, value(-1L));
            return;
        }
        if (!MihomoCore.INSTANCE.isRunning()) {
            CoreHub.INSTANCE.reply(cb, id, value(DELAY_CORE_UNAVAILABLE));
            return;
        }
        final String url = args.optString("url");
        // The delay is measured asynchronously; the listener replies with the result.
        boolean started = MihomoCore.INSTANCE.proxyDelayAsync(
                id, name, url, args.optLong("timeoutMs", 0),
                new DelayListener() {
                    @Override
                    public void onDelay(long requestId, String proxyName, long delayMs) {
                        // The reply uses the requestId the core reports back, not the captured id.
                        CoreHub.INSTANCE.reply(cb, requestId, value(delayMs));
                    }
                });
        // A refused start is answered here with -1, so the request still gets a value.
        if (!started) CoreHub.INSTANCE.reply(cb, id, value(-1L));
    }

    /** The method's "nothing there" value, sent when the method fails. */
    private JSONObject failureFor(String method) {
        // JSONObject.put declares a checked JSONException that cannot arise for these fixed keys
        // and values, so it is rethrown unchecked.
        try {
            switch (method) {
                case "testDelay":
                    return value(-1L);
                case "switchProxy":
                case "patchTunMode":
                    return value(false);
                case "setExternalController":
                    return new JSONObject().put("ok", false).put("error", "core service error");
                case "getVersion":
                    return value("unknown");
                case "groupNow":
                default:
                    return value(null);
            }
        } catch (Throwable impossible) {
            throw new RuntimeException(impossible);
        }
    }

    // ---------------------------------------------------------------- execution plane
    // independent lanes; each worker replies to the caller itself.

    /** getVersion / groupNow. */
    private static final ExecutorService queryExecutor = Executors.newCachedThreadPool(
            CoreService::queryThread);
    /** switchProxy / patchTunMode, run one at a time in order. */
    private static final ExecutorService ctlExecutor = Executors.newSingleThreadExecutor(
            CoreService::ctlThread);
    /** setExternalController. */
    private static final ExecutorService portExecutor = Executors.newSingleThreadExecutor(
            CoreService::portThread);

    /**
     * The lanes are static, so they outlive any one service instance; the query pool adds threads
     * as concurrent queries need them, while the ctl and port lanes each run one task at a time.
     */
    private static Thread queryThread(Runnable task) {
        Thread thread = new Thread(task, "velox-remote-query");
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }

    private static Thread ctlThread(Runnable task) {
        Thread thread = new Thread(task, "velox-remote-ctl");
        thread.setDaemon(true);
        return thread;
    }

    private static Thread portThread(Runnable task) {
        Thread thread = new Thread(task, "velox-remote-port");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * submit sends exactly one reply per request: the op's result, failureFor(method) when the op
     * throws, or failureFor(method) when the lane rejects the task.
     */
    private void submit(ExecutorService lane, ICoreCallback cb, long id, String method,
            Callable<JSONObject> op) {
        try {
            // The reply is sent from the lane thread, not from the binder thread that called
            // dispatch.
            lane.execute(() -> {
                JSONObject result;
                try {
                    result = op.call();
                } catch (Throwable crash) {
                    Log.w(TAG, method + " failed: " + crash);
                    result = failureFor(method);
                }
                CoreHub.INSTANCE.reply(cb, id, result);
            });
        } catch (RejectedExecutionException shutDown) {
            // A lane rejects work once it has been shut down; the caller still gets the failure
            // value.
            CoreHub.INSTANCE.reply(cb, id, failureFor(method));
        }
    }

    // ---------------------------------------------------------------- body plane

    /** Read the body off [body] (at most MAX_PAYLOAD_BYTES) and verify its sha256. Null when
     *  the body is missing, unreadable or does not match. */
    private String readPayload(ParcelFileDescriptor body, String sha256) {
        // A null body yields null, which dispatch treats the same as a digest mismatch.
        if (body == null) return null;
        String text = null;
        // AutoCloseInputStream closes the descriptor when the try block exits, on success and on
        // failure.
        try (ParcelFileDescriptor.AutoCloseInputStream in =
                new ParcelFileDescriptor.AutoCloseInputStream(body)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                // The check follows each write, so a body of exactly 16 MiB passes while one byte
                // more throws; up to one extra 64 KiB chunk may be buffered before the throw.
                if (out.size() > MAX_PAYLOAD_BYTES) throw new IllegalStateException("payload too large");
            }
            byte[] bytes = out.toByteArray();
            // The comparison is case-sensitive against the lowercase hex from sha256Hex, so an
            // uppercase digest never matches, and an empty digest rejects the body outright.
            if (sha256.length() != 0 && sha256Hex(bytes).equals(sha256)) {
                text = new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Throwable crash) {
            Log.w(TAG, "readPayload failed: " + crash);
            // Closing again here covers a failure in the stream constructor, where
            // try-with-resources has nothing to close; closeQuietly swallows any error from a
            // second close.
            closeQuietly(body);
        }
        return text;
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte, high nibble first.
     */
    static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(bytes);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff undoes sign extension: byte 0xA5 is -91, (-91 & 0xff) is 165, and
            // 165 >> 4 is 10, giving 'a'; b & 0xf is 5, giving '5'.
            hex.append(Character.forDigit((b & 0xff) >> 4, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * A null descriptor is skipped and any error from close is swallowed.
     */
    private static void closeQuietly(ParcelFileDescriptor fd) {
        if (fd != null) {
            try { fd.close(); } catch (Throwable ignored) {}
        }
    }

    // ---------------------------------------------------------------- results (every reply is
    // a {"v":...} envelope)

    JSONObject value(Object v) {
        // org.json's put removes the key when given null, so null is stored as JSONObject.NULL to
        // keep "v" present, giving {"v":null}.
        try { return new JSONObject().put("v", v == null ? JSONObject.NULL : v); }
        catch (Throwable t) { throw new RuntimeException(t); }
    }

    /**
     * Used by switchProxy and patchTunMode; an unexpected result throws, which submit turns into
     * {"v":false}.
     */
    private JSONObject selectValue(MihomoCore.SelectResult result) {
        switch (result) {
            case OK: return value(true);
            case FAILED: return value(false);
            default: throw new IllegalStateException();
        }
    }

    // ---------------------------------------------------------------- service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // When the VPN service is not alive, a VPN notification left from a killed process is
        // stale: cancel it.
        if (!SingboxVpnService.Companion.getInstanceAlive()) {
            try {
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.cancel(SingboxVpnService.NOTIFICATION_ID);
                }
            } catch (Throwable stale) {
                Log.w(TAG, "cancel stale vpn notification failed: " + stale);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding receives the same stub, so clients are distinguished only by the callback
        // they pass with each call.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "client rebound");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // No clients left: shut the resident core down.
        Log.i(TAG, "all clients unbound → CoreHost.shutdown()");
        CoreHost.INSTANCE.shutdown();
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again after all clients had unbound.
        return true;
    }
}
