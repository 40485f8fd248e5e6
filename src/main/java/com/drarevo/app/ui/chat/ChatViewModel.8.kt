package com.drarevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.getCatalogView
import com.drarevo.app.data.api.ApproveCatalogDraftRequest
import com.drarevo.app.data.api.CatalogViewDto
import com.drarevo.app.data.api.TranscribeMessageRequest
import com.drarevo.app.data.api.TranslateMessageRequest
import com.drarevo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ChatViewModel(
    application: Application,
    private val conversationId: String
) : AndroidViewModel(application) {
    private val app = application as DrarevoApp
    private val api = app.api
    private val dao = app.database.chatDao()
    private val gson = com.google.gson.Gson()

    private val _error = MutableStateFlow<String?>(null)
    private val _inFlightActionMessageIds = MutableStateFlow<Set<String>>(emptySet())

    private fun updateReactionsLocally(
        reactionsJson: String?,
        senderPhone: String,
        emoji: String
    ): String? {
        val type = object : com.google.gson.reflect.TypeToken<MutableMap<String, MutableList<String>>>() {}.type
        val reactions: MutableMap<String, MutableList<String>> = if (reactionsJson != null) {
            val map: Map<String, List<String>> = gson.fromJson(reactionsJson, type)
            // Copied into mutable lists so the removal and add below can change them.
            map.mapValues { it.value.toMutableList() }.toMutableMap()
        } else {
            mutableMapOf()
        }
        // Remove existing reaction from the same sender
        val emojisToRemove = mutableListOf<String>()
        // Each sender keeps at most one reaction: the sender is taken out of every emoji list, and
        // lists left empty are dropped.
        for (key in reactions.keys) {
            reactions[key]?.remove(senderPhone)
            if (reactions[key]?.isEmpty() == true) {
                emojisToRemove.add(key)
            }
        }
        // Removed in a second pass because removing keys while iterating them would throw.
        for (key in emojisToRemove) {
            reactions.remove(key)
        }

        // Add new reaction if not empty
        if (emoji.isNotEmpty()) {
            reactions.getOrPut(emoji) { mutableListOf() }.add(senderPhone)
        }
        // Null rather than "{}" when no reactions remain.
        return if (reactions.isEmpty()) null else gson.toJson(reactions)
    }


    fun transcribeMessage(message: MessageEntity) {
        val token = app.prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                val response = api.transcribeMessage(
                    "Bearer $token",
                    conversationId,
                    TranscribeMessageRequest(message.id)
                )
                dao.updateMessageSttText(message.id, response.sttText)
            } catch (e: Exception) {
                // Failures are only logged, and the stored message stays as it was.
                e.printStackTrace()
            }
        }
    }

    fun translateMessage(message: MessageEntity) {
        val token = app.prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                val response = api.translateMessage(
                    "Bearer $token",
                    conversationId,
                    TranslateMessageRequest(message.id)
                )
                dao.updateMessageTranslation(message.id, response.textTranslated)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun approveCatalogDraft(messageId: String, editedText: String?, expectedActionRevision: Int) {
        // A second call for the same message while one is in flight returns here, so a double tap
        // sends one request.
        if (messageId in _inFlightActionMessageIds.value) return
        _inFlightActionMessageIds.value = _inFlightActionMessageIds.value + messageId
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val response = api.approveCatalogDraft(
                    "Bearer $token",
                    conversationId,
                    messageId,
                    ApproveCatalogDraftRequest(editedText, expectedActionRevision)
                )
                // Apply the returned revision and delivery state to the cached message
                val currentMsg = messages.value.find { it.id == messageId }
                if (currentMsg != null) {
                    val currentCatalog = currentMsg.getCatalogView(gson)
                    // After approval, approve and edit are closed, and retry is offered only for
                    // DEFINITIVE_FAILURE or UNKNOWN.
                    val updatedCatalog = (currentCatalog ?: CatalogViewDto()).copy(
                        actionRevision = response.actionRevision,
                        deliveryState = response.deliveryState,
                        canApprove = false,
                        canEdit = false,
                        canRetry = response.deliveryState == "DEFINITIVE_FAILURE" || response.deliveryState == "UNKNOWN"
                    )
                    val updatedMsg = currentMsg.copy(
                        catalogViewJson = gson.toJson(updatedCatalog),
                        text = editedText ?: currentMsg.text
                    )
                    dao.insertMessages(listOf(updatedMsg))
                }
                loadMessages()
            } catch (e: retrofit2.HttpException) {
                when (e.code()) {
                    400 -> _error.value = app.getString(com.drarevo.app.R.string.catalog_draft_invalid_text_error)
                    // The revision sent is stale, so messages are reloaded to pick up the current
                    // one.
                    409 -> {
                        _error.value = app.getString(com.drarevo.app.R.string.catalog_draft_stale_error)
                        loadMessages() // force reload
                    }
                    else -> _error.value = app.getString(com.drarevo.app.R.string.catalog_draft_approve_generic_error)
                }
            } catch (e: Exception) {
                _error.value = app.getString(com.drarevo.app.R.string.catalog_draft_approve_generic_error)
            } finally {
                // Runs on every exit, including the early return when no token is stored, so the
                // message can be approved again afterwards.
                _inFlightActionMessageIds.value = _inFlightActionMessageIds.value - messageId
            }
        }
    }

}
