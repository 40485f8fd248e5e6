// Stand-in for the app's backend (which cannot be had here), written from the app's calls
// (data/api/DrarevoApi.kt, CatalogUploadApi.kt and the DTO classes beside them).
// This file: the in-memory state, its seed (seed.json) and the DTO shapes built from it.
// Classes whose fields match a DTO are serialised by Gson as they are; @Transient fields stay out.
package com.drarevo.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val RANDOM = SecureRandom()
private val SEQ = AtomicLong()

fun iso(t: Instant = Instant.now()): String = ISO.format(t)
fun newId(prefix: String): String = "$prefix-" + java.util.UUID.randomUUID().toString().take(12)
fun randomToken(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { RANDOM.nextBytes(it) })
fun randomCode(n: Int): String = (1..n).map { "ABCDEFGHJKLMNPQRSTVWXYZ23456789"[RANDOM.nextInt(31)] }.joinToString("")
fun randomBase64Key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { RANDOM.nextBytes(it) })
fun digits(phone: String?): String = phone.orEmpty().filter { it.isDigit() }

class Org(val id: String, var name: String, var plan: String?, val workspaceId: String, var workspaceName: String)

class User(
    val id: String, val orgId: String, val email: String?, var password: String?, var name: String?,
    val role: String = "OWNER", val isAnonymous: Boolean = false, val deviceId: String? = null,
)

/** Fields and JSON keys of OrgSettings. */
class OrgSettingsState(
    var agentsPaused: Boolean = false,
    var ownerLanguage: String? = null,
    var translationEnabled: Boolean = true,
    var sttEnabled: Boolean = true,
    var ghostMode: Boolean = false,
    var orgName: String? = null,
    var plan: String? = null,
    var email: String? = null,
    var catalogReplyMode: String? = "REVIEW_ALL",
    var agentScheduleMode: String? = "ALWAYS",
    var agentWindowStartMin: Int? = null,
    var agentWindowEndMin: Int? = null,
    var agentScheduleTz: String? = null,
    var agentManualOverride: String? = null,
    var agentManualOverrideUntil: String? = null,
)

class GatewayRec(
    val id: String, val orgId: String, var name: String, var isPrimary: Boolean,
    /** Device/tunnel status shown by GET gateways: ONLINE or OFFLINE. */
    var status: String,
    /** WhatsApp session: CONNECTED, PAIRING or DISCONNECTED (read through [waStatusNow]). */
    var waStatus: String,
    val createdAt: String = iso(),
    var systemPrompt: String? = null,
    var mobileConnected: Boolean? = null,
    var pairingCode: String? = null,
    var pairingPhone: String? = null,
    var pairingExpiresAt: Instant? = null,
    val wgPrivateKey: String = randomBase64Key(),
    val wgPublicKey: String = randomBase64Key(),
) {
    fun waStatusNow(now: Instant = Instant.now()): String =
        if (waStatus == "PAIRING" && pairingExpiresAt?.isBefore(now) == true) "DISCONNECTED" else waStatus
}

class Contact(
    val id: String, val orgId: String, val phone: String, var name: String?,
    var pushName: String? = null, var avatarUrl: String? = null, var language: String? = null,
)

class Group(val jid: String, val gatewayId: String, var name: String, var participantCount: Int, var avatarUrl: String? = null)

class Conversation(
    val id: String, val orgId: String, val gatewayId: String, val contactId: String?,
    val type: String = "PERSONAL", val groupJid: String? = null, var groupName: String? = null,
    var status: String = "OPEN", var unreadCount: Int = 0, var aiMode: String = "DEFAULT",
    var isAiActive: Boolean = true, var language: String? = null, var keywords: List<String> = emptyList(),
    var monitoringEnabled: Boolean = false, var isAutoTranslate: Boolean = false,
    var outgoingTranslationEnabled: Boolean = false, var incomingSttEnabled: Boolean = true,
    var isSecret: Boolean = false, val createdAt: String = iso(),
)

/** Fields and JSON keys of CatalogViewDto (plus canEdit/canRetry, which the app also reads). */
class CatalogDraft(
    var producer: String? = "AI", var originalText: String? = null, var actionRevision: Int = 1,
    var deliveryState: String? = "DRAFT", var latestEffectId: String? = null,
    var canApprove: Boolean = true, var canReject: Boolean = true, var canResend: Boolean = false,
    var canEdit: Boolean = true, var canRetry: Boolean = false,
)

/** Fields and JSON keys of MessageDto. */
class Message(
    val id: String, val conversationId: String, val direction: String, var text: String?,
    var textTranslated: String? = null, var sourceLang: String? = null, var sttText: String? = null,
    var mediaType: String? = null, var status: String? = "SENT", val timestamp: String = iso(),
    var senderName: String? = null, var reactions: MutableMap<String, MutableList<String>>? = null,
    var mediaUrl: String? = null, var mediaSize: Int? = null, var fileName: String? = null,
    val clientMsgId: String? = null, var mediaDuration: Int? = null, var catalog: CatalogDraft? = null,
    @Transient val seq: Long = SEQ.incrementAndGet(),
    @Transient var providerMessageId: String? = null,
)

