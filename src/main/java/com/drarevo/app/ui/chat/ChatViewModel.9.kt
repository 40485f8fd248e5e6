package com.drarevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarevo.app.R
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.getCatalogView
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val app: DrarevoApp,
    private val conversationId: String,
    private val phone: String?
) : AndroidViewModel(app) {
    private val api = app.container.api
    private val dao = app.container.chatDao
    private val gson = Gson()

    private val _error = MutableStateFlow<String?>(null)
    private val _inFlightActionMessageIds = MutableStateFlow<Set<String>>(emptySet())
    private var socket: Socket? = null


    companion object {
        fun provideFactory(
            application: Application,
            conversationId: String,
            phone: String?
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a ChatViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(application as DrarevoApp, conversationId, phone) as T
        }
    }

    fun rejectCatalogDraft(messageId: String, expectedActionRevision: Int) {
        // Only one reject or resend may run per message at a time; a second tap while one is
        // pending is dropped.
        if (_inFlightActionMessageIds.value.contains(messageId)) return
        _inFlightActionMessageIds.value = _inFlightActionMessageIds.value + messageId
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                api.rejectCatalogDraft(
                    "Bearer $token",
                    conversationId,
                    messageId,
                    com.drarevo.app.data.api.RejectCatalogDraftRequest(expectedActionRevision)
                )
                val currentMsg = messages.value.find { it.id == messageId }
                if (currentMsg != null) {
                    // Rejected messages should no longer expose executable actions.
                    val existingCatalog = currentMsg.getCatalogView(gson) ?: com.drarevo.app.data.api.CatalogViewDto()
                    val updatedCatalog = existingCatalog.copy(
                        canReject = false,
                        canRetry = false,
                        canResend = false
                    )
                    val updatedMsg = currentMsg.copy(catalogJson = gson.toJson(updatedCatalog))
                    dao.insertMessages(listOf(updatedMsg))
                }
                loadMessages()
            } catch (e: retrofit2.HttpException) {
                // A 409 means expectedActionRevision no longer matches the server, so the list is
                // reloaded to show the current state.
                if (e.code() == 409) {
                    _error.value = app.getString(R.string.catalog_draft_stale_error)
                    loadMessages()
                } else {
                    _error.value = app.getString(R.string.catalog_draft_reject_generic_error)
                }
            } catch (e: Exception) {
                _error.value = app.getString(R.string.catalog_draft_reject_generic_error)
            } finally {
                // This runs on every exit, including the missing-token return, so the message is
                // never left locked.
                _inFlightActionMessageIds.value = _inFlightActionMessageIds.value - messageId
            }
        }
    }

    fun resendCatalogDraft(messageId: String, previousEffectId: String, confirmUnknown: Boolean = false) {
        if (_inFlightActionMessageIds.value.contains(messageId)) return
        _inFlightActionMessageIds.value = _inFlightActionMessageIds.value + messageId
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // confirmUnknown is sent as null rather than false unless the caller confirms.
                val response = api.resendCatalogDraft(
                    "Bearer $token",
                    conversationId,
                    messageId,
                    com.drarevo.app.data.api.ResendCatalogDraftRequest(
                        previousEffectId,
                        if (confirmUnknown) true else null
                    )
                )
                // Store the server's revision and delivery state on the older message.
                val currentMsg = messages.value.find { it.id == messageId }
                if (currentMsg != null) {
                    val existingCatalog = currentMsg.getCatalogView(gson) ?: com.drarevo.app.data.api.CatalogViewDto()
                    val updatedCatalog = existingCatalog.copy(
                        actionRevision = response.actionRevision,
                        deliveryState = response.deliveryState,
                        canReject = false,
                        canRetry = false,
                        canResend = when (response.deliveryState) {
                            "DEFINITIVE_FAILURE", "UNKNOWN" -> true
                            else -> false
                        },
                    )
                    val updatedMsg = currentMsg.copy(catalogJson = gson.toJson(updatedCatalog))
                    dao.insertMessages(listOf(updatedMsg))
                }
                loadMessages()
            } catch (e: retrofit2.HttpException) {
                when (e.code()) {
                    // A 400 is reported as needing confirmation; the caller can then retry with
                    // confirmUnknown set to true.
                    400 -> _error.value = app.getString(R.string.catalog_draft_unknown_confirm_required)
                    409 -> {
                        _error.value = app.getString(R.string.catalog_draft_stale_error)
                        loadMessages()
                    }
                    else -> _error.value = app.getString(R.string.catalog_draft_resend_generic_error)
                }
            } catch (e: Exception) {
                _error.value = app.getString(R.string.catalog_draft_resend_generic_error)
            } finally {
                _inFlightActionMessageIds.value = _inFlightActionMessageIds.value - messageId
            }
        }
    }

    private fun nowIsoTimestamp(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // literal Z is correct only because the zone is forced to UTC.
        val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        formatter.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return formatter.format(java.util.Date())
    }

    override fun onCleared() {
        super.onCleared()
        // off() also removes all listeners, so none fire after the ViewModel is cleared.
        socket?.disconnect()
        socket?.off()
    }

    /**
     * The old connection and its listeners are removed before a new one is set up, so the old
     * listeners cannot fire alongside the new ones.
     */
    private fun resetSocket() {
        socket?.disconnect()
        socket?.off()
        socket = null
        setupWebSocket()
    }

}
