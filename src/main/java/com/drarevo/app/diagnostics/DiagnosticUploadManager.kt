/*
 * Uploads locally stored diagnostic events to the backend in batches of up to 100, tagged with
 * this manager's session id, and marks them sent only after the post returns. The mutex serializes
 * overlapping flush calls on one instance, so two callers never read and post the same unsent rows
 * at once.
 */
package com.drarevo.app.diagnostics

import android.util.Log
import com.google.gson.Gson
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.DiagnosticBatchRequest
import com.drarevo.app.data.api.DiagnosticEventItemRequest
import com.drarevo.app.data.api.DrarevoApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DiagnosticUploadManager(
    private val dao: DiagnosticEventDao,
    private val api: DrarevoApi,
    private val prefs: PrefsManager,
    private val sessionId: String
) {
    private val mutex = Mutex()
    private val gson = Gson()

    // Returns the number of events uploaded, 0 if dao was empty, -1 if there is no token or upload failed
    suspend fun flush(): Int = mutex.withLock {
        // Without a token nothing is read or marked, so pending rows wait for a later flush.
        val token = prefs.jwtToken ?: return -1
        val rows = dao.getUnsent(limit = 100)
        if (rows.isEmpty()) return 0
        try {
            // Stored metadata JSON is parsed back into a map; a parse error throws inside the try
            // and fails the whole batch.
            val eventItems = rows.map { row ->
                DiagnosticEventItemRequest(
                    ts = row.ts,
                    category = row.category,
                    level = row.level,
                    sourceLocation = row.sourceLocation,
                    message = row.message,
                    correlationId = row.correlationId,
                    gatewayId = row.gatewayId,
                    deviceId = row.deviceId,
                    metadata = row.metadataJson?.let { gson.fromJson(it, Map::class.java) as? Map<String, Any> }
                )
            }
            api.postDiagnosticsBatch(
                "Bearer $token",
                DiagnosticBatchRequest(
                    sessionId = sessionId,
                    events = eventItems
                )
            )
            // Reached only when the post did not throw; on failure the rows stay unsent and are
            // picked up again next flush.
            dao.markSent(rows.map { it.id })
            // With 250 unsent rows this returns 100, so draining them takes three successful
            // flushes.
            rows.size
        } catch (e: Exception) {
            Log.d("DIAG_UPLOAD", "flush() failed, will retry next tick: ${e.message}")
            -1
        }
    }
}
