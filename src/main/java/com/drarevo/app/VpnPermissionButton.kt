package com.drarevo.app

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable

@Composable
internal fun VpnPermissionButton(
    activity: MainActivity,
) {
    // Hide the explanation, then request VPN consent or connect directly.
    Button(
        onClick = {
            activity.viewModel.dismissVpnPermissionExplanation()
            activity.launchVpnIntent()
        }
    ) {
        VpnPermissionButtonLabel()
    }
}
