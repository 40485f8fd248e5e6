/*
 * Defines the app's fixed set of navigation destinations as singleton objects. Each one carries a
 * route pattern string, and the entries meant for navigation bars also carry an icon and a string
 * resource id for their label. Entries created without them keep both as null. Routes with brace
 * placeholders are patterns. CampaignEdit and Chat add helper functions that fill in their
 * placeholders to produce a concrete route.
 */
package com.drarevo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being sealed, every subtype is declared in this file, so a Kotlin when expression over Screen
 * can be exhaustive without an else branch.
 */
sealed class Screen(
    val route: String,
    val icon: ImageVector? = null,
    val label: Int? = null  // R.string.* resource id
) {
    // ── Lite routes ──────────────────────────────────────────────
    object LiteSettings  : Screen("lite_settings", Icons.Default.Settings, R.string.nav_settings)
    object Subscription  : Screen("subscription", Icons.Default.Star, R.string.nav_subscription)
    object Connection    : Screen("connection", Icons.Default.Wifi, R.string.nav_connection)
    // ── First launch ─────────────────────────────────────────────
    object Welcome             : Screen("welcome")
    object LanguageOnboarding  : Screen("language_onboarding")
    /**
     * The gatewayId placeholder has no route-building helper in this class, unlike CampaignEdit
     * and Chat.
     */
    object Onboarding          : Screen("onboarding/{gatewayId}")
    // ── Login ────────────────────────────────────────────────────
    object Login : Screen("login")
    object LinkAccount : Screen("link_account")
    // ── Bottom nav ───────────────────────────────────────────────
    object Inbox : Screen("inbox", Icons.Filled.Chat, R.string.nav_chats)
    object Services : Screen("services", Icons.Filled.Campaign, R.string.nav_services)
    // ── Services sub-routes ──────────────────────────────────────
    object CampaignList  : Screen("campaign_list")
    object CampaignCreate: Screen("campaign_create")
    object CampaignEdit  : Screen("campaign_edit/{campaignId}") {
        /**
         * This overloads the inherited route property with a function that inserts the id
         * verbatim, so an id of 42 gives campaign_edit/42.
         */
        fun route(id: String) = "campaign_edit/$id"
    }
    // ── Settings ─────────────────────────────────────────────────
    object Settings : Screen("settings", Icons.Filled.Settings, R.string.nav_settings)
    // ── Secret chats ─────────────────────────────────────────────
    object SecretChats : Screen("secret_chats")
    // ── Network ──────────────────────────────────────────────────
    object GatewayList : Screen("gateway_list", Icons.Filled.Phone, R.string.nav_network)
    // ── CRM / Translations ─────────────────────────────────────────────────
    object CrmKanban : Screen("crm_kanban", Icons.Filled.Dashboard, R.string.nav_kanban)
    object Translations    : Screen("translations", Icons.Filled.Language, R.string.nav_translations)
    /**
     * This reuses the same Chat icon as Inbox, so only the label tells the two apart.
     */
    object ChatLanguages   : Screen("chat_languages", Icons.Filled.Chat, R.string.nav_chat_languages)
    // ── Chat ─────────────────────────────────────────────────────
    object Chat : Screen("chat/{conversationId}?phone={phone}") {
        /**
         * The phone query part is appended only when phone is non-null. For example, c1 with +123
         * gives chat/c1?phone=+123, and c1 with null gives chat/c1.
         */
        fun createRoute(conversationId: String, phone: String?) = "chat/$conversationId" + (phone?.let { "?phone=$it" } ?: "")
    }
    // ── AI Agent ─────────────────────────────────────────────────
    object AiAgent : Screen("ai_agent")
    // ── Contact Picker ───────────────────────────────────────────
    object ContactPicker : Screen("contact_picker")
}
