/*
 * Runs a foreground VPN service that brings a WireGuard tunnel up and down through the userspace
 * Go backend, and a loopback HTTP CONNECT proxy whose outgoing sockets bypass the VPN. A start
 * intent, or the saved config after a sticky restart, makes onStartCommand enter the foreground
 * and run connect() on the IO scope, while a disconnect intent runs disconnect(). The live backend
 * and tunnel handles sit in companion fields guarded by stateLock, so connect, disconnect,
 * onDestroy and the companion helpers all serialize on it. onDestroy clears instance before taking
 * the lock, so a connect() still running can see this and take its own tunnel down. A heartbeat
 * loop runs beside the tunnel until disconnect or destroy cancels it.
 */
package com.drarevo.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.drarevo.app.R
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.HeartbeatRequest
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * VpnTunnelService — Foreground VPN service that drives the WireGuard tunnel
 * via the userspace Go backend (GoBackend).
 *
 * Lifecycle:
 *   1. start(context, configText) — starts the service with the config text
 *   2. onStartCommand — parses config, calls GoBackend.setState(UP)
 *   3. disconnect() sets state DOWN and stops the service
 *
 * The service also runs a local HTTP CONNECT proxy on PROXY_PORT whose
 * outgoing sockets are protected from the VPN.
 */
class VpnTunnelService : VpnService() {

    /**
     * Every coroutine here runs on IO; SupervisorJob keeps one failing proxy connection or
     * heartbeat from cancelling its siblings, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Volatile because startProxyServer writes it on an IO thread and onDestroy closes it on the
     * main thread; closing it breaks the blocking accept().
     */
    @Volatile private var proxyServerSocket: ServerSocket? = null
    /**
     * Each new listener takes a token from invalidate(); an accept loop whose token is no longer
     * current stops handing on clients.
     */
    private val proxyGeneration = ProxyListenerGeneration()
    /**
     * Kept so that a repeated start cancels the earlier loop instead of running two.
     */
    private var serviceHeartbeatJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Set here and cleared in onDestroy; the companion protect helpers, forceReconnect and the
        // check in connect() all read it.
        instance = this
        // The proxy starts once per service instance, whether or not a tunnel is up.
        serviceScope.launch { startProxyServer() }
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("VPN_DEBUG", "[VpnTunnelService.onStartCommand] action=${intent?.action} intentNull=${intent == null}")

        // Disconnect runs off the main thread because it waits on stateLock and on backend
        // teardown; NOT_STICKY keeps the system from restarting the service after a user
        // disconnect.
        if (intent?.action == ACTION_DISCONNECT) {
            Log.d("VPN_DEBUG", "[VpnTunnelService.onStartCommand] ACTION_DISCONNECT \u2192 disconnect()")
            serviceScope.launch { disconnect() }
            return START_NOT_STICKY
        }

        // Try intent first, then SharedPreferences as fallback
        val intentConfig = intent?.getStringExtra(EXTRA_CONFIG)
        // With START_STICKY the system may restart the service with a null intent; the saved
        // config then lets the tunnel come back. Prefs are read only when the extra is missing.
        val prefsConfig = if (intentConfig == null) PrefsManager(applicationContext).wgConfig else null

        Log.d("VPN_DEBUG", "[VpnTunnelService.onStartCommand] intentConfig=${intentConfig != null} prefsConfig=${prefsConfig != null}")

        val configText = intentConfig ?: prefsConfig
        if (configText == null) {
            Log.d("VPN_DEBUG", "[VpnTunnelService.onStartCommand] NO CONFIG anywhere \u2192 stopSelf()")
            // Without any config the service stops without ever entering the foreground.
            stopSelf()
            return START_NOT_STICKY
        }

        // The channel must exist before the notification is posted on it.
        createNotificationChannel()
        // Android 14+ requires the foreground service type to be passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // startForeground runs before the isConnecting check, so every accepted start,
            // including one the guard rejects, is answered with a foreground promotion.
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        Log.d("VPN_DEBUG", "[VpnTunnelService.onStartCommand] startForeground done, launching connect()")

