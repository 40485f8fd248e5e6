/*
 * Builds the activity's main screen: a Scaffold with a bottom navigation bar around the navigation
 * host, plus a VPN permission dialog. Authentication state, a pending route and the dialog flag
 * are collected from the activity's view model. Effects react to them by navigating, clearing the
 * back stack or consuming the pending route. A catalog upload view model is obtained, its events
 * are collected, and it is told each time the host lifecycle resumes. Effects that navigate wait
 * until the navigation graph is set, which shows as a non-null current destination.
 */
package com.drarevo.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.drarevo.app.ui.catalog.CatalogUploadUiState
import com.drarevo.app.ui.catalog.CatalogUploadViewModel


internal class MainActivityContent(private val activity: MainActivity) {

    @Composable
    fun Content() {

        // The State object is kept as well as its value, because NavHostContent and
        // navigateAfterAuthCheck receive the State itself rather than a snapshot.
        val isAuthenticatedState = activity.viewModel.isAuthenticated().collectAsState()
        val isAuthenticated by isAuthenticatedState

        val navController = rememberNavController()
        // This recomposes on every navigation; the destination stays null until the NavHost has
        // set its graph.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination

        val isLite = false
        val isWizardCrm = true

        // isWizardCrm is true, so this branch runs and viewModel() returns the instance scoped to
        // the nearest ViewModelStoreOwner, surviving recomposition.
        val catalogUploadViewModel: CatalogUploadViewModel? = if (isWizardCrm) {
            viewModel()
        } else {
            null
        }
        // A default state stands in when there is no view model, so NavHostContent always gets a
        // non-null state.
        val catalogUploadUi = catalogUploadViewModel?.uiState?.collectAsState()?.value
            ?: CatalogUploadUiState()

        if (catalogUploadViewModel != null) {
            val ctx = LocalContext.current
            // Keyed on the view model, so collection starts once, is cancelled when this leaves
            // composition, and restarts only if the instance changes.
            LaunchedEffect(catalogUploadViewModel) {
                collectCatalogUploadEvents(catalogUploadViewModel, ctx)
            }
            val lifecycleOwner = LocalLifecycleOwner.current
            // When added to a lifecycle that is already resumed, the observer is brought up to
            // date and receives ON_RESUME at once. onDispose removes it, so a replaced owner or
            // view model leaves no stale observer behind.
            DisposableEffect(lifecycleOwner, catalogUploadViewModel) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        catalogUploadViewModel.onHostResumed()
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }
        }

        // ── VPN permission dialog ──────────────────────────────────────────
        val showVpnDialog by activity.viewModel.showVpnPermissionExplanation.collectAsState()
        // The dialog shows while the flag is true; the outside-dismiss request and the cancel
        // button both call the same dismiss.
        if (showVpnDialog) {
            AlertDialog(
                onDismissRequest = { activity.viewModel.dismissVpnPermissionExplanation() },
                confirmButton = {
                    VpnPermissionButton(activity)
                },
                dismissButton = {
                    TextButton(onClick = { activity.viewModel.dismissVpnPermissionExplanation() }) {
                        Text(activity.getString(R.string.vpn_permission_cancel))
                    }
                },
                title = { Text(stringResource(R.string.vpn_permission_title)) },
                text = { Text(stringResource(R.string.vpn_permission_message)) },
            )
        }

        val bottomBarScreens = listOf(
            Screen.Inbox,
            Screen.Services,
            Screen.GatewayList,
            Screen.Settings
        )
        val bottomBarRoutes = bottomBarScreens.map { it.route }
        // The bar appears only on the four top-level routes; a null destination or any other route
        // hides it.
        val showBottomBar = currentDestination?.route in bottomBarRoutes

        val pendingNavRoute by activity.viewModel.pendingNavRoute.collectAsState()

        // Keyed on Unit, this runs once each time the composition is created (again after activity
        // recreation), not on recomposition.
        LaunchedEffect(Unit) {
            launchContactsPermissionAfterDelay(activity)
        }

        // A pending route waits until the user is authenticated, and until the NavHost has set its
        // graph (there is a current destination); the effect re-runs when a key changes.
        LaunchedEffect(pendingNavRoute, isAuthenticated, currentDestination == null) {
            // All three checks are repeated because the effect's keys only trigger re-runs and do
            // not guard the body.
            if (pendingNavRoute != null && isAuthenticated && currentDestination != null) {
                val route = pendingNavRoute!!
                // The route "main" is mapped to Inbox; any other route is used as given, for
                // example "gateways" stays "gateways".
                val targetRoute = if (route == "main") Screen.Inbox.route else route
                navController.navigate(targetRoute) {
                    // popUpTo(0) with inclusive removes every entry, so the target becomes the
                    // only one on the back stack.
                    popUpTo(0) { inclusive = true }
                }
                // Consuming after navigating clears the pending route, so a later key change (for
                // example a fresh sign-in) cannot navigate there again.
                activity.viewModel.consumeNavigation()
                if (targetRoute == Screen.GatewayList.route) {
                    activity.viewModel.requestSyncAfterNavigation()
                }
            }
        }

        Scaffold(
            bottomBar = {
                if (showBottomBar) {
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp
                    ) {
                        bottomBarScreens.forEach { screen ->
                            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
                            NavigationBarItem(
                                icon = { Icon(screen.icon!!, contentDescription = null) },
                                label = { Text(stringResource(screen.label!!)) },
                                selected = selected,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.primary,
                                    selectedTextColor = MaterialTheme.colorScheme.primary,
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    indicatorColor = Color.Transparent
                                ),
                                onClick = {
                                    navController.navigate(screen.route) {
                                        // Popping to the start destination with saveState stores
                                        // the current tab's stack; restoreState brings it back on
                                        // return.
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = true
                                        }
                                        // Tapping the tab that is already showing reuses the top
                                        // entry instead of pushing a duplicate.
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            )
                        }
                    }
                }
            },
            // The Scaffold itself applies no window insets.
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding ->
            NavHostContent(
                navController = navController,
                isLite = isLite,
                activity = activity,
                catalogUploadViewModel = catalogUploadViewModel,
                catalogUploadUiState = catalogUploadUi,
                isAuthenticated = isAuthenticatedState,
                isWizardCrm = isWizardCrm,
            )(innerPadding)
        }

        // Logging out clears the stack to Welcome. Signing in while on Welcome moves on to Inbox,
        // or to language onboarding while it is not done.
        // currentDestination is the value captured when the effect launched. Before the NavHost
        // has set its graph there is none; the effect runs again once there is, since a recreated
        // activity (after sign-out) restores its back stack rather than the start destination.
        LaunchedEffect(isAuthenticated, currentDestination == null) {
            // The destination captured at launch is passed along with the State object, so the
            // callee can read the latest authentication value.
            if (currentDestination != null) navigateAfterAuthCheck(activity, currentDestination, isLite, navController, isAuthenticatedState)
        }
    }

}
