/*
 * Stateless PIN entry pieces: PinDotsIndicator shows progress and PinKeypad only reports taps. The
 * caller owns the entered PIN. It appends on onDigit, drops a digit on onBackspace and passes the
 * length back as filledCount. Neither composable limits how many digits are entered.
 */
package com.drarevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevo.app.R

/** Four PIN dots, the first filledCount of them filled. */
@Composable
fun PinDotsIndicator(filledCount: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // There are always four dots, and dot i is filled when i < filledCount. So filledCount 2
        // fills the first two, 0 or less fills none, and 5 or more fills all four.
        repeat(4) { i ->
            val color = MaterialTheme.colorScheme.primary
            // The ring is always primary; an unfilled dot is painted with the theme background, so
            // it reads as an empty circle.
            Box(
                Modifier.size(16.dp).border(2.dp, color, CircleShape)
                    .background(if (i < filledCount) color else MaterialTheme.colorScheme.background, CircleShape)
            )
        }
    }
}

/** Digits 1-9 and 0, with cancel on the left of 0 and backspace on its right. */
@Composable
fun PinKeypad(onDigit: (String) -> Unit, onBackspace: () -> Unit, onDismiss: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three rows of three digits; each button passes its own label string to onDigit, so
        // tapping 7 calls onDigit("7").
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { digit -> TextButton(onClick = { onDigit(digit) }, Modifier.size(72.dp)) { Text(digit, fontSize = 28.sp) } }
            }
        }
        // The bottom row keeps the same three 72 dp cells, so 0 lines up under 8.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss, Modifier.size(72.dp)) { Text(stringResource(R.string.cancel)) }
            TextButton(onClick = { onDigit("0") }, Modifier.size(72.dp)) { Text("0", fontSize = 28.sp) }
            IconButton(onClick = onBackspace, Modifier.size(72.dp)) { Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null) }
        }
    }
}
