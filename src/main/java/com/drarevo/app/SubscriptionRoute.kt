package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarevo.app.billing.BillingManager
import com.drarevo.app.ui.subscription.SubscriptionScreen

import kotlin.jvm.functions.Function4

/** Экран подписки. */
private class SubscriptionRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        val context = LocalContext.current
        
        // BillingManager должен создаваться один раз и жить пока открыт экран
        val billingManager = remember {
            val app = context.applicationContext as DrarevoApp
            BillingManager(context, app.api, app.prefs)
        }
        
        // Очищаем ресурсы при изменении или освобождении
        DisposableEffect(billingManager) {
            onDispose { 
                billingManager.disconnect()
            }
        }
        
        // Устанавливаем соединение с Billing при открытии экрана
        LaunchedEffect(billingManager) {
            billingManager.connect()
        }
        
        // Reloads settings so the new subscription state is picked up before leaving the screen.
        val onSubscribed = {
            activity.viewModel.loadSettings()
            navController.popBackStack()
        }
        
        SubscriptionScreen(
            billingManager = billingManager,
            onResult = { _ ->
                // Обновить состояние и вернуться назад при любом результате
                onSubscribed()
            }
        )
    }
}