/** Fields and JSON keys of ScheduledMessageResponse. */
class Scheduled(val id: String, @Transient val conversationId: String, val text: String, val sendAt: String, var status: String = "PENDING")

/** Fields and JSON keys of CampaignDto. */
class Campaign(
    val id: String, var name: String, var templateText: String, var status: String = "DRAFT",
    var totalCount: Int = 0, var sentCount: Int = 0, var failedCount: Int = 0,
    var dailyLimit: Int = 50, var sendFromHour: Int = 9, var sendToHour: Int = 20,
    var startedAt: String? = null, var completedAt: String? = null, val createdAt: String = iso(),
    var replyPrompt: String? = null, var replyWindowHours: Int? = null,
    @Transient val orgId: String = "", @Transient val gatewayId: String = "", @Transient val targetType: String = "ALL",
    @Transient val phones: List<String> = emptyList(), @Transient val timezoneId: String? = null,
)

class Deal(val id: String, val workspaceId: String, val phone: String, var name: String?, var stage: String)

class Heartbeat(val gatewayId: String, val currentInternalIp: String?, val proxyPort: Int, val time: Instant)

class DiagnosticEvent(val sessionId: String, val userId: String, val event: JsonObject)

class Media(val bytes: ByteArray, val contentType: String, val orgId: String)

class Session(val userId: String, @Volatile var expiresAt: Instant)

class OnboardingSession(val id: String, val userId: String, val answers: MutableList<String> = mutableListOf(), var prompt: String? = null)

class UploadSession(val id: String, val orgId: String, val userId: String, val url: String, val expiresAt: Instant)

/** Everything the stand-in knows. Maps are thread-safe; compound changes run under the backend's lock. */
class BackendState {
    val orgs = ConcurrentHashMap<String, Org>()
    val users = ConcurrentHashMap<String, User>()
    val orgSettings = ConcurrentHashMap<String, OrgSettingsState>()
    val gateways = ConcurrentHashMap<String, GatewayRec>()
    val contacts = ConcurrentHashMap<String, Contact>()
    val groups = ConcurrentHashMap<String, Group>()
    val conversations = ConcurrentHashMap<String, Conversation>()
    val messages = ConcurrentHashMap<String, Message>()
    val scheduled = ConcurrentHashMap<String, Scheduled>()
    val campaigns = ConcurrentHashMap<String, Campaign>()
    val deals = ConcurrentHashMap<String, Deal>()
    val heartbeats = ConcurrentHashMap<String, Heartbeat>()
    val mobileStatus = ConcurrentHashMap<String, Boolean>()
    val fcmTokens = ConcurrentHashMap<String, String>()
    val diagnostics = CopyOnWriteArrayList<DiagnosticEvent>()
    /** orgId → (phone digits → name) from contacts/phone-book-sync. */
    val phoneBook = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()
    val media = ConcurrentHashMap<String, Media>()
    val accessTokens = ConcurrentHashMap<String, Session>()
    val refreshTokens = ConcurrentHashMap<String, Session>()
    val onboarding = ConcurrentHashMap<String, OnboardingSession>()
    val uploads = ConcurrentHashMap<String, UploadSession>()
    /** The first organisation of the seed. */
    var defaultOrgId: String? = null
    /** Answer of GET config (AppConfigResponse keys). */
    val appConfig = ConcurrentHashMap<String, Any?>(
        mapOf(
            "ads_config" to mapOf("show_native_chat_ads" to false, "show_settings_banner" to false, "min_chats_before_ad" to 7),
            "custom_ads" to emptyList<Any>(),
        ),
    )

    fun messagesOf(conversationId: String): List<Message> =
        messages.values.filter { it.conversationId == conversationId }.sortedWith(compareBy({ it.timestamp }, { it.seq }))

    fun lastMessage(conversationId: String): Message? = messagesOf(conversationId).lastOrNull()
    fun primaryGateway(orgId: String): GatewayRec? =
        gateways.values.filter { it.orgId == orgId }.sortedBy { !it.isPrimary }.firstOrNull()
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun contactOf(c: Conversation): Contact? = c.contactId?.let { contacts[it] }

    fun findContact(orgId: String, phone: String): Contact? {
        val d = digits(phone)
        return contacts.values.firstOrNull { it.orgId == orgId && digits(it.phone) == d }
    }

    fun personalConversation(gatewayId: String, phone: String): Conversation? {
        val d = digits(phone)
        return conversations.values.firstOrNull { c ->
            c.gatewayId == gatewayId && c.type == "PERSONAL" && contactOf(c)?.let { digits(it.phone) } == d
        }
    }

