/*
 * Reads the stored user id and shows the account screen for it inside a Material theme, closing
 * the activity when the screen asks to go back.
 */
package com.synerel.two_d_online

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember

class MyAccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // A missing USER_ID entry yields 0, which is passed to the screen unchanged.
        val userId = prefs.getInt("USER_ID", 0)

        setContent {
            MaterialTheme {
                Surface {
                    MyAccountScreen(
                        userId = userId,
                        onBack = remember(this) { { finish() } }
                    )
                }
            }
        }
    }
}
