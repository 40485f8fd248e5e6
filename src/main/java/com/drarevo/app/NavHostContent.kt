package com.drarevo.app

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

import com.drarevo.app.ui.campaign.CampaignViewModel
import com.drarevo.app.ui.catalog.CatalogUploadUiState
import com.drarevo.app.ui.catalog.CatalogUploadViewModel

/**
 * Builds the app's navigation graph. Which destinations exist depends on isLite and isWizardCrm,
 * so a route can only be reached in the modes whose branch registers it.
 */
class NavHostContent(
    private val navController: NavHostController,
    private val isLite: Boolean,
    private val activity: MainActivity,
    private val catalogUploadViewModel: CatalogUploadViewModel,
    private val catalogUploadUiState: CatalogUploadUiState,
    private val isAuthenticated: State<Boolean>,
    private val isWizardCrm: Boolean,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
                val nav = navController

                // This is obtained outside NavHost, so it is not scoped to a back-stack entry. The
                // contact picker, create, list and edit screens all share this one instance.
                val campaignViewModel: CampaignViewModel =
                    viewModel()

                // Every start route must be registered below for the same mode: Welcome always is,
                // Connection only in Lite, and Inbox only in Full. Unauthenticated users start at
                // Welcome even in Lite.
                val startDest = when {
                    !isAuthenticated.value  -> Screen.Welcome.route
                    isLite                  -> Screen.Connection.route
                    else                    -> Screen.Inbox.route
                }

                // The graph builder is remembered, so destinations are rebuilt only when one of
                // the listed keys changes, not on every recomposition.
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
                            // LocalStrings may be null. In that case every label below is passed
                            // to WelcomeScreen as null.
                            val welcome = LocalStrings.current?.welcomeScreen
                            // In wizard CRM the trial and sign-in callbacks are null, which leaves
                            // Get Started as the only non-null action.
                            WelcomeScreen(
                                onGetStarted = {
                                    nav.navigate(Screen.Onboarding.route) {
                                        // Removing Welcome from the stack means Back from
                                        // onboarding does not return to it.
                                        popUpTo(Screen.Welcome.route) { inclusive = true }
                                    }
                                },
                                onTryLite = if (!isWizardCrm) {
                                    {
                                        // Navigation happens only in onSuccess, so if the trial
                                        // does not start the user stays on Welcome.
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

                        composable(Screen.Login.route) {
                            // The post-login destination mirrors startDest: Connection in Lite,
                            // Inbox otherwise. These are the only home routes registered in each
                            // mode.
                            LoginScreen(
                                isLite    = isLite,
                                onLoggedIn = {
                                    val dest = if (isLite) Screen.Connection.route else Screen.Inbox.route
                                    nav.navigate(dest) { popUpTo(0) { inclusive = true } }
                                },
                            )
                        }

                        // ── Full-mode screens (not shown in Lite) ─────────────────────────
                        if (!isLite) {

                            composable(Screen.Inbox.route) {
                                InboxScreen(
                                    onOpenChat   = { id, phone ->
                                        nav.navigate(Screen.Chat.createRoute(id, phone))
                                    },
                                )
                            }

                            if (!isWizardCrm) {
                                // Secret chats reuse the Chat route. The phone is put into the id
                                // with a secret_ prefix, e.g. secret_12345, and the phone argument
                                // stays null.
                                composable(Screen.SecretChats.route) {
                                    SecretConversationsScreen(
                                        onBack = { nav.popBackStack() },
                                        onOpenChat = { phone ->
                                            nav.navigate(Screen.Chat.createRoute("secret_$phone", null))
                                        },
                                    )
                                }
                            }

                            // phone is nullable with a null default, so routes built with a null
                            // phone still match. conversationId has no default and must be
                            // present.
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

                            // onConnected only refreshes pins and does not navigate, so the user
                            // stays here until opening chat or settings.
                            composable(Screen.Connection.route) {
                                ConnectionScreen(
                                    onConnected = {
                                        activity.refreshChatPins()
                                    },
                                    onOpenChat  = {
                                        nav.navigate(Screen.Chat.createRoute("default", null)) {
                                            // launchSingleTop stops repeated taps from stacking
                                            // duplicate entries on top of each other.
                                            launchSingleTop = true
                                        }
                                    },
                                    onOpenSettings = {
                                        nav.navigate(Screen.LiteSettings.route) {
                                            launchSingleTop = true
                                        }
                                    },
                                )
                            }

                            composable(Screen.LiteSettings.route) {
                                LiteSettingsScreen(
                                    onBack = { nav.popBackStack() },
                                    onDeviceDisconnected = {
                                        // Return to the connection screen to pair a new device.
                                        nav.navigate(Screen.Connection.route) {
                                            // This keeps the start destination and drops
                                            // everything above it. If Connection is the start,
                                            // launchSingleTop reuses it rather than pushing a
                                            // second copy.
                                            popUpTo(nav.graph.startDestinationId) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                    },
                                    onOpenTranslations = {
                                        nav.navigate(Screen.Translations.route) { launchSingleTop = true }
                                    },
                                )
                            }

                            // Back goes through the activity's dispatcher instead of popping
                            // directly, so registered back callbacks get a chance to handle it.
                            composable(Screen.Translations.route) {
                                com.drarevo.app.ui.translate.LiteTranslationsScreen(
                                    onBack = { activity.onBackPressedDispatcher.onBackPressed() },
                                )
                            }
                        }

                        // ── Lite-only standalone screens ──────────────────────────────────
                        if (isLite) {
                            composable(Screen.ChatLanguages.route) {
                            }
                        }

                        // ── CRM screens (wizard) ────────────────────────────────────────
                        if (isWizardCrm) {
                            // Registered only for wizard CRM, matching onViewCrm below, which is
                            // non-null only in that mode.
                            composable(Screen.CrmKanban.route) {
                                com.drarevo.app.ui.crm.CrmKanbanScreen()
                            }
                        }

                        // ── Shared streaming / notification gateways ──────────────────────
                        // Both Lite and Full use this screen.
                        composable(Screen.GatewayList.route) {
                            StreamingGatewaysScreen(
                                onBack        = { nav.popBackStack() },
                                onAddGateway  = { nav.navigate("select_gateway") },
                            )
                        }

                        // A plain string route rather than a Screen entry. Anything navigating
                        // here must use this exact literal.
                        composable("select_gateway") {
                            GatewaySelectionScreen(
                                onBack         = { nav.popBackStack() },
                                onSelectGateway = { gateway -> nav.navigate("gateway/${gateway.id}") },
                                onSkip         = null,
                            )
                        }

                        if (!isLite) {
                            composable(Screen.Services.route) {
                                // The agent and campaign callbacks are null for wizard CRM.
                                // Catalog upload and the CRM view are set only for it.
                                ServicesScreen(
                                    onOpenGateways = { nav.navigate(Screen.GatewayList.route) },
                                    onOpenAgents   = if (!isWizardCrm) {{ nav.navigate(Screen.AiAgent.route) }} else null,
                                    onCreateCampaign = if (!isWizardCrm) {{ nav.navigate(Screen.CampaignCreate.route) }} else null,
                                    onFabUploadCatalog = if (isWizardCrm) {{
                                        // The FAB only resets the upload view model. Upload
                                        // progress reaches the screen through
                                        // catalogUploadUiState.
                                        catalogUploadViewModel.reset()
                                    }} else null,
                                    catalogUploadUiState = catalogUploadUiState,
                                    isWizardCrm = isWizardCrm,
                                    onViewCrm = if (isWizardCrm) {{ nav.navigate(Screen.CrmKanban.route) }} else null,
                                )
                            }

                            // Order matters here. Contacts are saved and the draft recipients
                            // updated before popping, so both hold the new selection before the
                            // previous screen is shown again.
                            composable(Screen.ContactPicker.route) {
                                ContactPickerScreen(
                                    viewModel = campaignViewModel,
                                    onBack = { nav.popBackStack() },
                                    onApplySave = { sel, filtered ->
                                        saveContacts(sel, filtered, campaignViewModel)
                                        com.drarevo.app.ui.campaign.CampaignDraftHolder.updateRecipients(sel)
                                        nav.popBackStack()
                                    },
                                )
                            }

                            composable(Screen.CampaignCreate.route) {
                                CampaignCreateScreen(
                                    viewModel    = campaignViewModel,
                                    onBack       = { nav.popBackStack() },
                                    onOpenGateways = { nav.navigate(Screen.GatewayList.route) },
                                    onDone       = {
                                        nav.navigate(Screen.CampaignList.route) {
                                            // Drops the finished create form, so Back from the
                                            // list does not reopen it.
                                            popUpTo(Screen.CampaignCreate.route) { inclusive = true }
                                        }
                                    },
                                )
                            }

                            composable(Screen.CampaignList.route) {
                                CampaignListScreen(
                                    viewModel = campaignViewModel,
                                    onBack    = { nav.popBackStack() },
                                    onEdit    = { campaign ->
                                        nav.navigate("campaign_edit/${campaign.id}")
                                    },
                                    onCreateNew = { nav.navigate(Screen.CampaignCreate.route) },
                                )
                            }

                            // A missing or non-numeric campaignId becomes 0L, e.g.
                            // campaign_edit/abc opens id 0.
                            composable(Screen.CampaignEdit.route) { backStack ->
                                val id = backStack.arguments?.getString("campaignId")?.toLongOrNull() ?: 0L
                                CampaignEditScreen(
                                    campaignId = id,
                                    viewModel  = campaignViewModel,
                                    onBack     = { nav.popBackStack() },
                                )
                            }

                            composable(Screen.AiAgent.route) {
                                AiAgentScreen(
                                    onBack             = { nav.popBackStack() },
                                    onOpenGateways     = { nav.navigate(Screen.GatewayList.route) },
                                    onOpenBillingPlans = null,
                                )
                            }
                        }

                        // ── Lite subscription / account ───────────────────────────────────
                        if (isLite) {
                            composable(Screen.Subscription.route) {
                                LiteSubscriptionScreen(
                                    onBack               = { nav.popBackStack() },
                                    onOpenLinkAccount    = { nav.navigate(Screen.LinkAccount.route) },
                                    onOpenActivationCode = { nav.navigate(Screen.ActivationCode.route) },
                                    onTrialStarted       = {
                                        nav.navigate(Screen.Connection.route) {
                                            popUpTo(0) { inclusive = true }
                                        }
                                    },
                                )
                            }
                        }

                        if (isLite) {
                            composable(Screen.LinkAccount.route) {
                                LiteLinkAccountScreen(onBack = { nav.popBackStack() })
                            }
                        }

                        // Logout recreates the activity instead of navigating, so the start
                        // destination is worked out again from isAuthenticated.
                        composable(Screen.Settings.route) {
                            SettingsScreen(
                                onLoggedOut = {
                                    activity.recreate()
                                },
                            )
                        }

                        // The first-run chain is Welcome, Onboarding, LanguageOnboarding, then
                        // Login. Each step pops itself, so the stack holds one step at a time. A
                        // failed deferred gateway save is only logged and does not navigate.
                        composable(Screen.Onboarding.route) {
                            OnboardingScreen(
                                onFinish = {
                                    nav.navigate(Screen.LanguageOnboarding.route) {
                                        popUpTo(Screen.Onboarding.route) { inclusive = true }
                                    }
                                },
                                onOpenGateways = {
                                    activity.saveDeferredGatewaysRoutine(
                                        onFinish   = { nav.navigate(Screen.GatewayList.route) },
                                        onRetry    = { errorMsg -> android.util.Log.w("DrareVo/Onboarding", "Deferred save failed: $errorMsg") },
                                    )
                                },
                            )
                        }

                        composable(Screen.LanguageOnboarding.route) {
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
