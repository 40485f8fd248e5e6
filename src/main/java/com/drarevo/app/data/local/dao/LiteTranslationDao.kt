/*
 * Declares the lite-translation store as a plain Kotlin interface. It offers two insert modes that
 * differ on an existing id, a capped observed list and a one-shot list per gateway, and age-based
 * pruning by ISO createdAt.
 */
package com.drarevo.app.data.local.dao

import com.drarevo.app.data.local.entity.LiteTranslationEntity
import kotlinx.coroutines.flow.Flow

/**
 * Implemented by the committed LiteTranslationDao_Impl (Room's generated form), so this interface
 * carries no Room annotations and stays out of Room's processing; AppDatabase hands out the _Impl.
 */
interface LiteTranslationDao {

    /** INSERT OR IGNORE: a row with an existing id is kept. */
    suspend fun insert(item: LiteTranslationEntity)

    /** INSERT OR REPLACE: the row with the same id is replaced. */
    suspend fun upsert(item: LiteTranslationEntity)

    /** Newest 200 rows of the gateway, as a flow on table lite_translations. */
    fun getAllFlow(gatewayId: String): Flow<List<LiteTranslationEntity>>

    /**
     * One-shot read for the gateway, suspending instead of observing.
     */
    suspend fun getAll(gatewayId: String): List<LiteTranslationEntity>

    /** Deletes rows whose ISO createdAt sorts before cutoffIso. */
    suspend fun deleteOlderThan(cutoffIso: String)
}