        // Guards against a second start while connect() is still running.
        if (isConnecting) {
            Log.w("VPN_DEBUG", "[onStartCommand] isConnecting guard blocked start \u2014 this should not happen in normal operation")
            // A blocked start still returns STICKY; the connect() already in flight decides the
            // outcome.
            return START_STICKY
        }
        // Set on the main thread before the launch, so a second start that arrives before
        // connect() begins is already blocked; connect()'s finally clears it.
        isConnecting = true

        serviceScope.launch { connect(configText) }
        // Each accepted start replaces the heartbeat loop.
        startServiceHeartbeat()
        return START_STICKY
    }

    /**
     * Called when the user removes the task from the recents screen.
     * This is treated as a full, intentional disconnect:
     *   1. The persisted WG config is cleared.
     *   2. The whole process is killed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d("VPN_DEBUG", "[VpnTunnelService.onTaskRemoved] \u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0441\u043c\u0430\u0445\u043d\u0443\u043b\u0438 \u2192 \u043f\u043e\u043b\u043d\u0430\u044f \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430")

        // Cleared before the kill because nothing runs after killProcess; a later sticky restart
        // then finds no saved config and stops itself in onStartCommand.
        PrefsManager(applicationContext).clearWgConfigSync()

        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun connect(configText: String) {
        Log.d("VPN_DEBUG", "[VpnTunnelService.connect] parsing config and calling GoBackend.setState(UP)...")
        try {
            // Parsing happens before the lock is taken, so a malformed config fails without
            // touching the tunnel that is running.
            val config = Config.parse(configText.reader().buffered())
            val backend = GoBackend(this)
            val tunnel = DrarevoTunnel()

            // try/finally so the lock is always released, even if backend.setState throws.
            stateLock.lock()
            try {
                // Tear down any previous backend before bringing up a new one.
                if (activeBackend != null && activeTunnel != null) {
                    try {
                        activeBackend!!.setState(activeTunnel!!, Tunnel.State.DOWN, null)
                        Log.d("VPN_DEBUG", "[connect] Torn down previous backend before creating new one")
                    }
                    catch (e: Exception) { Log.w("VPN_DEBUG", "[connect] Failed to tear down previous backend: ${e.message}") }
                    activeBackend = null
                    activeTunnel  = null
                }

                // Holding stateLock across setState(UP) makes disconnect, forceReconnect and
                // getLastHandshakeAgeMs wait until the tunnel is fully up or has failed.
                backend.setState(tunnel, Tunnel.State.UP, config)
                Log.d("VPN_DEBUG", "[VpnTunnelService.connect] setState(UP) returned, instance=${instance != null}")

                // If the service was destroyed while the backend was coming up,
                // instance is null: take the tunnel down again immediately.
                if (instance == null) {
                    Log.d("VPN_DEBUG", "[VpnTunnelService.connect] zombie-guard fired \u2192 setState(DOWN)")
                    // The handles stay null on this path, so later teardown never touches a tunnel
                    // that is already down.
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                } else {
                    // Persist tunnel handles only on a successful UP
                    activeBackend = backend
                    activeTunnel  = tunnel
                    Log.d("VPN_DEBUG", "[VpnTunnelService.connect] tunnel UP successfully \u2713")
                }
            } finally {
                stateLock.unlock()
            }
        } catch (e: Exception) {
            // Any failure, whether a parse error or a backend exception, is shown to the user and
            // stops the service; the handles were never assigned.
            Log.e("VPN_DEBUG", "[VpnTunnelService.connect] EXCEPTION: ${e.message}", e)
            e.printStackTrace()
            // Toast must be shown on the main thread.
            val errMsg = "VPN error: ${e.message}"
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(applicationContext, errMsg, Toast.LENGTH_LONG).show()
            }
            stopSelf()
        } finally {
            // Always clear the guard so the user can retry after a connection failure
            isConnecting = false
        }
    }

    /**
     * Service-level heartbeat — sends a heartbeat every 10 seconds while the
     * service is active, independent of the UI.
     */
    private fun startServiceHeartbeat() {
        // Cancelling the earlier job keeps one loop across repeated starts.
        serviceHeartbeatJob?.cancel()
        serviceHeartbeatJob = serviceScope.launch {
            val prefs = PrefsManager(applicationContext)
            val app = applicationContext as DrarevoApp
            // The first beat goes out 10 s after start, then at 20 s, 30 s and so on.
            delay(SERVICE_HEARTBEAT_INTERVAL_MS)  // skip first immediate beat
            // The loop ends only when its job is cancelled at a delay, through
            // stopServiceHeartbeat or serviceScope.cancel.
            while (true) {
                // Token and gateway are read on every tick, so changes made after start are picked
                // up; a tick with either one missing sends nothing but still waits.
                val jwt = prefs.jwtToken
                val gwId = prefs.selectedGatewayId
                if (jwt != null && gwId != null) {
                    try {
                        app.api.heartbeat("Bearer $jwt", gwId, HeartbeatRequest(null))
                    } catch (_: Exception) { /* ignored, retried on next tick */ }
                }
                delay(SERVICE_HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun stopServiceHeartbeat() {
        serviceHeartbeatJob?.cancel()
        serviceHeartbeatJob = null
    }

    private suspend fun startProxyServer() {
        while (serviceScope.isActive) {
            // The whole ServerSocket lifecycle is inside the retry loop: a failed bind
            // or accept() error re-opens a fresh ServerSocket after a 2-second back-off.
            try {
                // Backlog of 50, bound only to the loopback address, so only processes on the
                // device can reach port 1080.
                val serverSocket = ServerSocket(PROXY_PORT, 50, InetAddress.getLoopbackAddress())
                // The token is taken only after the bind succeeds, which makes any older
                // listener's token stale.
                val generation = proxyGeneration.invalidate()
                proxyServerSocket = serverSocket
                // Re-check after assignment to close the cancellation race window.
                if (!serviceScope.isActive) { runCatching { serverSocket.close() }; return }
                Log.i("VPN_DEBUG", "[VpnTunnelService.startProxyServer] HTTP proxy (re)started on port $PROXY_PORT")
                while (true) {
                    val client = serverSocket.accept()
                    // A listener invalidated meanwhile (by a newer one or onDestroy) hands nothing on.
                    if (!proxyGeneration.isCurrent(generation)) { runCatching { client.close() }; return }
                    // Each client gets its own coroutine, so a slow target never blocks accept().
                    serviceScope.launch { handleProxyConnection(client) }
                }
            } catch (e: BindException) {
                // A bind failure, such as another listener still holding the port, falls through
                // to the 2-second wait and a new attempt.
                Log.w("VPN_DEBUG", "[VpnTunnelService.startProxyServer] Port $PROXY_PORT already in use \u2014 retry in 2s", e)
                Timber.tag("VPN_DEBUG").w(e, "[startProxyServer] Port $PROXY_PORT bind failed, retrying")
            } catch (e: Exception) {
                Log.w("VPN_DEBUG", "[VpnTunnelService.startProxyServer] HTTP proxy stopped unexpectedly: ${e.message} \u2014 retry in 2s")
                Timber.tag("VPN_DEBUG").w(e, "[startProxyServer] HTTP proxy stopped unexpectedly, retrying")
            }
            // The delay is also a cancellation point: once serviceScope is cancelled it throws,
            // and the retry loop ends.
            delay(2000)
        }
    }

    // Handles one HTTP CONNECT request: reads the raw request header, opens a
    // protected socket to the target and answers "200 Connection established".
    private suspend fun handleProxyConnection(client: Socket) {
        withContext(Dispatchers.IO) {
            var targetSocket: Socket? = null
            try {
                val input = client.getInputStream()
                val output = client.getOutputStream()

                // Read the raw HTTP request header byte by byte until CRLF CRLF
                val headerBuffer = ByteArrayOutputStream()
                // One-byte reads consume nothing past the blank line, so bytes the client sends
                // after its header stay in input for the forward pipe.
                val buf = ByteArray(1)
                var crlfCount = 0
                while (crlfCount < 4) {
                    // If the stream ends before the blank line, nothing is answered; the finally
                    // block closes the client.
                    if (input.read(buf) == -1) return@withContext
                    headerBuffer.write(buf)
                    // Checked after every byte, so the 431 is sent as soon as the header passes
                    // the limit.
                    if (headerBuffer.size() > ProxySafetyRules.MAX_HEADER_BYTES) {
                        output.write("HTTP/1.1 431 Request Header Fields Too Large\r\n\r\n".toByteArray())
                        return@withContext
                    }
                    // crlfCount tracks progress through CR LF CR LF: for "...1.1\r\n\r\n" it steps
                    // 1, 2, 3, 4 and the loop ends; in "\r\nHost" the H resets it to 0, and so
                    // does a CR that arrives at state 1 or 3.
                    crlfCount = when {
                        buf[0].toInt() == 0x0D && (crlfCount == 0 || crlfCount == 2) -> crlfCount + 1
                        buf[0].toInt() == 0x0A && (crlfCount == 1 || crlfCount == 3) -> crlfCount + 1
                        else -> 0
                    }
                }

                val headerStr = headerBuffer.toString("UTF-8")
                val firstLine = headerStr.lines().firstOrNull() ?: return@withContext
                // Expected: "CONNECT host:port HTTP/1.1"
                Log.d("VPN_DEBUG", "[VpnTunnelService.handleProxyConnection] Request: $firstLine")
                if (!firstLine.startsWith("CONNECT ")) {
                    // Return 405 Method Not Allowed for non-CONNECT methods
                    output.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".toByteArray())
                    return@withContext
                }

                // "CONNECT example.com:443 HTTP/1.1" splits into CONNECT, example.com:443 and
                // HTTP/1.1; the second token is the authority.
                val parts   = firstLine.split(" ")
                val target  = parts[1]                // "host:port"
                // A null result from the parser is answered with 400.
                val (host, port) = ProxySafetyRules.parseConnectAuthority(target) ?: run {
                    output.write("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray())
                    return@withContext
                }

                // Connect to target outside the VPN interface (protect so we don't loop)
                val socket = try {
                    // Loopback, private and other local ranges are never proxied to.
                    val address = InetAddress.getByName(host)
                    // The check runs on the resolved address, so a name that resolves to a blocked
                    // address is refused as well; a failed lookup is caught below and answered
                    // with 502.
                    if (DestinationPolicy.isBlocked(address)) {
                        output.write("HTTP/1.1 403 Forbidden\r\n\r\n".toByteArray())
                        return@withContext
                    }
                    // Protected before it connects, so not even its handshake enters the tunnel.
                    Socket().also {
                        // protect() is called before connect(), so the connection's handshake also
                        // goes outside the VPN.
                        if (!protect(it)) {
                            // protect() returned false — the socket will be routed back into the tunnel
                            // if the VPN covers 0.0.0.0/0, which may create a routing loop.
                            Log.w("VPN_DEBUG", "[VpnTunnelService.handleProxyConnection] Could not protect socket for $host \u2014 possible routing loop if VPN is 0.0.0.0/0")
                        }
                        it.connect(InetSocketAddress(address, port))
                    }
                } catch (e: Exception) {
                    Log.w("VPN_DEBUG", "[VpnTunnelService.handleProxyConnection] Cannot connect to $host:$port \u2014 ${e.message}")
                    output.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
                    return@withContext
                }
                // Stored so the finally block closes it after any later failure.
                targetSocket = socket

                // Send the required HTTP CONNECT response
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                output.flush()

                // Now proxy raw bytes in both directions until either side closes
                val forwardJob = launch { pipeProxyData(input, socket.getOutputStream(), socket) }
                val backwardJob = launch { pipeProxyData(socket.getInputStream(), output, client) }
                forwardJob.join()
                backwardJob.join()

            } catch (e: Exception) {
                // Silently drop
            } finally {
                // Both sockets are closed again here even if a pipe already closed them, and any
                // error from that is swallowed.
                try { targetSocket?.close() } catch (_: Exception) {}
                try { client.close() } catch (_: Exception) {}
            }
        }
    }

    // Copies raw bytes from one stream to the other, closing closeOnEnd when done.
    private fun pipeProxyData(from: InputStream, to: OutputStream, closeOnEnd: AutoCloseable) {
        try {
            // An 8 KB buffer, flushed after each chunk so small interactive writes are passed on
            // at once.
            val buf = ByteArray(8192)
            var n: Int
            while (from.read(buf).also { n = it } != -1) {
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (_: Exception) {
        } finally {
            // closeOnEnd is the socket on the writing side, so the far end sees the stream end
            // too.
            try { closeOnEnd.close() } catch (_: Exception) {}
        }
    }

    private fun disconnect() {
        // Same try/finally pattern as connect(): the lock must always be released.
        try {
            stateLock.lock()
            try {
                // The handles are always assigned and cleared as a pair in this file, so a
                // non-null backend comes with a tunnel.
                activeBackend?.setState(activeTunnel!!, Tunnel.State.DOWN, null)
                // Clear handles so a subsequent connect() starts from a clean slate.
                activeBackend = null
                activeTunnel  = null
            } finally {
                stateLock.unlock()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This finally runs even when teardown throws, so the service always leaves the
            // foreground and stops; STOP_FOREGROUND_REMOVE also removes the notification.
            isConnecting = false
            stopServiceHeartbeat()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reset the guard so the service can be restarted cleanly.
        isConnecting = false
        // Makes the listener's token stale, so the next client it accepts is closed and its loop
        // returns.
        proxyGeneration.invalidate()
        // Cleared before the lock, so a connect() still holding it sees the zombie guard and takes
        // its tunnel down itself.
        instance = null
        // Wait at most 300 ms for the lock so the main thread is not blocked
        // by a slow backend teardown.
        if (stateLock.tryLock(300, TimeUnit.MILLISECONDS)) {
            try {
                // If tryLock times out, nothing here tears the tunnel down; the connect() holding
                // the lock sees instance as null and does it.
                try { activeBackend?.setState(activeTunnel!!, Tunnel.State.DOWN, null) } catch (_: Exception) {}
                activeBackend = null
                activeTunnel  = null
            } finally {
                stateLock.unlock()
            }
        }
        stopServiceHeartbeat()
        // Closing the socket breaks accept(); the retry delay that follows then throws because the
        // scope is cancelled.
        try { proxyServerSocket?.close() } catch (_: Exception) {}
        serviceScope.cancel()
    }

    private fun createNotificationChannel() {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW shows the notification without sound.
        val channel = NotificationChannel(CHANNEL_ID, "VPN Tunnel", NotificationManager.IMPORTANCE_LOW).apply {
            description = getString(R.string.notification_tunnel_active)
        }
        mgr.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_tunnel_active))
            .setSmallIcon(android.R.drawable.stat_sys_vp_phone_call)
            .setOngoing(true)
            .build()

    /**
     * Companion state lasts for the whole process and is shared by every service instance, so the
     * handles outlive any one onCreate or onDestroy.
     */
    companion object {
        const val CHANNEL_ID = "drarevo_vpn_channel"
        const val NOTIFICATION_ID = 1001
        const val EXTRA_CONFIG = "wg_config"
        const val PROXY_PORT = 1080
        const val SERVICE_HEARTBEAT_INTERVAL_MS = 10_000L

        // Handled in onStartCommand by launching disconnect() in serviceScope.
        const val ACTION_DISCONNECT = "com.drarevo.app.DISCONNECT"

        // Prevents rapid start/stop races. Set in onStartCommand() and cleared
        // when connect() finishes, in disconnect() and in onDestroy().
        @Volatile private var isConnecting: Boolean = false

        // Holds the live tunnel state. Set in connect() after a successful UP call,
        // cleared in disconnect() and onDestroy(). Protected by stateLock.
        private var activeBackend: GoBackend? = null
        private var activeTunnel: DrarevoTunnel? = null
        // Guards activeBackend and activeTunnel in connect, disconnect, onDestroy,
        // getLastHandshakeAgeMs and forceReconnect.
        private val stateLock = ReentrantLock()

        // Volatile because it is read from IO threads and written on the main thread.
        @Volatile private var instance: VpnTunnelService? = null

        fun start(ctx: Context, configText: String) {
            // The config travels in the intent extra; onStartCommand falls back to the saved prefs
            // only when the extra is missing.
            ctx.startForegroundService(
                Intent(ctx, VpnTunnelService::class.java).apply {
                    putExtra(EXTRA_CONFIG, configText)
                }
            )
        }

        fun stop(ctx: Context) {
            // Send ACTION_DISCONNECT so the tunnel is torn down inside the service.
            ctx.startService(Intent(ctx, VpnTunnelService::class.java).apply {
                action = ACTION_DISCONNECT
            })
        }

        // Milliseconds elapsed since the last WireGuard handshake.
        // Returns null when no tunnel is active or when no handshake has ever occurred.
        suspend fun getLastHandshakeAgeMs(): Long? = withContext(Dispatchers.IO) {
            stateLock.withLock {
                // The handles are read under the lock, so they are always the matching pair that
                // connect or disconnect left.
                val backend = activeBackend ?: return@withContext null
                val tunnel  = activeTunnel  ?: return@withContext null
                try {
                    val stats       = backend.getStatistics(tunnel)
                    // Only the first peer's handshake is considered.
                    val firstPeer   = stats.peers().firstOrNull() ?: return@withContext null
                    val peerStats   = stats.peer(firstPeer) ?: return@withContext null
                    val handshakeTs = peerStats.latestHandshakeEpochMillis()
                    // A handshake 1,700 ms before now returns 1700; a timestamp of 0 or less means
                    // no handshake yet and returns null.
                    if (handshakeTs <= 0L) null else System.currentTimeMillis() - handshakeTs
                } catch (_: Exception) { null }
            }
        }

        // Re-applies the saved config to the active tunnel via setState(UP).
        // Returns true if it completed without exception.
        suspend fun forceReconnect(): Boolean = withContext(Dispatchers.IO) {
            stateLock.withLock {
                val backend = activeBackend ?: return@withContext false
                val tunnel  = activeTunnel  ?: return@withContext false
                // After onDestroy instance is null, so this returns false.
                val ctx     = instance?.applicationContext ?: return@withContext false
                // It reads the saved config, not the one passed in the intent, so it returns false
                // if that config was never saved or was cleared by onTaskRemoved.
                val configText = PrefsManager(ctx).wgConfig
                    ?: return@withContext false
                try {
                    val config = Config.parse(configText.reader().buffered())
                    // The same backend and tunnel receive setState(UP) again, so the handles stay
                    // unchanged.
                    backend.setState(tunnel, Tunnel.State.UP, config)
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }

        // Lets other code keep sockets outside the VPN through the live service; it returns false
        // when no instance exists, before onCreate or after onDestroy.
        fun protect(socket: Socket): Boolean = instance?.protect(socket) ?: false
        fun protect(fd: Int): Boolean = instance?.protect(fd) ?: false
    }
}
