/*
 * Receives Firebase Cloud Messaging pushes and turns them into notifications and local data.
 * onNewToken stores the refreshed token as pending and, when a JWT is stored, registers it with
 * the backend. onMessageReceived dispatches on data["type"]. Translations are shown, written to
 * Room, offered to the app's live flow and then refreshed from the API. Keyword alerts are checked
 * against the stored conversation before notifying, gateway events share one status notification,
 * and everything else shows the payload's notification block; every post is skipped without error
 * when notification permission is not granted.
 */
package com.drarevo.app.service

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.drarevo.app.MainActivity
import com.drarevo.app.R
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.IncomingTranslationItem
import com.drarevo.app.data.api.RegisterFcmTokenRequest
import com.drarevo.app.data.local.entity.LiteTranslationEntity
import com.drarevo.app.data.toFullUrl
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DrarevoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Persist the token so it can be registered later
        val app = application as DrarevoApp
        app.prefs.pendingFcmToken = token

        // If already logged in, register immediately
        app.prefs.jwtToken?.let { jwt ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    app.api.registerFcmToken("Bearer $jwt", RegisterFcmTokenRequest(token))
                    // The pending token is cleared only after the request returns without
                    // throwing, so a failed call leaves it stored for a later registration
                    // attempt.
                    app.prefs.pendingFcmToken = null
                } catch (e: Exception) {
                    Log.w("DrarevoFCM", "Failed to register FCM token", e)
                }
            }
        }
    }

    /**
     * Called when a push message is received.
     *
     * The type is determined exclusively from data["type"]; any other message falls back
     * to the standard notification display.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Each handled type returns early so the generic fallback below does not also fire for it.
        when (data["type"]) {
            "keyword_alert" -> {
                handleKeywordAlert(data)
                return
            }
            "translation" -> {
                handleTranslationAlert(data)
                return
            }
            "gatewayDisconnected" -> {
                // A missing or blank gatewayName falls back to "WhatsApp", so the title always
                // names a gateway.
                val gwName = data["gatewayName"]?.takeIf { it.isNotBlank() } ?: "WhatsApp"
                showGatewayNotification(
                    title = "Шлюз $gwName отключён",
                    body = "WhatsApp вышел из ${getString(R.string.app_name)}. Нажмите чтобы переподключить шлюз."
                )
                return
            }
            "gatewayUnstable" -> {
                val gwName = data["gatewayName"]?.takeIf { it.isNotBlank() } ?: "WhatsApp"
                showGatewayNotification(
                    title = "Шлюз $gwName нестабилен",
                    body = "Частые обрывы соединения. Проверьте WhatsApp на телефоне."
                )
                return
            }
            // "escalation" and any unknown type → fall through to standard notification display
        }
        val title = message.notification?.title ?: getString(R.string.app_name)
        // Without a notification body nothing is shown, so a data-only push of an unknown or
        // missing type is dropped here.
        val body  = message.notification?.body  ?: return
        showNotification(title, body, CHANNEL_ID, data["conversationId"])
    }

    /**
     * Posts the notification first and then persists the same payload. The Room row is written
     * whether or not notification permission is granted, so the translation is stored even when
     * nothing appears on screen.
     */
    private fun handleTranslationAlert(data: Map<String, String>) {
        val senderLabel = data["senderLabel"] ?: return

        val senderName = data["senderName"]?.takeIf { it.isNotBlank() }
        val conversationAvatarUrl = data["conversationAvatarUrl"]?.takeIf { it.isNotBlank() }.toFullUrl()
        val senderAvatarUrl = data["senderAvatarUrl"]?.takeIf { it.isNotBlank() }.toFullUrl()
        val isGroup = data["isGroup"] == "true"
        val originalText = data["originalText"] ?: ""
        val translatedText = data["translatedText"] ?: ""
        val sttText = data["sttText"]?.takeIf { it.isNotBlank() }

        // Needs either a translation or a speech transcript; a payload carrying only originalText
        // is dropped with no notification and no storage.
        if (translatedText.isBlank() && sttText == null) return

        val isVoice = data["isVoice"] == "true"
        val mediaUrl = data["mediaUrl"]
        val conversationId = data["conversationId"] ?: ""
        val gatewayId = data["gatewayId"] ?: ""
        val phone = data["phone"]

        // Stable notification ID per conversation
        val notifId = if (conversationId.isNotBlank()) conversationId.hashCode()
                      else System.currentTimeMillis().toInt()

        // On tap: open the app with the translations flag
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_translations", true)
        }
        // notifId is the conversation id's hash, so a new translation in the same conversation
        // replaces the previous notification; an empty id uses the clock truncated to Int instead.
        // Passing notifId as the request code gives each conversation its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes an existing one's extras.
        val pendingIntent = PendingIntent.getActivity(
            this, notifId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val emoji = if (isVoice) "🎤" else "💬"
        // Example: a voice note with translatedText "Hello" and sttText "Privet" gives "Hello", a
        // blank line, the transcription label with a colon, then "Privet". A voice note without
        // sttText takes the else branch and shows the original; a text message shows the original
        // only when it differs from the translation.
        val expandedBody = buildString {
            if (translatedText.isNotBlank()) append(translatedText)
            if (isVoice && sttText != null) {
                if (isNotEmpty()) append("\n\n")
                append(getString(R.string.detail_transcription_label)); append(":\n")
                append(sttText)
            } else if (originalText.isNotBlank() && originalText != translatedText) {
                if (isNotEmpty()) append("\n\n")
                append(getString(R.string.detail_original_label)); append(":\n")
                append(originalText)
            }
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_TRANSLATIONS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("$emoji $senderLabel")
            .setContentText(translatedText.ifBlank { originalText.ifBlank { sttText ?: "" } })
            .setStyle(NotificationCompat.BigTextStyle().bigText(expandedBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(this).notify(notifId, notification)
        }

        // Save to Room directly from the push payload
        val createdAt = data["createdAt"]?.takeIf { it.isNotBlank() }
            ?: Instant.now().toString()
        // Without a messageId the id is assembled from conversation, timestamp and label, e.g.
        // "c1_t_L" for conversation "c1", createdAt "t" and label "L", so repeated payloads that
        // carry createdAt map to the same id.
        val messageId = data["messageId"]?.takeIf { it.isNotBlank() }
            ?: "${conversationId}_${createdAt}_${senderLabel}"
        // The stored translatedText falls back to originalText when the translation is blank, so
        // the row always carries some text when an original exists.
        val item = IncomingTranslationItem(
            id = messageId, conversationId = conversationId,
            senderLabel = senderLabel, senderName = senderName,
            conversationAvatarUrl = conversationAvatarUrl,
            senderAvatarUrl = senderAvatarUrl, isGroup = isGroup,
            originalText = originalText,
            translatedText = translatedText.ifBlank { originalText },
            sttText = sttText, isVoice = isVoice, createdAt = createdAt
        )
        // Update the live flow (ignored if no active subscriber)
        (applicationContext as DrarevoApp).newTranslationFlow.tryEmit(item)

        // Room — source of truth, visible even when the app is closed
        val db = (applicationContext as DrarevoApp).database
        // runBlocking keeps onMessageReceived from returning until both writes end. Each write has
        // its own catch, so a failed insert still lets the contact-name update run.
        runBlocking(Dispatchers.IO) {
            try {
                db.liteTranslationDao().insert(
                    LiteTranslationEntity(
                        id = item.id, gatewayId = gatewayId,
                        conversationId = item.conversationId,
                        senderLabel = item.senderLabel, senderName = item.senderName,
                        conversationAvatarUrl = item.conversationAvatarUrl,
                        senderAvatarUrl = item.senderAvatarUrl, isGroup = item.isGroup,
                        originalText = item.originalText,
                        translatedText = item.translatedText,
                        sttText = item.sttText, isVoice = item.isVoice,
                        createdAt = item.createdAt
                    )
                )
            } catch (e: Exception) {
                Log.w("DrarevoFCM", "Failed to save translation to Room", e)
            }

            // If this is a 1-on-1 message and senderLabel contains letters,
            // use it as the chat's contact name.
            if (!isGroup && conversationId.isNotBlank() && senderLabel.isNotBlank()) {
                // A label with no letters, such as "+1 555", is not used as a name; only labels
                // with at least one letter overwrite the chat's contact name.
                val isRealName = senderLabel.any { it.isLetter() }
                if (isRealName) {
                    try {
                        db.chatDao().updateContactName(conversationId, senderLabel)
                    } catch (e: Exception) {
                        Log.w("DrarevoFCM", "updateContactName failed: ${e.message}")
                    }
                }
            }
        }

        // Fetch the full text and upsert it into Room
        val jwtToken = (applicationContext as DrarevoApp).prefs.jwtToken
        // Runs only after the payload row has been written, so a failed or timed-out fetch leaves
        // the payload text in place.
        if (jwtToken != null && item.id.isNotBlank()) {
            runBlocking(Dispatchers.IO) {
                try {
                    // Caps the fetch and the write at 8 seconds. The timeout's cancellation
                    // exception is an Exception, so it lands in the catch below instead of
                    // escaping.
                    withTimeout(8_000L) {
                        val api = (applicationContext as DrarevoApp).api
                        val full = api.getTranslationFull("Bearer $jwtToken", item.id)
                        // Reuses the payload's id, names, avatars, isGroup, isVoice and createdAt,
                        // and replaces only the three text fields with the server's values. The
                        // same blank-translation fallback applies, and a blank sttText from the
                        // server is stored as null.
                        db.liteTranslationDao().upsert(
                            LiteTranslationEntity(
                                id = item.id, gatewayId = gatewayId,
                                conversationId = item.conversationId,
                                senderLabel = item.senderLabel, senderName = item.senderName,
                                conversationAvatarUrl = item.conversationAvatarUrl,
                                senderAvatarUrl = item.senderAvatarUrl,
                                isGroup = item.isGroup,
                                originalText = full.originalText,
                                translatedText = full.translatedText.ifBlank { full.originalText },
                                sttText = full.sttText.takeIf { it.isNotBlank() },
                                isVoice = item.isVoice, createdAt = item.createdAt
                            )
                        )
                        Log.d("DrarevoFCM", "Full translation content saved to Room")
                    }
                } catch (e: Exception) {
                    Log.w("DrarevoFCM", "Full fetch failed, truncated text kept: ${e.message}")
                }
            }
        }
    }

    /**
     * Drops alerts without a conversationId, while a missing keyword or snippet becomes an empty
     * string. The Room lookup runs in an IO coroutine, and the alert is shown only when the stored
     * conversation exists, has type "GROUP" and has monitoring enabled.
     */
    private fun handleKeywordAlert(data: Map<String, String>) {
        val conversationId = data["conversationId"] ?: return
        val keyword = data["keyword"] ?: ""
        val snippet = data["snippet"] ?: ""
        val groupName = data["groupName"] ?: "Group"

        val app = application as DrarevoApp
        CoroutineScope(Dispatchers.IO).launch {
            val conversation = app.database.chatDao().getConversationById(conversationId)
            if (conversation != null
                && conversation.type == "GROUP"
                && conversation.monitoringEnabled
            ) {
                val title = "Keyword Alert: $keyword"
                val body = "[$groupName] $snippet"
                showNotification(title, body, CHANNEL_KEYWORD, conversationId)
            }
        }
    }

    /**
     * Shared by the fallback path and keyword alerts. Every tap opens MainActivity with
     * from_escalation set, and adds conversation_id only when one is given.
     */
    fun showNotification(
        title: String,
        body: String,
        channelId: String,
        conversationId: String? = null
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("from_escalation", true)
            conversationId?.let { putExtra("conversation_id", it) }
        }

        // Notifications without a conversation share request code 0 and NOTIFICATION_ID, so each
        // one replaces the last. Per-conversation ones replace only their own, never the
        // conversation's translation notification, which is keyed by the bare conversation id.
        val notifId = conversationId?.let { "alert:$it".hashCode() }
        val pendingIntent = PendingIntent.getActivity(
            this, notifId ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(this)
                .notify(notifId ?: NOTIFICATION_ID, notification)
        }
    }

    /**
     * Disconnected and unstable events share NOTIFICATION_ID_GATEWAY and its request code, so the
     * newest gateway status replaces the previous one instead of stacking.
     */
    private fun showGatewayNotification(title: String, body: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, NOTIFICATION_ID_GATEWAY, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_GATEWAY_STATUS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID_GATEWAY, notification)
        }
    }

    /**
     * The channel ids are passed to NotificationCompat.Builder; on Android versions with
     * notification channels, a post appears only if a channel with that id has been created.
     */
    companion object {
        const val CHANNEL_ID = "escalation"
        const val CHANNEL_KEYWORD = "keyword_alert"
        const val CHANNEL_TRANSLATIONS = "translations"
        const val CHANNEL_GATEWAY_STATUS = "gateway_status"
        // Not VpnTunnelService.NOTIFICATION_ID (1001): a push must not replace the tunnel's notification.
        const val NOTIFICATION_ID = 1002
        /**
         * Kept apart from NOTIFICATION_ID so a gateway status and a general alert without a
         * conversation can be on screen together.
         */
        const val NOTIFICATION_ID_GATEWAY = 2001
    }
}
