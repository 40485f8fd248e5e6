package com.drarevo.app.schedule

import java.time.Clock
import java.time.Instant
import java.time.ZoneId

/**
 * The phone's system clock in the system default zone.
 */
object PhoneClock : Clock() {
    /**
     * The zone is read on every call, so system zone changes take effect.
     */
    override fun getZone(): ZoneId = ZoneId.systemDefault()
    override fun withZone(zone: ZoneId): Clock = Clock.system(zone)
    override fun instant(): Instant = Instant.now()
}
