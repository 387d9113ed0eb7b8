/*
 * Keeps one core running for at most one owner, resident or VPN, and records every start attempt.
 * startResident, startVpn and reloadVpn all go through launch. launch stops any running core,
 * counts the attempt and starts the new profile. On success it records owner, generation,
 * fingerprint and profile, and stop clears them. A VPN intent blocks resident starts from
 * markVpnIntent until startVpn or clearVpnIntent.
 */
package com.renlavex.singbox_flutter

import android.content.Context
import android.util.Log
import com.renlavex.core.mihomobox.DelayListener
import com.renlavex.core.mihomobox.Mihomobox
import org.yaml.snakeyaml.Yaml

/**
 * Owner of the one mihomo core of this process, over the [Mihomobox] binding. State changes are
 * serialized (calls come from binder threads and from [CoreHost]'s worker), and each change of
 * what [coreInfo] reports is published through [CoreHost.publish].
 */
object MihomoCore {
    private const val TAG = "MihomoCore"

    /** The profile's selector group, in which [switchProxy] selects. */
    const val SELECTOR_GROUP = "PROXY"

    /** Where the external controller listens when enabled: loopback only. */
    const val CONTROLLER_ADDRESS = "127.0.0.1:9090"

    enum class Owner { NONE, RESIDENT, VPN }

    enum class SelectResult { OK, FAILED }

    /**
     * Volatile so that isRunning and other readers outside the monitor see the latest owner.
     */
    @Volatile
    var owner = Owner.NONE
        private set

    /** The core's answer to the last [version] call. */
    @Volatile
    var cachedVersion: String? = null
        private set

    /**
     * gen counts only successful starts, while attempt counts every launch, so attempt minus gen
     * is the number of failed starts: one success and one failure give attempt 2 and gen 1.
     */
    private var gen = 0
    private var attempt = 0
    /**
     * fp is the hash of the running profile and is null while no core runs. attemptFp is the hash
     * of the last profile tried and is kept after a failure. reason holds the last failure or stop
     * text and is empty after a success.
     */
    private var fp: String? = null
    private var attemptFp: String? = null
    private var reason = ""

    /** The profile that the core last ran: the VPN starts from it. */
    private var profile: String? = null

    /** The TUN descriptor that the VPN's profile runs on. */
    private var tunFd = -1

    /** Set by [markVpnIntent] until the VPN takes the core or [clearVpnIntent]: resident starts wait. */
    private var vpnIntent = false

    @Synchronized
    fun startResident(ctx: Context, yaml: String) {
        // Returns without launching or publishing, so no attempt is counted while the VPN holds
        // the core or is about to.
        if (owner == Owner.VPN || vpnIntent) {
            Log.i(TAG, "resident start skipped: the core is held for the VPN")
            return
        }
        launch(ctx, Owner.RESIDENT, yaml)
    }

    @Synchronized
    fun stopResident(reason: String?) {
        if (owner == Owner.RESIDENT) stop(reason)
    }

    /** Takes the core for the VPN: the profile last run, with tun enabled on [fd]. Throws on failure. */
    @Synchronized
    fun startVpn(ctx: Context, fd: Int) {
        // The intent is cleared even if the launch below fails, so a failed VPN start does not
        // leave resident starts blocked.
        vpnIntent = false
        tunFd = fd
        // profile is set only by a successful launch, so this is the last profile that ran,
        // without tun settings. MINIMAL_YAML is used when none has run.
        launch(ctx, Owner.VPN, profile ?: CoreHost.MINIMAL_YAML)?.let { throw IllegalStateException(it) }
    }

    @Synchronized
    fun stopVpn() {
        if (owner == Owner.VPN) stop(null)
    }

    /** Restarts the VPN's core with [profile] on the same TUN and selects [selectedProxyName] again. */
    @Synchronized
    fun reloadVpn(profile: String, selectedProxyName: String): SelectResult {
        // No Context is passed, so the home directory stays as the last start set it. A failed
        // launch has already stopped the old core.
        if (owner != Owner.VPN || launch(null, Owner.VPN, profile) != null) return SelectResult.FAILED
        // An empty name means there is no selection to restore.
        return if (selectedProxyName.isEmpty()) SelectResult.OK else switchProxy(selectedProxyName)
    }

