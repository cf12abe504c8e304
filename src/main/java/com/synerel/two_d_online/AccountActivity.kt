/*
 * Hosts the account settings screen inside a Material theme, giving it one remembered AppState and
 * a close callback that ends the activity.
 */
package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import com.synerel.two_d_online.accounts.SettingsScreen
import com.synerel.two_d_online.ledger.AppState

class AccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // Remembered, so a recomposition keeps the same AppState.
                    val appState = remember { AppState() }
                    // This runs on every recomposition of this block, before SettingsScreen is
                    // called. The application context outlives the activity, so this type-level
                    // field does not keep the activity alive.
                    AppState.appContext = applicationContext
                    // The settings screen's close callback finishes this activity.
                    SettingsScreen(appState) { finish() }
                }
            }
        }
    }
}
