/*
 * Full-screen placeholder showing one centred title for the CRM kanban view; it takes no
 * parameters and keeps no state.
 */
package com.drarevo.app.ui.crm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun CrmKanbanScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Size and weight come from the current MaterialTheme's titleMedium style.
        Text("CRM Kanban — Coming Soon", style = MaterialTheme.typography.titleMedium)
    }
}
