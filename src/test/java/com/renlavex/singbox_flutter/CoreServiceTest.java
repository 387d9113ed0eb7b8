/*
 * Drives CoreService through its binder interface under Robolectric, using TestClient to send
 * verbs and wait for the replies and coreStatus events they cause. MihomoCore is one object for
 * the whole process, so its counters and owner carry over from test to test. Tests therefore
 * compare against attempt numbers read before an action rather than fixed values, and setup resets
 * the core to a resident start of the minimal profile.
 */
package com.renlavex.singbox_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    private ServiceController<CoreService> controller;
    private TestClient client;

    @Before
    public void start() throws Exception {
        controller = TestClient.bind();
        client = TestClient.started(controller);
    }

    @Test
    public void initCoreStartsTheResidentCoreAndGetStateReportsIt() throws Exception {
        Bundle state = client.service.getState();
        assertEquals("RESIDENT", state.getString("owner"));
        assertTrue(state.getBoolean("ready"));
        assertEquals(TestClient.sha256(CoreHost.MINIMAL_YAML), state.getString("fp"));
        // Both hashes match because the last attempt succeeded, and reason is empty after a
        // success.
        assertEquals(state.getString("fp"), state.getString("attemptFp"));
        assertEquals("", state.getString("reason"));
        assertEquals(CoreHub.STATUS_DISCONNECTED, state.getString("vpnStatus"));
    }

    @Test
    public void applyResidentProfileRestartsWithAMatchingBodyAndDropsAMismatch() throws Exception {
        String profile = TestClient.profile(1);
        int before = client.attempts();
        // The sha256 does not match the body, so the service drops it and no attempt is counted.
        client.sendBody(0, "applyResidentProfile", profile, TestClient.sha256("other"), null);
        assertEquals(before, client.attempts());

        client.applyProfile(profile);
        JSONObject core = client.awaitCore(before);
        assertEquals("RESIDENT", core.getString("owner"));
        assertEquals(TestClient.sha256(profile), core.getString("fp"));
        // Only the matching body starts the core: exactly one attempt more than before.
        assertEquals(before + 1, core.getInt("attempt"));
    }

    @Test
    public void anInvalidProfileLeavesTheCoreNotReadyWithItsReason() throws Exception {
        int before = client.attempts();
        client.applyProfile("just a line of text");
        JSONObject core = client.awaitCore(before);
        // A failed start leaves no owner or fingerprint, but attemptFp still names the rejected
        // text and reason keeps the core's error.
        assertEquals("NONE", core.getString("owner"));
        assertFalse(core.getBoolean("ready"));
        assertTrue(core.isNull("fp"));
        assertEquals(TestClient.sha256("just a line of text"), core.getString("attemptFp"));
        assertTrue(core.getString("reason").contains("YAML mapping"));
    }

    @Test
    public void clearResidentProfileGoesBackToTheMinimalProfile() throws Exception {
        int before = client.attempts();
        client.applyProfile(TestClient.profile(1));
        client.send("clearResidentProfile", null);
        // Two starts follow, the profile and then the minimal one. With before at 3 they are
        // attempts 4 and 5, and awaitCore(4) waits for the fifth.
        JSONObject core = client.awaitCore(before + 1);
        assertEquals(TestClient.sha256(CoreHost.MINIMAL_YAML), core.getString("fp"));
    }

    @Test
    public void shutdownResidentIsTakenFromTheLatestClientOnly() throws Exception {
        // Registering a second client makes it the latest, so the first client's shutdown that
        // follows is ignored.
        TestClient latest = new TestClient(client.service, false);
        client.send("shutdownResident", null);
        // Had the stale client's shutdown run, the clear below would find no resident wanted.
        int before = client.attempts();
        latest.send("clearResidentProfile", null);
        assertEquals("RESIDENT", latest.awaitCore(before).getString("owner"));

        latest.send("shutdownResident", null);
        latest.awaitEvent(e -> "NONE".equals(e.optString("owner")));
        // Only the latest client's shutdown clears the wish for a resident core.
        assertFalse(CoreHost.INSTANCE.getResidentWanted());
    }

    @Test
    public void getVersionAnswersTheCoresVersionAndGetStateKeepsIt() throws Exception {
        // getState reports MihomoCore's cached answer, so it must equal the reply.
        Object version = client.call("getVersion", null).get("v");
        assertTrue(version.toString().contains("stand-in"));
        assertEquals(version, client.service.getState().getString("version"));
    }

    @Test
    public void groupNowAndSwitchProxySelectInTheProfilesGroup() throws Exception {
        int before = client.attempts();
        client.applyProfile(TestClient.profile(1));
        client.awaitCore(before);
        String group = "{\"group\":\"" + MihomoCore.SELECTOR_GROUP + "\"}";
        // The select group starts on its first proxy, a. A request without a group is answered
        // with null.
        assertEquals("a", client.call("groupNow", group).get("v"));
        assertEquals(JSONObject.NULL, client.call("groupNow", "{}").get("v"));

        // true and false come from SelectResult: an unknown proxy or a missing name fails.
        assertEquals(true, client.call("switchProxy", "{\"name\":\"b\"}").get("v"));
        assertEquals("b", client.call("groupNow", group).get("v"));
        assertEquals(false, client.call("switchProxy", "{\"name\":\"nowhere\"}").get("v"));
        assertEquals(false, client.call("switchProxy", "{}").get("v"));
    }

    @Test
    public void testDelayMeasuresTheProxyAndAnswersFailures() throws Exception {
        // A loopback socket on a free port gives proxy a something to connect to.
        try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            int before = client.attempts();
            client.applyProfile(TestClient.profile(proxy.getLocalPort()));
            client.awaitCore(before);
            long delay = client.call("testDelay", "{\"name\":\"a\",\"timeoutMs\":5000}").getLong("v");
            assertTrue(delay >= 0);
        }
        // Both failures are read as numbers from v: first a missing name, then a stopped core.
        assertEquals(-1L, client.call("testDelay", "{}").getLong("v"));

        client.send("shutdownResident", null);
        client.awaitEvent(e -> "NONE".equals(e.optString("owner")));
        assertEquals(CoreService.DELAY_CORE_UNAVAILABLE,
                client.call("testDelay", "{\"name\":\"a\"}").getLong("v"));
    }

    @Test
    public void setExternalControllerOpensAndClosesTheControllerPort() throws Exception {
        // Host and port come from the same constant the core is given.
        String[] address = MihomoCore.CONTROLLER_ADDRESS.split(":");
        InetSocketAddress controllerAddress = new InetSocketAddress(address[0], Integer.parseInt(address[1]));

        JSONObject on = client.call("setExternalController", "{\"enabled\":true}");
        assertTrue(on.getBoolean("ok"));
        assertTrue(on.isNull("error"));
        // The connect succeeds only while the controller listens.
        try (Socket socket = new Socket()) {
            socket.connect(controllerAddress, 2000);
        }

        assertTrue(client.call("setExternalController", "{\"enabled\":false}").getBoolean("ok"));
        // Binding the address here works only if disabling freed it. While the address is held,
        // enabling must fail with setController's error text.
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(controllerAddress);
            JSONObject refused = client.call("setExternalController", "{\"enabled\":true}");
            assertFalse(refused.getBoolean("ok"));
            assertFalse(refused.getString("error").isEmpty());
        }
    }

    @Test
    public void markVpnIntentStopsTheResidentAndHoldsOffStarts() throws Exception {
        client.send("markVpnIntent", null);
        JSONObject stopped = client.awaitEvent(e -> "NONE".equals(e.optString("owner")));
        assertEquals("vpn intent", stopped.getString("reason"));

        int before = client.attempts();
        client.send("initCore", null);
        // startResident returns without launching while the intent is set, so no event with a
        // higher attempt arrives within a second.
        assertNull(client.pollEvent(e -> e.optInt("attempt") > before, 1));
    }

    @Test
    public void clearVpnIntentWithResumeBringsTheResidentBack() throws Exception {
        client.send("markVpnIntent", null);
        client.awaitEvent(e -> "NONE".equals(e.optString("owner")));
        int before = client.attempts();
        // resume asks for the resident core back once the intent is cleared.
        client.send("clearVpnIntent", "{\"resume\":true}");
        assertEquals("RESIDENT", client.awaitCore(before).getString("owner"));
    }

    @Test
    public void registerReplaysTheCoreAndResyncReplaysMarkedSnapshots() throws Exception {
        // A newly registered client gets the current coreStatus without asking for it.
        TestClient late = new TestClient(client.service, false);
        JSONObject replay = late.awaitEvent(e -> true);
        assertEquals("coreStatus", replay.getString("type"));
        assertEquals("RESIDENT", replay.getString("owner"));

        // resync replays the core status and then the VPN status, each flagged resync. The second
        // wait only passes if the core status came first.
        late.send("resync", null);
        JSONObject core = late.awaitEvent(e -> e.optBoolean("resync"));
        assertEquals("coreStatus", core.getString("type"));
        JSONObject status = late.awaitEvent(e -> e.optBoolean("resync"));
        assertEquals(CoreHub.STATUS_DISCONNECTED, status.getString("status"));
    }

    @Test
    public void anUnknownVerbIsAnsweredWithItsFailureValue() throws Exception {
        // An unknown verb still gets a reply, with null as v.
        assertEquals(JSONObject.NULL, client.call("noSuchVerb", null).get("v"));
    }

    @Test
    public void lastUnbindShutsTheResidentDown() throws Exception {
        // Unbinding the only bound client stops the resident core.
        controller.unbind();
        client.awaitEvent(e -> "NONE".equals(e.optString("owner")));
        assertFalse(MihomoCore.INSTANCE.isRunning());
    }

    @Test
    public void aClientInAnotherProcessReachesEveryCallThroughTheProxies() throws Exception {
        // Wrapping the binder in Stub.Proxy sends every call through a Parcel, as from another
        // process. The remote client also makes the service see a Proxy for its callback.
        ICoreService remoteService = new ICoreService.Stub.Proxy(controller.get().onBind(null));
        TestClient remote = new TestClient(remoteService, true);
        assertEquals("coreStatus", remote.awaitEvent(e -> true).getString("type"));
        assertEquals("RESIDENT", remoteService.getState().getString("owner"));
        assertTrue(remote.call("getVersion", null).getString("v").contains("stand-in"));

        // After unregistering, the remote resync must reach nobody. The local client's resync is
        // sent after it and awaited, and only then is the remote queue checked without waiting.
        remoteService.unregisterCallback(remote);
        remote.send("resync", null);
        client.send("resync", null);
        client.awaitEvent(e -> e.optBoolean("resync"));
        assertNull(remote.pollEvent(e -> true, 0));
    }
}
