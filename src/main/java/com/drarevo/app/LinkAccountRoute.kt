package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarevo.app.ui.settings.LinkAccountScreen

import kotlin.jvm.functions.Function4

/** Экран привязки аккаунта. */
private class LinkAccountRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        // Uses the activity's view model, so its state is not tied to this entry; back only pops
        // this screen.
        LinkAccountScreen(
            viewModel = activity.viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
