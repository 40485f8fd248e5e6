package com.drarevo.app.diagnostics

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single diagnostic event row in the Room database.
 *
 * @param id UUID string primary key.
 * @param ts Epoch millis when the event was recorded.
 * @param category Subsystem tag; "APP" when the log call had no tag.
 * @param level Log level name: DEBUG, INFO, WARN or ERROR.
 * @param sourceLocation "FileName:lineNumber" captured from the call stack, or "unknown".
 * @param message Free-text description, truncated to 2000 chars at write time.
 * @param correlationId Optional id for linking related events.
 * @param gatewayId Id of the gateway involved, if applicable.
 * @param deviceId Id of the device involved, if applicable.
 * @param metadataJson Optional JSON blob with extra structured fields.
 * @param sent True once the event has been uploaded.
 */
@Entity(tableName = "diagnostic_events")
data class DiagnosticEventEntity(
    @PrimaryKey val id: String,
    val ts: Long,
    val category: String,
    val level: String,
    val sourceLocation: String,
    val message: String,
    val correlationId: String? = null,
    val gatewayId: String? = null,
    val deviceId: String? = null,
    val metadataJson: String? = null,
    val sent: Boolean = false,
)
