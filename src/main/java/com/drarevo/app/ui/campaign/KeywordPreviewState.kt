/*
 * Models the keyword lookup preview: idle, loading, a match count with its phones, or no match.
 */
package com.drarevo.app.ui.campaign

sealed class KeywordPreviewState {
    object Idle : KeywordPreviewState()
    object Loading : KeywordPreviewState()
    data class Found(val count: Int, val phones: List<String>) : KeywordPreviewState()
    object NotFound : KeywordPreviewState()
}
