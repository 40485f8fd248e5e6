/*
 * Shows a scrollable language picker in Compose: one radio row per code/label pair, or a centered
 * spinner while the shared isChangingLang state is true. Tapping a row runs changeLanguage in a
 * coroutine on the supplied scope, passing it the code, preferences, context, activity and both
 * shared states, which the caller also holds.
 */
package com.drarevo.app

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevo.app.data.PrefsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * currentLang is fixed at construction, so the selected mark moves only when the caller builds a
 * new instance with another code.
 */
internal class LanguageListContent(private val appLangs: List<Pair<String, String>>, private val isChangingLang: MutableState<Boolean>, private val scope: CoroutineScope, private val prefs: PrefsManager, private val context: Context, private val activity: Activity?, private val showLangDialog: MutableState<Boolean>, private val currentLang: String) {

    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Reading the state here subscribes this composition, so changing its value swaps the
            // rows for the spinner on recomposition.
            if (isChangingLang.value) {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                for (pair in appLangs) {
                    // The first element is the code that is compared and applied; the second is
                    // only displayed.
                    val code = pair.component1()
                    val label = pair.component2()
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { selectLanguage(scope, prefs, context, code, activity, isChangingLang, showLangDialog) }.padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With onClick null, taps go to the row's clickable; if no code equals
                        // currentLang exactly, no button is marked.
                        RadioButton(selected = code == currentLang, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(label)
                    }
                }
            }
        }
    }

    // Applies the chosen language code in the background.
    private fun selectLanguage(scope: CoroutineScope, prefs: PrefsManager, context: Context, code: String, activity: Activity?, isChangingLang: MutableState<Boolean>, showLangDialog: MutableState<Boolean>) {
        // launch returns at once, so the click does not block composition; the work lasts only as
        // long as the caller's scope.
        scope.launch { changeLanguage(prefs, context, code, activity, isChangingLang, showLangDialog) }
    }
}
