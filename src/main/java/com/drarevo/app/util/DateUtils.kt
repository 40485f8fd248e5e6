/*
 * Converts UTC ISO 8601 timestamps that carry milliseconds and a literal Z into Dates, and formats
 * Dates as display strings in the device's default locale and time zone. All three formatters and
 * the parser are single shared instances reused by every call.
 */
package com.drarevo.app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    private val isoParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormatter = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
    private val fullDateTimeFormatter = SimpleDateFormat("EEEE, dd.MM.yy HH:mm", Locale.getDefault())

    /**
     * Parses an ISO 8601 string into a Date
     */
    fun parseIso8601(timestamp: String): Date? {
        return try {
            // Input must include the three-digit milliseconds part and the trailing Z; a string
            // without them fails to parse and yields null instead of throwing.
            isoParser.parse(timestamp)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Formats the time for the chat:
     * - Today: "14:30"
     * - Another day: "26.02.26"
     */
    fun formatChatTimestamp(date: Date): String {
        val now = Calendar.getInstance()
        val msgCalendar = Calendar.getInstance().apply { time = date }

        // Compares both year and day-of-year, so the same day of year in another year is not
        // treated as today.
        val isToday = now.get(Calendar.YEAR) == msgCalendar.get(Calendar.YEAR) &&
                      now.get(Calendar.DAY_OF_YEAR) == msgCalendar.get(Calendar.DAY_OF_YEAR)

        return if (isToday) {
            timeFormatter.format(date)
        } else {
            dateFormatter.format(date)
        }
    }

    /**
     * Formats the full date: "Thursday, 26.02.26 14:50"
     */
    fun formatFullDateTime(date: Date): String {
        return fullDateTimeFormatter.format(date)
    }
}
