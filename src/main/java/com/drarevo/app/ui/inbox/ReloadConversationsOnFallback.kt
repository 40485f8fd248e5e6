/*
 * Triggers a full conversation reload on the view model when called.
 */
package com.drarevo.app.ui.inbox

internal class ReloadConversationsOnFallback(private val model: InboxViewModel) {
    suspend operator fun invoke() {
        model.loadConversations()
    }
}
