/*
 * Builds the app's Compose navigation graph and decides which routes exist from three inputs:
 * isLite, isWizardCrm and the authentication state. invoke picks the start destination, then
 * registers each screen with callbacks that navigate through the shared NavHostController, often
 * popping the screen being left so Back cannot return to it. One CampaignViewModel, obtained in
 * invoke, is handed to the contact picker and to every campaign route, so a selection made in one
 * is visible in the others. Screens that need the activity reach its view model, its trial start,
 * VPN permission request and deferred gateway save through the MainActivity reference.
 */
package com.drarevo.app

import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.drarevo.app.ui.GatewayScreen
import com.drarevo.app.ui.GatewaySelectionScreen
import com.drarevo.app.ui.LanguageOnboardingScreen
import com.drarevo.app.ui.OnboardingScreen
import com.drarevo.app.ui.StreamingGatewaysScreen
import com.drarevo.app.ui.WelcomeScreen
import com.drarevo.app.ui.campaign.CampaignDraftHolder
import com.drarevo.app.ui.campaign.CampaignViewModel
import com.drarevo.app.ui.campaign.ContactPickerScreen
import com.drarevo.app.ui.campaign.ServicesScreen
import com.drarevo.app.ui.campaign.saveContacts
import com.drarevo.app.ui.catalog.CatalogUploadUiState
import com.drarevo.app.ui.catalog.CatalogUploadViewModel
import com.drarevo.app.ui.chat.ChatScreen
import com.drarevo.app.ui.chatlanguages.ChatLanguagesScreen
import com.drarevo.app.ui.connection.LiteConnectionScreen
import com.drarevo.app.ui.crm.CrmKanbanScreen
import com.drarevo.app.ui.settings.LiteSettingsScreen
import com.drarevo.app.ui.translations.TranslationsScreen

/**
 * isAuthenticated is a Compose State read during invoke, so a change to it recomposes and
 * recomputes the start destination. catalogUploadViewModel may be null; it is only called with a
 * safe call, so a null value turns the catalog FAB tap into a no-op.
 */
