package com.renlavex.singbox_flutter

import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Cache fields and clientFg are touched only on the hub thread. vpnStatus and latestClient are
 * volatile because they are written on the caller's thread.
 */
internal object CoreHub {
    private const val TAG = "CoreHub"

    const val STATUS_DISCONNECTED = "disconnected"
    const val STATUS_CONNECTING = "connecting"
    const val STATUS_CONNECTED = "connected"

    /** Marks events replayed by [resync]. */
    private const val RESYNC_KEY = "resync"

    /** Connection status, updated synchronously by [status]. */
    @Volatile
    var vpnStatus: String = STATUS_DISCONNECTED
        private set

    /**
     * Single-threaded "hub" executor: every cache and client-list mutation, and every
     * [broadcast], runs on this one daemon thread.
     */
    private val hub: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "velox-core-hub").apply { isDaemon = true } }

    /** Last core snapshot, replayed to a (re)connecting client. Seeded by [core]. */
    private var hubCore: JSONObject? = null

    /** Last status as seen on the hub thread. */
    private var hubStatus: String = STATUS_DISCONNECTED

    // Last stats snapshot, replayed only while a connection exists. `disconnected`
    // clears this cache.
    private var hubStats: JSONObject? = null

    @Volatile
    var noticeEnabled: Boolean? = null

    /** Binder of the most recently registered client. */
    @Volatile
    private var latestClient: IBinder? = null

    private val callbacks = object : RemoteCallbackList<ICoreCallback>() {
        override fun onCallbackDied(callback: ICoreCallback?) {
            Log.i(TAG, "client callback died")
            // Route the purge through the hub, like unregister.
            val binder = callback?.asBinder() ?: return
            // Runs on a binder thread. The removal is queued because clientFg is a plain HashMap
            // read and written only on the hub.
            enqueue("died") { clientFg.remove(binder) }
        }
    }

    private fun event(type: String): JSONObject = JSONObject().put("type", type)

    private inline fun JSONObject.data(m: Map<String, Any?>): JSONObject =
        apply { m.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    fun isLatestClient(callback: ICoreCallback): Boolean = latestClient === callback.asBinder()

    fun register(callback: ICoreCallback) {
        val binder = callback.asBinder()
        // Set before queuing, so isLatestClient is true as soon as register returns, ahead of the
        // replay.
        latestClient = binder
        enqueue("register") {
            val registered = callbacks.register(callback)
            if (registered) {
                // New clients start as foreground, so they receive stats until told otherwise.
                clientFg[binder] = true
                val coreEvt = hubCore ?: event("coreStatus").data(MihomoCore.coreInfo())
                send(callback, coreEvt)
                // The replay order is core, then status, then stats. A disconnected client gets
                // only the core event.
                if (hubStatus != STATUS_DISCONNECTED) {
                    send(callback, event("statusChanged").put("status", hubStatus))
                    hubStats?.let { send(callback, it) }
                }
            }
        }
    }

    fun unregister(callback: ICoreCallback) {
        val binder = callback.asBinder()
        // Cleared only if this client is still the latest, so a newer registration is kept.
        if (latestClient == binder) latestClient = null
        enqueue("unregister") {
            callbacks.unregister(callback)
            clientFg.remove(binder)
        }
    }

    // ---- Service-side sources. Each is queued onto [hub], the same thread that clears the caches. ----

    /** Core snapshot: seeds [hubCore] and broadcasts it. */
    fun core(data: Map<String, Any?>) {
        val evt = event("coreStatus").data(data)
        enqueue("core") {
            hubCore = evt
            broadcast(evt)
        }
    }
    fun stats(up: Long, down: Long, totalUp: Long, totalDown: Long, duration: Int) {
        val evt = event("stats").put("uploadSpeed", up).put("downloadSpeed", down)
            .put("totalUpload", totalUp).put("totalDownload", totalDown).put("connectionTime", duration)
        enqueue("stats") {
            hubStats = evt
            broadcast(evt, onlyForeground = true)
        }
    }
    fun error(message: String) {
        val evt = event("error").put("message", message)
        enqueue("error") { broadcast(evt) }
    }

    /** Marks a registered client as foreground or background; background clients
     *  do not receive stats broadcasts. Unknown binders are ignored. */
    fun setForeground(callback: ICoreCallback, foreground: Boolean) {
        val binder = callback.asBinder()
        enqueue("setForeground") {
            if (clientFg.containsKey(binder)) clientFg[binder] = foreground
        }
    }

    /** Foreground flag per registered client binder; touched only on the hub thread. */
    private val clientFg = HashMap<IBinder, Boolean>()

    /** Dispatch one event to every live client: a dead client is skipped silently and a
     *  throwing one is logged, neither stops delivery to the rest. */
    private fun broadcast(event: JSONObject, onlyForeground: Boolean = false) {
        val s = event.toString()
        val n = callbacks.beginBroadcast()
        try {
            for (i in 0 until n) {
                try {
                    val cb = callbacks.getBroadcastItem(i)
                    // A binder missing from clientFg yields null, not false, so it still receives
                    // stats. Only an explicit background flag filters.
                    if (!onlyForeground || clientFg[cb.asBinder()] != false) cb.onEvent(s)
                } catch (e: RemoteException) {
                    // Dead client: skipped silently.
                } catch (e: Throwable) {
                    Log.w(TAG, "broadcast item failed: $e")
                }
            }
        } finally {
            // Every beginBroadcast must be paired with finishBroadcast, or the next beginBroadcast
            // throws IllegalStateException.
            callbacks.finishBroadcast()
        }
    }

    /** Hand one task to the hub. A rejected enqueue and a throwing task are both logged. */
    private fun enqueue(what: String, task: () -> Unit) {
        try {
            hub.execute {
                try {
                    // If the task throws, the error is logged and the hub thread keeps running
                    // later tasks.
                    task()
                } catch (e: Throwable) {
                    Log.w(TAG, "$what failed: $e")
                }
            }
        } catch (e: RejectedExecutionException) {
            // A rejected task is dropped, not run on the caller's thread.
            Log.w(TAG, "$what rejected: $e")
        }
    }

    // ---- Service state transitions ----

    fun status(status: String) {
        // Written at once, so vpnStatus can lead hubStatus and the broadcast of this change.
        vpnStatus = status
        val evt = event("statusChanged").put("status", status)
        enqueue("status") {
            hubStatus = status
            if (status == STATUS_DISCONNECTED) {
                // Dropping stats here keeps a later register or resync from replaying a previous
                // session's numbers.
                hubStats = null
            }
            broadcast(evt)
        }
    }

    /** Replays the current snapshot, marked with [RESYNC_KEY], to a registered client. */
    fun resync(callback: ICoreCallback) {
        val binder = callback.asBinder()
        enqueue("resync") {
            if (clientFg.containsKey(binder)) {
                val coreEvt = hubCore ?: event("coreStatus").data(MihomoCore.coreInfo())
                // Copies are marked so the cached hubCore and hubStats never carry RESYNC_KEY into
                // later replays.
                send(callback, JSONObject(coreEvt.toString()).put(RESYNC_KEY, true))
                // Unlike register, resync sends the status even when disconnected.
                send(callback, event("statusChanged").put("status", hubStatus).put(RESYNC_KEY, true))
                // Disconnected has no stats semantics.
                if (hubStatus != STATUS_DISCONNECTED) hubStats?.let {
                    send(callback, JSONObject(it.toString()).put(RESYNC_KEY, true))
                }
            }
        }
    }

    private fun send(callback: ICoreCallback, evt: JSONObject) {
        try {
            // Only RemoteException is caught here. Any other throwable ends the rest of this
            // replay and is logged by enqueue.
            callback.onEvent(evt.toString())
        } catch (e: RemoteException) {
            Log.w(TAG, "replay: client gone: $e")
        }
    }

    /** Delivers a call result to the client; a zero call id means no reply is expected. */
    fun reply(callback: ICoreCallback, callId: Long, reply: JSONObject) {
        if (callId == 0L) return
        try {
            callback.onResult(callId, reply.toString())
        } catch (e: RemoteException) {
            Log.w(TAG, "reply($callId): client gone: $e")
        } catch (e: Throwable) {
            Log.w(TAG, "reply($callId) failed: $e")
        }
    }
}
