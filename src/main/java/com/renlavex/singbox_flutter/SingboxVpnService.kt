/*
 * Runs the VPN as a foreground service. onStartCommand reports connecting, establishes the TUN,
 * registers itself as the core's socket protector and starts the core on the TUN. It then reports
 * connected and starts a one-second stats ticker on the main looper. Any failure reports the error
 * and stops the service, and onDestroy undoes the steps in reverse before handing the core back to
 * CoreHost.
 */
package com.renlavex.singbox_flutter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.renlavex.core.mihomobox.Mihomobox
import com.renlavex.core.mihomobox.SocketProtector

/**
 * The VPN, in the :core process beside [CoreService]: establishes the TUN, hands the core to it
 * through [MihomoCore] and reports status, stats and errors to clients through [CoreHub]. When it
 * stops, [CoreHost] brings the resident core back.
 */
class SingboxVpnService : VpnService(), SocketProtector {
    companion object {
        private const val TAG = "SingboxVpnService"
        const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "vpn"

        /** True from onCreate until onDestroy. */
        @Volatile
        var instanceAlive = false
            private set
    }

    private val handler = Handler(Looper.getMainLooper())
    private var tun: ParcelFileDescriptor? = null
    private var connectedAt = 0L

    /** Once a second while connected: stats to clients and, unless turned off, to the notification. */
    private val ticker = object : Runnable {
        override fun run() {
            val up = Mihomobox.uploadSpeed()
            val down = Mihomobox.downloadSpeed()
            CoreHub.stats(up, down, Mihomobox.totalUpload(), Mihomobox.totalDownload(),
                ((SystemClock.elapsedRealtime() - connectedAt) / 1000).toInt())
            // A null setting counts as enabled, so only an explicit false hides the speeds.
            if (CoreHub.noticeEnabled != false) notify("↑ $up B/s  ↓ $down B/s")
            // Reposts itself until onDestroy removes it.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instanceAlive = true
        // The channel must exist before notice builds a notification for it.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CoreHub.status(CoreHub.STATUS_CONNECTING)
        try {
            // Shown before the slow steps, as a foreground start requires. notify later updates
            // this same notification through the shared id.
            startForeground(NOTIFICATION_ID, notice(CoreHub.STATUS_CONNECTING))
            // establish returns null when the user has not granted VPN permission. The zero-length
            // route sends all IPv4 traffic into the TUN.
            val fd = Builder().addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).establish()
                ?: error("VPN not prepared")
            tun = fd
            // Set before the core starts so the core can have its own sockets exempted from the
            // tunnel through protect.
            Mihomobox.setSocketProtect(this)
            MihomoCore.startVpn(this, fd.fd)
        } catch (e: Throwable) {
            Log.e(TAG, "VPN start failed: " + LogRedact.INSTANCE.redact(e.toString()))
            CoreHub.error(e.message ?: e.toString())
            // onDestroy then closes the TUN if it was established. START_NOT_STICKY keeps the
            // system from restarting the failed service.
            stopSelf()
            return START_NOT_STICKY
        }
        connectedAt = SystemClock.elapsedRealtime()
        CoreHub.status(CoreHub.STATUS_CONNECTED)
        notify(CoreHub.STATUS_CONNECTED)
        handler.postDelayed(ticker, 1000)
        return START_STICKY
    }

    /**
     * VpnService.protect takes an int descriptor, so the core's long is narrowed.
     */
    override fun protect(fd: Long): Boolean = protect(fd.toInt())

    override fun onDestroy() {
        // The ticker stops first so no stats follow the disconnected status. The core stops before
        // the TUN it uses is closed.
        handler.removeCallbacks(ticker)
        MihomoCore.stopVpn()
        tun?.close()
        tun = null
        CoreHub.status(CoreHub.STATUS_DISCONNECTED)
        instanceAlive = false
        // Runs last, after the VPN state is torn down, so CoreHost can bring the resident core
        // back.
        CoreHost.INSTANCE.onVpnReleased(this)
        super.onDestroy()
    }

    private fun notice(text: String): Notification = Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("VPN").setContentText(text)
        .setOngoing(true).build()

    private fun notify(text: String) =
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notice(text))
}
