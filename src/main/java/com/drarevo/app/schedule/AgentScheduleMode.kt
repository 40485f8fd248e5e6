/*
 * ALWAYS keeps the agent active; WINDOW limits it to its start–end minutes.
 */
package com.drarevo.app.schedule

enum class AgentScheduleMode { ALWAYS, WINDOW }
