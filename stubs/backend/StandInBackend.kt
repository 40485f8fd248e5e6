// Stand-in for the app's backend (which cannot be had here), written from the app's calls
// (data/api/DrarevoApi.kt, CatalogUploadApi.kt, the DTOs, and the socket.io listeners).
//
// Server: an embedded Jetty 9.4 on 127.0.0.1:<free port>, serving on ONE port
//   * REST under /api/v1/ (Routes.kt) and stored media under /media/ (GET with Bearer);
//   * socket.io (protocol v5 / Engine.IO 4, as socket.io-client 2.x speaks) through the served packages
//     io.socket:socket.io-server 4.0.1 + io.socket:engine.io-server(-jetty) 6.2.1 at the default path
//     /socket.io/, namespace /dashboard. The socket's auth {token} is checked at connect; with a bad
//     token the server accepts and then at once disconnects it (that library has no connect
//     middleware, so the client sees connect then disconnect "io server disconnect", not
//     connect_error).
// No translator, speech recogniser or language model can be had here, so those answers are plain
// visible transforms computed from the input: a translation is "[<lang>] <text>", a voice transcript
// is "Voice message, <N> s" from the stored audio's length (or the bytes themselves when they are
// plain UTF-8 text, so a test can "speak"), and onboarding/chat builds its prompt from the user's
// own answers (complete after two answers).
// Everything else works on in-memory state (BackendState), seeded from seed.json.
package com.drarevo.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.engineio.server.JettyWebSocketHandler
import io.socket.socketio.server.SocketIoNamespace
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.eclipse.jetty.websocket.servlet.WebSocketServlet
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Runs the embedded HTTP and socket.io endpoints and the test hooks that drive them over shared
 * in-memory state. Each request goes through handle: a pending injected failure whose regex
 * matches the path answers first; otherwise /api/v1 goes to Routes as a Call, GET /media goes to
 * serveMedia, and any thrown HttpError becomes its status and body. Hooks change state under lock
 * and hand socket events to a single emit thread, so events leave in the order they were raised.
 * Each event is broadcast to the room org:<orgId>, which a socket joins only when its token is
 * valid. emit drops events unless start has run and stop has not, and a one-second ticker sends
 * scheduled messages once they are due.
 */
data class Tokens(val accessToken: String, val refreshToken: String, val userId: String, val orgId: String)

class HttpError(val code: Int, val body: Any?) : RuntimeException("HTTP $code")

class Reply(val code: Int, val body: Any?, val contentType: String = "application/json; charset=utf-8")

fun fail(code: Int, message: String, extra: Map<String, Any?> = emptyMap()): Nothing =
    throw HttpError(code, mapOf("statusCode" to code, "message" to message) + extra)

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** One REST request as the routes see it. */
class Call(val method: String, val segs: List<String>, val url: HttpUrl, val authHeader: String?, val contentType: String?, val body: ByteArray) {
    val params = HashMap<String, String>()
    lateinit var user: User
    val orgId: String get() = user.orgId
    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = url.queryParameter(name)
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject()
        else runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrElse { fail(400, "Body is not a JSON object") }
    }
    fun str(key: String): String? = json.s(key)
    fun bool(key: String): Boolean? = json.get(key)?.takeIf { !it.isJsonNull }?.asBoolean
    fun int(key: String): Int? = json.get(key)?.takeIf { !it.isJsonNull }?.asInt
    fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: fail(400, "$key is required")

    val parts: Map<String, Part> by lazy {
        val type = contentType?.toMediaTypeOrNull()
        if (type == null || type.type != "multipart") fail(400, "multipart body expected")
        val out = LinkedHashMap<String, Part>()
        MultipartReader(body.toResponseBody(type)).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
                val file = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                out[name] = Part(name, file, part.headers["Content-Type"], part.body.readByteArray())
            }
        }
        out
    }
}

class StandInBackend(seedJson: String? = null) {
    val state = BackendState().apply { loadSeed(seedJson ?: BackendState.defaultSeed()) }
    /** All REST handlers and hooks run under this lock; socket emits are sent afterwards, in order. */
    val lock = Any()
    var accessTtl: Duration = Duration.ofHours(1)
    var refreshTtl: Duration = Duration.ofDays(30)
    @Volatile var baseUrl: String? = null
        private set
    /** Connected /dashboard sockets: socket id → org id. */
    val sockets = ConcurrentHashMap<String, String>()

