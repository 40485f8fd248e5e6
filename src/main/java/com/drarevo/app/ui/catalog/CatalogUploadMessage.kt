/*
 * Every outcome the catalog upload flow reports: auth and permission failures, conflicts, rate
 * limiting, server, network or response errors, browser failures and four return results.
 */
package com.drarevo.app.ui.catalog

enum class CatalogUploadMessage {
    AUTH_REQUIRED,
    AUTH_CHANGED,
    UNAUTHORIZED,
    FORBIDDEN,
    INVALID_REQUEST,
    BUSY_OTHER_USER,
    OPERATION_IN_PROGRESS,
    RUN_CONFLICT,
    RATE_LIMITED,
    SERVER_ERROR,
    NETWORK_ERROR,
    INVALID_RESPONSE,
    NO_BROWSER,
    LAUNCH_FAILED,
    RETURNED_NEW,
    RETURNED_RESUMED,
    RETURNED_PREVIEW,
    RETURNED_NEUTRAL,
}
