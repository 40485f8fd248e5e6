/*
 * Confirm button for the VPN permission explanation. A tap closes the explanation, then
 * launchVpnIntent shows the system VPN consent, or connects at once when consent already exists.
 */
package com.drarevo.app

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun VpnPermissionButton(
    activity: MainActivity,
) {
    Button(
        onClick = {
            activity.viewModel.dismissVpnPermissionExplanation()
            activity.launchVpnIntent()
        }
    ) {
        VpnPermissionButtonLabel()
    }
}

@Composable
private fun VpnPermissionButtonLabel() {
    Text(stringResource(R.string.vpn_permission_ok))
}
