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

/** Экран подписки. */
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
        
        // BillingManager должен создаваться один раз и жить пока открыт экран
        val billingManager = remember {
            val app = context.applicationContext as DrarevoApp
            BillingManager(context, app.api, app.prefs)
        }
        
        // Очищаем ресурсы при изменении или освобождении
        DisposableEffect(billingManager) {
            onDispose { 
                billingManager.destroy()
            }
        }
        
        // Устанавливаем соединение с Billing при открытии экрана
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
                // Обновить состояние и вернуться назад при любом результате
                onSubscribed()
            }
        )
    }
}
