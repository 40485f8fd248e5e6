/*
 * Runs a two-step PIN setup inside a full-screen dialog. PinSetupDialog owns the step and the two
 * PIN strings as remembered state and passes them to PinSetupContent, which draws the titles, dots
 * and keypad. Keypad digits go to onDigitEntered, which fills the PIN for the current step. Step 1
 * moves to step 2 after four digits. A matching confirmation saves the PIN and calls the success
 * callback; a mismatch resets everything to step 1.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.drarevo.app.DrarevoApp
import com.drarevo.app.R
import com.drarevo.app.data.PrefsManager

// Step 1 enters a new PIN, step 2 confirms it.
private class PinSetupContent(
    private val currentPin: String,
    private val haptic: HapticFeedback,
    private val prefs: PrefsManager,
    private val onSuccess: () -> Unit,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val step: MutableState<Int>,
    private val setupPin: MutableState<String>,
    private val confirmPin: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(modifier = Modifier.height(48.dp))
                // The title and the message below it both switch on step.value, so moving to step
                // 2 changes both texts on the next recomposition.
                Text(context.getString(if (step.value == 1) R.string.secret_chats_pin_setup_title else R.string.secret_chats_pin_confirm_title), color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(16.dp))
                Text(context.getString(if (step.value == 1) R.string.secret_chats_pin_setup_msg else R.string.secret_chats_pin_confirm_msg), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // currentPin is the PIN of the active step only, so the dots restart at zero when step
            // 2 begins.
            PinDotsIndicator(currentPin.length)
            // Backspace edits whichever state belongs to the current step and does nothing on an
            // empty PIN. The dismiss callback goes to the keypad unchanged.
            PinKeypad({ digit -> onDigitEntered(currentPin, haptic, prefs, onSuccess, context, step, setupPin, confirmPin, digit) }, { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); if (step.value == 1) { if (setupPin.value.length > 0) setupPin.value = setupPin.value.dropLast(1) } else { if (confirmPin.value.length > 0) confirmPin.value = confirmPin.value.dropLast(1) } }, onDismiss)
        }
    }
}

/**
 * currentPin is the value captured when this content was composed, so each digit is appended to
 * that value and not read back from the state.
 */
private fun onDigitEntered(currentPin: String, haptic: HapticFeedback, prefs: PrefsManager, onSuccess: () -> Unit, context: Context, step: MutableState<Int>, setupPin: MutableState<String>, confirmPin: MutableState<String>, digit: String) {
    // Digits after the fourth are ignored, with no haptic feedback, which keeps every stored PIN
    // at four characters or fewer.
    if (currentPin.length < 4) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        val newPin = currentPin + digit
        if (step.value == 1) {
            setupPin.value = newPin
            // Only the transition to step 2 happens here; the confirmation PIN starts empty
            // because confirmPin has not been written yet.
            if (setupPin.value.length == 4) step.value = 2
        } else {
            confirmPin.value = newPin
            if (confirmPin.value.length == 4) {
                // For example, 1234 followed by 1243 shows the mismatch toast and clears both
                // PINs. A matching 1234 is saved through prefs before onSuccess runs.
                if (confirmPin.value == setupPin.value) { prefs.savePin(confirmPin.value); onSuccess() } else { Toast.makeText(context, context.getString(R.string.secret_chats_pin_error_match), Toast.LENGTH_SHORT).show(); step.value = 1; setupPin.value = ""; confirmPin.value = "" }
            }
        }
    }
}

/** Full-screen PIN creation for the secret chats: enter, confirm, then onPinCreated. */
@Composable
fun PinSetupDialog(onPinCreated: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // This cast requires the application class to be DrarevoApp; any other Application throws
    // ClassCastException.
    val prefs = (context.applicationContext as DrarevoApp).prefs
    // Together with the next two lines, this state survives recomposition but resets whenever the
    // dialog leaves composition.
    val step = remember { mutableStateOf(1) }
    val setupPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(color = MaterialTheme.colorScheme.background) {
            // A new instance is built on each recomposition with the current PIN and invoked at
            // once through the trailing call.
            PinSetupContent(
                if (step.value == 1) setupPin.value else confirmPin.value,
                haptic, prefs, onPinCreated, context, onDismiss, step, setupPin, confirmPin,
            )()
        }
    }
}
