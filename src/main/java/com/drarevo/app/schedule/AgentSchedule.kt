package com.drarevo.app.schedule

import java.time.ZonedDateTime
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

/**
 * Listening-window logic: in WINDOW mode the agent is ACTIVE only inside its window. Pure, the
 * caller supplies the current time and the stored window.
 *
 * A window that crosses midnight is represented as start..end with end < start.
 */

/** Minutes since midnight, in the zone of [t]. */
fun minuteOfDay(t: ZonedDateTime): Int = t.get(ChronoField.MINUTE_OF_DAY)

/** Default WINDOW bounds. */
const val DEFAULT_START_MIN = 18 * 60 // 18:00
const val DEFAULT_END_MIN = 9 * 60     // 09:00

/**
 * 4500 minutes is 75 hours. A valid window changes state at least twice a day, so both flip
 * directions fall well inside the scan.
 */
private const val SCAN_MINUTES = 4500  // ~3 days: finds the next flip even from an OFF state

data class AgentSchedule(
    val mode: AgentScheduleMode = AgentScheduleMode.ALWAYS,
    /** Minutes since local midnight (0–1439). Only consulted when mode == WINDOW. */
    val startMin: Int = DEFAULT_START_MIN,
    val endMin: Int = DEFAULT_END_MIN,
    /** Zone id (e.g. "America/Costa_Rica"); null = none stored. */
    val timeZoneId: String? = null,
) {
    /** Invalid WINDOW fields collapse to ALWAYS. */
    fun effective(): AgentSchedule {
        if (mode == AgentScheduleMode.WINDOW) {
            // Equal bounds and values outside 0..1439 do not form a usable window.
            val ok = startMin in 0..1439 && endMin in 0..1439 && startMin != endMin
            if (ok) return this
        }
        return copy(mode = AgentScheduleMode.ALWAYS)
    }

    /**
     * Is the agent listening at this minute-of-day? Start inclusive, end exclusive.
     * start > end ⇒ crosses midnight. start == end and out-of-range values collapse to ALWAYS
     * via [effective].
     */
    fun isActiveAt(minuteOfDay: Int): Boolean {
        val e = effective()
        if (e.mode == AgentScheduleMode.ALWAYS) return true
        val s = e.startMin; val en = e.endMin
        // Across midnight, e.g. 1080..540: active from 18:00 and before 09:00, so 08:59 is active
        // and 12:00 is not.
        return when {
            // Example: 540..1020 is active from 09:00 through 16:59.
            s < en -> minuteOfDay in s until en
            else -> minuteOfDay >= s || minuteOfDay < en
        }
    }

    /** Next minute strictly after [now] where the agent transitions OFF → ON, or null in ALWAYS
     * mode or if none is found within the scan range. */
    fun nextWindowStart(now: ZonedDateTime): ZonedDateTime? = nextFlip(now, wantActive = true)

    /** Next minute where the listening state flips in EITHER direction — the earliest the agent's
     * state can change. Null in ALWAYS mode or if none is found within the scan range. */
    fun nextWakeupHint(now: ZonedDateTime): ZonedDateTime? = nextFlip(now, wantActive = null)

    private fun nextFlip(now: ZonedDateTime, wantActive: Boolean?): ZonedDateTime? {
        val e = effective()
        if (e.mode == AgentScheduleMode.ALWAYS) return null
        // Truncating makes each step a whole minute. The state at now is only the baseline and
        // never counts as a flip.
        var t = now.truncatedTo(ChronoUnit.MINUTES)
        var prev = e.isActiveAt(minuteOfDay(t))
        repeat(SCAN_MINUTES) {
            t = t.plusMinutes(1)
            val cur = e.isActiveAt(minuteOfDay(t))
            // A null wantActive accepts either direction; true accepts only OFF → ON.
            if (cur != prev && (wantActive == null || cur == wantActive)) return t
            prev = cur
        }
        return null
    }
}
