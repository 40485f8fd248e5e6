/*
 * Shows a full-screen PIN prompt that collects four digits and checks them against the PIN stored
 * in the app's preferences. PinEntryDialog gathers the context, haptics, prefs and entered-PIN
 * state, then builds the content class and invokes it inside a Dialog. The content lays out a
 * title, a dot indicator and a keypad. The keypad callbacks add or remove digits in the shared
 * state, and the fourth digit triggers a check that either calls onSuccess or shows a toast and
 * clears the entry.
 */
package com.drarevo.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.drarevo.app.DrarevoApp
import com.drarevo.app.R
import com.drarevo.app.data.PrefsManager

/**
 * Bundles the dialog's dependencies so its composable body can be invoked as an object; the class
 * is rebuilt on every recomposition, so the typed digits live in the caller's remembered
 * enteredPin rather than here.
 */
private class PinEntryDialogContent(
    private val haptic: HapticFeedback,
    private val prefs: PrefsManager,
    private val onSuccess: () -> Unit,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val enteredPin: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
            // SpaceBetween pins the title to the top and the keypad to the bottom, leaving the
            // dots centred between them.
            Column(
                modifier            = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Top: title
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(48.dp))
                    Text(
                        text       = context.getString(R.string.secret_chats_pin_enter_title),
                        color      = MaterialTheme.colorScheme.onBackground,
                        fontSize   = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // Middle: PIN dots
                PinDotsIndicator(enteredPin.value.length)

                // Bottom: keypad; the PIN is checked once four digits are entered
                val onDigit: (String) -> Unit = remember(haptic, prefs, onSuccess, context) {
                    { digit: String ->
                        if (enteredPin.value.length < 4) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            enteredPin.value = enteredPin.value + digit
                            // Only the press that brings the length to exactly four is checked:
                            // after "123", pressing 4 makes "1234", which is verified at once, and
                            // the outer length check ignores any further presses.
                            if (enteredPin.value.length == 4) {
                                if (prefs.verifyPin(enteredPin.value)) {
                                    onSuccess()
                                } else {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.secret_chats_pin_error_invalid),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    // On failure the entry is cleared so the next four digits
                                    // start a new attempt; on success it is left unchanged.
                                    enteredPin.value = ""
                                }
                            }
                        }
                    }
                }
                // Keyed only on haptic; the lambda reads enteredPin.value when it is called, so it
                // always sees the current text.
                val onBackspace: () -> Unit = remember(haptic) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // On an empty entry a press still gives haptic feedback but changes
                        // nothing.
                        if (enteredPin.value.isNotEmpty()) enteredPin.value = enteredPin.value.dropLast(1)
                    }
                }
                PinKeypad(onDigit, onBackspace, onDismiss)
            }
    }
}

/** Full-screen PIN entry for the secret chats; onSuccess runs once the stored PIN is entered. */
@Composable
fun PinEntryDialog(onSuccess: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Requires the application object to be DrarevoApp, otherwise the cast throws.
    val prefs = (context.applicationContext as DrarevoApp).prefs
    // Remembered here so the digits persist across recompositions while the dialog is open.
    val enteredPin = remember { mutableStateOf("") }
    // Turning off the platform default width lets the surface fill the screen; a back press or
    // outside dismissal calls onDismiss.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(color = MaterialTheme.colorScheme.background) {
            PinEntryDialogContent(haptic, prefs, onSuccess, context, onDismiss, enteredPin)()
        }
    }
}
