package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarevo.app.billing.BillingManager
import com.drarevo.app.ui.subscription.SubscriptionScreen

/** Subscription screen. */
class SubscriptionRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        
        // BillingManager must be created once and live while the screen is open
        val billingManager = remember {
            val app = context.applicationContext as DrarevoApp
            BillingManager(context, app.api, app.prefs)
        }
        
        // Release resources when it changes or is disposed
        DisposableEffect(billingManager) {
            onDispose { 
                billingManager.destroy()
            }
        }
        
        // Connect to Billing when the screen opens
        LaunchedEffect(billingManager) {
            billingManager.startConnection()
        }
        
        // Reloads settings so the new subscription state is picked up before leaving the screen.
        val onSubscribed = {
            activity.viewModel.loadSettings()
            navController.popBackStack()
        }
        
        SubscriptionScreen(
            billingManager = billingManager,
            onPurchaseComplete = { _ ->
                // Refresh the state and go back whatever the result
                onSubscribed()
            }
        )
    }
}
