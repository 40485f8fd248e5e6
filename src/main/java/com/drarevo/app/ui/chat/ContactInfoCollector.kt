/*
 * Copies each emitted conversation row into the view model's underscore-prefixed state flows, so
 * those backing fields must stay visible within the module.
 */
package com.drarevo.app.ui.chat

import com.drarevo.app.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

// Mirrors the observed conversation into the view model's contact and settings state.
internal class ContactInfoCollector(private val model: ChatViewModel) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(conv: ConversationEntity?) {
                // The name falls back from contact name to group name to phone, and a null row
                // clears name, phone and avatar.
                model._contactName.value = conv?.contactName ?: conv?.groupName ?: conv?.contactPhone
                model._contactPhone.value = conv?.contactPhone
                model._contactAvatarUrl.value = conv?.contactAvatarUrl
                // From here on, a field keeps its previous value when the row or that field is
                // null.
                conv?.aiMode?.let { model._aiMode.value = it }
                conv?.conversationLanguage?.let { model._conversationLanguage.value = it }
                conv?.let { model._isAutoTranslate.value = it.isAutoTranslate }
                conv?.let { model._isAiActive.value = it.isAiActive }
                conv?.type?.let { model._isGroupChat.value = it == "GROUP" }
                conv?.let { model._monitoringEnabled.value = it.monitoringEnabled }
                conv?.keywords?.let { model._keywords.value = it }
            
    }
}
