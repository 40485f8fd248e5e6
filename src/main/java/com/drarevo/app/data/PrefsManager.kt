/*
 * Persists the app's settings, auth tokens, device identity, pending purchase data and a salted
 * PIN hash on the device, using two stores: a plain SharedPreferences file for most keys and an
 * EncryptedSharedPreferences file, built lazily, for the PIN salt and hash. Most properties are
 * thin getter and setter pairs whose setters use apply(), so the in-memory value changes at once
 * and the disk write happens in the background; the billing setters and clearWgConfigSync use
 * commit() instead. savePin and verifyPin both go through generateSalt and hashPin and share the
 * stored Base64 salt. clear() wipes both stores but reads the pending purchase token and product
 * id first and writes them back afterwards.
 */
package com.drarevo.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Manages all of the app's SharedPreferences.
 *
 * The PIN data of the secret chats is stored encrypted
 * with EncryptedSharedPreferences (AES-256).
 */
class PrefsManager(private val context: Context) {

    /**
     * These strings are the key names on disk, so renaming one makes any value saved under the old
     * name unreachable through these properties.
     */
    companion object {
        private const val PREFS_NAME = "drarevo_prefs"

        private const val KEY_JWT = "jwt_token"
        private const val KEY_GATEWAY_ID = "selected_gateway_id"
        private const val KEY_AUTO_CONNECT = "auto_connect"
        private const val KEY_WAS_CONNECTED = "was_connected"
        private const val KEY_IS_ANONYMOUS = "is_anonymous"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
        private const val KEY_REFRESH_TOKEN  = "refresh_token"
        private const val KEY_WG_CONFIG = "wg_config"
        private const val KEY_SHOW_NATIVE_CHAT_ADS = "show_native_chat_ads"
        private const val KEY_SHOW_SETTINGS_BANNER = "show_settings_banner"
        private const val KEY_MIN_CHATS_BEFORE_AD = "min_chats_before_ad"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_PHONE_BOOK_SYNCED_AT = "phone_book_synced_at"
        private const val KEY_APP_LANGUAGE          = "app_language"

        // Ghost Mode
    private const val KEY_GHOST_MODE  = "ghost_mode_enabled"
        private const val KEY_PENDING_FCM_TOKEN = "pending_fcm_token"
        private const val KEY_HAS_EVER_PAIRED_WA = "has_ever_paired_wa"
        // Google Play billing — pending unverified purchase (survives logout)
        private const val KEY_UNVERIFIED_PURCHASE_TOKEN = "unverified_purchase_token"
        private const val KEY_UNVERIFIED_PRODUCT_ID = "unverified_product_id"
    }

    // Encrypted SharedPreferences for sensitive data
    private val securePrefs: SharedPreferences by lazy {
        // Because securePrefs is lazy, the keystore key and the encrypted file are created only on
        // first access: a PIN property read or write, savePin, verifyPin or clear().
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "drarevo_secure_prefs",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Plain SharedPreferences for non-sensitive data
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Runs on every construction; the contains() checks mean an edit is only written when at least
     * one of the three keys is still present.
     */
    init {
        // Cleanup: remove obsolete keys of an earlier design that are no longer used
        if (prefs.contains("agent_schedule_mode") || prefs.contains("agent_window_start_min") || prefs.contains("agent_window_end_min")) {
            prefs.edit()
                .remove("agent_schedule_mode")
                .remove("agent_window_start_min")
                .remove("agent_window_end_min")
                .apply()
        }
    }

    // ── JWT Token ────────────────────────────────────────────────────────────

    var jwtToken: String?
        get() = prefs.getString(KEY_JWT, null)
        set(value) = prefs.edit().putString(KEY_JWT, value).apply()

    // ── Selected gateway ────────────────────────────────────────────────────

    var selectedGatewayId: String?
        get() = prefs.getString(KEY_GATEWAY_ID, null)
        set(value) = prefs.edit().putString(KEY_GATEWAY_ID, value).apply()

    // ── Auto-connect ─────────────────────────────────────────────────────────

    var autoConnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONNECT, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CONNECT, value).apply()

    // ── VPN connected ────────────────────────────────────────────────────────

    var wasConnected: Boolean
        get() = prefs.getBoolean(KEY_WAS_CONNECTED, false)
        set(value) = prefs.edit().putBoolean(KEY_WAS_CONNECTED, value).apply()

    // ── Anonymous account flag ───────────────────────────────────────────────
    var isAnonymous: Boolean
        get() = prefs.getBoolean(KEY_IS_ANONYMOUS, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_ANONYMOUS, value).apply()

    // ── Onboarding ───────────────────────────────────────────────────────────

