/*
 * Acts as an ICoreService callback for the tests: each onEvent is parsed into events, and each
 * onResult into replies, wrapped with its id. call takes a fresh id from a shared counter, then
 * takes replies off the queue until that id appears. Event waits skip events that do not match
 * until a deadline. started builds the usual fixture: bind, clear the intent, shut down, start the
 * resident core with the minimal profile and empty the event queue.
 */
package com.renlavex.singbox_flutter;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A client of CoreService: keeps the events and replies that come back to its callback. */
final class TestClient extends ICoreCallback.Stub {
    /**
     * Static so ids stay unique across every client and test in the process. It starts at 1
     * because 0 is used for verbs without a reply.
     */
    private static final AtomicLong ids = new AtomicLong(1);

    final ICoreService service;
    /**
     * Filled from binder threads and read by the test thread, hence blocking queues.
     */
    final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    /** Set: the service finds no local object and reaches this callback through its Proxy. */
    private final boolean remote;

    TestClient(ICoreService service, boolean remote) throws Exception {
        this.service = service;
        this.remote = remote;
        // Registered at once, so a client built after the core started receives the replayed
        // coreStatus.
        service.registerCallback(this);
    }

    /** Binds a new CoreService, as the app does. */
    static ServiceController<CoreService> bind() {
        return Robolectric.buildService(CoreService.class, new Intent()).create();
    }

    /** A new client that has (re)started the resident core with the minimal profile. */
    static TestClient started(ServiceController<CoreService> controller) throws Exception {
        TestClient client = new TestClient(
                ICoreService.Stub.asInterface(controller.get().onBind(new Intent())), false);
        // Clearing the intent and shutting down first makes initCore start a fresh core, whatever
        // earlier tests left behind.
        client.send("clearVpnIntent", null);
        client.send("shutdownResident", null);
        int before = client.attempts();
        client.send("initCore", null);
        client.awaitCore(before);
        // Drops this setup's events so each test sees only its own.
        client.events.clear();
        return client;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Returning null makes binder lookups treat this callback as foreign, so the service
        // reaches it through ICoreCallback's Proxy.
        return remote ? null : super.queryLocalInterface(descriptor);
    }

    @Override
    public void onEvent(String event) {
        events.add(json(event));
    }

    @Override
    public void onResult(long id, String bodyJson) {
        // bodyJson is embedded as it is, so it must itself be valid JSON for the reply to parse.
        replies.add(json("{\"id\":" + id + ",\"body\":" + bodyJson + "}"));
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Any malformed payload fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** A verb that gets no reply. */
    void send(String method, String argsJson) {
        service.invoke(this, 0, method, argsJson, null);
    }

    /** A verb with a body, sent as the app sends a profile: the text and its sha256. */
    void sendBody(long id, String method, String text, String sha256, String argsJson) throws Exception {
        File file = File.createTempFile("body", ".yaml");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // sha256 is added to whatever args were given, and a mismatch makes the service drop the
        // body.
        JSONObject args = new JSONObject(argsJson == null ? "{}" : argsJson).put("sha256", sha256);
        service.invoke(this, id, method, args.toString(),
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    void applyProfile(String text) throws Exception {
        sendBody(0, "applyResidentProfile", text, sha256(text), null);
    }

    /** Sends a verb and waits for its reply. */
    JSONObject call(String method, String argsJson) throws Exception {
        long id = ids.getAndIncrement();
        service.invoke(this, id, method, argsJson, null);
        return reply(id);
    }

    /**
     * Replies to other ids are discarded while searching. Each wait lasts up to ten seconds, so a
     * missing reply fails after ten quiet seconds.
     */
    JSONObject reply(long id) throws Exception {
        while (true) {
            JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply to call " + id, reply);
            if (reply.getLong("id") == id) return reply.getJSONObject("body");
        }
    }

    static long nextId() {
        return ids.getAndIncrement();
    }

    /**
     * attempt counts every start tried, successful or not, so it marks a point to wait beyond.
     */
    int attempts() throws Exception {
        return service.getState().getInt("attempt");
    }

    /** The coreStatus event that ends the first core start after [attemptsBefore] attempts. */
    JSONObject awaitCore(int attemptsBefore) throws Exception {
        // For example, attemptsBefore 4 skips events at attempt 4 or below and returns the first
        // coreStatus at 5 or more.
        return awaitEvent(e -> e.optString("type").equals("coreStatus") && e.optInt("attempt") > attemptsBefore);
    }

    JSONObject awaitEvent(Predicate<JSONObject> wanted) throws Exception {
        JSONObject event = pollEvent(wanted, 10);
        assertNotNull("event did not come", event);
        return event;
    }

    /** The first event that matches, skipping the others, or null after [seconds]. */
    JSONObject pollEvent(Predicate<JSONObject> wanted, long seconds) throws Exception {
        // One deadline covers the whole search, so skipped events do not extend it. With seconds
        // at 0, only events already queued are checked.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        JSONObject event;
        do {
            event = events.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
        } while (event != null && !wanted.test(event));
        return event;
    }

    static Predicate<JSONObject> status(String status) {
        return e -> e.optString("type").equals("statusChanged") && e.optString("status").equals(status);
    }

    static String sha256(String text) throws Exception {
        // Hashes the same way MihomoCore hashes a profile, so the results match fp and attemptFp.
        return CoreService.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A profile whose selector group holds proxy a (at port) and proxy b. */
    static String profile(int port) {
        // Both proxies point at the same loopback port, and the single MATCH rule sends all
        // traffic to the group.
        String host = java.net.InetAddress.getLoopbackAddress().getHostAddress();
        return "proxies:\n"
                + "  - {name: a, type: socks5, server: " + host + ", port: " + port + "}\n"
                + "  - {name: b, type: socks5, server: " + host + ", port: " + port + "}\n"
                + "proxy-groups:\n"
                + "  - {name: " + MihomoCore.SELECTOR_GROUP + ", type: select, proxies: [a, b]}\n"
                + "rules:\n"
                + "  - MATCH," + MihomoCore.SELECTOR_GROUP + "\n";
    }
}
