/*
 * Draws a back-arrow icon button that calls onBack when tapped. The callback is fixed at
 * construction, and the instance is invoked inside a composable scope to draw the button, with the
 * icon's default tint.
 */
package com.synerel.two_d_online.ledger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class NumberDetailBackButton(
    val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier
            )
        }
    }
}
