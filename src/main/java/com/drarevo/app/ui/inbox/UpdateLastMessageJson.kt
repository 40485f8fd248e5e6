/*
 * Stores the given last-message JSON for one conversation through the view model's DAO, nothing
 * more.
 */
package com.drarevo.app.ui.inbox

internal class UpdateLastMessageJson(
    private val model: InboxViewModel,
    private val convId: String,
    private val lastMessageJson: String) {
    suspend operator fun invoke() {
        model.dao.updateLastMessageJson(convId, lastMessageJson)
    }
}
