/*
 * Shows SummaryScreen inside a Material theme and surface as this activity's whole content, and
 * closes the activity when the screen invokes its back callback.
 */
package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class SummaryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface {
                    // finish() ends this activity itself rather than moving between screens inside
                    // it.
                    SummaryScreen(
                        onBack = { finish() }
                    )
                }
            }
        }
    }
}