    /** Creates an organisation with its settings, CRM workspace and one unpaired primary gateway. */
    fun newOrg(name: String, email: String?): Org {
        val org = Org(newId("org"), name, "TRIAL", newId("ws"), "Sales")
        orgs[org.id] = org
        orgSettings[org.id] = OrgSettingsState(orgName = name, plan = org.plan, email = email)
        val gw = GatewayRec(newId("gw"), org.id, "WhatsApp", isPrimary = true, status = "OFFLINE", waStatus = "DISCONNECTED")
        gateways[gw.id] = gw
        return org
    }

    /** Loads seed.json (format: see that file). Minutes-ago values become timestamps relative to now. */
    fun loadSeed(json: String) {
        val root = JsonParser.parseString(json).asJsonObject
        val now = Instant.now()
        for (o in root.getAsJsonArray("organisations").map { it.asJsonObject }) {
            val ws = o.getAsJsonObject("workspace")
            val org = Org(o.s("id")!!, o.s("name")!!, o.s("plan"), ws.s("id")!!, ws.s("name") ?: "Sales")
            orgs[org.id] = org
            if (defaultOrgId == null) defaultOrgId = org.id
            val ow = o.getAsJsonObject("owner")
            users[ow.s("id")!!] = User(ow.s("id")!!, org.id, ow.s("email"), ow.s("password"), ow.s("name"))
            orgSettings[org.id] = gson.fromJson(o.getAsJsonObject("settings") ?: JsonObject(), OrgSettingsState::class.java)
                .apply { orgName = org.name; plan = org.plan; email = ow.s("email") }
            o.arr("gateways").forEach { g ->
                val paired = g.get("paired")?.asBoolean == true
                gateways[g.s("id")!!] = GatewayRec(
                    g.s("id")!!, org.id, g.s("name")!!, g.get("isPrimary")?.asBoolean == true,
                    g.s("status") ?: "OFFLINE", if (paired) "CONNECTED" else "DISCONNECTED", systemPrompt = g.s("systemPrompt"),
                )
            }
            o.arr("contacts").forEach { c ->
                contacts[c.s("id")!!] = Contact(c.s("id")!!, org.id, digits(c.s("phone")), c.s("name"), c.s("pushName"), c.s("avatarUrl"), c.s("language"))
            }
            fun seedConversation(c: JsonObject, group: Group?) {
                val conv = Conversation(
                    c.s("id")!!, org.id, group?.gatewayId ?: c.s("gatewayId")!!, c.s("contactId"),
                    type = if (group != null) "GROUP" else "PERSONAL", groupJid = group?.jid, groupName = group?.name,
                    unreadCount = c.get("unreadCount")?.asInt ?: 0, language = c.s("language"),
                    isAutoTranslate = c.get("isAutoTranslate")?.asBoolean ?: false,
                )
                conversations[conv.id] = conv
                c.arr("messages").forEach { m ->
                    val at = now.minusSeconds(60L * (m.get("minutesAgo")?.asLong ?: 0L))
                    val msg = Message(newId("msg"), conv.id, m.s("direction") ?: "IN", m.s("text"), timestamp = iso(at),
                        senderName = m.s("senderName"), status = if (m.s("direction") == "OUT") "READ" else "DELIVERED")
                    if (m.get("catalogDraft")?.asBoolean == true) {
                        msg.status = "DRAFT"
                        msg.catalog = CatalogDraft(originalText = msg.text, latestEffectId = newId("eff"))
                    }
                    messages[msg.id] = msg
                }
            }
            o.arr("conversations").forEach { seedConversation(it, null) }
            o.arr("groups").forEach { g ->
                val group = Group(g.s("jid")!!, g.s("gatewayId")!!, g.s("name")!!, g.get("participantCount")?.asInt ?: 2)
                groups[group.jid] = group
                g.getAsJsonObject("conversation")?.let { seedConversation(it, group) }
            }
            o.arr("deals").forEach { d ->
                deals[d.s("id")!!] = Deal(d.s("id")!!, org.workspaceId, digits(d.s("phone")), d.s("name"), d.s("stage") ?: "new")
            }
        }
    }

    companion object {
        val gson = com.google.gson.Gson()

        /** seed.json: -Ddrarevo.stubs.seed=<file>, else stubs/backend/seed.json under the working directory, else the class path. */
        fun defaultSeed(): String {
            System.getProperty("drarevo.stubs.seed")?.let { return File(it).readText() }
            listOf("stubs/backend/seed.json", "../stubs/backend/seed.json").map(::File).firstOrNull { it.isFile }?.let { return it.readText() }
            val res = BackendState::class.java.getResourceAsStream("/com/drarevo/stubs/seed.json")
                ?: BackendState::class.java.getResourceAsStream("/seed.json")
                ?: error("stand-in backend: seed.json not found (set -Ddrarevo.stubs.seed)")
            return res.bufferedReader().readText()
        }
    }
}

internal fun JsonObject.s(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
internal fun JsonObject.arr(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
