/*
 * Runs control of a resident native core on one daemon worker thread. Public entry points set the
 * volatile flags residentWanted and lastProfileYaml on the caller's thread, then queue a task.
 * Each task rereads those flags when it runs, and tasks run in submission order. Tasks restart the
 * core through MihomoCore.startResident with the last profile or MINIMAL_YAML, or stop it with
 * stopResident. Failures are logged rather than thrown to callers.
 */
package com.renlavex.singbox_flutter;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Off-UI-thread owner of the resident mihomo core. Entry points only enqueue work on a single
 * background thread; [MihomoCore] does the actual start and stop.
 */
public final class CoreHost {

    private static final String TAG = "CoreHost";

    public static final CoreHost INSTANCE = new CoreHost();

    private CoreHost() {}

    // Config the resident core starts with when no profile has been applied.
    public static final String MINIMAL_YAML =
            "mode: rule\n" +
            "log-level: warning\n" +
            "allow-lan: false\n" +
            "ipv6: false\n" +
            "profile:\n" +
            "  store-selected: false\n" +
            "dns:\n" +
            "  enable: false\n" +
            "  fake-ip-range: 28.0.0.0/8\n" +
            "tun:\n" +
            "  enable: false\n" +
            "  stack: gvisor\n" +
            "  dns-hijack:\n" +
            "    - any:53\n" +
            "  auto-route: false\n" +
            "  auto-detect-interface: false\n" +
            "  strict-route: false\n" +
            "  disable-icmp-forwarding: true\n" +
            "rules:\n" +
            "  - MATCH,DIRECT\n";

    // One daemon worker thread, so submitted tasks run one at a time in submission order.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(
            r -> {
                // The thread is a daemon, so a pending or running task does not keep the process
                // alive.
                Thread t = new Thread(r, "velox-core-host");
                t.setDaemon(true);
                return t;
            });

    public void init(Context ctx) {
        // Only the application context is captured, so a queued task does not hold on to a
        // short-lived caller context.
        Context app = ctx.getApplicationContext();
        // The flag is set before queuing, so profile tasks that are already queued but not yet run
        // also see the core as wanted.
        residentWanted = true;
        submit("init", () -> startResidentTask(app));
    }

    public void shutdown() {
        residentWanted = false;
        lastProfileYaml = null;
        submit("shutdown", CoreHost::shutdownTask);
    }

    // Profile the resident core is (re)started with; null means MINIMAL_YAML.
    private static volatile String lastProfileYaml = null;

    public void applyProfile(Context ctx, String yaml) {
        Context app = ctx.getApplicationContext();
        // Several quick calls each queue a task, but every task reads the newest yaml. The core
        // may therefore restart more than once with the same profile.
        lastProfileYaml = yaml;
        submit("applyProfile", () -> applyProfileTask(app));
    }

    public void clearProfile(Context ctx) {
        Context app = ctx.getApplicationContext();
        lastProfileYaml = null;
        submit("clearProfile", () -> clearProfileTask(app));
    }

    public void onVpnReleased(Context ctx) {
        // Ignored once shutdown has run, so releasing the VPN afterwards does not bring the core
        // back.
        if (!residentWanted) return;
        Context app = ctx.getApplicationContext();
        submit("onVpnReleased", () -> onVpnReleasedTask(app));
    }

    private static volatile boolean residentWanted = false;

    public boolean getResidentWanted() {
        return residentWanted;
    }

    public void resumeIfIdle(Context ctx) {
        if (!residentWanted) return;
        Context app = ctx.getApplicationContext();
        submit("resumeIfIdle", () -> resumeIfIdleTask(app));
    }

    /**
     * Publishes the current core info to [CoreHub]; failures are only logged.
     */
    public void publish() {
        try {
            // Runs directly on the caller's thread, not through the worker queue.
            CoreHub.INSTANCE.core(MihomoCore.INSTANCE.coreInfo());
        } catch (Throwable t) {
            Log.w(TAG, "publish failed: " + t);
        }
    }
    
    // ---- submission plumbing ------------------------------------------------------------------

    private void submit(String name, Runnable body) {
        try {
            // runGuarded logs a throwing task under its name instead of letting the exception
            // escape to the executor.
            WORKER.execute(() -> runGuarded(name, body));
        } catch (RejectedExecutionException e) {
            // A rejected task is dropped, while the flags already set by the caller stay changed.
            Log.w(TAG, name + " rejected: " + e);
        }
    }

    private static void runGuarded(String name, Runnable body) {
        try {
            body.run();
        } catch (Throwable e) {
            Log.e(TAG, name + " failed", e);
        }
    }

    // --- resident-core tasks ------------------------------------------------------------------

    private static void startResidentTask(Context ctx) {
        // The profile is read at run time, so a profile applied after init but before this task
        // runs is the one started.
        String yaml = lastProfileYaml;
        MihomoCore.INSTANCE.startResident(ctx, yaml != null ? yaml : MINIMAL_YAML);
    }

    private static void shutdownTask() {
        // Stops the core without checking residentWanted.
        MihomoCore.INSTANCE.stopResident(null);
    }

    private static void applyProfileTask(Context ctx) {
        // applyProfile does not set residentWanted, so before init a profile is only stored for
        // the next start.
        if (!residentWanted) return;
        String yaml = lastProfileYaml;
        MihomoCore.INSTANCE.startResident(ctx, yaml != null ? yaml : MINIMAL_YAML);
    }

    private static void clearProfileTask(Context ctx) {
        if (!residentWanted) return;
        // MINIMAL_YAML is used directly here. If applyProfile follows clearProfile before this
        // task runs, this task still clears the profile, and the later apply task then loads the
        // new one.
        MihomoCore.INSTANCE.startResident(ctx, MINIMAL_YAML);
    }

    private static void onVpnReleasedTask(Context ctx) {
        if (!residentWanted) return;
        String yaml = lastProfileYaml;
        MihomoCore.INSTANCE.startResident(ctx, yaml != null ? yaml : MINIMAL_YAML);
    }

    // Restarts the resident core only when nothing currently owns it.
    private static void resumeIfIdleTask(Context ctx) {
        // If an owner other than NONE holds the core, nothing is restarted and the core is left to
        // that owner.
        if (residentWanted && MihomoCore.INSTANCE.getOwner() == MihomoCore.Owner.NONE) {
            String yaml = lastProfileYaml;
            MihomoCore.INSTANCE.startResident(ctx, yaml != null ? yaml : MINIMAL_YAML);
        }
    }
}