    var onboardingCompleted: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        set(value) = prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETED, value).apply()

    // ── Refresh Token ────────────────────────────────────────────────────────
    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_REFRESH_TOKEN, value).apply()

    // ── Save tokens after sign-up/login ──────────────────────────────────────
    // JWT and refresh token are written together in a single editor edit.
    fun saveAuthTokens(jwt: String, refresh: String) {
        // Sharing one editor commits both keys together in memory, so a reader never sees a new
        // JWT paired with the previous refresh token.
        prefs.edit()
            .putString(KEY_JWT, jwt)
            .putString(KEY_REFRESH_TOKEN, refresh)
            .apply()
    }

    // ── Phone book sync timestamp ─────────────────────────────────────────────

    var phoneBookSyncedAt: Long
        get() = prefs.getLong(KEY_PHONE_BOOK_SYNCED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_PHONE_BOOK_SYNCED_AT, value).apply()

    // ── App language ──

    var appLanguage: String?
        get() = prefs.getString(KEY_APP_LANGUAGE, null)
        set(value) = prefs.edit().putString(KEY_APP_LANGUAGE, value).apply()

    // ── Ghost Mode ──────────────────────────────────────────────────────────────────
    var ghostModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_GHOST_MODE, false)
        set(value) = prefs.edit().putBoolean(KEY_GHOST_MODE, value).apply()

    // ── Config WireGuard ──────────────────────────────────────────────────────
    var wgConfig: String?
        get() = prefs.getString(KEY_WG_CONFIG, null)
        set(value) = prefs.edit().putString(KEY_WG_CONFIG, value).apply()

    // Synchronous removal of wgConfig (uses commit(), not apply()).
    fun clearWgConfigSync() {
        // commit() blocks the calling thread until the write finishes and reports success as a
        // Boolean, unlike the apply() used by the wgConfig setter.
        val ok = prefs.edit().remove(KEY_WG_CONFIG).commit()
        if (!ok) {
            // synchronous commit() returned false — disk write failed; wgConfig may persist.
            android.util.Log.w("VPN_DEBUG", "[clearWgConfigSync] commit() returned false — wgConfig may persist on disk")
        }
    }

    // ── Ads ──────────────────────────────────────────────────

    var showNativeChatAds: Boolean
        get() = prefs.getBoolean(KEY_SHOW_NATIVE_CHAT_ADS, false)
        set(v) = prefs.edit().putBoolean(KEY_SHOW_NATIVE_CHAT_ADS, v).apply()

    /**
     * Like the other flags, this reads false until a value is stored, and it reads false again
     * after clear().
     */
    var showSettingsBanner: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SETTINGS_BANNER, false)
        set(v) = prefs.edit().putBoolean(KEY_SHOW_SETTINGS_BANNER, v).apply()

    /**
     * Reads 7 until a value is stored, and reads 7 again once clear() has removed the key.
     */
    var minChatsBeforeAd: Int
        get() = prefs.getInt(KEY_MIN_CHATS_BEFORE_AD, 7)
        set(v) = prefs.edit().putInt(KEY_MIN_CHATS_BEFORE_AD, v).apply()

    // Unique ID per device (generated and saved the first time)
    var deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: generateAndSaveDeviceId()
        private set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    /**
     * Called by the deviceId getter only when no id is stored, so the first read generates and
     * saves the id, and later reads return the saved value. After clear() removes the key, the
     * next read runs this again: the same ANDROID_ID is usually returned, but the UUID branch
     * gives a new id.
     */
    private fun generateAndSaveDeviceId(): String {
        val androidId = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        // If ANDROID_ID is empty or equal to the known fixed value (9774d56d682e549c),
        // a persistent UUID is generated instead.
        val id = if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
            // Gives a random 36-character string, for example of the form
            // xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.
            java.util.UUID.randomUUID().toString()
        } else {
            androidId
        }
        // Uses apply(), so the id is returned to the caller at once, while the disk write finishes
        // later.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    // ── FCM Token (to register after login) ─────────────────────
    var pendingFcmToken: String?
        get() = prefs.getString(KEY_PENDING_FCM_TOKEN, null)
        set(v) {
            // A null value removes the key, so the getter returns null again instead of a stored
            // value.
            if (v == null) prefs.edit().remove(KEY_PENDING_FCM_TOKEN).apply()
            else prefs.edit().putString(KEY_PENDING_FCM_TOKEN, v).apply()
        }

    // ── WhatsApp ever linked ──────────────────────────────────────────────
    var hasEverPairedWhatsApp: Boolean
        get() = prefs.getBoolean(KEY_HAS_EVER_PAIRED_WA, false)
        set(v) = prefs.edit().putBoolean(KEY_HAS_EVER_PAIRED_WA, v).apply()

    // ── Google Play billing — pending unverified purchase ──────────────────
    // Stored in the plain prefs and preserved by clear() across logout.
    // Using commit() (synchronous) instead of apply() (async) so the write
    // reaches disk before returning.
    var unverifiedPurchaseToken: String?
        get() = prefs.getString(KEY_UNVERIFIED_PURCHASE_TOKEN, null)
        set(value) {
            // The Boolean from commit() is ignored here, so the setter gives no sign of whether
            // the write succeeded.
            if (value == null) {
                prefs.edit().remove(KEY_UNVERIFIED_PURCHASE_TOKEN).commit()
            } else {
                prefs.edit().putString(KEY_UNVERIFIED_PURCHASE_TOKEN, value).commit()
            }
        }

    /**
     * Kept next to unverifiedPurchaseToken; clear() restores both together and only when the token
     * is present.
     */
    var unverifiedProductId: String?
        get() = prefs.getString(KEY_UNVERIFIED_PRODUCT_ID, null)
        set(value) {
            if (value == null) prefs.edit().remove(KEY_UNVERIFIED_PRODUCT_ID).commit()
            else prefs.edit().putString(KEY_UNVERIFIED_PRODUCT_ID, value).commit()
        }

    // ── Secret Chats / PIN vault ────────────────────────────────────────

    var secretChatsPinHash: String?
        get() = securePrefs.getString("secret_chats_pin_hash", null)
        set(value) = securePrefs.edit().putString("secret_chats_pin_hash", value).apply()

    /**
     * Holds the 32-byte salt as a Base64 string without line breaks, which verifyPin decodes with
     * the same NO_WRAP flag.
     */
    var secretChatsPinSalt: String?
        get() = securePrefs.getString("secret_chats_pin_salt", null)
        set(value) = securePrefs.edit().putString("secret_chats_pin_salt", value).apply()

    /**
     * Each call creates a new SecureRandom and fills all 32 bytes, so two calls almost surely
     * return different salts.
     */
    fun generateSalt(): ByteArray {
        val salt = ByteArray(32)
        SecureRandom().nextBytes(salt)
        return salt
    }

    /**
     * The digest is SHA-256 over the salt bytes followed by the UTF-8 bytes of the PIN. Each of
     * the 32 digest bytes becomes two lowercase hex digits, giving a 64-character string; for
     * example, byte 0x0a becomes "0a" and byte -1 becomes "ff".
     */
    fun hashPin(pin: String, salt: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        val digest = md.digest(pin.toByteArray(Charsets.UTF_8))
        return digest.fold("") { str, it -> str + "%02x".format(it) }
    }

    /**
     * A fresh salt is made on every call, so saving the same PIN twice stores two different
     * hashes. The salt and the hash are written as two separate apply() edits, salt first.
     */
    fun savePin(pin: String) {
        val salt = generateSalt()
        val saltStr = android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP)
        val hash = hashPin(pin, salt)
        secretChatsPinSalt = saltStr
        secretChatsPinHash = hash
    }

    /**
     * Returns false when no PIN has been saved, since there is no salt. Otherwise it hashes the
     * candidate with the stored salt and compares the hex strings; a missing hash never equals the
     * computed string, so that case is false too.
     */
    fun verifyPin(pin: String): Boolean {
        val saltStr = secretChatsPinSalt ?: return false
        val salt = android.util.Base64.decode(saltStr, android.util.Base64.NO_WRAP)
        return hashPin(pin, salt) == secretChatsPinHash
    }

    /** Clears all data on logout */
    fun clear() {
        // Preserve unverified purchase token across logout
        val pendingToken = prefs.getString(KEY_UNVERIFIED_PURCHASE_TOKEN, null)
        // Both values are read before the clear, because once prefs is cleared they are no longer
        // there to restore.
        val pendingProduct = prefs.getString(KEY_UNVERIFIED_PRODUCT_ID, null)
        prefs.edit().clear().apply()
        // Touching securePrefs here forces the lazy encrypted store to be created if no PIN code
        // ran before.
        securePrefs.edit().clear().apply()
        // Restore pending billing data after clear
        if (pendingToken != null) {
            // Written with commit() so the restored token reaches disk before clear() returns.
            prefs.edit().putString(KEY_UNVERIFIED_PURCHASE_TOKEN, pendingToken).commit()
            // When the token exists but the product id does not, the product id is restored as an
            // empty string, so unverifiedProductId then reads "" rather than null.
            prefs.edit().putString(KEY_UNVERIFIED_PRODUCT_ID, pendingProduct ?: "").commit()
        }
    }
}
