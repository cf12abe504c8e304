/*
 * Draws an arrow icon button that runs the caller's onBack callback when pressed.
 */
package com.synerel.two_d_online

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // A null contentDescription gives the icon no spoken label.
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