    @Synchronized
    fun markVpnIntent() {
        vpnIntent = true
        // This nests on the same monitor, which is reentrant. The stop reason then shows in
        // coreInfo.
        stopResident("vpn intent")
    }

    @Synchronized
    fun clearVpnIntent() {
        vpnIntent = false
    }

    @Synchronized
    fun coreInfo(): Map<String, Any?> = mapOf(
        "owner" to owner.name, "gen" to gen, "ready" to isRunning(), "fp" to fp,
        "attempt" to attempt, "attemptFp" to attemptFp, "reason" to reason,
    )

    fun isRunning(): Boolean = owner != Owner.NONE

    /**
     * Not synchronized, and every call overwrites cachedVersion.
     */
    fun version(): String = Mihomobox.version().also { cachedVersion = it }

    fun groupNow(group: String): String? = Mihomobox.groupNow(group)

    @Synchronized
    fun switchProxy(name: String): SelectResult = try {
        Mihomobox.switchProxy(SELECTOR_GROUP, name)
        SelectResult.OK
    } catch (e: Throwable) {
        Log.w(TAG, "switchProxy failed: " + LogRedact.INSTANCE.redact(e.toString()))
        SelectResult.FAILED
    }

    /**
     * Not synchronized. true only means Mihomobox accepted the request without throwing.
     */
    fun proxyDelayAsync(requestId: Long, name: String, url: String, timeoutMs: Long, listener: DelayListener): Boolean =
        try {
            Mihomobox.proxyDelayAsync(requestId, name, url, timeoutMs, listener)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "proxyDelayAsync failed: " + LogRedact.INSTANCE.redact(e.toString()))
            false
        }

    /** Null on success, else the error text. */
    fun setController(enabled: Boolean): String? = try {
        // An empty address turns the controller off.
        Mihomobox.setController(if (enabled) CONTROLLER_ADDRESS else "")
        null
    } catch (e: Throwable) {
        e.message ?: e.toString()
    }

    /** Starts the core for [newOwner]: null on success, else why it failed. */
    private fun launch(ctx: Context?, newOwner: Owner, yaml: String): String? {
        // Any running core is stopped first, so even a failed start leaves no core running.
        if (isRunning()) Mihomobox.stop()
        // attemptFp is set before the try, so it stays the hash of a profile that then fails.
        attempt++
        attemptFp = CoreService.sha256Hex(yaml.toByteArray())
        return try {
            ctx?.let { Mihomobox.setHomeDir(it.filesDir.absolutePath) }
            // Only the VPN owner gets the tun section. A profile that is not a mapping throws from
            // withTun and takes the failure path.
            Mihomobox.start(if (newOwner == Owner.VPN) withTun(yaml) else yaml)
            owner = newOwner
            gen++
            fp = attemptFp
            reason = ""
            // The plain profile is stored, not the tun-patched one, so the next VPN start patches
            // it again with the current tunFd.
            profile = yaml
            null
        } catch (e: Throwable) {
            owner = Owner.NONE
            fp = null
            reason = e.message ?: e.toString()
            Log.w(TAG, "core start failed: " + LogRedact.INSTANCE.redact(reason))
            reason
        } finally {
            // Publishes on both paths, after the fields are set.
            CoreHost.INSTANCE.publish()
        }
    }

    /**
     * Callers hold the monitor and have already checked the owner.
     */
    private fun stop(why: String?) {
        Mihomobox.stop()
        owner = Owner.NONE
        fp = null
        // A null reason clears the field to empty.
        reason = why ?: ""
        CoreHost.INSTANCE.publish()
    }

    @Suppress("UNCHECKED_CAST")
    private fun withTun(yaml: String): String {
        val root = Yaml().load<Any?>(yaml) as? MutableMap<String, Any?>
            ?: throw IllegalArgumentException("profile is not a YAML mapping")
        val tun = root["tun"] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { root["tun"] = it }
        tun["enable"] = true
        tun["file-descriptor"] = tunFd
        return Yaml().dump(root)
    }
}