class NavHostContent(
    private val navController: NavHostController,
    private val isLite: Boolean,
    private val activity: MainActivity,
    private val catalogUploadViewModel: CatalogUploadViewModel?,
    private val catalogUploadUiState: CatalogUploadUiState,
    private val isAuthenticated: State<Boolean>,
    private val isWizardCrm: Boolean,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
                val nav = navController

                // viewModel() here resolves against the ViewModelStoreOwner around the NavHost,
                // not against a back-stack entry. Every campaign destination therefore shares this
                // one instance, and it survives leaving those destinations.
                val campaignViewModel: CampaignViewModel =
                    viewModel()

                // The first branch wins. An unauthenticated user starts on Welcome even in Lite
                // mode; an authenticated Lite user starts on Connection, and an authenticated full
                // user starts on Inbox. Each chosen route is registered under the same flag below,
                // so Inbox only exists when isLite is false and Connection only when it is true.
                val startDest = when {
                    !isAuthenticated.value  -> Screen.Welcome.route
                    isLite                  -> Screen.Connection.route
                    else                    -> Screen.Inbox.route
                }

                // The graph lambda is remembered with the five listed keys. A new value for any of
                // them, such as a changed catalogUploadUiState, rebuilds the graph; otherwise the
                // same builder is reused across recompositions.
                NavHost(
                    navController    = nav,
                    startDestination = startDest,
                    modifier         = Modifier.padding(innerPadding),
                    builder          = remember<NavGraphBuilder.() -> Unit>(
                            activity, nav, catalogUploadViewModel, catalogUploadUiState, campaignViewModel,
                        ) {
                            {
                        // ── Auth ──────────────────────────────────────────────────────────
                        composable(Screen.Welcome.route) {
                            // LocalStrings.current can be null. In that case welcome is null and
                            // every label below is passed as null to WelcomeScreen.
                            val welcome = LocalStrings.current?.welcomeScreen
                            WelcomeScreen(
                                onGetStarted = {
                                    nav.navigate(Screen.Onboarding.route) {
                                        // Popping Welcome inclusively removes it from the back
                                        // stack, so Back from Onboarding leaves the graph rather
                                        // than returning to Welcome.
                                        popUpTo(Screen.Welcome.route) { inclusive = true }
                                    }
                                },
                                onTryLite = if (!isWizardCrm) {
                                    {
                                        // This lambda is built only when isWizardCrm is false; in
                                        // wizard CRM mode onTryLite and onSignIn are null, leaving
                                        // Get Started as the only callback. The move to Connection
                                        // happens only inside startTrial's onSuccess callback.
                                        // Connection is registered only when isLite is true.
                                        activity.startTrial(onSuccess = {
                                            nav.navigate(Screen.Connection.route) {
                                                popUpTo(Screen.Welcome.route) { inclusive = true }
                                            }
                                        })
                                    }
                                } else null,
                                onSignIn = if (!isWizardCrm) {
                                    {
                                        nav.navigate(Screen.Login.route) {
                                            popUpTo(Screen.Welcome.route) { inclusive = true }
                                        }
                                    }
                                } else null,
                                ctaGetStarted   = welcome?.ctaGetStarted,
                                ctaTryLite      = welcome?.ctaTryLite,
                                ctaSignIn       = welcome?.ctaSignIn,
                                securityLabel   = welcome?.securityLabel,
                                liteIncludesTtl = welcome?.liteIncludesTtl,
                            )
                        }

                        // The *Route classes are constructed per composition and invoked with the
                        // destination's animated scope (this) and its NavBackStackEntry (it).
                        composable(Screen.Login.route) {
                            LoginRoute(activity, nav, isLite).invoke(this, it)
                        }

                        // ── Full-mode screens (not shown in Lite) ─────────────────────────
                        if (!isLite) {

                            composable(Screen.Inbox.route) {
                                InboxRouteContent(nav)(this, it)
                            }

                            // SecretChats exists only in full mode without wizard CRM, so it is
                            // absent from the graph in the other mode combinations.
                            if (!isWizardCrm) {
                                composable(Screen.SecretChats.route) {
                                    SecretChatsRouteContent(nav)(this, it)
                                }
                            }

                            // conversationId is a required string, while phone is nullable with a
                            // null default, so a route that omits phone still matches. ChatScreen
                            // is given only onBack here.
                            composable(
                                route     = Screen.Chat.route,
                                arguments = listOf(
                                    navArgument("conversationId") { type = NavType.StringType },
                                    navArgument("phone") { type = NavType.StringType; nullable = true; defaultValue = null },
                                ),
                            ) {
                                ChatScreen(onBack = { nav.popBackStack() })
                            }
                        }

                        // ── Lite-mode screens ─────────────────────────────────────────────
                        if (isLite) {

                            // The Lite placeholders take the activity's view model and the
                            // navController, and navigate themselves.
                            composable(Screen.Connection.route) {
                                // activity.viewModel is one object shared by Connection,
                                // LiteSettings, Translations and the gateway screen, so state set
                                // in one is seen by the others.
                                LiteConnectionScreen(activity.viewModel, activity, nav)
                            }

                            composable(Screen.LiteSettings.route) {
                                LiteSettingsScreen(activity.viewModel, nav)
                            }

                            composable(Screen.Translations.route) {
                                TranslationsScreen(activity.viewModel)
                            }
                        }

                        // ── Lite-only standalone screens ──────────────────────────────────
                        if (isLite) {
                            composable(Screen.ChatLanguages.route) {
                                ChatLanguagesScreen()
                            }
                        }

                        // ── CRM screens (wizard) ────────────────────────────────────────
                        if (isWizardCrm) {
                            // Registered only in wizard CRM mode, the same mode in which Services
                            // sets onViewCrm to navigate here.
                            composable(Screen.CrmKanban.route) {
                                CrmKanbanScreen()
                            }
                        }

                        // ── Shared streaming / notification gateways ──────────────────────
                        // Both Lite and Full use this screen.
                        composable(Screen.GatewayList.route) {
                            // Registered in every mode. It is reached from Services and, during
                            // onboarding, after the deferred gateway save finishes.
                            StreamingGatewaysScreen(
                                onBack        = { nav.popBackStack() },
                                onAddGateway  = { nav.navigate("select_gateway") },
                            )
                        }

                        // This route and the gateway route use literal strings, not Screen
                        // entries; renaming one means updating the matching navigate call in the
                        // gateway list or selection callback.
                        composable("select_gateway") {
                            GatewaySelectionScreen(
                                onBack         = { nav.popBackStack() },
                                onSelectGateway = { gateway -> nav.navigate("gateway/${gateway.id}") },
                                onSkip         = null,
                            )
                        }

                        // The gateway the selection opened: tunnel connect (VPN consent first) and WhatsApp pairing.
                        composable("gateway/{gatewayId}") { entry ->
                            GatewayScreen(
                                gatewayId = entry.arguments?.getString("gatewayId").orEmpty(),
                                viewModel = activity.viewModel,
                                onConnect = { activity.requestVpnPermission { activity.viewModel.connectTunnelConfirmed() } },
                                onBack    = { nav.popBackStack() },
                            )
                        }

                        // Services, the contact picker, the campaign routes and AiAgent exist only
                        // in full mode.
                        if (!isLite) {
                            composable(Screen.Services.route) {
                                // The callbacks switch on isWizardCrm. In wizard CRM mode, agents
                                // and campaign creation are null while the catalog FAB and CRM
                                // view are set; in the other mode the reverse holds. Open Gateways
                                // is set in both modes.
                                ServicesScreen(
                                    onOpenGateways = { nav.navigate(Screen.GatewayList.route) },
                                    onOpenAgents   = if (!isWizardCrm) {{ nav.navigate(Screen.AiAgent.route) }} else null,
                                    onCreateCampaign = if (!isWizardCrm) {{ nav.navigate(Screen.CampaignCreate.route) }} else null,
                                    onFabUploadCatalog = if (isWizardCrm) {{
                                        // The FAB starts the catalog upload. Upload progress
                                        // reaches the screen through catalogUploadUiState.
                                        catalogUploadViewModel?.onCatalogTap()
                                    }} else null,
                                    catalogUploadUiState = catalogUploadUiState,
                                    isWizardCrm = isWizardCrm,
                                    onViewCrm = if (isWizardCrm) {{ nav.navigate(Screen.CrmKanban.route) }} else null,
                                )
                            }

                            // On save, the selection is first written to campaignViewModel, then
                            // to CampaignDraftHolder, and only then is the picker popped. The
                            // screen returned to therefore already sees both updates.
                            composable(Screen.ContactPicker.route) {
                                ContactPickerScreen(
                                    viewModel = campaignViewModel,
                                    onBack = { nav.popBackStack() },
                                    onApplySave = { sel, filtered ->
                                        saveContacts(sel, filtered, campaignViewModel)
                                        CampaignDraftHolder.updateRecipients(sel)
                                        nav.popBackStack()
                                    },
                                )
                            }

                            composable(Screen.CampaignCreate.route) {
                                // The campaign routes all receive the shared campaignViewModel
                                // created above, so a draft or list change in one is visible to
                                // the others.
                                CampaignCreateRoute(campaignViewModel, nav).invoke(this, it)
                            }

                            composable(Screen.CampaignList.route) {
                                CampaignListRoute(campaignViewModel, nav).invoke(this, it)
                            }

                            // The campaign id is a String and is passed on unchanged.
                            composable(Screen.CampaignEdit.route) {
                                CampaignEditRoute(campaignViewModel, nav).invoke(this, it)
                            }

                            composable(Screen.AiAgent.route) {
                                // AiAgent is reachable from Services only when isWizardCrm is
                                // false, since onOpenAgents is null otherwise.
                                AiAgentRoute(activity, nav).invoke(this, it)
                            }
                        }

                        // ── Lite subscription / account ───────────────────────────────────
                        if (isLite) {
                            // Subscription and LinkAccount exist only in Lite mode.
                            composable(Screen.Subscription.route) {
                                SubscriptionRoute(activity, nav).invoke(this, it)
                            }
                        }

                        if (isLite) {
                            composable(Screen.LinkAccount.route) {
                                LinkAccountRoute(activity, nav).invoke(this, it)
                            }
                        }

                        // Logout clears isAuthenticated, and MainActivityContent then returns to
                        // Welcome with a cleared back stack.
                        composable(Screen.Settings.route) {
                            MainActivitySettingsContent(activity)(this, it)
                        }

                        composable(Screen.Onboarding.route) {
                            // Onboarding, language onboarding and login form a chain in which each
                            // step pops itself. Welcome → Onboarding → LanguageOnboarding → Login
                            // leaves only Login on the stack. Open Gateways navigates to
                            // GatewayList only after the deferred save's onFinish runs; on failure
                            // the error is only logged and the user stays here.
                            OnboardingScreen(
                                onFinish = {
                                    nav.navigate(Screen.LanguageOnboarding.route) {
                                        popUpTo(Screen.Onboarding.route) { inclusive = true }
                                    }
                                },
                                onOpenGateways = {
                                    activity.saveDeferredGatewaysRoutine(
                                        onFinish   = { nav.navigate(Screen.GatewayList.route) },
                                        onRetry    = { errorMsg -> Log.w("DrareVo/Onboarding", "Deferred save failed: $errorMsg") },
                                    )
                                },
                            )
                        }

                        composable(Screen.LanguageOnboarding.route) {
                            // isLite is passed through unchanged. Finishing replaces this screen
                            // with Login, so Back from Login does not return to language
                            // selection.
                            LanguageOnboardingScreen(
                                onDone = {
                                    nav.navigate(Screen.Login.route) { popUpTo(Screen.LanguageOnboarding.route) { inclusive = true } }
                                },
                                isLite = isLite,
                            )
                        }
                    }
                    },
                )
    }
}
