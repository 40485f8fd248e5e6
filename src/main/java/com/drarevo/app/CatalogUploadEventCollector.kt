/*
 * Collects the upload view model's events until the calling coroutine is cancelled: a Launch event
 * opens an HTTPS upload page in a Custom Tab and reports the outcome back by request id, and a
 * ShowMessage event becomes a short toast.
 */
package com.drarevo.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.drarevo.app.ui.catalog.CatalogUploadEvent
import com.drarevo.app.ui.catalog.CatalogUploadViewModel

internal suspend fun collectCatalogUploadEvents(
    catalogUploadViewModel: CatalogUploadViewModel,
    catalogUploadContext: Context,
) {
    catalogUploadViewModel.events.collect { event ->
        when (event) {
            is CatalogUploadEvent.Launch -> {
                try {
                    // A refused request id skips this event only; collection goes on with the next
                    // one.
                    if (!catalogUploadViewModel.authorizeLaunch(event.requestId)) return@collect
                    val uploadUri = Uri.parse(event.uploadUrl)
                    // A null or non-HTTPS scheme throws IllegalArgumentException, which the last
                    // catch reports as a failure with noBrowser false.
                    require(uploadUri.scheme.equals("https", ignoreCase = true))
                    CustomTabsIntent.Builder().build().launchUrl(catalogUploadContext, uploadUri)
                    // Reached only when launchUrl returned without throwing.
                    catalogUploadViewModel.onCustomTabLaunched(event.requestId)
                } catch (_: ActivityNotFoundException) {
                    // This catch must stay before the RuntimeException catch, because
                    // ActivityNotFoundException is a subclass of it.
                    catalogUploadViewModel.onCustomTabLaunchFailed(
                        event.requestId,
                        noBrowser = true,
                    )
                } catch (_: SecurityException) {
                    catalogUploadViewModel.onCustomTabLaunchFailed(
                        event.requestId,
                        noBrowser = false,
                    )
                } catch (_: RuntimeException) {
                    catalogUploadViewModel.onCustomTabLaunchFailed(
                        event.requestId,
                        noBrowser = false,
                    )
                }
            }
            is CatalogUploadEvent.ShowMessage -> {
                // For RATE_LIMITED, a retryAfterSeconds of 30 picks the text with seconds, while
                // null or 0 picks the plain text.
                val message = catalogUploadMessageText(
                    catalogUploadContext,
                    event.message,
                    event.retryAfterSeconds,
                )
                Toast.makeText(catalogUploadContext, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
