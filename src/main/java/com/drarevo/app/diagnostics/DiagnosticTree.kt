/*
 * Turns each Timber log call into a stored diagnostic event without blocking the caller. Level,
 * category, message and caller location are worked out on the calling thread, where the stack
 * trace must be taken. The Room insert then runs in an IO coroutine, and every hundredth insert
 * also trims the table.
 */
package com.drarevo.app.diagnostics

import android.util.Log

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Timber [Timber.Tree] that captures every log call as a [DiagnosticEventEntity] in Room.
 *
 * @param dao Room DAO for writing events.
 * @param sessionId Unique ID for this process lifetime.
 */
class DiagnosticTree(
    private val dao: DiagnosticEventDao,
    private val sessionId: String,
) : Timber.Tree() {

    /**
     * The scope is never cancelled, so it stays active as long as this tree exists.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val insertCounter = AtomicInteger(0)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // VERBOSE and ASSERT priorities are both stored as DEBUG.
        val level = when (priority) {
            Log.DEBUG -> "DEBUG"
            Log.INFO  -> "INFO"
            Log.WARN  -> "WARN"
            Log.ERROR -> "ERROR"
            else      -> "DEBUG"
        }

        val cat = tag ?: "APP"
        val location = captureSourceLocation()
        // Only the throwable's message is kept, not its stack trace; a null message yields "text:
        // null".
        val fullMessage = if (t != null) "$message: ${t.message}" else message

        scope.launch {
            // ts is read when the coroutine runs, so it can trail the log call slightly.
            dao.insert(
                DiagnosticEventEntity(
                    id = UUID.randomUUID().toString(),
                    ts = System.currentTimeMillis(),
                    category = cat,
                    level = level,
                    sourceLocation = location,
                    message = fullMessage.take(2000),
                )
            )

            // Prune old rows every 100 inserts to keep the DB bounded.
            if (insertCounter.incrementAndGet() % 100 == 0) {
                dao.trimToMaxRows()
            }
        }
    }

    private fun captureSourceLocation(): String {
        // Frames run innermost first, so the first one outside this package and Timber is the
        // caller. For DiagnosticLifecycleTracker, which sits in this package, this is the platform
        // code that invoked the callback.
        val frame = Throwable().stackTrace
            .firstOrNull {
                !it.className.startsWith("com.drarevo.app.diagnostics") &&
                !it.className.startsWith("timber.log")
            }
        return if (frame != null) "${frame.fileName}:${frame.lineNumber}" else "unknown"
    }
}
