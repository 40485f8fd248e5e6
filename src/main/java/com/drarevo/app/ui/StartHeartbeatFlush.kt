/*
 * Suspends until diagnosticUploadManager.flush returns.
 */
package com.drarevo.app.ui

internal suspend fun MainViewModel.startHeartbeatFlush() {
        // Only delegates to diagnosticUploadManager; no view-model state changes here.
        app.diagnosticUploadManager.flush()
    }
