/*
 * Defines the Room database of four tables at version 19 and the migrations into it. Room
 * generates the ChatDao and DiagnosticEventDao implementations, while the lite-translation DAO is
 * built by hand from the committed _Impl class. Every migration from version 2 onward runs the
 * same ensureV19. It compares the live schema with V19_TABLES and only adds what is missing, so
 * any starting version ends at the same tables and a repeated step changes nothing.
 */
package com.drarevo.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.drarevo.app.data.local.dao.ChatDao
import com.drarevo.app.data.local.dao.LiteTranslationDao
import com.drarevo.app.data.local.dao.LiteTranslationDao_Impl
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.data.local.entity.LiteTranslationEntity
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.diagnostics.DiagnosticEventDao
import com.drarevo.app.diagnostics.DiagnosticEventEntity

/**
 * exportSchema = false means no schema file is written. Room still checks the tables against these
 * four entities after migrating, so V19_TABLES has to match them column for column.
 */
@Database(
    entities = [ConversationEntity::class, MessageEntity::class, LiteTranslationEntity::class, DiagnosticEventEntity::class],
    version = 19,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun chatDao(): ChatDao
    abstract fun diagnosticEventDao(): DiagnosticEventDao

    // The committed LiteTranslationDao_Impl is the implementation; Room does not generate one.
    private val liteDao by lazy { LiteTranslationDao_Impl(this) }
    /**
     * The lazy delegate makes one _Impl per database object on the first call, and its default
     * synchronized mode gives concurrent first callers the same instance.
     */
    fun liteTranslationDao(): LiteTranslationDao = liteDao

    companion object {
        // Columns of each table at version 19, as Room creates them from the entities. NOT NULL
        // columns carry a DEFAULT so that they can be added to an existing table.
        private val V19_TABLES = linkedMapOf(
            "conversations" to listOf(
                "id" to "TEXT NOT NULL", "gatewayId" to "TEXT NOT NULL DEFAULT ''", "gatewayName" to "TEXT NOT NULL DEFAULT ''",
                "contactId" to "TEXT", "contactPhone" to "TEXT", "contactName" to "TEXT", "contactAvatarUrl" to "TEXT",
                "contactLanguage" to "TEXT", "conversationLanguage" to "TEXT", "status" to "TEXT NOT NULL DEFAULT 'OPEN'",
                "lastMessageAt" to "TEXT", "lastMessagePreview" to "TEXT", "unreadCount" to "INTEGER NOT NULL DEFAULT 0",
                "channel" to "TEXT NOT NULL DEFAULT 'WHATSAPP'", "isAiActive" to "INTEGER NOT NULL DEFAULT 0",
                "isHandoffActive" to "INTEGER NOT NULL DEFAULT 0", "aiMode" to "TEXT NOT NULL DEFAULT 'DEFAULT'",
                "type" to "TEXT NOT NULL DEFAULT 'PERSONAL'", "groupJid" to "TEXT", "groupName" to "TEXT",
                "keywords" to "TEXT NOT NULL DEFAULT ''", "monitoringEnabled" to "INTEGER NOT NULL DEFAULT 0",
                "isAutoTranslate" to "INTEGER NOT NULL DEFAULT 0", "lastMessageJson" to "TEXT",
                "isSecret" to "INTEGER NOT NULL DEFAULT 0"
            ),
            "messages" to listOf(
                "id" to "TEXT NOT NULL", "conversationId" to "TEXT NOT NULL DEFAULT ''", "direction" to "TEXT NOT NULL DEFAULT 'IN'",
                "text" to "TEXT", "textTranslated" to "TEXT", "sourceLang" to "TEXT", "sttText" to "TEXT", "mediaType" to "TEXT",
                "status" to "TEXT NOT NULL DEFAULT 'SENT'", "timestamp" to "TEXT NOT NULL DEFAULT ''", "senderName" to "TEXT",
                "reactions" to "TEXT", "mediaUrl" to "TEXT", "mediaSize" to "INTEGER", "fileName" to "TEXT",
                "clientMsgId" to "TEXT", "mediaDuration" to "INTEGER", "catalogMetaJson" to "TEXT"
            ),
            "lite_translations" to listOf(
                "id" to "TEXT NOT NULL", "gatewayId" to "TEXT NOT NULL DEFAULT ''", "conversationId" to "TEXT NOT NULL DEFAULT ''",
                "senderLabel" to "TEXT NOT NULL DEFAULT ''", "senderName" to "TEXT", "conversationAvatarUrl" to "TEXT",
                "senderAvatarUrl" to "TEXT", "isGroup" to "INTEGER NOT NULL DEFAULT 0", "originalText" to "TEXT NOT NULL DEFAULT ''",
                "translatedText" to "TEXT NOT NULL DEFAULT ''", "sttText" to "TEXT", "isVoice" to "INTEGER NOT NULL DEFAULT 0",
                "createdAt" to "TEXT NOT NULL DEFAULT ''"
            ),
            "diagnostic_events" to listOf(
                "id" to "TEXT NOT NULL", "ts" to "INTEGER NOT NULL DEFAULT 0", "category" to "TEXT NOT NULL DEFAULT ''",
                "level" to "TEXT NOT NULL DEFAULT ''", "sourceLocation" to "TEXT NOT NULL DEFAULT ''",
                "message" to "TEXT NOT NULL DEFAULT ''", "correlationId" to "TEXT", "gatewayId" to "TEXT", "deviceId" to "TEXT",
                "metadataJson" to "TEXT", "sent" to "INTEGER NOT NULL DEFAULT 0"
            )
        )

        /**
         * The schemas before version 19 are not recorded, so every step brings the database
         * straight to the version-19 tables: missing tables are created, missing columns added.
         */
        private fun ensureV19(db: SupportSQLiteDatabase) {
            // Tables are visited in map order: conversations, messages, lite_translations,
            // diagnostic_events.
            for ((table, columns) in V19_TABLES) {
                val defs = columns.joinToString(", ") { (name, type) -> "`$name` $type" }
                // For a missing table every column comes from the list, e.g. CREATE TABLE IF NOT
                // EXISTS `messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL DEFAULT
                // '', …, PRIMARY KEY(`id`)). An existing table is left untouched by this
                // statement.
                db.execSQL("CREATE TABLE IF NOT EXISTS `$table` ($defs, PRIMARY KEY(`id`))")
                val existing = mutableSetOf<String>()
                db.query("PRAGMA table_info(`$table`)").use { c ->
                    while (c.moveToNext()) existing += c.getString(c.getColumnIndexOrThrow("name"))
                }
                for ((name, type) in columns) {
                    // Only names are compared, so an existing column keeps its old type and
                    // constraints, and extra columns stay. An old conversations table without
                    // isSecret gains it with DEFAULT 0, so its rows read as not secret.
                    if (name !in existing) db.execSQL("ALTER TABLE `$table` ADD COLUMN `$name` $type")
                }
            }
        }

        /**
         * Each object covers one step, and Room chains the steps. A database at version 16 runs
         * 16→17, 17→18 and 18→19; the first does the work and the later two find nothing to add.
         */
        private fun toNextVersion(from: Int) = object : Migration(from, from + 1) {
            override fun migrate(db: SupportSQLiteDatabase) = ensureV19(db)
        }

        /**
         * Seventeen steps from 2 up to 19 that differ only in their version numbers; each one runs
         * the full ensureV19.
         */
        val MIGRATION_2_3 = toNextVersion(2)
        val MIGRATION_3_4 = toNextVersion(3)
        val MIGRATION_4_5 = toNextVersion(4)
        val MIGRATION_5_6 = toNextVersion(5)
        val MIGRATION_6_7 = toNextVersion(6)
        val MIGRATION_7_8 = toNextVersion(7)
        val MIGRATION_8_9 = toNextVersion(8)
        val MIGRATION_9_10 = toNextVersion(9)
        val MIGRATION_10_11 = toNextVersion(10)
        val MIGRATION_11_12 = toNextVersion(11)
        val MIGRATION_12_13 = toNextVersion(12)
        val MIGRATION_13_14 = toNextVersion(13)
        val MIGRATION_14_15 = toNextVersion(14)
        val MIGRATION_15_16 = toNextVersion(15)
        val MIGRATION_16_17 = toNextVersion(16)
        val MIGRATION_17_18 = toNextVersion(17)
        val MIGRATION_18_19 = toNextVersion(18)
    }
}
