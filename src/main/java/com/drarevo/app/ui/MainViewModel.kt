package com.drarevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.drarevo.app.data.api.AgentScheduleResponse
import com.drarevo.app.data.api.Gateway
import com.drarevo.app.data.api.OrgSettings
import com.drarevo.app.schedule.AgentSchedule
import com.drarevo.app.schedule.AgentScheduleMode

/**
 * Prefers the gateway matching savedId, otherwise the first one; null only for an empty list.
 */
internal fun resolveTargetGateway(list: List<Gateway>, savedId: String?): Gateway? =
    list.firstOrNull { it.id == savedId } ?: list.firstOrNull()

// Impostazioni ente → AgentSchedule locale (mode str → enum, default ALWAYS se modalità
// sconosciuta). Se la finestra non risulta applicabile si torna allo schedule predefinito.
private fun OrgSettings.toAgentSchedule(): AgentSchedule {
    // A null mode defaults to ALWAYS, and an unknown name makes valueOf throw, which is caught.
    val parsedMode = runCatching { AgentScheduleMode.valueOf(agentScheduleMode ?: "ALWAYS") }
        .getOrDefault(AgentScheduleMode.ALWAYS)
    // Default bounds are 1080 = 18×60 and 540 = 9×60.
    val candidate = AgentSchedule(
        parsedMode,
        agentWindowStartMin ?: 1080,
        agentWindowEndMin ?: 540,
        agentScheduleTz,
    )
    // A WINDOW schedule that effective() does not keep as WINDOW resets to the default schedule.
    return if (parsedMode == AgentScheduleMode.WINDOW && candidate.effective().mode != AgentScheduleMode.WINDOW) {
        AgentSchedule()
    } else {
        candidate
    }
}

// DTO ente → AgentSchedule locale (mode str → enum, default ALWAYS se modalità
// sconosciuta, mai crashare su un valore futuro del server).
private fun AgentScheduleResponse.toAgentSchedule(): AgentSchedule =
    OrgSettings(
        agentScheduleMode = agentScheduleMode,
        agentWindowStartMin = agentWindowStartMin,
        agentWindowEndMin = agentWindowEndMin,
        agentScheduleTz = agentScheduleTz,
    ).toAgentSchedule()

class MainViewModel(application: Application) : AndroidViewModel(application) {
}