    private val routes = Routes(this)
    private val failures = CopyOnWriteArrayList<Failure>()
    private var server: Server? = null
    private var engine: EngineIoServer? = null
    @Volatile private var namespace: SocketIoNamespace? = null
    @Volatile private var emitter: ExecutorService? = null
    private var ticker: ScheduledExecutorService? = null

    private class Failure(val regex: Regex, val code: Int, val body: String?, val left: AtomicInteger)

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /** Starts on a free loopback port; returns "http://127.0.0.1:PORT" and sets System property drarevo.backend to it. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        if (System.getProperty("org.eclipse.jetty.LEVEL") == null) System.setProperty("org.eclipse.jetty.LEVEL", "WARN")
        if (System.getProperty("org.eclipse.jetty.util.log.announce") == null) System.setProperty("org.eclipse.jetty.util.log.announce", "false")
        val eio = EngineIoServer(EngineIoServerOptions.newFromDefault().setAllowedCorsOrigins(null))
        val io = SocketIoServer(eio)
        val ns = io.namespace("/dashboard")
        ns.on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            val token = (socket.connectData as? JSONObject)?.optString("token").orEmpty()
            val user = userFor("Bearer $token")
            if (user == null) {
                socket.disconnect(false)
            } else {
                socket.joinRoom("org:${user.orgId}")
                sockets[socket.id] = user.orgId
                socket.on("disconnect") { sockets.remove(socket.id) }
            }
        }
        val jetty = Server(QueuedThreadPool(64, 4).apply { name = "stand-in-backend"; isDaemon = true })
        val connector = ServerConnector(jetty).apply { host = "127.0.0.1"; port = 0 }
        jetty.addConnector(connector)
        val ctx = ServletContextHandler(ServletContextHandler.NO_SESSIONS).apply { contextPath = "/" }
        ctx.addServlet(ServletHolder(object : WebSocketServlet() {
            override fun configure(factory: WebSocketServletFactory) {
                factory.policy.idleTimeout = 120_000
                factory.setCreator { _, _ -> JettyWebSocketHandler(eio) }
            }
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) =
                if (req.getHeader("Upgrade") != null) super.service(req, resp) else eio.handleRequest(req, resp)
        }), "/socket.io/*")
        ctx.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) = handle(req, resp)
        }), "/")
        jetty.handler = ctx
        jetty.start()
        emitter = Executors.newSingleThreadExecutor { r -> Thread(r, "stand-in-emit").apply { isDaemon = true } }
        ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-tick").apply { isDaemon = true } }
            .also { it.scheduleWithFixedDelay({ runCatching { sendDueScheduled() } }, 1, 1, TimeUnit.SECONDS) }
        server = jetty; engine = eio; namespace = ns
        val base = "http://127.0.0.1:${connector.localPort}"
        baseUrl = base
        System.setProperty("drarevo.backend", base)
        return base
    }

    @Synchronized
    fun stop() {
        if (baseUrl == System.getProperty("drarevo.backend")) System.clearProperty("drarevo.backend")
        baseUrl = null
        namespace = null
        ticker?.shutdownNow(); ticker = null
        emitter?.shutdown(); runCatching { emitter?.awaitTermination(2, TimeUnit.SECONDS) }; emitter = null
        runCatching { server?.stop() }; server = null
        runCatching { engine?.shutdown() }; engine = null
        sockets.clear()
    }

    // ── HTTP plumbing ─────────────────────────────────────────────────────

    private fun handle(req: HttpServletRequest, resp: HttpServletResponse) {
        val url = ("http://h" + req.requestURI + (req.queryString?.let { "?$it" } ?: "")).toHttpUrl()
        val path = url.encodedPath
        val body = req.inputStream.readBytes()
        val reply = failures.firstOrNull { it.regex.containsMatchIn(path) && it.left.getAndDecrement() > 0 }
            ?.let { f -> Reply(f.code, f.body ?: """{"statusCode":${f.code},"message":"injected failure"}""") }
            ?: try {
                val segs = url.pathSegments.filter { it.isNotEmpty() }
                when {
                    segs.size > 2 && segs[0] == "api" && segs[1] == "v1" ->
                        routes.dispatch(Call(req.method, segs.drop(2), url, req.getHeader("Authorization"), req.contentType, body))
                    segs.firstOrNull() == "media" && req.method == "GET" -> serveMedia(segs.drop(1).joinToString("/"), req.getHeader("Authorization"))
                    else -> Reply(404, mapOf("statusCode" to 404, "message" to "Not found"))
                }
            } catch (e: HttpError) {
                Reply(e.code, e.body)
            } catch (e: Exception) {
                Reply(500, mapOf("statusCode" to 500, "message" to (e.message ?: e.toString())))
            }
        failures.removeIf { it.left.get() <= 0 }
        resp.status = reply.code
        if (reply.code == 204 || reply.body == null) return
        resp.contentType = reply.contentType
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> BackendState.gson.toJson(b).toByteArray()
        }
        resp.setContentLength(bytes.size)
        resp.outputStream.write(bytes)
    }

    private fun serveMedia(key: String, auth: String?): Reply {
        val user = userFor(auth) ?: return unauthorized()
        val m = state.media[key]?.takeIf { it.orgId == user.orgId } ?: return Reply(404, mapOf("message" to "Not found"))
        return Reply(200, m.bytes, m.contentType)
    }

    internal fun unauthorized() = Reply(401, mapOf("statusCode" to 401, "message" to "Unauthorized"))

    fun userFor(authHeader: String?): User? {
        val token = authHeader?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val s = state.accessTokens[token]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: return null
        return state.users[s.userId]
    }

    // ── socket.io ─────────────────────────────────────────────────────────

    /** Emits [event] with [payload] (any Gson-serialisable value) to every /dashboard socket of [orgId]. */
    fun emit(orgId: String, event: String, payload: Any?) {
        val ex = emitter ?: return
        val json = BackendState.gson.toJson(payload ?: emptyMap<String, Any>())
        runCatching {
            ex.execute {
                val arg: Any = if (json.startsWith("{")) JSONObject(json) else org.json.JSONArray(json)
                runCatching { namespace?.broadcast("org:$orgId", event, arg) }
            }
        }
    }

