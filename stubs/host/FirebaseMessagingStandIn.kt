// Stand-in for Firebase Cloud Messaging: Google's FCM servers, which issue the install's registration
// token and deliver pushes, and the Play-services/FirebaseApp client the app's token calls go to
// (there is no google-services setup and no FirebaseApp here). As FCM does, deliverToken/deliver find
// the app's messaging service by its com.google.firebase.MESSAGING_EVENT filter in the manifest,
// start it, hand it the token (onNewToken) or the message (onMessageReceived, in FCM's wire form:
// data keys plus gcm.n.* for a notification's title and body) and destroy it. As a shadow of
// FirebaseMessaging, getInstance() needs no FirebaseApp, getToken() answers the token last handed
// out (issuing one when there is none) and deleteToken() drops it.
// Registered for every Robolectric run in src/test/resources/robolectric.properties (shadows=).
package com.drarevo.stubs

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class, isInAndroidSdk = false)
class FirebaseMessagingStandIn {
    companion object {
        /** The install's current token; null until FCM issued one (or after deleteToken). */
        @Volatile var token: String? = null

        /**
         * Each call builds a new instance, where FirebaseMessaging hands back one shared instance;
         * the token lives in the companion, so every instance sees the same one.
         */
        @Implementation @JvmStatic fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)

        @Resetter @JvmStatic fun reset() { token = null }

        /** FCM issues [newToken] to this install (first start, rotation). Main thread. */
        fun deliverToken(newToken: String = "fcm-" + UUID.randomUUID()): String {
            token = newToken
            withService { it.onNewToken(newToken) }
            return newToken
        }

        /** FCM delivers a push: [data] as sent, with a notification part when [title] or [body] is given. Main thread. */
        fun deliver(data: Map<String, String>, title: String? = null, body: String? = null) {
            val bundle = Bundle().apply {
                putString("from", "stand-in-sender")
                data.forEach { (k, v) -> putString(k, v) }
                if (title != null || body != null) {
                    putString("gcm.n.e", "1")
                    title?.let { putString("gcm.n.title", it) }
                    body?.let { putString("gcm.n.body", it) }
                }
            }
            withService { it.onMessageReceived(RemoteMessage(bundle)) }
        }

        private fun withService(block: (FirebaseMessagingService) -> Unit) {
            val app = RuntimeEnvironment.getApplication()
            val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
            val name = app.packageManager.queryIntentServices(event, 0).single().serviceInfo.name
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>, event).create()
            try { block(controller.get()) } finally { controller.destroy() }
        }
    }

    /**
     * The Task is already complete when returned, and a token issued here reaches no messaging
     * service's onNewToken, whereas FCM answers after a network round trip and reports a newly
     * generated token to onNewToken.
     */
    @Implementation fun getToken(): Task<String> = Tasks.forResult(token ?: "fcm-${UUID.randomUUID()}".also { token = it })

    @Implementation fun deleteToken(): Task<Void> {
        token = null
        return Tasks.forResult(null)
    }
}
