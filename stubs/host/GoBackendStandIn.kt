// Stand-in for the device WireGuard tunnel: com.wireguard.android.backend.GoBackend, whose native
// libwg-go (userspace WireGuard driving an Android VpnService) runs only on a device. Under
// Robolectric this shadow brings a tunnel UP by registering a VPN network (TRANSPORT_VPN, link
// addresses = the config's Interface Address) with ShadowConnectivityManager, and DOWN by removing
// it; the registered network callbacks hear onAvailable / onLost. So VpnStatusMonitor, the chat's
// send check and the heartbeat see the tunnel as on a phone. Nothing is ever sent anywhere: there is
// no peer and no handshake (getStatistics is empty). Registered for every Robolectric run in
// src/test/resources/robolectric.properties (shadows=).
// Robolectric only records startService/startForegroundService; StartedServices plays the system's
// part for the app's services (VpnTunnelService, which drives GoBackend): tests and the start command
// call StartedServices.deliver() after the app starts or stops one.
package com.drarevo.stubs

import android.app.Application
import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(GoBackend::class, isInAndroidSdk = false)
class GoBackendStandIn {
    private var tunnel: Tunnel? = null
    private var network: Network? = null

    /**
     * Loads no native library, unlike GoBackend's constructor, which loads libwg-go.
     */
    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // UP on the tunnel that is already up still drops and re-registers its network, so
        // callbacks hear onLost then onAvailable, whereas GoBackend returns at once when tunnel
        // and config are unchanged.
        val up = if (state == Tunnel.State.TOGGLE) this.tunnel !== tunnel else state == Tunnel.State.UP
        network?.let(::unregister)
        network = null
        this.tunnel = null
        // No VpnService is started or asked for permission, so bringing a tunnel up never fails
        // for want of VPN consent here.
        if (up) {
            Thread.sleep(bringUpMillis)
            requireNotNull(config) { "Trying to bring up a tunnel with no config" }
            network = register(config)
            this.tunnel = tunnel
        }
        tunnel.onStateChange(getState(tunnel))
        return getState(tunnel)
    }

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State =
        if (this.tunnel === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    protected fun getRunningTunnelNames(): Set<String> = setOfNotNull(tunnel?.name)

    @Implementation
    protected fun getStatistics(tunnel: Tunnel): Statistics =
        Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    /**
     * Fixed text, where GoBackend reports the version of its native WireGuard library.
     */
    @Implementation
    protected fun getVersion(): String = "stand-in"

    private fun connectivity() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    private fun register(config: Config): Network {
        val net = ShadowNetwork.newInstance(nextNetId++)
        val cm = connectivity()
        cm.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        cm.setLinkProperties(net, LinkProperties().apply {
            interfaceName = "tun0"
            config.`interface`.addresses.forEach { addLinkAddress(LinkAddress(it.address, it.mask)) }
        })
        // Posts onAvailable to the callbacks whose request a VPN network with internet satisfies.
        cm.setNetworkCapabilities(net, NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build())
        return net
    }

    private fun unregister(net: Network) {
        val cm = connectivity()
        cm.removeNetwork(net)
        // Capabilities no request matches: the callbacks that had the network hear onLost.
        cm.setNetworkCapabilities(net, NetworkCapabilities.Builder.withoutDefaultCapabilities().build())
    }

    companion object {
        private var nextNetId = 4000
        /** Test hook: how long bringing a tunnel up takes (on a device it can take seconds). */
        @Volatile var bringUpMillis = 0L
    }
}

/** Plays the system for started services: creates each once, delivers every start, destroys those stopped by themselves. */
object StartedServices {
    private var app: Application? = null
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    fun deliver() {
        val app = RuntimeEnvironment.getApplication()
        // A new Application means a new test, so services built on the earlier one are destroyed
        // and forgotten.
        if (app !== this.app) { running.values.forEach { runCatching { it.destroy() } }; running.clear(); this.app = app }
        reap()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            // One counter numbers the starts of every service, while Android numbers each
            // service's starts on their own from 1; flags are always 0, so no redelivery or retry
            // flag ever arrives.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        reap()
    }

    /** Destroys every running service, e.g. at the end of a test. */
    fun stopAll() {
        running.values.forEach { runCatching { it.destroy() } }
        running.clear()
    }

    private fun reap() {
        // Only services that stopped themselves are destroyed; one stopped from outside with
        // stopService keeps running here, while Android destroys it.
        running.values.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }
}