    fun connectedSockets(orgId: String? = null): Int = sockets.values.count { orgId == null || it == orgId }

    // ── Auth ──────────────────────────────────────────────────────────────

    fun tokensFor(user: User): Tokens {
        val now = Instant.now()
        val access = randomToken()
        val refresh = randomToken(32)
        state.accessTokens[access] = Session(user.id, now.plus(accessTtl))
        state.refreshTokens[refresh] = Session(user.id, now.plus(refreshTtl))
        return Tokens(access, refresh, user.id, user.orgId)
    }

    /** Test hook: a fresh pair for the user with this email (no password check), e.g. to seed prefs. */
    fun issueTokens(email: String): Tokens =
        synchronized(lock) { tokensFor(state.userByEmail(email) ?: error("no user $email")) }

    /** Test hook: a pair when email and password match, else null. */
    fun login(email: String, password: String): Tokens? = synchronized(lock) {
        state.userByEmail(email)?.takeIf { it.password != null && it.password == password }?.let(::tokensFor)
    }

    /** Test hook: every access token issued so far is expired (refresh tokens stay valid). */
    fun expireAccessTokens() {
        val past = Instant.now().minusSeconds(1)
        state.accessTokens.values.forEach { it.expiresAt = past }
    }

    /** Test hook: the next [times] requests whose path (e.g. "/api/v1/conversations") contains a match of [pathRegex] answer [code] with [body] (JSON text). */
    fun failNext(pathRegex: String, code: Int, body: String? = null, times: Int = 1) {
        failures += Failure(Regex(pathRegex), code, body, AtomicInteger(times))
    }

    // ── Messages and conversations ────────────────────────────────────────

    fun conversationJson(c: Conversation): Map<String, Any?> {
        val contact = state.contactOf(c)
        val gw = state.gateways[c.gatewayId]
        val last = state.lastMessage(c.id)
        return linkedMapOf(
            "id" to c.id, "gatewayId" to c.gatewayId, "gatewayName" to (gw?.name ?: c.gatewayId),
            "contact" to contact?.let { mapOf("id" to it.id, "phone" to it.phone, "name" to it.name, "pushName" to it.pushName, "avatarUrl" to it.avatarUrl, "language" to it.language) },
            "status" to c.status, "lastMessageAt" to (last?.timestamp ?: c.createdAt), "lastMessagePreview" to last?.let(::preview),
            "unreadCount" to c.unreadCount, "channel" to "WHATSAPP", "isAiActive" to c.isAiActive, "isHandoffActive" to false,
            "aiMode" to c.aiMode, "type" to c.type, "groupJid" to c.groupJid, "groupName" to c.groupName,
            "avatarUrl" to (c.groupJid?.let { state.groups[it]?.avatarUrl } ?: contact?.avatarUrl),
            "keywords" to c.keywords, "language" to c.language, "monitoringEnabled" to c.monitoringEnabled,
            "isAutoTranslate" to c.isAutoTranslate, "isSecret" to c.isSecret, "lastMessage" to last?.let(::lastMessageJson),
        )
    }

