/*
 * Checks AgentSchedule's windows, given in minutes of the day, so 540 is 09:00 and 1020 is 17:00.
 * Invalid windows fall back to ALWAYS through effective(), a day window is half open, and an
 * overnight window spans midnight. The next-start and wake-up methods get their times from at.
 */
package com.drarevo.app.schedule

import com.drarevo.app.schedule.AgentScheduleMode.ALWAYS
import com.drarevo.app.schedule.AgentScheduleMode.WINDOW
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AgentScheduleTest {
    /**
     * A fixed date in UTC keeps the expected instants independent of the host's time zone.
     */
    private fun at(h: Int, m: Int = 0) = ZonedDateTime.of(2026, 3, 10, h, m, 0, 0, ZoneId.of("UTC"))

    @Test fun invalidWindowsCollapseToAlways() {
        val ok = AgentSchedule(WINDOW, 540, 1020)
        assertEquals(ok, ok.effective())
        // These count as invalid: an empty window where start equals end, a negative start, and an
        // end of 1440, which is one past the day's last minute.
        for (bad in listOf(AgentSchedule(WINDOW, 600, 600), AgentSchedule(WINDOW, -1, 600), AgentSchedule(WINDOW, 0, 1440))) {
            assertEquals(ALWAYS, bad.effective().mode)
            assertEquals(true, bad.isActiveAt(720))
            // ALWAYS never needs a wake-up, so the hint is null.
            assertNull(bad.nextWakeupHint(at(12)))
        }
    }

    @Test fun dayWindowIsStartInclusiveEndExclusive() {
        val day = AgentSchedule(WINDOW, 540, 1020)
        assertEquals(listOf(false, true, true, false), listOf(539, 540, 1019, 1020).map(day::isActiveAt))
        // At 17:30 today's start has passed, so the next start is 09:00 tomorrow; minusDays(1)
        // brings it back to today for the comparison.
        assertEquals(at(9), day.nextWindowStart(at(17, 30)).let { it!!.minusDays(1) })
        // Inside the window, the hint is the window's end, 17:00.
        assertEquals(at(17), day.nextWakeupHint(at(12)))
    }

    @Test fun overnightWindowWrapsMidnight() {
        val night = AgentSchedule(WINDOW, DEFAULT_START_MIN, DEFAULT_END_MIN)
        // These values put the default window from 18:00 (1080) to 09:00 (540), across midnight;
        // 12:00 (720) falls outside it.
        assertEquals(listOf(true, true, false, true), listOf(0, 539, 720, 1080).map(night::isActiveAt))
        assertEquals(at(18), night.nextWindowStart(at(12)))
        // At 02:00 the window is open, so the hint is its end at 09:00 that morning.
        assertEquals(at(9), night.nextWakeupHint(at(2)))
    }
}
