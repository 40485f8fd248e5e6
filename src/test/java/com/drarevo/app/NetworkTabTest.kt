/*
 * Drives the Network tab and a gateway's screen through MainActivity against StandInBackend. The
 * tests cover the gateway list, VPN consent, tunnel start and stop, heartbeats, pairing codes and
 * a failed config download. Each UI test signs in and opens the activity through openNetwork or
 * openGateway. Tunnel state is advanced by StartedServices.deliver and checked through
 * VpnStatusMonitor. Polling goes through await, which idles the main looper between checks, while
 * later moves the looper's clock forward so timed work such as heartbeats and countdowns runs.
 * Services started in a test are stopped after it.
 */
package com.drarevo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.service.VpnStatusMonitor
import com.drarevo.app.service.VpnTunnelService
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.FakeAndroidKeyStore
import com.drarevo.stubs.GoBackendStandIn
import com.drarevo.stubs.StandInBackend
import com.drarevo.stubs.StartedServices
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The Network tab, a gateway's screen, the tunnel (GoBackend stand-in) and pairing: MainActivity with the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class NetworkTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var backend: StandInBackend
        // The key store is installed before the backend starts, and both are shared by every test
        // in the class.
        @BeforeClass @JvmStatic fun startStandIns() { FakeAndroidKeyStore.install(); backend = StandInBackend().also { it.start() } }
        @AfterClass @JvmStatic fun stopStandIns() = backend.stop()
    }

    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()

    @After fun stopServices() = StartedServices.stopAll()

    /**
     * Polls every 20 ms for up to 10 s, running pending main-looper work each round. On timeout,
     * check throws with the given description.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun awaitText(text: String) = await(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Advances the main looper's clock by the given seconds, running everything scheduled in that
     * span without waiting in real time.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun openNetwork(): MainActivity {
        HostStandIns.forgetEarlierApplication()
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        app.prefs.onboardingCompleted = true
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        compose.onNodeWithText("Network").performClick()
        return activity
    }

    private fun openGateway(name: String, consentGiven: Boolean = true): MainActivity {
        // Robolectric's VpnService.prepare answers "consent needed" unless told otherwise.
        if (consentGiven) ShadowVpnService.setPrepareResult(null)
        val activity = openNetwork()
        // The item whose content description is Gateway leads to the list of gateways, where the
        // named one is then chosen.
        compose.onNodeWithContentDescription("Gateway").performClick()
        awaitText(name)
        compose.onNodeWithText(name).performClick()
        awaitText("Connect")
        return activity
    }

    // The system runs the started VpnTunnelService, whose GoBackend (the stand-in) registers the VPN network.
    private fun tunnelComesUp() {
        // Each round hands started services to the system before checking whether a VPN network is
        // active.
        await("tunnel up") { StartedServices.deliver(); VpnStatusMonitor.isVpnActive(app) }
        awaitText("Status: Connected")
    }

    /**
     * Reads the text of the node containing "Valid for" and converts its first m:ss match to
     * seconds, for example "1:55" gives 115.
     */
    private fun validitySeconds(): Int {
        val text = compose.onNode(hasText("Valid for", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        val (m, s) = Regex("""(\d+):(\d\d)""").find(text)!!.destructured
        return m.toInt() * 60 + s.toInt()
    }

    @Test fun networkTabListsTheGatewaysWithTheirStatus() {
        // The backend's state is changed before the activity starts, so the list loads with one
        // gateway ONLINE and the other OFFLINE.
        backend.state.gateways.getValue("gw-2").status = "OFFLINE"
        openNetwork()
        awaitText("Shop phone")
        compose.onNodeWithText("Delivery phone").assertExists()
        compose.onNodeWithText("Status: ONLINE").assertExists()
        compose.onNodeWithText("Status: OFFLINE").assertExists()
        compose.onNodeWithText("Disconnected").assertExists()
    }

    @Test fun choosingAGatewayOpensItsScreenAndSelectsIt() {
        val activity = openGateway("Delivery phone")
        assertEquals("gw-2", app.prefs.selectedGatewayId)
        await("selected in the view model") { activity.viewModel.selectedGateway.value?.id == "gw-2" }
        awaitText("Delivery phone")
    }

    @Test fun connectAsksForVpnConsentThenTheTunnelComesUpAndTheHeartbeatCarriesItsAddress() {
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        val activity = openGateway("Delivery phone", consentGiven = false)
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Allow VPN connection").assertExists()
        compose.onNodeWithText("Continue").performClick()
        // The consent intent returned by prepare must be the activity started for a result after
        // Continue.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.component, asked.intent.component)
        ShadowVpnService.setPrepareResult(null)
        // Prepare now reports consent given, and a RESULT_OK is delivered for the consent request,
        // as if the user accepted.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        tunnelComesUp()
        // Thirty seconds of looper time let a heartbeat go out carrying the tunnel address.
        later(30)
        await("heartbeat with the tunnel address") { backend.state.heartbeats["gw-2"]?.currentInternalIp == "127.0.0.1" }
    }

    @Test fun pairingShowsTheCodeWithItsCountdownThenSuccess() {
        openGateway("Delivery phone")
        compose.onNodeWithText("Connect").performClick()
        tunnelComesUp()
        compose.onNodeWithText("Get code").performClick()
        compose.onNodeWithText("Enter the phone number").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("+7 701 555 0000")
        compose.onNodeWithText("Get code").performClick()
        await("code issued") { backend.state.gateways.getValue("gw-2").pairingCode != null }
        awaitText(backend.state.gateways.getValue("gw-2").pairingCode!!)
        val first = validitySeconds()
        // A freshly issued code must show between 100 and 120 seconds left.
        assertTrue("$first", first in 100..120)
        later(3)
        awaitText("Pairing code")
        // After 3 s of looper time the countdown must be lower than its first reading.
        assertTrue(validitySeconds() < first)
        // Completing pairing on the backend, then letting 5 s pass, must turn the screen to the
        // linked state.
        backend.completePairing("gw-2")
        later(5)
        awaitText("WhatsApp linked")
    }

    @Test fun aSecondGatewayGetsItsOwnTunnelHeartbeatAndPairing_andARetriedConnectLeavesNoError() {
        // gw-2 starts unlinked and without a heartbeat, so the later linked text and heartbeat can
        // only come from this test's own connection.
        val gw2 = backend.state.gateways.getValue("gw-2").apply { waStatus = "DISCONNECTED" }
        backend.state.heartbeats.remove("gw-2")
        val activity = openGateway("Shop phone")
        compose.onNodeWithText("Connect").performClick()
        tunnelComesUp()
        awaitText("WhatsApp linked")
        compose.onNodeWithText("Disconnect").performClick()
        // The first tunnel must be fully down before switching gateways.
        await("tunnel down") { StartedServices.deliver(); !VpnStatusMonitor.isVpnActive(app) }
        activity.onBackPressedDispatcher.onBackPressed()
        // The selection list has no Connect button, so its absence means back left the gateway
        // screen.
        await("back on the selection") { compose.onAllNodesWithText("Connect").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Delivery phone").performClick()
        awaitText("Connect")
        await("gw-2 selected") { activity.viewModel.selectedGateway.value?.id == "gw-2" }
        // Only the first config download for gw-2 fails. The second Connect must succeed and clear
        // the error text.
        backend.failNext("gw-2/wireguard-config", 500)
        compose.onNodeWithText("Connect").performClick()
        await("the download's error") { compose.onAllNodes(hasText("HTTP 500", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Connect").performClick()
        tunnelComesUp()
        // The saved config must hold gw-2's private key, not the key of the gateway connected
        // before.
        assertTrue(app.prefs.wgConfig!!.contains(gw2.wgPrivateKey))
        awaitText("Get code")
        compose.onNodeWithText("WhatsApp linked").assertDoesNotExist()
        // Neither the other gateway's linked state nor the earlier download error may remain on
        // gw-2's screen.
        compose.onNode(hasText("HTTP 500", substring = true)).assertDoesNotExist()
        await("heartbeat for gw-2") { backend.state.heartbeats["gw-2"] != null }
    }

    @Test fun connectWithConsentGivenIsImmediateAndDisconnectBringsTheTunnelDown() {
        openGateway("Shop phone")
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Allow VPN connection").assertDoesNotExist()
        tunnelComesUp()
        compose.onNodeWithText("Disconnect").performClick()
        await("tunnel down") { StartedServices.deliver(); !VpnStatusMonitor.isVpnActive(app) }
        awaitText("Status: Disconnected")
        compose.onNodeWithText("Connect").assertExists()
    }

    @Test fun aServiceDestroyedWhileItsTunnelIsComingUpTakesTheTunnelDown() {
        // The bring-up outlasts the 300 ms that onDestroy waits for the tunnel lock.
        GoBackendStandIn.bringUpMillis = 1_000
        try {
            // A minimal config whose PrivateKey is 43 letters plus "=", the 44-character base64
            // length of a 32-byte key.
            val config = "[Interface]\nPrivateKey = ${"A".repeat(43)}=\nAddress = 127.0.0.1/32\n"
            val service = Robolectric.buildService(VpnTunnelService::class.java,
                Intent().putExtra(VpnTunnelService.EXTRA_CONFIG, config)).create().startCommand(0, 1)
            // Destroys the service 200 ms into the 1,000 ms bring-up, while the tunnel is still
            // starting.
            Thread.sleep(200)
            service.destroy()
            // Waits past the end of the bring-up, so the check sees any tunnel that came up after
            // the destroy.
            Thread.sleep(1_500)
            assertFalse(VpnStatusMonitor.isVpnActive(app))
        } finally {
            // bringUpMillis is shared state, so it is reset even when the assertion fails, leaving
            // later tests with an immediate bring-up.
            GoBackendStandIn.bringUpMillis = 0
        }
    }
}