    fun preview(m: Message): String = when (m.mediaType) {
        "VOICE" -> "🎤 Voice message"
        "IMAGE" -> m.text ?: "📷 Photo"
        "VIDEO" -> m.text ?: "🎥 Video"
        "DOCUMENT" -> m.text ?: m.fileName ?: "📄 Document"
        else -> m.text.orEmpty()
    }

    fun lastMessageJson(m: Message): Map<String, Any?> = mapOf(
        "text" to (m.text ?: m.sttText), "direction" to m.direction, "status" to m.status, "messageType" to (m.mediaType ?: "TEXT"),
        "reactionEmoji" to m.reactions?.keys?.lastOrNull(), "mediaType" to m.mediaType, "mediaUrl" to m.mediaUrl,
        "mediaDuration" to m.mediaDuration, "timestamp" to m.timestamp,
    )

    fun emitConversationUpdated(c: Conversation) {
        val last = state.lastMessage(c.id)
        emit(c.orgId, "chat:conversation_updated", mapOf(
            "id" to c.id, "unreadCount" to c.unreadCount, "lastMessagePreview" to (last?.let(::preview) ?: ""),
            "lastMessageAt" to (last?.timestamp ?: c.createdAt), "lastMessage" to last?.let(::lastMessageJson),
        ))
    }

    /** Stores [m] and pushes chat:message (+ chat:conversation_updated) to the organisation. */
    fun addMessage(c: Conversation, m: Message): Message {
        state.messages[m.id] = m
        if (m.direction == "IN") c.unreadCount++
        emit(c.orgId, "chat:message", m)
        emitConversationUpdated(c)
        return m
    }

    fun translate(text: String?, lang: String?): String? = text?.let { "[${lang ?: "en"}] $it" }

    fun ownerLanguage(orgId: String): String = state.orgSettings[orgId]?.ownerLanguage ?: "en"

