/*
 * Declares the account-linking screen composable, taking the shared MainViewModel and an onDone
 * callback.
 */
package com.drarevo.app.ui.settings

import androidx.compose.runtime.Composable
import com.drarevo.app.ui.MainViewModel

@Composable
fun LinkAccountScreen(viewModel: MainViewModel, onDone: () -> Unit) {}
