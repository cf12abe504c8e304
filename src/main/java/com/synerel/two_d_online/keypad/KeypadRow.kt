/*
 * Draws a full-width row of equal-width circular keypad buttons, and the reusable button behind
 * it. KeypadRow turns each label into a KeypadButton that shares the row's onAction and
 * onClickSound callbacks. Each tap plays the system click, then the optional extra sound, then
 * passes the button's label to onAction.
 */
package com.synerel.two_d_online.keypad

import android.view.SoundEffectConstants
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun KeypadRow(
    buttons: List<String>,
    onAction: (String) -> Unit,
    onClickSound: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f splits the width left after the 4.dp gaps evenly. For example, four buttons in
        // a 340dp row share 328dp, so each is 82dp wide. Duplicate labels give buttons that report
        // the same string.
        buttons.forEach { b ->
            KeypadButton(
                text = b,
                modifier = Modifier.weight(1f).height(36.dp),
                onAction = onAction,
                onLongAction = null,
                shape = CircleShape,
                onClickSound = onClickSound
            )
        }
    }
}

/**
 * The RowScope receiver limits callers to Row content, where they set weight on the modifier they
 * pass in.
 */
@Composable
fun RowScope.KeypadButton(
    text: String,
    modifier: Modifier = Modifier,
    onAction: (String) -> Unit,
    onLongAction: (() -> Unit)? = null,
    backgroundColor: Color = Color(0xFF283593),
    contentColor: Color = Color.White,
    shape: Shape = RoundedCornerShape(8.dp),
    onClickSound: (() -> Unit)? = null
) {
    val view = LocalView.current
    // The click handler is added after the caller's modifier, so the whole sized area responds.
    // Long presses go only to onLongAction.
    val mod = modifier.combinedClickable(
        onClick = {
            // The system click sound is best-effort; failures are ignored.
            try { view.playSoundEffect(SoundEffectConstants.CLICK) } catch (_: Throwable) {}
            onClickSound?.invoke()
            onAction(text)
        },
        onLongClick = onLongAction
    )

    Surface(
        modifier = mod,
        shape = shape,
        color = backgroundColor,
        contentColor = contentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // The Box fills the Surface so the label is centred both horizontally and vertically.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        }
    }
}