    /** Seconds of a WAV (from its header), else of 16 kB/s audio; at least 1. */
    fun audioSeconds(b: ByteArray): Int {
        val rate = if (b.size > 44 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF")
            (b[28].toInt() and 0xff) or ((b[29].toInt() and 0xff) shl 8) or ((b[30].toInt() and 0xff) shl 16) or ((b[31].toInt() and 0xff) shl 24)
        else 16_000
        return maxOf(1, ((b.size - 44).coerceAtLeast(0) + rate - 1) / maxOf(rate, 1))
    }

    fun transcript(b: ByteArray): String {
        val text = runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)).toString() }.getOrNull()
        return if (text != null && text.isNotBlank() && !text.startsWith("RIFF") && text.all { !it.isISOControl() || it.isWhitespace() }) text.trim()
        else "Voice message, ${audioSeconds(b)} s"
    }

    /** Stores bytes served at the returned relative URL (GET <base>/<url> with a Bearer of that organisation). */
    fun putMedia(bytes: ByteArray, contentType: String, orgId: String, ext: String = "bin"): String {
        val key = "${newId("m")}.$ext"
        state.media[key] = Media(bytes, contentType, orgId)
        return "media/$key"
    }

    // ── Hooks for tests: the other side of WhatsApp and server-side changes ─

    /**
     * A contact's message arrives, as the real server would pass it on: [to] is a phone (a new
     * conversation is made on [gatewayId], default the primary one of the contact's organisation,
     * else of the first seeded one)
     * or a conversation id (e.g. a group's, with [senderName]). Stored, unread+1, pushed as
     * chat:message and chat:conversation_updated.
     */
    fun deliverIncoming(to: String, text: String, gatewayId: String? = null, senderName: String? = null): Message = synchronized(lock) {
        val conv = state.conversations[to] ?: run {
            val gw = gatewayId?.let { state.gateways[it] }
                ?: state.contacts.values.firstOrNull { digits(it.phone) == digits(to) }?.let { state.primaryGateway(it.orgId) }
                ?: state.primaryGateway(state.defaultOrgId ?: error("no organisation"))!!
            ensureConversation(gw, to)
        }
        val m = Message(newId("msg"), conv.id, "IN", text, senderName = senderName ?: state.contactOf(conv)?.let { it.name ?: it.pushName }, status = "DELIVERED")
        val settings = state.orgSettings[conv.orgId]
        if (conv.isAutoTranslate && settings?.translationEnabled != false) m.textTranslated = translate(text, ownerLanguage(conv.orgId))
        addMessage(conv, m)
        m.textTranslated?.let { emit(conv.orgId, "chat:message:translated", mapOf("messageId" to m.id, "textTranslated" to it)) }
        m
    }

    fun ensureConversation(gw: GatewayRec, phone: String): Conversation {
        val d = digits(phone).takeIf { it.length >= 5 } ?: fail(400, "phone must have digits")
        state.personalConversation(gw.id, d)?.let { return it }
        val contact = state.findContact(gw.orgId, d)
            ?: Contact(newId("ct"), gw.orgId, d, state.phoneBook[gw.orgId]?.get(d)).also { state.contacts[it.id] = it }
        return Conversation(newId("conv"), gw.orgId, gw.id, contact.id, language = contact.language).also { state.conversations[it.id] = it }
    }

    /** Moves a message's delivery status (e.g. DELIVERED, READ) and emits chat:message:status. */
    fun advanceStatus(messageId: String, status: String) = synchronized(lock) {
        val m = state.messages[messageId] ?: error("no message $messageId")
        m.status = status
        val c = state.conversations.getValue(m.conversationId)
        emit(c.orgId, "chat:message:status", mapOf("messageId" to m.id, "status" to status))
        emitConversationUpdated(c)
    }

    /** WhatsApp pairing of the gateway completes: wa/status answers CONNECTED; history:imported is emitted. */
    fun completePairing(gatewayId: String) = synchronized(lock) {
        val gw = state.gateways[gatewayId] ?: error("no gateway $gatewayId")
        gw.waStatus = "CONNECTED"; gw.pairingCode = null; gw.pairingExpiresAt = null
        emit(gw.orgId, "history:imported", mapOf("gatewayId" to gw.id))
    }

    fun emitHistoryImported(orgId: String) = emit(orgId, "history:imported", emptyMap<String, Any>())

    /** The contact (by id or phone) gets a new avatar URL (relative allowed); emits contact:avatar_updated. */
    fun setContactAvatar(contactIdOrPhone: String, avatarUrl: String) = synchronized(lock) {
        val c = state.contacts[contactIdOrPhone] ?: state.contacts.values.first { digits(it.phone) == digits(contactIdOrPhone) }
        c.avatarUrl = avatarUrl
        emit(c.orgId, "contact:avatar_updated", mapOf("type" to "contact", "contactId" to c.id, "phone" to c.phone, "avatarUrl" to avatarUrl))
    }

    fun setGroupAvatar(groupJid: String, avatarUrl: String) = synchronized(lock) {
        val g = state.groups.getValue(groupJid)
        g.avatarUrl = avatarUrl
        emit(state.gateways.getValue(g.gatewayId).orgId, "contact:avatar_updated", mapOf("type" to "group", "groupJid" to g.jid, "avatarUrl" to avatarUrl))
    }

    /** The catalog agent drafts a reply awaiting review (approve/reject/catalog-resend). */
    fun createCatalogDraft(conversationId: String, text: String): Message = synchronized(lock) {
        val c = state.conversations.getValue(conversationId)
        addMessage(c, Message(newId("msg"), c.id, "OUT", text, status = "DRAFT", catalog = CatalogDraft(originalText = text, latestEffectId = newId("eff"))))
    }

    /** Sends the scheduled messages due by [now] (a ticker calls this every second). */
    fun sendDueScheduled(now: Instant = Instant.now()) = synchronized(lock) {
        state.scheduled.values.filter { it.status == "PENDING" && !Instant.parse(it.sendAt).isAfter(now) }.forEach { s ->
            val c = state.conversations[s.conversationId] ?: return@forEach
            s.status = "SENT"
            addMessage(c, outgoing(c, s.text, null, null))
        }
    }

    /** A new OUT message (not stored): SENT when the gateway's WhatsApp is connected, else PENDING_RETRY. */
    fun outgoing(c: Conversation, text: String?, clientMsgId: String?, sourceLang: String?): Message {
        val connected = state.gateways[c.gatewayId]?.waStatusNow() == "CONNECTED"
        val translated = if (c.outgoingTranslationEnabled && c.language != null) translate(text, c.language) else null
        return Message(newId("msg"), c.id, "OUT", text, textTranslated = translated, sourceLang = sourceLang,
            status = if (connected) "SENT" else "PENDING_RETRY", clientMsgId = clientMsgId)
    }
}
