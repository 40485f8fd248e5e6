/*
 * Holds optional remote texts for the Welcome screen inside AppStrings and exposes them through a
 * static CompositionLocal whose default is null.
 */
package com.drarevo.app

import androidx.compose.runtime.staticCompositionLocalOf

/** Texts of the Welcome screen that a remote source may override; null means the app's own. */
class WelcomeScreenStrings(
    val ctaGetStarted: String? = null,
    val ctaTryLite: String? = null,
    val ctaSignIn: String? = null,
    val securityLabel: String? = null,
    val liteIncludesTtl: String? = null,
)

/**
 * A null welcomeScreen means no overrides at all, the same as every field being null.
 */
class AppStrings(val welcomeScreen: WelcomeScreenStrings? = null)

/** Nothing provides it, so it stays null and the screens use their string resources. */
val LocalStrings = staticCompositionLocalOf<AppStrings?> { null }
