/*
 * Another deal id and stage pair, naming the id field dealId.
 */
package com.drarevo.app.data.api

data class DealStageInfo(
    val dealId: String,
    val stage: String
)
