/*
 * Exposes the locally stored secret conversations and moves one back to the main list, updating
 * the database first and the server second. The list is a StateFlow that starts empty and stays
 * shared for five seconds after the last collector leaves. A failed server call restores the
 * secret flag locally.
 */
package com.drarevo.app.ui.inbox

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.local.dao.ChatDao
import com.drarevo.app.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SecretChatsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as DrarevoApp
    private val api = app.api
    private val dao = app.database.chatDao()

    val secretConversations: StateFlow<List<ConversationEntity>> = dao.getSecretConversations()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun moveToMain(conversationId: String) {
        viewModelScope.launch {
            // Without a saved token nothing changes, locally or on the server.
            val token = app.prefs.jwtToken ?: return@launch
            // The local flag flips before the request, so the list updates at once.
            dao.updateConversationIsSecret(conversationId, false)
            try {
                api.setConversationSecret(
                    "Bearer $token",
                    conversationId,
                    mapOf("isSecret" to false)
                )
            } catch (e: Exception) {
                // Server call failed: roll back the local change.
                dao.updateConversationIsSecret(conversationId, true)
                Log.e("SecretChatsViewModel", "moveToMain failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
