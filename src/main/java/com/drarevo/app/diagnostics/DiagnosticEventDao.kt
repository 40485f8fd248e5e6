/*
 * Room access to diagnostic_events: rows are inserted, read back oldest-first as batches of unsent
 * events, flagged sent by id, and pruned to the newest rows by timestamp.
 */
package com.drarevo.app.diagnostics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DiagnosticEventDao {

    /**
     * REPLACE makes an insert with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: DiagnosticEventEntity)

    /**
     * Oldest first keeps uploads in recording order; at most 100 rows by default.
     */
    @Query("SELECT * FROM diagnostic_events WHERE sent = 0 ORDER BY ts ASC LIMIT :limit")
    suspend fun getUnsent(limit: Int = 100): List<DiagnosticEventEntity>

    @Query("SELECT * FROM diagnostic_events ORDER BY ts DESC")
    suspend fun getAllForExport(): List<DiagnosticEventEntity>

    @Query("UPDATE diagnostic_events SET sent = 1 WHERE id IN (:ids)")
    suspend fun markSent(ids: List<String>)

    /** Keeps only the most recent [maxRows] rows to bound storage. */
    @Query(
        "DELETE FROM diagnostic_events WHERE id NOT IN " +
        "(SELECT id FROM diagnostic_events ORDER BY ts DESC LIMIT :maxRows)"
    )
    suspend fun trimToMaxRows(maxRows: Int = 50_000)

    @Query("SELECT COUNT(*) FROM diagnostic_events")
    suspend fun count(): Int
}
