/*
 * Drives the app's messaging service through FirebaseMessagingStandIn, which hands it tokens and
 * data pushes as FCM would. It then checks what reaches the StandInBackend, the local Room tables
 * and the posted notifications. The backend starts once per class, before any DrarevoApp exists.
 * Each test calls HostStandIns.forgetEarlierApplication and grants POST_NOTIFICATIONS. Where a
 * push must match a stored chat, the test signs in and copies the organisation's conversations
 * into the local database with syncConversations. A notification tap is followed by reading the
 * Intent saved in its content PendingIntent and giving it to MainActivity; the Compose rule drives
 * that activity's frames while await polls.
 */
package com.drarevo.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.MainActivity
import com.drarevo.app.data.api.AnonymousRequest
import com.drarevo.app.data.toEntity
import com.drarevo.app.ui.MainViewModel
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.FirebaseMessagingStandIn
import com.drarevo.stubs.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.time.Duration

/** Pushes and tokens handed to the app's messaging service as FCM would, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * The rule sets no content of its own; it only drives frames for the activities that tests
     * start.
     */
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        // Started before any DrarevoApp exists: the app reads the backend URL when it builds its clients.
        lateinit var backend: StandInBackend
        private var defaultHandler: Thread.UncaughtExceptionHandler? = null
        @BeforeClass @JvmStatic fun startBackend() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            backend = StandInBackend().also { it.start() }
        }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()
    /**
     * The notifications currently posted, read from Robolectric's shadow; one posted again under
     * the same id replaces the earlier one.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun grant() {
        HostStandIns.forgetEarlierApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() {
        Timber.uprootAll()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    // The rule drives Compose's frames: an activity started after an earlier test's composed
    // nothing when only the looper was idled.
    private fun await(what: String, cond: () -> Boolean) =
        compose.waitUntil(what, 10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); cond() }

    private fun signIn() = backend.issueTokens("owner@sunrise.test").also { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }

    /** The organisation's conversations in the local database, as the Inbox stores them. */
    private fun syncConversations() = runBlocking {
        // Fetches with the saved access token and stores the mapped entities, because the push
        // handling looks conversations up locally.
        app.database.chatDao().insertConversations(app.api.getConversations("Bearer ${app.prefs.jwtToken}").items.map { it.toEntity() })
    }

    /**
     * Fails unless the tap opens an activity, then returns the Intent that the PendingIntent would
     * start.
     */
    private fun tapIntent(n: Notification): Intent = shadowOf(n.contentIntent).also { assertTrue(it.isActivity) }.savedIntent

    @Test fun newTokenIsSentWhenSignedInElseKeptPendingUntilSignIn() {
        // With nobody signed in, the delivered token can only be kept as pending.
        val early = FirebaseMessagingStandIn.deliverToken()
        assertEquals(early, app.prefs.pendingFcmToken)
        val user = signIn().userId
        // The backend holds no token for the user yet, since the early one was only stored
        // locally.
        assertEquals(null, backend.state.fcmTokens[user])
        MainViewModel(app).registerFcmToken() // what signing in does
        await("pending token sent") { backend.state.fcmTokens[user] == early }

        // Now that the user is signed in, a rotated token goes straight to the backend and clears
        // the pending one.
        val rotated = FirebaseMessagingStandIn.deliverToken()
        await("new token sent and no longer pending") { backend.state.fcmTokens[user] == rotated && app.prefs.pendingFcmToken == null }
    }

    @Test fun tokenRefusedWith401ForAnAnonymousSessionIsSentAgainAfterSilentReAuth() {
        // An anonymous session for this install's device id, saved as the app's tokens.
        val anon = runBlocking { app.api.anonymousAuth(AnonymousRequest(app.prefs.deviceId)) }
        app.prefs.saveAuthTokens(anon.accessToken, anon.refreshToken!!)
        app.prefs.isAnonymous = true
        // The single anonymous user the backend created for this device id.
        val user = backend.state.users.values.single { it.isAnonymous && it.deviceId == app.prefs.deviceId }.id
        // The first token upload is refused with 401, and the refresh that follows with 429. Only
        // a new silent sign-in can then get the token through.
        backend.failNext("notifications/fcm-token", 401)
        backend.failNext("auth/refresh", 429)
        // No pending token: the one FCM holds for this install is asked for.
        MainViewModel(app).registerFcmToken()
        // The token registered is the one FirebaseMessagingStandIn holds, so the wait requires
        // that it exists.
        await("token sent after re-auth") { FirebaseMessagingStandIn.token != null && backend.state.fcmTokens[user] == FirebaseMessagingStandIn.token }
        assertTrue(app.prefs.jwtToken != anon.accessToken)
    }

    @Test fun keywordAlertNotifiesOnlyForAMonitoredGroupInTheLocalDatabase() {
        // Both conversations are monitored on the backend before the sync copies them into the
        // local database.
        listOf("conv-g1", "conv-1").forEach { backend.state.conversations.getValue(it).monitoringEnabled = true }
        signIn(); syncConversations()
        // The group's translation notification stays beside its alert, each with its own tap.
        FirebaseMessagingStandIn.deliver(mapOf("type" to "translation", "senderLabel" to "Dana", "conversationId" to "conv-g1",
            "isGroup" to "true", "translatedText" to "[en] Flour is late"))
        fun alert(conversationId: String) = FirebaseMessagingStandIn.deliver(
            mapOf("type" to "keyword_alert", "conversationId" to conversationId, "keyword" to "flour", "snippet" to "Flour is late", "groupName" to "Bakery team"))
        alert("conv-1") // monitored, but not a group
        // Not in the local database, so no alert is posted.
        alert("conv-unknown")
        alert("conv-g1")
        // Two notifications are expected: the group's translation and the alert for conv-g1.
        await("keyword notification") { shown.size == 2 }
        val n = shown.single { it.channelId == "keyword_alert" }
        assertEquals("Keyword Alert: flour", n.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the alert opens the conversation named in the push.
        assertEquals("conv-g1", tapIntent(n).getStringExtra("conversation_id"))
        assertTrue(tapIntent(shown.single { it.channelId == "translations" }).getBooleanExtra("open_translations", false))
    }

    @Test fun translationIsStoredWithTheFullTextAndItsNotificationOpensTheApp() {
        signIn(); syncConversations()
        // The stored row must hold this message's full text, not the shortened originalText of the
        // push.
        val m = backend.state.messagesOf("conv-1").last()
        val data = mapOf("type" to "translation", "senderLabel" to "Aigerim", "conversationId" to "conv-1", "gatewayId" to "gw-1",
            "messageId" to m.id, "originalText" to "Great, I want…", "translatedText" to "[en] Great, I want…")
        FirebaseMessagingStandIn.deliver(data)
        // Read straight after deliver without a wait, so storing must be complete when deliver
        // returns.
        val row = runBlocking { app.database.liteTranslationDao().getAll("gw-1") }.single()
        assertEquals(m.id to m.text, row.id to row.originalText)
        // Neither a translation nor a transcript: nothing is stored or shown.
        FirebaseMessagingStandIn.deliver(data - "translatedText" + ("messageId" to "m-x"))
        assertEquals(1, runBlocking { app.database.liteTranslationDao().getAll("gw-1") }.size)

        // Only the first push produced a notification.
        val n = shown.single()
        assertEquals("translations" to "💬 Aigerim", n.channelId to n.extras.getString(Notification.EXTRA_TITLE))
        // The app is open: the tap comes as a new intent and, in this mode, shows the Inbox.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.newIntent(tapIntent(n))
        // newIntent sets the route to main at once, and the wait below sees it consumed after
        // navigation.
        assertEquals("main", activity.get().viewModel.pendingNavRoute.value)
        await("navigated") { activity.get().viewModel.pendingNavRoute.value == null }
    }

    @Test fun gatewayPushesShowOneGatewayStatusNotification() {
        FirebaseMessagingStandIn.deliver(mapOf("type" to "gatewayDisconnected", "gatewayName" to "Shop phone"))
        assertEquals("Шлюз Shop phone отключён", shown.single().extras.getString(Notification.EXTRA_TITLE))
        // A second gateway push replaces the first, so one status notification remains. With an
        // empty gatewayName, the title falls back to a generic name.
        FirebaseMessagingStandIn.deliver(mapOf("type" to "gatewayUnstable", "gatewayName" to ""))
        val n = shown.single()
        assertEquals("gateway_status" to "Шлюз WhatsApp нестабилен", n.channelId to n.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun escalationWithAConversationOpensThatChatFromAColdStart() {
        signIn(); syncConversations()
        FirebaseMessagingStandIn.deliver(mapOf("type" to "escalation"), title = "Customer needs you")          // no body: nothing shown
        // The title and body are passed as the push's notification part; the body becomes the
        // notification text.
        FirebaseMessagingStandIn.deliver(mapOf("type" to "escalation", "conversationId" to "conv-1"), "Customer needs you", "Aigerim asks for a manager")
        val n = shown.single()
        assertEquals("escalation" to "Aigerim asks for a manager", n.channelId to n.extras.getString(Notification.EXTRA_TEXT))
        // Opening the chat reads its history and marks it read.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tapIntent(n)).setup()
        // Opening the chat from the tap reads its history, which sets the backend's unread count
        // to 0.
        await("chat opened") { backend.state.conversations.getValue("conv-1").unreadCount == 0 }
        // The cold-start route has been consumed by the time the chat is open.
        assertEquals(null, activity.get().viewModel.pendingNavRoute.value)
    }
}
