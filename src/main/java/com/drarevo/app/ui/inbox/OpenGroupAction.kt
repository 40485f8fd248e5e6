/*
 * Packages opening one group as a no-argument action that delegates to the view model.
 */
package com.drarevo.app.ui.inbox

class OpenGroupAction(
    private val viewModel: InboxViewModel,
    private val group: GroupWithConversation,
    private val onConversationClick: (String, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.openGroup(group, onConversationClick)
    }
}
