package com.drarevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.AiModeRequest
import com.drarevo.app.data.api.KeywordsRequest
import com.drarevo.app.data.api.UpdateConversationSettingsRequest
import com.drarevo.app.data.toEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    internal val app = getApplication<DrarevoApp>()
    /**
     * conversationId and the lateinit flows must be assigned before any control method runs;
     * reading them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var conversationId: String

    internal val api = app.api
    internal val dao = app.database.chatDao()

    internal lateinit var _conversationLanguage: MutableStateFlow<String>
    internal lateinit var _isAutoTranslate: MutableStateFlow<Boolean>
    private lateinit var _isTranslatingHistory: MutableStateFlow<Boolean>
    internal lateinit var _aiMode: MutableStateFlow<String>
    lateinit var aiMode: StateFlow<String>
        private set

    internal lateinit var _monitoringEnabled: MutableStateFlow<Boolean>

    internal lateinit var _keywords: MutableStateFlow<String>

    // ── Chat controls ────────────────────────────────────────────────
    fun setTranslation(isAutoTranslate: Boolean, language: String) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // The local database and the flows change only after this call returns without
                // throwing.
                api.updateConversationSettings(
                    "Bearer $token",
                    conversationId,
                    UpdateConversationSettingsRequest(
                        conversationLanguage = language,
                        isAutoTranslate = isAutoTranslate,
                    ),
                )
                dao.updateConversationLanguage(conversationId, language)
                dao.updateConversationIsAutoTranslate(conversationId, isAutoTranslate)
                _conversationLanguage.value = language
                _isAutoTranslate.value = isAutoTranslate
            } catch (e: Exception) {
                Log.e("ChatViewModel", "setTranslation failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Saves the conversation's comma-separated keywords and the monitoring flag. */
    fun saveKeywords(rawInput: String, enabled: Boolean) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // Example: " a, ,b ,c," becomes ["a", "b", "c"] and is stored as "a,b,c"; blank
                // input gives an empty list and an empty string.
                val list = rawInput
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                // The server is called first; if it throws, the local row and the flows keep their
                // old values.
                api.setKeywords("Bearer $token", conversationId, KeywordsRequest(list, enabled))
                val newKeywordsStr = list.joinToString(",")
                dao.updateConversationKeywords(conversationId, newKeywordsStr, enabled)
                _keywords.value = newKeywordsStr
                _monitoringEnabled.value = enabled
            } catch (e: Exception) {
                Log.e("ChatViewModel", "saveKeywords failed: ${e.javaClass.simpleName}")
            }
        }
    }


    fun cycleAiMode() {
        viewModelScope.launch {
            val token = app.prefs.jwtToken ?: return@launch
            val currentMode = _aiMode.value
            // Cycles DEFAULT → OFF → FORCE_ON → DEFAULT; any unrecognised stored value restarts
            // the cycle at DEFAULT.
            val nextMode = when (currentMode) {
                "DEFAULT" -> "OFF"
                "OFF" -> "FORCE_ON"
                "FORCE_ON" -> "DEFAULT"
                else -> "DEFAULT"
            }
            
            // Optimistic update
            _aiMode.value = nextMode
            dao.updateConversationAiMode(conversationId, nextMode)
            
            // On failure, both the flow and the stored row go back to the mode captured before the
            // change, so the UI and the database agree again.
            try {
                api.setConversationAiMode("Bearer $token", conversationId, AiModeRequest(nextMode))
            } catch (e: Exception) {
                e.printStackTrace()
                // Revert if error
                val revertedMode = currentMode
                _aiMode.value = revertedMode
                dao.updateConversationAiMode(conversationId, revertedMode)
            }
        }
    }

    fun translateHistory() {
        // Checked before launching, so a call made while a translation is still running starts no
        // second request.
        if (_isTranslatingHistory.value) return
        viewModelScope.launch {
            _isTranslatingHistory.value = true
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // Each returned message is stored as an entity of this conversation.
                val messages = api.translateHistory("Bearer $token", conversationId, limit = 10)
                dao.insertMessages(messages.map { it.toEntity(conversationId) })
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every exit, including the early return for a missing token, so the flag
                // never stays true.
                _isTranslatingHistory.value = false
            }
        }
    }
}
