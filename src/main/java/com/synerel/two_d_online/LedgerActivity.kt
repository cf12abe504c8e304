/*
 * Hosts a Compose ledger that switches screens using two pieces of remembered state. A selected
 * number shows its detail, the estimate flag shows the profit estimator, and otherwise
 * PayoutScreen is shown. Each sub-screen's close callback and the system back button clear that
 * state to return to PayoutScreen, and all three screens share one AppState.
 */
package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.ledger.NumberDetailScreen
import com.synerel.two_d_online.ledger.PayoutScreen
import com.synerel.two_d_online.ledger.ProfitEstimatorScreen

/** The ledger: PayoutScreen, and from it a number's detail and the profit estimate. */
class LedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is assigned before the AppState instance is created, and it stores the application
        // context, not this activity.
        AppState.appContext = applicationContext
        val appState = AppState()
        setContent {
            MaterialTheme {
                Surface {
                    var detailNumber by remember { mutableStateOf<String?>(null) }
                    var showEstimate by remember { mutableStateOf(false) }
                    // Enabled only while a sub-screen is open; on PayoutScreen, back goes to the
                    // activity's default handling.
                    BackHandler(enabled = detailNumber != null || showEstimate) {
                        detailNumber = null
                        showEstimate = false
                    }
                    // Copied to a local so the null check in when can smart-cast it, which a
                    // delegated var does not allow.
                    val number = detailNumber
                    // A selected number is checked first, so it wins if the estimate flag is also
                    // set.
                    when {
                        number != null -> NumberDetailScreen(appState, number) { detailNumber = null }
                        showEstimate -> ProfitEstimatorScreen(appState) { showEstimate = false }
                        else -> PayoutScreen(
                            appState,
                            onBack = { finish() },
                            onNumberClick = { detailNumber = it },
                            onEstimate = { showEstimate = true }
                        )
                    }
                }
            }
        }
    }
}
