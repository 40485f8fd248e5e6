/*
 * Holds the campaign screens' state and sends their actions to DrarevoApi, reading the JWT from
 * PrefsManager on every call and sending it as a "Bearer" header. Each public action starts its
 * own coroutine in viewModelScope, publishes results and busy flags through StateFlows, and writes
 * any exception message to the shared error flow. Actions that change a campaign call
 * loadCampaigns afterwards so the list catches up. The Compose form fields are shared by editing:
 * loadCampaignForEdit fills them, the UI changes them, and updateCampaign reads, sends and then
 * clears them, while createCampaign takes its values as arguments instead.
 */
package com.drarevo.app.ui.campaign

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.CampaignDto
import com.drarevo.app.data.api.ContactPreviewDto
import com.drarevo.app.data.api.CreateCampaignRequest
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.api.UpdateCampaignRequest
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class CampaignViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the application class to be DrarevoApp, otherwise construction throws
     * ClassCastException.
     */
    private val app = application as DrarevoApp
    private val api: DrarevoApi = app.api
    /**
     * The token is read from prefs inside every action, not cached here, so a token saved or
     * removed later is picked up on the next call.
     */
    private val prefs = PrefsManager(application)

    /**
     * Replaced as a whole on each successful load and stays empty until the first one succeeds.
     */
    private val _campaigns = MutableStateFlow<List<CampaignDto>>(emptyList())
    val campaigns: StateFlow<List<CampaignDto>> = _campaigns.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * One flag for three jobs: createCampaign, updateCampaign and loadCampaignForEdit all raise it
     * while their request runs.
     */
    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    /**
     * Holds only the latest message, which is null when the exception carries none; only
     * clearError resets it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    /**
     * With no stored token it returns quietly and leaves the current list untouched.
     */
    fun loadCampaigns() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The early return still runs the finally block, so the loading flag never stays
                // stuck at true.
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                _campaigns.value = api.getCampaigns(token)
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The hour and limit values go to the server exactly as given, without range checks, and the
     * device's default time zone ID is sent with them. It neither clears the form nor reloads the
     * list.
     */
    fun createCampaign(
        name: String,
        templateText: String,
        gatewayId: String,
        dailyLimit: Int,
        sendFromHour: Int,
        sendToHour: Int,
        replyPrompt: String? = null,
        replyWindowHours: Int = 72,
        phones: List<String>? = null,
        onCreated: (campaignId: String, totalCount: Int) -> Unit
    ) {
        viewModelScope.launch {
            _isCreating.value = true
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                // Example: phones = null sends target "ALL", while phones = emptyList() sends
                // "SELECTED" with an empty list. replyWindowHours is sent only when replyPrompt is
                // non-null, so its default of 72 is dropped when there is no prompt.
                val campaign = api.createCampaign(
                    token,
                    CreateCampaignRequest(
                        name = name,
                        templateText = templateText,
                        gatewayId = gatewayId,
                        targetType = if (phones != null) "SELECTED" else "ALL",
                        phones = phones,
                        dailyLimit = dailyLimit,
                        sendFromHour = sendFromHour,
                        sendToHour = sendToHour,
                        timezoneId = TimeZone.getDefault().id,
                        replyPrompt = replyPrompt,
                        replyWindowHours = if (replyPrompt != null) replyWindowHours else null
                    )
                )
                // Called with the id and totalCount the server returns, and only on success; a
                // missing token or a failure skips it.
                onCreated(campaign.id, campaign.totalCount)
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isCreating.value = false
            }
        }
    }

    /**
     * There is no busy flag here, so a caller can't tell that a start is in progress.
     */
    fun startCampaign(campaignId: String, onStarted: () -> Unit) {
        viewModelScope.launch {
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                api.startCampaign(token, campaignId)
                // loadCampaigns starts its own coroutine and returns at once, so onStarted runs
                // before the refreshed list arrives.
                loadCampaigns()
                onStarted()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun cancelCampaign(campaignId: String) {
        viewModelScope.launch {
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                api.cancelCampaign(token, campaignId)
                // A failed cancel skips this refresh and leaves the list as it was.
                loadCampaigns()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun deleteCampaign(campaignId: String) {
        viewModelScope.launch {
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                api.deleteCampaign(token, campaignId)
                // The list is reloaded from the server instead of having the item removed locally,
                // so it shows what the server holds after the delete.
                loadCampaigns()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * Holds the contacts of the last gateway that loaded; a new load replaces the list only when
     * it succeeds.
     */
    private val _contacts = MutableStateFlow<List<ContactPreviewDto>>(emptyList())
    val contacts: StateFlow<List<ContactPreviewDto>> = _contacts.asStateFlow()

    private val _isLoadingContacts = MutableStateFlow(false)
    val isLoadingContacts: StateFlow<Boolean> = _isLoadingContacts.asStateFlow()

    fun loadContacts(gatewayId: String) {
        viewModelScope.launch {
            _isLoadingContacts.value = true
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                _contacts.value = api.getContacts(token, gatewayId)
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoadingContacts.value = false
            }
        }
    }

    // ── Shared create/edit form state ─────────────────────────────────────────

    var selectedContacts by mutableStateOf<List<ContactPreviewDto>>(emptyList())
    /**
     * Compose state, so the form recomposes whenever a field is assigned, whether from the UI or
     * from loadCampaignForEdit.
     */
    var formName by mutableStateOf("")
    var formTemplate by mutableStateOf("")
    var formTargetMode by mutableStateOf(TargetMode.ALL)
    var formKeywordText by mutableStateOf("")
    var formKeywordPreview by mutableStateOf<KeywordPreviewState>(KeywordPreviewState.Idle)
    /**
     * Kept as a float and rounded only when submitted, for example 79.6 becomes 80.
     */
    var formDailyLimit by mutableFloatStateOf(80f)
    /**
     * The hours are kept as text and parsed in updateCampaign, where text that isn't a number
     * falls back to 9 and 20.
     */
    var formSendFromHourStr by mutableStateOf("9")
    var formSendToHourStr by mutableStateOf("20")
    var formAgentSectionExpanded by mutableStateOf(false)
    var formReplyPrompt by mutableStateOf("")
    var formReplyWindowHoursStr by mutableStateOf("72")
    var formSelectedContacts by mutableStateOf<List<ContactPreviewDto>>(emptyList())

    /**
     * These resets repeat the field initializers above and the parse fallbacks in updateCampaign
     * (80, 9, 20, 72), so a change to any default must be made in all three places.
     */
    fun clearCreateForm() {
        formName = ""
        formTemplate = ""
        formTargetMode = TargetMode.ALL
        formKeywordText = ""
        formKeywordPreview = KeywordPreviewState.Idle
        formDailyLimit = 80f
        formSendFromHourStr = "9"
        formSendToHourStr = "20"
        formAgentSectionExpanded = false
        formReplyPrompt = ""
        formReplyWindowHoursStr = "72"
        selectedContacts = emptyList()
        formSelectedContacts = emptyList()
    }

    // Cancels any running preview, then reports loading and the result through onResult
    private var previewJob: Job? = null
    /**
     * Each call cancels the job before it, so only the newest request reports a final result. A
     * count of 0 or less gives NotFound; anything higher gives Found with the count and phones.
     */
    fun previewKeywords(gatewayId: String, keywords: String, onResult: (KeywordPreviewState) -> Unit) {
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            onResult(KeywordPreviewState.Loading)
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                val result = api.previewContacts(token, gatewayId, keywords)
                onResult(
                    if (result.count > 0) KeywordPreviewState.Found(result.count, result.phones)
                    else KeywordPreviewState.NotFound
                )
            } catch (e: Exception) {
                // A preview cancelled by a newer one reports nothing.
                if (e is CancellationException) throw e
                // A failure shows up both in the error flow and as NotFound, so the preview
                // doesn't stay stuck on Loading.
                _error.value = e.message
                onResult(KeywordPreviewState.NotFound)
            }
        }
    }

    /**
     * Reads the form fields rather than taking arguments. Unlike createCampaign, it always sends
     * replyWindowHours, even when the prompt is blank.
     */
    fun updateCampaign(
        campaignId: String,
        onUpdated: () -> Unit
    ) {
        viewModelScope.launch {
            _isCreating.value = true
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                // Example: formSendFromHourStr "abc" or "" sends 9. Values that parse, such as
                // "25", are sent as they are.
                val sendFromHour = formSendFromHourStr.toIntOrNull() ?: 9
                val sendToHour = formSendToHourStr.toIntOrNull() ?: 20
                // Text that is blank or only spaces, such as "   ", becomes null, so the server
                // receives no prompt.
                val replyPrompt = formReplyPrompt.trim().takeIf { it.isNotBlank() }
                val replyWindowHours = formReplyWindowHoursStr.toIntOrNull() ?: 72
                api.updateCampaign(
                    token,
                    campaignId,
                    UpdateCampaignRequest(
                        name = formName.trim(),
                        templateText = formTemplate.trim(),
                        dailyLimit = formDailyLimit.roundToInt(),
                        sendFromHour = sendFromHour,
                        sendToHour = sendToHour,
                        replyPrompt = replyPrompt,
                        replyWindowHours = replyWindowHours,
                    )
                )
                // These steps run only after a successful update, so a failed update keeps the
                // form filled for a retry.
                clearCreateForm()
                loadCampaigns()
                onUpdated()
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isCreating.value = false
            }
        }
    }

    /**
     * The form is cleared right away, before the launch, so values from an earlier edit never show
     * while the fetch runs. The target mode, keywords and contacts are not filled from the
     * campaign and keep their cleared defaults.
     */
    fun loadCampaignForEdit(campaignId: String) {
        clearCreateForm()
        viewModelScope.launch {
            _isCreating.value = true
            try {
                val token = prefs.jwtToken?.let { "Bearer $it" } ?: return@launch
                val campaign = api.getCampaign(token, campaignId)
                formName = campaign.name
                formTemplate = campaign.templateText
                formDailyLimit = campaign.dailyLimit.toFloat()
                formSendFromHourStr = campaign.sendFromHour.toString()
                formSendToHourStr = campaign.sendToHour.toString()
                formReplyPrompt = campaign.replyPrompt ?: ""
                // A campaign without a reply window shows 72, the same default used elsewhere in
                // this class.
                formReplyWindowHoursStr = (campaign.replyWindowHours ?: 72).toString()
                // Expand agent section if a prompt was already set
                formAgentSectionExpanded = campaign.replyPrompt != null
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isCreating.value = false
            }
        }
    }
}
