/*
 * Collects the user, sub-user and base date from the launching intent and passes them to the
 * Compose RangeSummaryScreen inside a Material theme and surface. The screen's onBack callback
 * closes the activity.
 */
package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class RangeSummaryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences are read only for the stored USER_ID fallback. For example, an extra of 0 or
        // -3 uses the stored id, and if none is stored the id is 0.
        val sp = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // Fall back to the stored user when no positive id was passed in
        val userId =
            intent.getIntExtra("user_id", 0)
                .takeIf { it > 0 }
                ?: sp.getInt("USER_ID", 0)
        // With no extras, the sub-user id is 0 and the name is an empty string. Neither value
        // falls back to preferences.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name").orEmpty()
        // baseDate stays nullable, so the screen receives null when no date was passed.
        val baseDate = intent.getStringExtra("base_date")

        setContent {
            MaterialTheme {
                Surface {
                    RangeSummaryScreen(
                        onBack = { finish() },
                        userId = userId,
                        subUserId = subUserId,
                        subUserName = subUserName,
                        baseDate = baseDate
                    )
                }
            }
        }
    }
}
