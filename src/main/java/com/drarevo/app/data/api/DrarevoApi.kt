/*
 * Declares the Retrofit contract the app uses to talk to its backend: each method maps to one
 * relative path, and Retrofit builds the implementation that creates each request and converts
 * each response with the converter set on the Retrofit instance. Every method except refresh is a
 * suspend function, so it runs inside a coroutine. For those with a plain return type, a non-2xx
 * status surfaces as an exception, while methods typed Response<...> hand the status back to the
 * caller. Authenticated calls take the complete Authorization header value as an argument, so
 * callers must build it from a token obtained through login, googleMobileAuth, anonymousAuth or
 * refresh first.
 */
package com.drarevo.app.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DrarevoApi {

    /**
     * Takes no Authorization argument, so it can be called before any sign-in.
     */
    @GET("health")
    suspend fun health(): HealthResponse

    // ── Auth ──────────────────────────────────────────────────────────────
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * This is the only non-suspend method: it returns a Call, so the caller chooses between a
     * blocking execute() and an async enqueue(). A blocking refresh can therefore run in code that
     * is outside a coroutine.
     */
    @POST("auth/refresh")
    fun refresh(@Body request: RefreshRequest): Call<LoginResponse>

    /** Native Google sign-in via ID token. */
    @POST("auth/google/mobile")
    suspend fun googleMobileAuth(@Body request: GoogleMobileAuthRequest): GoogleAuthResponse

    /** Links an email/password to the current anonymous account (Bearer). */
    @POST("auth/link-email")
    suspend fun linkEmail(
        @Header("Authorization") authHeader: String,
        @Body request: LinkEmailRequest,
    ): GoogleAuthResponse

    /** Links the current anonymous account to a Google account, same request as [DrarevoApi.googleMobileAuth]. */
    @POST("auth/link-google")
    suspend fun linkGoogle(
        @Header("Authorization") authHeader: String,
        @Body request: GoogleMobileAuthRequest,
    ): GoogleAuthResponse

    /** Creates an anonymous session. */
    @POST("auth/anonymous")
    suspend fun anonymousAuth(@Body body: AnonymousRequest): AnonymousResponse

    // ── Conversations ─────────────────────────────────────────────────────
    @GET("conversations")
    suspend fun getConversations(
        @Header("Authorization") token: String,
        @Query("gatewayId") gatewayId: String? = null,
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
    ): InboxResponse

    /**
     * cursor is omitted when null, so the first call sends only limit (50 by default). Later pages
     * pass whatever cursor value the caller tracks.
     */
    @GET("conversations/{id}/messages")
    suspend fun getMessages(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 50,
    ): List<MessageDto>

    /**
     * force is a nullable Boolean, so the query carries force=true or force=false only when the
     * caller sets it; with the null default the parameter is absent.
     */
    @PATCH("conversations/{id}/read")
    suspend fun markAsRead(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Query("force") force: Boolean? = null,
    ): ResponseBody

    /**
     * Returns the stored MessageDto, so callers can replace a locally shown message with the
     * server's version.
     */
    @POST("conversations/{id}/messages")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body body: SendMessageRequest,
    ): MessageDto

    /**
     * The audio part is a MultipartBody.Part with no name in the annotation, so its form field
     * name and filename come from how the caller builds the part. sourceLanguage goes in the query
     * string, not in the multipart body.
     */
    @Multipart
    @POST("conversations/{id}/voice")
    suspend fun sendVoice(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Part audio: MultipartBody.Part,
        @Query("sourceLanguage") sourceLanguage: String? = null,
    ): MessageDto

    /**
     * Sent the same way as sendVoice, with a caller-supplied clientMsgId in the query instead of a
     * language. That id is omitted when null.
     */
    @Multipart
    @POST("conversations/{id}/operator-voice")
    suspend fun sendOperatorVoice(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Part audio: MultipartBody.Part,
        @Query("clientMsgId") clientMsgId: String? = null,
    ): MessageDto

    /**
     * Returns a list of MessageDto; limit defaults to 10, which is smaller than the getMessages
     * default of 50.
     */
    @POST("conversations/{id}/translate-history")
    suspend fun translateHistory(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Query("limit") limit: Int = 10,
    ): List<MessageDto>

    /**
     * Parts are written in parameter order, file first and then the named caption part. A null
     * caption is skipped, so a media message without a caption sends only the file part, while
     * clientMsgId rides in the query.
     */
    @Multipart
    @POST("conversations/{id}/media")
    suspend fun sendMedia(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Query("clientMsgId") clientMsgId: String? = null,
        @Part file: MultipartBody.Part,
        @Part("caption") caption: RequestBody? = null,
    ): MessageDto

    /**
     * Has no return type, so the response body is discarded and only a failure status raises an
     * error.
     */
    @DELETE("conversations/{id}/messages/{messageId}")
    suspend fun deleteMessage(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Path("messageId") messageId: String,
    )

    /**
     * The path placeholder is named conversationId here rather than id, and the annotation must
     * match the placeholder exactly. Returns nothing, as with deleteMessage.
     */
    @POST("conversations/{conversationId}/react")
    suspend fun reactToMessage(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: String,
        @Body body: ReactMessageRequest,
    )

    @POST("conversations/{id}/translate-message")
    suspend fun translateMessage(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body body: TranslateMessageRequest,
    ): TranslateMessageResponse

    /**
     * The result type allows a null sttLanguage, so callers must handle a transcript that has no
     * detected language.
     */
    @POST("conversations/{id}/transcribe-message")
    suspend fun transcribeMessage(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body body: TranscribeMessageRequest,
    ): TranscribeMessageResponse

    /**
     * The approve and resend calls return a CatalogActionResponse, while reject returns a raw
     * ResponseBody, so only the first two give typed data back.
     */
    @PATCH("conversations/{conversationId}/messages/{messageId}/approve")
    suspend fun approveCatalogDraft(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: String,
        @Path("messageId") messageId: String,
        @Body body: ApproveCatalogDraftRequest,
    ): CatalogActionResponse

    @PATCH("conversations/{conversationId}/messages/{messageId}/reject")
    suspend fun rejectCatalogDraft(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: String,
        @Path("messageId") messageId: String,
        @Body body: RejectCatalogDraftRequest,
    ): ResponseBody

    /**
     * Sent as a POST to a catalog-resend sub-path, unlike approve and reject, which are PATCH
     * requests on approve and reject sub-paths.
     */
    @POST("conversations/{conversationId}/messages/{messageId}/catalog-resend")
    suspend fun resendCatalogDraft(
        @Header("Authorization") token: String,
        @Path("conversationId") conversationId: String,
        @Path("messageId") messageId: String,
        @Body body: ResendCatalogDraftRequest,
    ): CatalogActionResponse

    /**
     * Takes no conversation id in the path; the request body identifies the target, and the
     * response carries the conversation to use afterwards.
     */
    @POST("conversations/ensure")
    suspend fun ensureConversation(
        @Header("Authorization") token: String,
        @Body body: EnsureConversationRequest,
    ): EnsureConversationResponse

    @PATCH("conversations/{id}/settings")
    suspend fun updateConversationSettings(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body request: UpdateConversationSettingsRequest,
    ): ConversationSettingsResponse

    /**
     * Returns Response<Unit>, so a non-2xx status does not throw here; callers must check
     * isSuccessful themselves.
     */
    @PATCH("conversations/{id}/ai-mode")
    suspend fun setConversationAiMode(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body request: AiModeRequest,
    ): Response<Unit>

    @PATCH("conversations/{id}/keywords")
    suspend fun setKeywords(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body request: KeywordsRequest,
    ): ResponseBody

    /**
     * The body is a Map<String, Boolean> serialized as a JSON object, so its key names are chosen
     * at the call site and are not fixed by a request class.
     */
    @PATCH("conversations/{id}/secret")
    suspend fun setConversationSecret(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body body: Map<String, Boolean>,
    )

    @POST("conversations/{id}/schedule")
    suspend fun scheduleMessage(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Body body: ScheduleMessageRequest,
    ): ScheduledMessageResponse

    /**
     * Lists the schedules that cancelScheduled later removes by their scheduleId.
     */
    @GET("conversations/{id}/scheduled")
    suspend fun listScheduled(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
    ): List<ScheduledMessageResponse>

    @DELETE("conversations/{id}/scheduled/{scheduleId}")
    suspend fun cancelScheduled(
        @Header("Authorization") token: String,
        @Path("id") conversationId: String,
        @Path("scheduleId") scheduleId: String,
    )

    /**
     * The phone number is placed in a path segment and URL-encoded there.
     */
    @GET("conversations/history/{phone}")
    suspend fun getHistoryByPhone(
        @Header("Authorization") token: String,
        @Path("phone") phone: String,
        @Query("limit") limit: Int = 100,
    ): List<MessageDto>

    // ── CRM deals ─────────────────────────────────────────────────────────
    @GET("crm/workspaces/{wsId}/deals/by-phone")
    suspend fun getDealStagesByPhone(
        @Header("Authorization") auth: String,
        @Path("wsId") wsId: String,
    ): Map<String, DealStageInfo>

    /**
     * The by-phone read returns a map of DealStageInfo values with no phone filter in the request,
     * while this creates a deal whose phone is given in the request body.
     */
    @POST("crm/workspaces/{wsId}/deals/for-phone")
    suspend fun createDealForPhone(
        @Header("Authorization") auth: String,
        @Path("wsId") wsId: String,
        @Body body: CreateDealForPhoneRequest,
    ): DealDto

    @PATCH("crm/workspaces/{wsId}/deals/{id}")
    suspend fun updateDealStage(
        @Header("Authorization") auth: String,
        @Path("wsId") wsId: String,
        @Path("id") dealId: String,
        @Body body: UpdateDealStageRequest,
    ): DealDto

    /**
     * Returns a CrmWorkspaceDto, which can supply the wsId that the other CRM paths need.
     */
    @GET("crm/workspaces/current")
    suspend fun getCurrentWorkspace(
        @Header("Authorization") auth: String,
    ): CrmWorkspaceDto

    /**
     * Returns bare strings rather than DTOs.
     */
    @GET("contacts/missing-names")
    suspend fun getContactsMissingNames(
        @Header("Authorization") authHeader: String,
    ): List<String>

    @POST("contacts/phone-book-sync")
    suspend fun phoneBookSync(
        @Header("Authorization") authHeader: String,
        @Body request: PhoneBookSyncRequest,
    ): PhoneBookSyncResponse

    @PATCH("contacts/{id}")
    suspend fun updateContact(
        @Header("Authorization") token: String,
        @Path("id") contactId: String,
        @Body request: UpdateContactRequest,
    ): ContactDto

    // ── Gateways ──────────────────────────────────────────────────────────
    @GET("gateways")
    suspend fun getGateways(
        @Header("Authorization") authHeader: String,
    ): List<Gateway>

    /**
     * The gateway id is in the path and the pairing parameters are in the PairingCodeRequest body.
     */
    @POST("gateways/{id}/pairing-code")
    suspend fun getPairingCode(
        @Header("Authorization") authHeader: String,
        @Path("id") id: String,
        @Body request: PairingCodeRequest,
    ): PairingCodeResponse

    @GET("gateways/{id}/wireguard-config")
    suspend fun getWgConfig(
        @Header("Authorization") authHeader: String,
        @Path("id") id: String,
    ): WgConfigResponse

    /**
     * Unlike the other gateway calls, this one takes no Authorization argument, so the request
     * carries only the id in its path. Its prefix is wa/status rather than gateways.
     */
    @GET("wa/status/{id}")
    suspend fun getWaSessionStatus(
        @Path("id") id: String,
    ): WASessionStatus

    @PATCH("gateways/{id}/mobile-status")
    suspend fun setMobileStatus(
        @Header("Authorization") token: String,
        @Path("id") gatewayId: String,
        @Body body: MobileStatusRequest,
    ): ResponseBody

    /**
     * Both mobile-status and heartbeat return a raw ResponseBody, so no JSON model is bound to
     * what they send back.
     */
    @POST("gateways/{id}/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") token: String,
        @Path("id") gatewayId: String,
        @Body body: HeartbeatRequest,
    ): ResponseBody

    @GET("gateways/{id}/prompt")
    suspend fun getPrompt(
        @Header("Authorization") token: String,
        @Path("id") gatewayId: String,
    ): PromptResponse

    /**
     * Uses the same gateways/{id}/prompt path as getPrompt, read with GET and written with PATCH,
     * and both return a PromptResponse.
     */
    @PATCH("gateways/{id}/prompt")
    suspend fun savePrompt(
        @Header("Authorization") token: String,
        @Path("id") gatewayId: String,
        @Body body: PromptRequest,
    ): PromptResponse

    // ── AI agents ─────────────────────────────────────────────────────────
    @PATCH("ai-agents/{id}/activate")
    suspend fun activateAgent(
        @Header("Authorization") token: String,
        @Path("id") id: String,
    ): Response<Unit>

    /**
     * Like activateAgent, this returns Response<Unit>, so failure statuses come back as values for
     * the caller to inspect instead of being thrown.
     */
    @PATCH("ai-agents/{id}/deactivate")
    suspend fun deactivateAgent(
        @Header("Authorization") token: String,
        @Path("id") id: String,
    ): Response<Unit>

    // ── Org settings ──────────────────────────────────────────────────────
    @GET("settings/org")
    suspend fun getOrgSettings(
        @Header("Authorization") authHeader: String,
    ): OrgSettings

    /**
     * Returns the updated OrgSettings, so the caller can refresh its copy without another GET.
     */
    @PATCH("settings/org")
    suspend fun updateOrgSettings(
        @Header("Authorization") authHeader: String,
        @Body body: UpdateOrgSettingsRequest,
    ): OrgSettings

    // ── Agent macro-schedule ───────────────────────────────────────────────
    @PATCH("settings/agent-schedule")
    suspend fun updateAgentSchedule(
        @Header("Authorization") authHeader: String,
        @Body body: UpdateAgentScheduleRequest,
    ): AgentScheduleResponse

    // ── Groups ────────────────────────────────────────────────────────────
    @GET("gateways/{id}/groups")
    suspend fun getGroups(
        @Header("Authorization") token: String,
        @Path("id") gatewayId: String,
    ): List<GroupDto>

    /**
     * The group jid is placed in the path; the response has the same type that ensureConversation
     * returns.
     */
    @POST("gateways/{id}/groups/{jid}/conversation")
    suspend fun ensureGroupConversation(
        @Header("Authorization") token: String,
        @Path("id") gatewayId: String,
        @Path("jid") groupJid: String,
    ): EnsureConversationResponse

    // ── Campaigns ─────────────────────────────────────────────────────────
    @GET("campaigns")
    suspend fun getCampaigns(
        @Header("Authorization") token: String,
    ): List<CampaignDto>

    @GET("campaigns/{id}")
    suspend fun getCampaign(
        @Header("Authorization") token: String,
        @Path("id") campaignId: String,
    ): CampaignDto

    @POST("campaigns")
    suspend fun createCampaign(
        @Header("Authorization") token: String,
        @Body body: CreateCampaignRequest,
    ): CampaignDto

    /**
     * Unlike its neighbours, this names the path argument id and the body argument dto.
     */
    @PATCH("campaigns/{id}")
    suspend fun updateCampaign(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Body dto: UpdateCampaignRequest,
    ): CampaignDto

    /**
     * start and cancel are separate POST actions that each return the updated CampaignDto, while
     * deleteCampaign returns nothing.
     */
    @POST("campaigns/{id}/start")
    suspend fun startCampaign(
        @Header("Authorization") token: String,
        @Path("id") campaignId: String,
    ): CampaignDto

    @POST("campaigns/{id}/cancel")
    suspend fun cancelCampaign(
        @Header("Authorization") token: String,
        @Path("id") campaignId: String,
    ): CampaignDto

    @DELETE("campaigns/{id}")
    suspend fun deleteCampaign(
        @Header("Authorization") token: String,
        @Path("id") campaignId: String,
    )

    @GET("campaigns/contacts")
    suspend fun getContacts(
        @Header("Authorization") token: String,
        @Query("gatewayId") gatewayId: String,
    ): List<ContactPreviewDto>

    /**
     * keywords is one query string, so several keywords must be joined into it by the caller.
     */
    @GET("campaigns/preview-contacts")
    suspend fun previewContacts(
        @Header("Authorization") token: String,
        @Query("gatewayId") gatewayId: String,
        @Query("keywords") keywords: String,
    ): PreviewContactsResultDto

    // ── Diagnostics ───────────────────────────────────────────────────────
    @POST("diagnostics/batch")
    suspend fun postDiagnosticsBatch(
        @Header("Authorization") token: String,
        @Body body: DiagnosticBatchRequest,
    ): DiagnosticBatchResponse

    // ── Lite ──────────────────────────────────────────────────────────────
    // Response<Unit>: only the HTTP status is checked, the body is ignored.
    @POST("lite/reply")
    suspend fun liteReply(
        @Header("Authorization") auth: String,
        @Body body: LiteReplyRequest,
    ): Response<Unit>

    /**
     * gatewayId, phone and conversationId go in the query string as required non-null values, and
     * only the audio travels in the multipart body. The result is Response<Unit>, so only the
     * status is checked.
     */
    @Multipart
    @POST("lite/voice-reply")
    suspend fun liteVoiceReply(
        @Header("Authorization") auth: String,
        @Part audio: MultipartBody.Part,
        @Query("gatewayId") gatewayId: String,
        @Query("phone") phone: String,
        @Query("conversationId") conversationId: String,
    ): Response<Unit>

    @GET("lite/translations")
    suspend fun getTranslations(
        @Header("Authorization") authHeader: String,
        @Query("gatewayId") gatewayId: String,
    ): List<IncomingTranslationItem>

    /** Status of the org's monthly Lite quota. */
    @GET("billing/lite/quota")
    suspend fun getLiteQuota(
        @Header("Authorization") authHeader: String,
    ): LiteQuotaResponse

    /** Full content of a message's translation. */
    @GET("lite/translations/full/{messageId}")
    suspend fun getTranslationFull(
        @Header("Authorization") auth: String,
        @Path("messageId") messageId: String,
    ): TranslationFullResponse

    /**
     * The POST carries no body; only the Authorization header is sent.
     */
    @POST("lite/pair/init")
    suspend fun litePairInit(
        @Header("Authorization") auth: String,
    ): LitePairInitResponse

    // Jarvis voice commands.
    @Multipart
    @POST("jarvis/command")
    suspend fun proposeJarvisCommand(
        @Header("Authorization") auth: String,
        @Part audio: MultipartBody.Part,
        @Part("gatewayId") gatewayId: RequestBody,
    ): JarvisProposeResponse

    /**
     * Commands are proposed through jarvis/command and then confirmed or cancelled by id. Confirm
     * returns a typed JarvisConfirmResponse, while cancel returns Response<Unit>, so a failed
     * cancel is reported as a status rather than thrown.
     */
    @POST("jarvis/command/{id}/confirm")
    suspend fun confirmJarvisCommand(
        @Header("Authorization") auth: String,
        @Path("id") commandId: String,
    ): JarvisConfirmResponse

    @POST("jarvis/command/{id}/cancel")
    suspend fun cancelJarvisCommand(
        @Header("Authorization") auth: String,
        @Path("id") commandId: String,
    ): Response<Unit>

    // Onboarding.
    @Multipart
    @POST("onboarding/transcribe")
    suspend fun onboardingTranscribe(
        @Header("Authorization") token: String,
        @Part audio: MultipartBody.Part,
    ): OnboardingTranscribeResponse

    /**
     * The chat and apply calls both send a free-form Map<String, String> as a JSON object, so the
     * expected keys are fixed only by the callers and the server.
     */
    @POST("onboarding/chat")
    suspend fun onboardingChat(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): OnboardingChatResponse

    @POST("onboarding/apply")
    suspend fun onboardingApply(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>,
    ): OnboardingApplyResponse

    // ── Remote config ─────────────────────────────────────────────────────
    @GET("config")
    suspend fun getAppConfig(
        @Header("Authorization") token: String,
        @Query("lang") lang: String,
        @Query("country") country: String,
        @Query("device_model") deviceModel: String,
    ): AppConfigResponse

    // ── Prompt agent org-level ────────────────────────────────────────────
    @GET("settings/agent-prompt")
    suspend fun getAgentPrompt(
        @Header("Authorization") authHeader: String,
    ): OrgAgentPromptResponse

    /**
     * Shares its path with getAgentPrompt, and both return the OrgAgentPromptResponse model.
     */
    @PATCH("settings/agent-prompt")
    suspend fun saveAgentPrompt(
        @Header("Authorization") authHeader: String,
        @Body body: OrgAgentPromptRequest,
    ): OrgAgentPromptResponse

    // ── FCM ───────────────────────────────────────────────────────────────
    @POST("notifications/fcm-token")
    suspend fun registerFcmToken(
        @Header("Authorization") authHeader: String,
        @Body body: RegisterFcmTokenRequest,
    ): ResponseBody

    // ── Chat languages ────────────────────────────────────────────────────
    @GET("lite/chat-languages")
    suspend fun getChatLanguages(
        @Header("Authorization") authHeader: String,
    ): List<ChatLanguageItem>

    // ── Subscriptions / IAP ───────────────────────────────────────────────
    @POST("billing/google-play/verify")
    suspend fun verifyGooglePlayPurchase(
        @Header("Authorization") token: String,
        @Body request: VerifyGooglePlayPurchaseRequest,
    ): Response<VerifyGooglePlayPurchaseResponse>
}
