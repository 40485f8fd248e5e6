/*
 * Waits for the model's mobile-status job; returns immediately if none exists.
 */
package com.drarevo.app.ui

internal suspend fun joinMobileStatusTrueJob(model: MainViewModel) {
    model.mobileStatusTrueJob?.join()
}
