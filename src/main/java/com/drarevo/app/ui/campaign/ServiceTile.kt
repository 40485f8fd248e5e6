/*
 * Holds what one service tile needs: title and subtitle string resources, an icon, an availability
 * flag, a click action, and a progress flag that is off by default.
 */
package com.drarevo.app.ui.campaign

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

data class ServiceTile(
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
    val icon: ImageVector,
    val available: Boolean,
    val onClick: () -> Unit,
    val showProgress: Boolean = false,
)
