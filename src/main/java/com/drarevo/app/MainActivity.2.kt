package com.drarevo.app

import android.content.Context
import com.drarevo.app.ui.catalog.CatalogUploadMessage

/**
 * The when has no else branch, so adding a CatalogUploadMessage value without a string here stops
 * the build. retryAfterSeconds is read only for RATE_LIMITED and ignored for every other message.
 */
private fun catalogUploadMessageText(
    context: Context,
    message: CatalogUploadMessage,
    retryAfterSeconds: Int?
): String = when (message) {
    CatalogUploadMessage.AUTH_REQUIRED -> context.getString(R.string.catalog_upload_auth_required)
    CatalogUploadMessage.AUTH_CHANGED -> context.getString(R.string.catalog_upload_auth_changed)
    CatalogUploadMessage.UNAUTHORIZED -> context.getString(R.string.catalog_upload_unauthorized)
    CatalogUploadMessage.FORBIDDEN -> context.getString(R.string.catalog_upload_forbidden)
    CatalogUploadMessage.INVALID_REQUEST -> context.getString(R.string.catalog_upload_invalid_request)
    CatalogUploadMessage.BUSY_OTHER_USER -> context.getString(R.string.catalog_upload_busy_other_user)
    CatalogUploadMessage.OPERATION_IN_PROGRESS -> context.getString(R.string.catalog_upload_operation_in_progress)
    CatalogUploadMessage.RUN_CONFLICT -> context.getString(R.string.catalog_upload_run_conflict)
    // A null, zero or negative retryAfterSeconds uses the generic text, so the user never sees a
    // wait of 0 seconds. A value of 30 goes into the formatted string as 30.
    CatalogUploadMessage.RATE_LIMITED -> if (retryAfterSeconds != null && retryAfterSeconds > 0) {
        context.getString(R.string.catalog_upload_rate_limited_with_seconds, retryAfterSeconds)
    } else {
        context.getString(R.string.catalog_upload_rate_limited)
    }
    CatalogUploadMessage.SERVER_ERROR -> context.getString(R.string.catalog_upload_server_error)
    CatalogUploadMessage.NETWORK_ERROR -> context.getString(R.string.catalog_upload_network_error)
    CatalogUploadMessage.INVALID_RESPONSE -> context.getString(R.string.catalog_upload_invalid_response)
    CatalogUploadMessage.NO_BROWSER -> context.getString(R.string.catalog_upload_no_browser)
    CatalogUploadMessage.LAUNCH_FAILED -> context.getString(R.string.catalog_upload_launch_failed)
    CatalogUploadMessage.RETURNED_NEW -> context.getString(R.string.catalog_upload_returned_new)
    CatalogUploadMessage.RETURNED_RESUMED -> context.getString(R.string.catalog_upload_returned_resumed)
    CatalogUploadMessage.RETURNED_PREVIEW -> context.getString(R.string.catalog_upload_returned_preview)
    CatalogUploadMessage.RETURNED_NEUTRAL -> context.getString(R.string.catalog_upload_returned_neutral)
}
