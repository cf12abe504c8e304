/*
 * Draws a back-arrow icon button that calls onBack when tapped. It matches the number-detail back
 * button except for its fixed icon colour.
 */
package com.synerel.two_d_online.ledger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class PayoutBackButton(
    val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The tint is forced to black instead of following the surrounding content colour.
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.Black,
                modifier = Modifier
            )
        }
    }
}
