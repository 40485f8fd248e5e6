/*
 * Declares a composable screen that emits no UI content when called.
 */
package com.drarevo.app.ui.chatlanguages

import androidx.compose.runtime.Composable

@Composable
fun ChatLanguagesScreen() {
}
