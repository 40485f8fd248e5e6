package com.drarevo.app.ui

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.FakeAndroidKeyStore
import com.drarevo.app.data.api.Gateway
import com.drarevo.app.data.api.GatewayInfo
import com.drarevo.app.data.api.WgConfigResponse
import com.drarevo.app.service.VpnTunnelService
import com.drarevo.stubs.StandInBackend
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the tunnel and pairing jobs rest on, at the MainViewModel level. */
@RunWith(RobolectricTestRunner::class)
class GatewayRulesTest {
    companion object {
        private lateinit var backend: StandInBackend
        @BeforeClass @JvmStatic fun startStandIns() { FakeAndroidKeyStore.install(); backend = StandInBackend().also { it.start() } }
        @AfterClass @JvmStatic fun stopStandIns() = backend.stop()
    }

    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()

    private fun signedInModel(): MainViewModel {
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        return MainViewModel(app)
    }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun resolveTargetGatewayPrefersTheSavedOneElseTheFirst() {
        val a = Gateway("a", "A", "ONLINE")
        val b = Gateway("b", "B", "OFFLINE")
        assertEquals(b, resolveTargetGateway(listOf(a, b), "b"))
        assertEquals(a, resolveTargetGateway(listOf(a, b), "gone"))
        assertEquals(a, resolveTargetGateway(listOf(a, b), null))
        assertNull(resolveTargetGateway(emptyList(), "b"))
    }

    @Test fun heartbeatEscalationAbortsWhenTheUserDisconnectedMeanwhile() {
        val vm = signedInModel()
        vm._selectedGateway.value = Gateway("gw-1", "Shop phone", "ONLINE")
        vm._wgConfig.value = WgConfigResponse(GatewayInfo("gw-1", "Shop phone", null, null, null, status = "ONLINE"), "[Interface]", "")
        app.prefs.autoConnect = true
        vm.viewModelScope.launch { vm.startHeartbeatEscalation() }
        vm.disconnectTunnel()
        later(1000)
        // Only the two stops reach the service: no reconnect follows.
        val starts = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(listOf(VpnTunnelService.ACTION_DISCONNECT, VpnTunnelService.ACTION_DISCONNECT), starts.map { it.action })
        assertFalse(vm.tunnelConnected.value)
    }

    @Test fun aSecond401OnTheWireGuardConfigSignsOut() {
        val vm = signedInModel()
        // The config and the token refresh both answer 401, before and after the silent re-auth.
        backend.failNext("wireguard-config|auth/refresh", 401, times = 4)
        vm.viewModelScope.launch { vm.loadWgConfig("gw-1") }
        val end = System.currentTimeMillis() + 10_000
        while (vm.isAuthenticated().value && System.currentTimeMillis() < end) { later(0); Thread.sleep(20) }
        assertFalse(vm.isAuthenticated().value)
        assertNull(app.prefs.jwtToken)
        assertTrue(backend.state.users.values.any { it.isAnonymous })
    }

    @Test fun pairingCountdownClearsTheCodeWhenItRunsOut() {
        val vm = signedInModel()
        vm._pairingCode.value = "ABCD1234"
        vm.viewModelScope.launch { vm.startCountdown(2) }
        assertEquals(2, vm.timeRemaining.value)
        later(2000)
        assertEquals(0 to "ABCD1234", vm.timeRemaining.value to vm.pairingCode.value)
        later(1000)
        assertNull(vm.pairingCode.value)
    }
}
