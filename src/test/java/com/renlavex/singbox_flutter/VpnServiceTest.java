/*
 * Robolectric tests that run SingboxVpnService through a ServiceController and watch it only
 * through TestClient, which is bound to the core service and waits for JSON events matching a
 * predicate. Each test begins with VPN permission granted and a started client. Teardown destroys
 * the VPN only if an instance is still alive. The tests cover the CONNECTING to CONNECTED
 * sequence, stats driven by advancing the main looper, the text of notification id 1, reloading
 * the profile with patchTunMode, core ownership passing between VPN and RESIDENT, and the path
 * where the start fails.
 */
package com.renlavex.singbox_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    private TestClient client;
    private ServiceController<SingboxVpnService> vpn;

    @Before
    public void start() throws Exception {
        // aStartThatFailsSendsTheErrorAndStops overrides this with a non-null Intent, which makes
        // the builder shadow's establish() give no device.
        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
        client = TestClient.started(TestClient.bind());
    }

    @After
    public void stop() {
        // A test that destroyed the service itself, or whose start failed and stopped the service,
        // leaves no live instance, so teardown skips it.
        if (SingboxVpnService.Companion.getInstanceAlive()) vpn.destroy();
    }

    private void startVpn() throws Exception {
        // Flags 0 and start id 1 imitate a single system start after create(); waiting for
        // CONNECTED lets callers act on a running VPN.
        vpn = Robolectric.buildService(SingboxVpnService.class).create().startCommand(0, 1);
        client.awaitEvent(TestClient.status(CoreHub.STATUS_CONNECTED));
    }

    private static void tick() {
        // Moves the paused main looper's clock forward one second and runs whatever falls due,
        // which gives one stats tick; connectionTime reads 1 after one call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static String noticeText() {
        // getNotification gives null when nothing is posted under id 1, so calling this before the
        // service posts its notice throws.
        Notification notice = shadowOf(notifications()).getNotification(1);
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startConnectsOnTheTunAndSendsStatsToForegroundClientsOnly() throws Exception {
        // A second client on the same service that declares itself background, so it should get no
        // live stats.
        TestClient background = new TestClient(client.service, false);
        background.send("setClientForeground", "{\"foreground\":false}");
        // Turns on stats in the notice; setNoticeEnabledFalseKeepsStatsOffTheNotification covers
        // the opposite case.
        client.send("setNoticeEnabled", "{\"enabled\":true}");
        vpn = Robolectric.buildService(SingboxVpnService.class).create().startCommand(0, 1);
        client.awaitEvent(TestClient.status(CoreHub.STATUS_CONNECTING));
        // Between CONNECTING and CONNECTED, the core reports itself ready under owner VPN.
        JSONObject core = client.awaitEvent(e -> "VPN".equals(e.optString("owner")));
        assertTrue(core.getBoolean("ready"));
        client.awaitEvent(TestClient.status(CoreHub.STATUS_CONNECTED));
        assertEquals(CoreHub.STATUS_CONNECTED, client.service.getState().getString("vpnStatus"));

        tick();
        JSONObject stats = client.awaitEvent(e -> e.optString("type").equals("stats"));
        assertEquals(0L, stats.getLong("totalUpload"));
        assertEquals(1, stats.getInt("connectionTime"));
        assertTrue(noticeText().contains("B/s"));
        // Before resync's replay, the background client has had no live stats.
        background.send("resync", null);
        // Takes whichever comes first, a stats event or the resync marker. The check passes only
        // if the marker came first, which shows no stats were waiting for the background client.
        assertTrue(background.awaitEvent(e -> e.optString("type").equals("stats") || e.optBoolean("resync"))
                .optBoolean("resync"));
    }

    @Test
    public void registerWhileConnectedReplaysCoreStatusAndStats() throws Exception {
        startVpn();
        tick();
        client.awaitEvent(e -> e.optString("type").equals("stats"));
        TestClient late = new TestClient(client.service, false);
        // awaitEvent(e -> true) takes the next event of any kind, so these three lines check the
        // replay order: core status, then VPN status, then stats.
        assertEquals("coreStatus", late.awaitEvent(e -> true).getString("type"));
        assertEquals(CoreHub.STATUS_CONNECTED, late.awaitEvent(e -> true).getString("status"));
        assertEquals("stats", late.awaitEvent(e -> true).getString("type"));
    }

    @Test
    public void setNoticeEnabledFalseKeepsStatsOffTheNotification() throws Exception {
        client.send("setNoticeEnabled", "{\"enabled\":false}");
        startVpn();
        tick();
        client.awaitEvent(e -> e.optString("type").equals("stats"));
        // With the notice off, the notice text stays the plain status string even after a stats
        // tick.
        assertEquals(CoreHub.STATUS_CONNECTED, noticeText());
    }

    @Test
    public void patchTunModeReloadsTheVpnsProfileAndSelectsTheProxyAgain() throws Exception {
        String profile = TestClient.profile(1);
        long id = TestClient.nextId();
        client.sendBody(id, "patchTunMode", profile, TestClient.sha256(profile), null);
        // With no VPN running there is nothing to reload, so the reply is false.
        assertEquals(false, client.reply(id).get("v"));

        startVpn();
        // awaitCore(before) waits for a core start counted after this point, not for an earlier
        // one.
        int before = client.attempts();
        id = TestClient.nextId();
        client.sendBody(id, "patchTunMode", profile, TestClient.sha256(profile), "{\"selectedProxyName\":\"b\"}");
        assertEquals(true, client.reply(id).get("v"));
        JSONObject core = client.awaitCore(before);
        assertEquals("VPN", core.getString("owner"));
        assertEquals(TestClient.sha256(profile), core.getString("fp"));
        // "b" after the reload shows that the selection sent with the patch was applied again on
        // the new core.
        assertEquals("b", client.call("groupNow", "{\"group\":\"" + MihomoCore.SELECTOR_GROUP + "\"}").get("v"));
    }

    @Test
    public void stopDisconnectsAndBringsTheResidentBack() throws Exception {
        startVpn();
        vpn.destroy();
        client.awaitEvent(TestClient.status(CoreHub.STATUS_DISCONNECTED));
        assertFalse(SingboxVpnService.Companion.getInstanceAlive());
        // Once the VPN is gone, core ownership returns to RESIDENT.
        client.awaitEvent(e -> "RESIDENT".equals(e.optString("owner")));
    }

    @Test
    public void aStartThatFailsSendsTheErrorAndStops() throws Exception {
        // A non-null prepare result means the user has not allowed the VPN.
        ShadowVpnService.setPrepareResult(new Intent());
        vpn = Robolectric.buildService(SingboxVpnService.class).create().startCommand(0, 1);
        JSONObject error = client.awaitEvent(e -> e.optString("type").equals("error"));
        assertEquals("VPN not prepared", error.getString("message"));
        // The failed start ends with the service stopping itself, not with the system stopping it.
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
    }

    @Test
    public void coreServiceCancelsAStaleVpnNotificationOnlyWhenNoVpnIsAlive() {
        Context app = RuntimeEnvironment.getApplication();
        Notification notice = new Notification.Builder(app, "vpn").build();
        notifications().notify(1, notice);
        // With no VPN alive, binding the core service removes the leftover notice under id 1.
        TestClient.bind();
        assertNull(shadowOf(notifications()).getNotification(1));

        // Created but not started, which is enough for an instance to count as alive, so the
        // notice is kept.
        vpn = Robolectric.buildService(SingboxVpnService.class).create();
        notifications().notify(1, notice);
        TestClient.bind();
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }
}
