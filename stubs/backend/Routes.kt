// Stand-in for the app's backend (which cannot be had here), written from the app's calls.
// This file: the REST endpoints under /api/v1/ that the app calls (DrarevoApi + CatalogUploadApi),
// each working on the in-memory state. Paths, bodies and answers follow the app's Retrofit
// interface and DTO classes; see shared/notes/data.md §5 for the list.
package com.drarevo.stubs

import java.time.Instant
import java.time.format.DateTimeParseException

class Routes(private val b: StandInBackend) {
    private class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()
    private val st = b.state

    private fun on(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, path.split("/"), auth, handler)
    }

    fun dispatch(call: Call): Reply {
        val matching = routes.filter { r ->
            r.pattern.size == call.segs.size && r.pattern.indices.all { i -> r.pattern[i].startsWith("{") || r.pattern[i] == call.segs[i] }
        }
        if (matching.isEmpty()) return Reply(404, mapOf("statusCode" to 404, "message" to "Cannot ${call.method} /${call.segs.joinToString("/")}"))
        val route = matching.firstOrNull { it.method == call.method } ?: return Reply(405, mapOf("message" to "Method not allowed"))
        route.pattern.forEachIndexed { i, p -> if (p.startsWith("{")) call.params[p.trim('{', '}')] = call.segs[i] }
        if (route.auth) call.user = b.userFor(call.authHeader) ?: return b.unauthorized()
        val out = synchronized(b.lock) { route.handler(call) }
        return out as? Reply ?: Reply(200, if (out == null || out == Unit) mapOf("ok" to true) else out)
    }

    // ── Lookups scoped to the caller's organisation (404 otherwise) ────────
    private fun conv(c: Call, key: String = "id") = st.conversations[c.p(key)]?.takeIf { it.orgId == c.orgId } ?: fail(404, "Conversation not found")
    private fun gateway(c: Call, id: String? = c.params["id"]) = st.gateways[id]?.takeIf { it.orgId == c.orgId } ?: fail(404, "Gateway not found")
    private fun message(c: Call, conv: Conversation, id: String?) = st.messages[id]?.takeIf { it.conversationId == conv.id } ?: fail(404, "Message not found")
    private fun campaign(c: Call) = st.campaigns[c.p("id")]?.takeIf { it.orgId == c.orgId } ?: fail(404, "Campaign not found")
    private fun settings(c: Call) = st.orgSettings.getValue(c.orgId)
    private fun workspace(c: Call): Org = st.orgs.getValue(c.orgId).takeIf { it.workspaceId == c.p("wsId") } ?: fail(404, "Workspace not found")
    private fun loginJson(t: Tokens) = mapOf("access_token" to t.accessToken, "refresh_token" to t.refreshToken)
    private fun dealStages() = setOf("new", "in_progress", "waiting_payment", "regular", "lost")
    private fun sendAt(s: String) = try { Instant.parse(s) } catch (e: DateTimeParseException) { fail(400, "sendAt must be an ISO-8601 instant") }

    init {
        // ── Auth ──────────────────────────────────────────────────────────
        on("POST", "auth/login", auth = false) { c ->
            b.login(c.str("email").orEmpty(), c.str("password").orEmpty())?.let(::loginJson) ?: fail(401, "Invalid email or password")
        }
        on("POST", "auth/refresh", auth = false) { c ->
            val old = c.str("refreshToken").orEmpty()
            val s = st.refreshTokens[old]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: fail(401, "Invalid refresh token")
            st.refreshTokens.remove(old)
            loginJson(b.tokensFor(st.users.getValue(s.userId)))
        }
        on("POST", "auth/anonymous", auth = false) { c ->
            val deviceId = c.need("deviceId")
            val user = st.users.values.firstOrNull { it.isAnonymous && it.deviceId == deviceId } ?: run {
                val org = st.newOrg("My business", null)
                User(newId("user"), org.id, null, null, null, isAnonymous = true, deviceId = deviceId).also { st.users[it.id] = it }
            }
            loginJson(b.tokensFor(user)) + ("user" to mapOf("id" to user.id, "orgId" to user.orgId, "isAnonymous" to true))
        }

        // ── Conversations ─────────────────────────────────────────────────
        on("GET", "conversations") { c ->
            val page = (c.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val limit = (c.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
            val items = st.conversations.values
                .filter { it.orgId == c.orgId && (c.q("gatewayId") == null || it.gatewayId == c.q("gatewayId")) && (c.q("status") == null || it.status == c.q("status")) }
                .map(b::conversationJson).sortedByDescending { it["lastMessageAt"] as String }
                .drop((page - 1) * limit).take(limit)
            mapOf("primaryGatewayId" to st.primaryGateway(c.orgId)?.id, "items" to items)
        }
        on("GET", "conversations/{id}/messages") { c ->
            val all = st.messagesOf(conv(c).id)
            val limit = (c.q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 500)
            val end = c.q("cursor")?.let { cur -> all.indexOfFirst { it.id == cur }.takeIf { it >= 0 } } ?: all.size
            all.subList(maxOf(0, end - limit), end)
        }
        on("GET", "conversations/history/{phone}") { c ->
            val d = digits(c.p("phone"))
            val ids = st.conversations.values.filter { it.orgId == c.orgId && st.contactOf(it)?.let { ct -> digits(ct.phone) } == d }.map { it.id }.toSet()
            st.messages.values.filter { it.conversationId in ids }.sortedWith(compareBy({ it.timestamp }, { it.seq }))
                .takeLast((c.q("limit")?.toIntOrNull() ?: 100).coerceAtLeast(1))
        }
        on("PATCH", "conversations/{id}/read") { c ->
            val conv = conv(c)
            conv.unreadCount = 0
            if (!settings(c).ghostMode || c.q("force") == "true") {
                st.messagesOf(conv.id).filter { it.direction == "IN" && it.status != "READ" }.forEach { it.status = "READ" }
            }
            b.emitConversationUpdated(conv)
            mapOf("id" to conv.id, "unreadCount" to 0)
        }
        on("POST", "conversations/{id}/messages") { c ->
            val conv = conv(c)
            val text = c.need("text")
            val clientMsgId = c.str("clientMsgId")
            st.messagesOf(conv.id).firstOrNull { clientMsgId != null && it.clientMsgId == clientMsgId }
                ?: b.addMessage(conv, b.outgoing(conv, text, clientMsgId, c.str("sourceLanguage")))
        }
        fun voice(c: Call, operator: Boolean): Message {
            val conv = conv(c)
            val audio = c.parts["audio"] ?: fail(400, "audio part is required")
            val m = b.outgoing(conv, null, c.q("clientMsgId"), c.q("sourceLanguage"))
            m.mediaType = "VOICE"; m.mediaSize = audio.bytes.size; m.mediaDuration = b.audioSeconds(audio.bytes)
            m.fileName = audio.fileName; m.mediaUrl = b.putMedia(audio.bytes, audio.contentType ?: "audio/wav", c.orgId, "wav")
            if (!operator) {
                m.sttText = b.transcript(audio.bytes)
                if (conv.language != null) m.textTranslated = b.translate(m.sttText, conv.language)
            }
            return b.addMessage(conv, m)
        }
        on("POST", "conversations/{id}/voice") { c -> voice(c, operator = false) }
        on("POST", "conversations/{id}/operator-voice") { c -> voice(c, operator = true) }
        on("POST", "conversations/{id}/media") { c ->
            val conv = conv(c)
            val file = c.parts["file"] ?: fail(400, "file part is required")
            val type = file.contentType ?: "application/octet-stream"
            val m = b.outgoing(conv, c.parts["caption"]?.bytes?.toString(Charsets.UTF_8), c.q("clientMsgId"), null)
            m.mediaType = when { type.startsWith("image/") -> "IMAGE"; type.startsWith("video/") -> "VIDEO"; type.startsWith("audio/") -> "AUDIO"; else -> "DOCUMENT" }
            m.fileName = file.fileName; m.mediaSize = file.bytes.size
            m.mediaUrl = b.putMedia(file.bytes, type, c.orgId, file.fileName?.substringAfterLast('.', "bin") ?: "bin")
            b.addMessage(conv, m)
        }
        on("DELETE", "conversations/{id}/messages/{messageId}") { c ->
            val conv = conv(c)
            st.messages.remove(message(c, conv, c.p("messageId")).id)
            b.emitConversationUpdated(conv)
        }
        on("POST", "conversations/{id}/react") { c ->
            val conv = conv(c)
            val m = message(c, conv, c.need("messageId"))
            // The reaction of this side of the chat (the gateway's own account) is "me", as the app marks its own.
            val me = "me"
            val reactions = (m.reactions ?: linkedMapOf()).also { r -> r.values.forEach { it.remove(me) }; r.values.removeIf { it.isEmpty() } }
            c.str("emoji")?.takeIf { it.isNotEmpty() }?.let { reactions.getOrPut(it) { mutableListOf() }.add(me) }
            m.reactions = reactions.takeIf { it.isNotEmpty() }
            b.emit(conv.orgId, "chat:message:reaction", mapOf("messageId" to m.id, "reactions" to m.reactions))
        }
        on("POST", "conversations/{id}/translate-message") { c ->
            val conv = conv(c)
            val m = message(c, conv, c.need("messageId"))
            val lang = c.str("targetLang") ?: if (m.direction == "IN") b.ownerLanguage(c.orgId) else conv.language ?: "en"
            m.textTranslated = b.translate(m.text ?: m.sttText ?: "", lang)
            b.emit(conv.orgId, "chat:message:translated", mapOf("messageId" to m.id, "textTranslated" to m.textTranslated))
            mapOf("textTranslated" to m.textTranslated)
        }
        on("POST", "conversations/{id}/translate-history") { c ->
            val conv = conv(c)
            val lang = b.ownerLanguage(c.orgId)
            st.messagesOf(conv.id).filter { it.direction == "IN" && (it.text ?: it.sttText) != null }
                .takeLast((c.q("limit")?.toIntOrNull() ?: 10).coerceAtLeast(1))
                .onEach { if (it.textTranslated == null) it.textTranslated = b.translate(it.text ?: it.sttText, lang) }
        }
        on("POST", "conversations/{id}/transcribe-message") { c ->
            val conv = conv(c)
            val m = message(c, conv, c.need("messageId"))
            val key = m.mediaUrl?.removePrefix("media/")
            val audio = key?.let { st.media[it] }?.takeIf { m.mediaType == "VOICE" || m.mediaType == "AUDIO" } ?: fail(400, "Message has no audio")
            m.sttText = b.transcript(audio.bytes)
            b.emit(conv.orgId, "chat:message:stt_updated", mapOf("messageId" to m.id, "sttText" to m.sttText))
            mapOf("sttText" to m.sttText, "sttLanguage" to (conv.language ?: b.ownerLanguage(c.orgId)))
        }

        // ── Catalog drafts (approve / reject / resend) ────────────────────
        fun draft(c: Call): Pair<Conversation, Message> {
            val conv = conv(c, "conversationId")
            val m = message(c, conv, c.p("messageId"))
            if (m.catalog == null) fail(404, "Message is not a catalog draft")
            return conv to m
        }
        fun effect(conv: Conversation, m: Message, state: String): Map<String, Any?> {
            val cat = m.catalog!!
            cat.actionRevision++; cat.deliveryState = state; cat.latestEffectId = newId("eff")
            cat.canApprove = false; cat.canReject = false; cat.canEdit = false
            cat.canResend = state != "REJECTED"; cat.canRetry = state == "FAILED"
            if (state == "SENT") { m.status = "SENT"; m.providerMessageId = "wamid." + randomToken(12) }
            if (state == "REJECTED") m.status = "REJECTED"
            b.emit(conv.orgId, "chat:message", m)
            b.emitConversationUpdated(conv)
            return mapOf("messageId" to m.id, "actionRevision" to cat.actionRevision, "deliveryState" to cat.deliveryState, "providerMessageId" to m.providerMessageId)
        }
        on("PATCH", "conversations/{conversationId}/messages/{messageId}/approve") { c ->
            val (conv, m) = draft(c)
            val cat = m.catalog!!
            if (!cat.canApprove || c.int("expectedActionRevision") != cat.actionRevision) fail(409, "Stale action revision", mapOf("code" to "STALE_REVISION"))
            c.str("editedText")?.let { if (it.isBlank()) fail(400, "editedText is blank", mapOf("code" to "INVALID_TEXT")); m.text = it }
            effect(conv, m, if (st.gateways[conv.gatewayId]?.waStatusNow() == "CONNECTED") "SENT" else "UNKNOWN")
        }
        on("PATCH", "conversations/{conversationId}/messages/{messageId}/reject") { c ->
            val (conv, m) = draft(c)
            val cat = m.catalog!!
            if (!cat.canReject || (c.int("expectedActionRevision") ?: cat.actionRevision) != cat.actionRevision) fail(409, "Stale action revision", mapOf("code" to "STALE_REVISION"))
            effect(conv, m, "REJECTED")
        }
        on("POST", "conversations/{conversationId}/messages/{messageId}/catalog-resend") { c ->
            val (conv, m) = draft(c)
            val cat = m.catalog!!
            if (!cat.canResend || c.str("previousEffectId") != cat.latestEffectId) fail(409, "Stale effect", mapOf("code" to "STALE_EFFECT"))
            if (cat.deliveryState == "UNKNOWN" && c.bool("confirmUnknown") != true) fail(400, "Confirmation required", mapOf("code" to "CONFIRMATION_REQUIRED"))
            effect(conv, m, if (st.gateways[conv.gatewayId]?.waStatusNow() == "CONNECTED") "SENT" else "UNKNOWN")
        }

        // ── Conversation settings ─────────────────────────────────────────
        on("POST", "conversations/ensure") { c ->
            mapOf("conversationId" to b.ensureConversation(gateway(c, c.need("gatewayId")), c.need("phone")).id)
        }
        on("PATCH", "conversations/{id}/settings") { c ->
            val conv = conv(c)
            c.str("language")?.let { conv.language = it }
            c.str("aiMode")?.let { conv.aiMode = checkAiMode(it) }
            c.bool("isAiActive")?.let { conv.isAiActive = it }
            c.bool("isAutoTranslate")?.let { conv.isAutoTranslate = it }
            c.bool("outgoingTranslationEnabled")?.let { conv.outgoingTranslationEnabled = it }
            c.bool("incomingSttEnabled")?.let { conv.incomingSttEnabled = it }
            mapOf("id" to conv.id, "language" to conv.language, "aiMode" to conv.aiMode, "isAiActive" to conv.isAiActive)
        }
        on("PATCH", "conversations/{id}/ai-mode") { c ->
            val conv = conv(c)
            conv.aiMode = checkAiMode(c.need("aiMode"))
            conv.isAiActive = conv.aiMode != "OFF"
            mapOf("id" to conv.id, "aiMode" to conv.aiMode)
        }
        on("PATCH", "conversations/{id}/keywords") { c ->
            val conv = conv(c)
            conv.keywords = c.json.getAsJsonArray("keywords")?.map { it.asString.trim() }?.filter { it.isNotEmpty() }?.distinct() ?: fail(400, "keywords is required")
            conv.monitoringEnabled = c.bool("monitoringEnabled") ?: conv.monitoringEnabled
            mapOf("id" to conv.id, "keywords" to conv.keywords, "monitoringEnabled" to conv.monitoringEnabled)
        }
        on("PATCH", "conversations/{id}/secret") { c ->
            val conv = conv(c)
            conv.isSecret = c.bool("isSecret") ?: fail(400, "isSecret is required")
            mapOf("id" to conv.id, "isSecret" to conv.isSecret)
        }
        on("POST", "conversations/{id}/schedule") { c ->
            val conv = conv(c)
            val text = c.need("text")
            val at = sendAt(c.need("sendAt"))
            if (at.isBefore(Instant.now().minusSeconds(60))) fail(400, "sendAt is in the past")
            Scheduled(newId("sch"), conv.id, text, iso(at)).also { st.scheduled[it.id] = it }
        }
        on("GET", "conversations/{id}/scheduled") { c ->
            val conv = conv(c)
            st.scheduled.values.filter { it.conversationId == conv.id && it.status == "PENDING" }.sortedBy { it.sendAt }
        }
        on("DELETE", "conversations/{id}/scheduled/{scheduleId}") { c ->
            val conv = conv(c)
            val s = st.scheduled[c.p("scheduleId")]?.takeIf { it.conversationId == conv.id && it.status == "PENDING" } ?: fail(404, "Scheduled message not found")
            s.status = "CANCELLED"
        }

        // ── CRM ───────────────────────────────────────────────────────────
        on("GET", "crm/workspaces/current") { c -> st.orgs.getValue(c.orgId).let { mapOf("id" to it.workspaceId, "name" to it.workspaceName) } }
        on("GET", "crm/workspaces/{wsId}/deals/by-phone") { c ->
            val ws = workspace(c).workspaceId
            st.deals.values.filter { it.workspaceId == ws }.associate { it.phone to mapOf("dealId" to it.id, "stage" to it.stage) }
        }
        on("POST", "crm/workspaces/{wsId}/deals/for-phone") { c ->
            val ws = workspace(c).workspaceId
            val phone = digits(c.need("phone")).takeIf { it.isNotEmpty() } ?: fail(400, "phone must have digits")
            val deal = st.deals.values.firstOrNull { it.workspaceId == ws && it.phone == phone }
                ?: Deal(newId("deal"), ws, phone, c.str("name") ?: c.str("pushName"), "new").also { st.deals[it.id] = it }
            mapOf("id" to deal.id, "stage" to deal.stage)
        }
        on("PATCH", "crm/workspaces/{wsId}/deals/{id}") { c ->
            val ws = workspace(c).workspaceId
            val deal = st.deals[c.p("id")]?.takeIf { it.workspaceId == ws } ?: fail(404, "Deal not found")
            deal.stage = c.need("stage").takeIf { it in dealStages() } ?: fail(400, "Unknown stage")
            mapOf("id" to deal.id, "stage" to deal.stage)
        }

        // ── Contacts ──────────────────────────────────────────────────────
        on("GET", "contacts/missing-names") { c ->
            val book = st.phoneBook[c.orgId].orEmpty()
            st.contacts.values.filter { it.orgId == c.orgId && it.name.isNullOrBlank() && it.phone !in book }.map { it.phone }.sorted()
        }
        on("POST", "contacts/phone-book-sync") { c ->
            val book = st.phoneBook.getOrPut(c.orgId) { java.util.concurrent.ConcurrentHashMap() }
            var updated = 0
            c.json.getAsJsonArray("contacts")?.map { it.asJsonObject }.orEmpty().forEach { e ->
                val phone = digits(e.s("phone")); val name = e.s("name")?.trim()
                if (phone.isEmpty() || name.isNullOrEmpty()) return@forEach
                book[phone] = name
                st.contacts.values.filter { it.orgId == c.orgId && digits(it.phone) == phone && it.name != name }.forEach { it.name = name; updated++ }
            }
            mapOf("updated" to updated)
        }

        // ── Gateways ──────────────────────────────────────────────────────
        fun gatewayJson(g: GatewayRec) = linkedMapOf("id" to g.id, "name" to g.name, "status" to g.status, "wgPeerIp" to "127.0.0.1",
            "proxyHost" to "127.0.0.1", "proxyPort" to (st.heartbeats[g.id]?.proxyPort ?: 1080), "isPrimary" to g.isPrimary, "createdAt" to g.createdAt)
        on("GET", "gateways") { c -> st.gateways.values.filter { it.orgId == c.orgId }.sortedBy { !it.isPrimary }.map(::gatewayJson) }
        on("GET", "gateways/{id}/wireguard-config") { c ->
            val g = gateway(c)
            val config = """
                |[Interface]
                |PrivateKey = ${g.wgPrivateKey}
                |Address = 127.0.0.1/32
                |
                |[Peer]
                |PublicKey = ${g.wgPublicKey}
                |AllowedIPs = 127.0.0.1/32
                |Endpoint = 127.0.0.1:51820
                |PersistentKeepalive = 25
                |""".trimMargin()
            mapOf("gateway" to gatewayJson(g).minus("createdAt"), "config" to config, "qr" to config)
        }
        on("POST", "gateways/{id}/pairing-code") { c ->
            val g = gateway(c)
            val phone = digits(c.str("phone") ?: c.str("phoneNumber") ?: c.str("phone_number"))
            if (phone.length < 7) return@on Reply(400, mapOf("error" to "A phone number is required", "expiresIn" to 0))
            if (g.waStatusNow() == "CONNECTED") return@on Reply(409, mapOf("error" to "Already connected", "expiresIn" to 0))
            g.pairingCode = randomCode(8)
            g.pairingPhone = phone; g.pairingExpiresAt = Instant.now().plusSeconds(120); g.waStatus = "PAIRING"
            mapOf("code" to g.pairingCode, "expiresIn" to 120)
        }
        on("GET", "wa/status/{id}") { c -> gateway(c).let { mapOf("gatewayId" to it.id, "status" to it.waStatusNow()) } }
        on("PATCH", "gateways/{id}/mobile-status") { c ->
            val g = gateway(c)
            val connected = c.bool("connected") ?: fail(400, "connected is required")
            g.mobileConnected = connected; st.mobileStatus[g.id] = connected
            g.status = if (connected) "ONLINE" else "OFFLINE"
            mapOf("id" to g.id, "status" to g.status)
        }
        on("POST", "gateways/{id}/heartbeat") { c ->
            val g = gateway(c)
            st.heartbeats[g.id] = Heartbeat(g.id, c.str("currentInternalIp"), c.int("proxyPort") ?: 1080, Instant.now())
            g.status = "ONLINE"
            mapOf("ok" to true, "status" to g.status)
        }
        fun defaultPrompt(g: GatewayRec) = "You are the friendly WhatsApp assistant of ${st.orgs[g.orgId]?.name ?: "this business"}. " +
            "Answer customers briefly and politely in their language, and hand the conversation to a human when you are unsure."
        on("GET", "gateways/{id}/prompt") { c ->
            val g = gateway(c)
            mapOf("systemPrompt" to (g.systemPrompt ?: defaultPrompt(g)), "isDefault" to (g.systemPrompt == null))
        }
        on("PATCH", "gateways/{id}/prompt") { c ->
            val g = gateway(c)
            // an empty prompt resets the gateway to the default one
            g.systemPrompt = c.str("systemPrompt")?.takeIf { it.isNotBlank() }
            mapOf("systemPrompt" to (g.systemPrompt ?: defaultPrompt(g)), "isDefault" to (g.systemPrompt == null))
        }
        on("GET", "gateways/{id}/groups") { c ->
            val g = gateway(c)
            st.groups.values.filter { it.gatewayId == g.id }.sortedBy { it.name }.map { mapOf("jid" to it.jid, "name" to it.name, "participantCount" to it.participantCount) }
        }
        on("POST", "gateways/{id}/groups/{jid}/conversation") { c ->
            val g = gateway(c)
            val group = st.groups[c.p("jid")]?.takeIf { it.gatewayId == g.id } ?: fail(404, "Group not found")
            val conv = st.conversations.values.firstOrNull { it.gatewayId == g.id && it.groupJid == group.jid }
                ?: Conversation(newId("conv"), g.orgId, g.id, null, type = "GROUP", groupJid = group.jid, groupName = group.name).also { st.conversations[it.id] = it }
            mapOf("conversationId" to conv.id)
        }

        // ── Settings ──────────────────────────────────────────────────────
        on("GET", "settings/org") { c -> settings(c) }
        on("PATCH", "settings/org") { c ->
            val s = settings(c)
            c.bool("agentsPaused")?.let { s.agentsPaused = it }
            c.str("ownerLanguage")?.let { s.ownerLanguage = it }
            c.bool("translationEnabled")?.let { s.translationEnabled = it }
            c.bool("sttEnabled")?.let { s.sttEnabled = it }
            c.bool("ghostMode")?.let { s.ghostMode = it }
            c.str("catalogReplyMode")?.let { s.catalogReplyMode = it.takeIf { m -> m in setOf("REVIEW_ALL", "AUTO_SEND_FOUND") } ?: fail(400, "Unknown catalogReplyMode") }
            s
        }
        on("PATCH", "settings/agent-schedule") { c ->
            val s = settings(c)
            val mode = c.need("mode").takeIf { it in setOf("ALWAYS", "WINDOW") } ?: fail(400, "mode must be ALWAYS or WINDOW")
            val start = c.int("startMin"); val end = c.int("endMin")
            if (mode == "WINDOW" && (start == null || end == null || start !in 0..1439 || end !in 0..1439 || start == end)) fail(400, "WINDOW needs startMin and endMin in 0..1439")
            s.agentScheduleMode = mode
            if (start != null) s.agentWindowStartMin = start
            if (end != null) s.agentWindowEndMin = end
            c.str("timeZone")?.let { s.agentScheduleTz = it }
            s.agentManualOverride = null; s.agentManualOverrideUntil = null
            mapOf("agentScheduleMode" to s.agentScheduleMode, "agentWindowStartMin" to s.agentWindowStartMin, "agentWindowEndMin" to s.agentWindowEndMin,
                "agentScheduleTz" to s.agentScheduleTz, "agentManualOverride" to s.agentManualOverride,
                "agentManualOverrideUntil" to s.agentManualOverrideUntil, "agentsPaused" to s.agentsPaused)
        }
        on("GET", "config") { _ -> st.appConfig.toMap() }

        // ── Campaigns ─────────────────────────────────────────────────────
        fun personal(gatewayId: String) = st.conversations.values.filter { it.gatewayId == gatewayId && it.type == "PERSONAL" }
        on("GET", "campaigns/contacts") { c ->
            val g = gateway(c, c.q("gatewayId"))
            personal(g.id).map { b.conversationJson(it) }.sortedByDescending { it["lastMessageAt"] as String }.map { cv ->
                @Suppress("UNCHECKED_CAST") val ct = cv["contact"] as Map<String, Any?>
                mapOf("phone" to ct["phone"], "displayName" to (ct["name"] ?: ct["pushName"]), "avatarUrl" to ct["avatarUrl"],
                    "lastMessageAt" to cv["lastMessageAt"], "lastMessagePreview" to cv["lastMessagePreview"])
            }
        }
        on("GET", "campaigns/preview-contacts") { c ->
            val g = gateway(c, c.q("gatewayId"))
            val words = c.q("keywords").orEmpty().split(',', ';', '\n').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            val phones = personal(g.id).filter { cv ->
                words.isNotEmpty() && st.messagesOf(cv.id).any { m -> val t = (m.text ?: m.sttText ?: "").lowercase(); words.any { it in t } }
            }.mapNotNull { st.contactOf(it)?.phone }.distinct().sorted()
            mapOf("count" to phones.size, "phones" to phones)
        }
        on("GET", "campaigns") { c -> st.campaigns.values.filter { it.orgId == c.orgId }.sortedByDescending { it.createdAt } }
        on("GET", "campaigns/{id}") { c -> campaign(c) }
        on("POST", "campaigns") { c ->
            val g = gateway(c, c.need("gatewayId"))
            val target = c.need("targetType").takeIf { it == "ALL" || it == "SELECTED" } ?: fail(400, "targetType must be ALL or SELECTED")
            val phones = c.json.getAsJsonArray("phones")?.map { digits(it.asString) }?.filter { it.isNotEmpty() }?.distinct().orEmpty()
            if (target == "SELECTED" && phones.isEmpty()) fail(400, "phones are required for SELECTED")
            val camp = Campaign(newId("camp"), c.need("name"), c.need("templateText"), orgId = c.orgId, gatewayId = g.id, targetType = target,
                phones = phones, timezoneId = c.str("timezoneId"))
            camp.dailyLimit = c.int("dailyLimit") ?: 50; camp.sendFromHour = c.int("sendFromHour") ?: 9; camp.sendToHour = c.int("sendToHour") ?: 20
            camp.replyPrompt = c.str("replyPrompt"); camp.replyWindowHours = c.int("replyWindowHours")
            camp.totalCount = if (target == "ALL") personal(g.id).size else phones.size
            camp.also { st.campaigns[it.id] = it }
        }
        on("PATCH", "campaigns/{id}") { c ->
            val camp = campaign(c)
            if (camp.status != "DRAFT" && camp.status != "RUNNING") fail(409, "Campaign is ${camp.status}")
            camp.name = c.need("name"); camp.templateText = c.need("templateText")
            c.int("dailyLimit")?.let { camp.dailyLimit = it }; c.int("sendFromHour")?.let { camp.sendFromHour = it }; c.int("sendToHour")?.let { camp.sendToHour = it }
            camp.replyPrompt = c.str("replyPrompt"); camp.replyWindowHours = c.int("replyWindowHours")
            camp
        }
        on("POST", "campaigns/{id}/start") { c ->
            // Sends at once (no hour windows here): up to dailyLimit messages; the rest stay for "later" (status RUNNING).
            val camp = campaign(c)
            if (camp.status != "DRAFT") fail(409, "Campaign is ${camp.status}")
            val g = st.gateways.getValue(camp.gatewayId)
            val targets = if (camp.targetType == "ALL") personal(g.id).mapNotNull { st.contactOf(it)?.phone } else camp.phones
            camp.totalCount = targets.size; camp.startedAt = iso(); camp.status = "RUNNING"
            if (g.waStatusNow() != "CONNECTED") {
                camp.failedCount = targets.size; camp.status = "FAILED"; camp.completedAt = iso()
            } else {
                targets.take(camp.dailyLimit).forEach { phone ->
                    val conv = b.ensureConversation(g, phone)
                    val name = st.contactOf(conv)?.let { it.name ?: it.pushName } ?: ""
                    b.addMessage(conv, b.outgoing(conv, camp.templateText.replace("{name}", name), null, null))
                    camp.sentCount++
                }
                if (camp.sentCount >= camp.totalCount) { camp.status = "COMPLETED"; camp.completedAt = iso() }
            }
            camp
        }
        on("POST", "campaigns/{id}/cancel") { c ->
            val camp = campaign(c)
            if (camp.status != "DRAFT" && camp.status != "RUNNING") fail(409, "Campaign is ${camp.status}")
            camp.status = "CANCELLED"; camp.completedAt = iso()
            camp
        }
        on("DELETE", "campaigns/{id}") { c -> st.campaigns.remove(campaign(c).id); Reply(204, null) }

        // ── Diagnostics, notifications, Lite translations ─────────────────
        on("POST", "diagnostics/batch") { c ->
            val sessionId = c.need("sessionId")
            val events = c.json.getAsJsonArray("events")?.map { it.asJsonObject } ?: fail(400, "events is required")
            events.forEach { st.diagnostics += DiagnosticEvent(sessionId, c.user.id, it) }
            mapOf("accepted" to events.size)
        }
        on("POST", "notifications/fcm-token") { c -> st.fcmTokens[c.user.id] = c.need("token"); mapOf("ok" to true) }
        on("GET", "lite/translations/full/{messageId}") { c ->
            val m = st.messages[c.p("messageId")]?.takeIf { st.conversations[it.conversationId]?.orgId == c.orgId } ?: fail(404, "Message not found")
            val original = m.text ?: ""
            mapOf("sttText" to (m.sttText ?: ""), "originalText" to original,
                "translatedText" to (m.textTranslated ?: b.translate(original.ifEmpty { m.sttText ?: "" }, b.ownerLanguage(c.orgId))))
        }

        // ── Onboarding (prompt built from the user's own answers) ─────────
        on("POST", "onboarding/transcribe") { c ->
            val audio = c.parts["audio"] ?: return@on Reply(400, mapOf("error" to "audio part is required"))
            mapOf("text" to b.transcript(audio.bytes))
        }
        on("POST", "onboarding/chat") { c ->
            val said = (c.str("message") ?: c.str("text") ?: c.str("answer")).orEmpty().trim()
            val s = c.str("sessionId")?.let { st.onboarding[it] }?.takeIf { it.userId == c.user.id }
                ?: OnboardingSession(newId("onb"), c.user.id).also { st.onboarding[it.id] = it }
            if (said.isNotEmpty()) s.answers += said
            val org = st.orgs.getValue(c.orgId).name
            val (reply, done) = when (s.answers.size) {
                0 -> "Hello! Tell me about your business: what do you sell, and to whom?" to false
                1 -> "Got it: \"${s.answers[0].take(80)}\". How should the assistant talk to your customers, and what must it never do?" to false
                else -> {
                    s.prompt = "You are the WhatsApp assistant of $org. About the business: ${s.answers[0]}. " +
                        "How to talk to customers: ${s.answers.drop(1).joinToString(" ")}. Keep answers short and hand over to a human when unsure."
                    "Thank you! I have written your assistant's instructions from your answers." to true
                }
            }
            mapOf("reply" to reply, "isComplete" to done, "sessionId" to s.id, "generatedPrompt" to s.prompt)
        }
        on("POST", "onboarding/apply") { c ->
            val prompt = c.str("prompt") ?: c.str("systemPrompt") ?: c.str("generatedPrompt") ?: c.str("sessionId")?.let { st.onboarding[it]?.prompt }
            val g = c.str("gatewayId")?.let { gateway(c, it) } ?: st.primaryGateway(c.orgId)
            if (prompt.isNullOrBlank() || g == null) return@on Reply(400, mapOf("success" to false))
            g.systemPrompt = prompt
            mapOf("success" to true)
        }

        // ── Price-list (catalog) upload: CatalogUploadApi ─────────────────
        on("POST", "price-lists/upload/init") { c ->
            val locale = c.need("locale")
            val now = Instant.now()
            st.uploads.values.removeIf { it.expiresAt.isBefore(now) }
            val open = st.uploads.values.firstOrNull { it.orgId == c.orgId }
            if (open != null && open.userId != c.user.id) fail(409, "Upload in progress", mapOf("code" to "UPLOAD_IN_PROGRESS_BY_ANOTHER_USER"))
            val resumed = open != null
            val up = open ?: UploadSession(newId("upl"), c.orgId, c.user.id,
                "https://127.0.0.1:${b.baseUrl!!.substringAfterLast(':')}/price-lists/upload/${randomToken(12)}?locale=$locale", now.plusSeconds(600))
            st.uploads[up.id] = up
            mapOf("uploadUrl" to up.url, "expiresAt" to up.expiresAt.toString(), "resumed" to resumed,
                "resumeHintKey" to if (resumed) "CATALOG_UPLOAD_RESUMED" else "CATALOG_UPLOAD_NEW")
        }
    }

    private fun checkAiMode(m: String) = m.takeIf { it in setOf("DEFAULT", "OFF", "FORCE_ON") } ?: fail(400, "aiMode must be DEFAULT, OFF or FORCE_ON")
}
