/*
 * Draws an entry pad for building a number, a keyword and an amount. It has a slide-up keyword
 * panel, a row of three display boxes, two rows of keyword shortcuts and four rows of digits and
 * actions. It holds no input state itself: the parent passes in the current number, amount,
 * keyword, reverse flag and active field, gets every tap through the callbacks, and recomposes the
 * pad with new values. One remembered click sound is handed to every button, and its ToneGenerator
 * is released when the pad leaves composition.
 */
package com.synerel.two_d_online.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Keypad(
    onDigit: (String) -> Unit,
    onAction: (String) -> Unit,
    showKeywords: Boolean,
    onToggleKeywords: () -> Unit,
    onKeywordSelected: (String) -> Unit,
    onCollapseKeywords: () -> Unit,
    numberText: String,
    amountText: String,
    selectedKeyword: String?,
    activeField: ActiveField,
    onSelectField: (ActiveField) -> Unit,
    isReverse: Boolean
) {
    val view = LocalView.current
    // Remembered with no keys, so one generator lives for the whole time the pad is in
    // composition. The volume 70 is on ToneGenerator's 0 to 100 scale. If construction throws,
    // tone stays null and every later use goes through tone?, so the pad works silently instead of
    // crashing.
    val tone = remember {
        try {
            ToneGenerator(AudioManager.STREAM_MUSIC, 70)
        } catch (_: Exception) {
            null
        }
    }
    // Release ToneGenerator to avoid resource leak when keypad leaves composition
    DisposableEffect(Unit) {
        // DisposableEffect keyed on Unit runs once, so this release happens only when the pad
        // leaves composition, not on recomposition.
        onDispose {
            // Throwable is caught so that a failing release cannot break disposal of the rest of
            // the screen.
            try { tone?.release() } catch (_: Throwable) {}
        }
    }
    // Remembered once, so the same lambda instance goes to every button and keeps the view and
    // tone captured on first composition. The two sounds are wrapped separately so that a failing
    // system click still lets the beep play, and the beep lasts 20 ms.
    val playClick: () -> Unit = remember {
        {
            try { view.playSoundEffect(android.view.SoundEffectConstants.CLICK) } catch (_: Throwable) {}
            try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 20) } catch (_: Throwable) {}
        }
    }
    // These three lists of four keywords feed the slide-up panel. They are not remembered, so they
    // are rebuilt on each recomposition.
    val keywordButtons1 = listOf("ညီ", "ကို", "ညီကို", "ထိပ်")
    val keywordButtons2 = listOf("နောက်", "အကပ်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်")
    val keywordButtons3 = listOf("စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်")

    Column(
        modifier = Modifier
            .background(Color(0xFF1A237E))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Keywords surface (slide up when opened)
        AnimatedVisibility(
            visible = showKeywords,
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing),
                initialOffsetY = { it }
            ),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing),
                targetOffsetY = { it }
            )
        ) {
            // With three rows inside, the content can be taller than the 120 dp cap, and
            // verticalScroll lets the extra rows be reached instead of being cut off.
            Column(
                modifier = Modifier
                    .heightIn(max = 120.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Three rows of rectangular buttons
                KeypadRow(
                    buttons = keywordButtons1,
                    onAction = { keyword ->
                        onKeywordSelected(keyword)
                        onCollapseKeywords()
                    },
                    onClickSound = playClick
                )
                // Every panel row reports the keyword and then calls onCollapseKeywords, so the
                // panel closes after a single pick. The shortcut rows further down only report the
                // keyword.
                KeypadRow(
                    buttons = keywordButtons2,
                    onAction = { keyword ->
                        onKeywordSelected(keyword)
                        onCollapseKeywords()
                    },
                    onClickSound = playClick
                )
                KeypadRow(
                    buttons = keywordButtons3,
                    onAction = { keyword ->
                        onKeywordSelected(keyword)
                        onCollapseKeywords()
                    },
                    onClickSound = playClick
                )
            }
        }

        // Top fields row: three equal boxes (Number | Keyword center pill | Amount)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A237E))
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Number box
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        onLongClick = null,
                        onClick = { onSelectField(ActiveField.Number) }
                    ),
                shape = RoundedCornerShape(6.dp),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, if (activeField == ActiveField.Number) Color.White else Color.Gray)
            ) {
                // Numbers longer than the box scroll sideways inside it rather than wrapping. The
                // Surface around it is the tap target that makes Number the active field, and its
                // border turns white while that field is active.
                Box(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // An empty entry shows a placeholder label instead, so the box keeps its
                    // height. The placeholder is only drawn and is never passed back to the
                    // parent.
                    val valStr = if (numberText.isEmpty()) "ဂဏန်း" else numberText
                    Text(text = valStr, color = Color.White, fontSize = 14.sp)
                }
            }
            // Center pill keyword
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFF283593)
            ) {
                // The center pill only displays state. It has no click handler, so the keyword
                // changes only through the keys.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // isReverse is checked first, so "R" hides any selected keyword. A null
                    // selectedKeyword falls back to the fixed default label.
                    val label = when {
                        isReverse -> "R"
                        else -> selectedKeyword ?: "ဒဲ့"
                    }
                    Text(text = label, color = Color.White, fontSize = 12.sp)
                }
            }
            // Amount box
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        onLongClick = null,
                        onClick = { onSelectField(ActiveField.Amount) }
                    ),
                shape = RoundedCornerShape(6.dp),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, if (activeField == ActiveField.Amount) Color.White else Color.Gray)
            ) {
                // This box mirrors the number box. Tapping its Surface selects Amount, and long
                // amounts scroll sideways.
                Box(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Same rule as the number box: an empty amount shows a placeholder that the
                    // parent never receives.
                    val valStr = if (amountText.isEmpty()) "ငွေ" else amountText
                    Text(text = valStr, color = Color.White, fontSize = 14.sp)
                }
            }
        }

        // Key modifiers are built in the Column's scope, so weight is the Column's
        val keywordKeyModifier = Modifier
            .weight(1f)
            .height(32.dp)

        // Keyword shortcut rows
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each shortcut key sends a fixed literal to onKeywordSelected and ignores the string
            // the button supplies. Every key in these two rows shares the same color, shape and 32
            // dp height.
            KeypadButton(
                "ခွေ",
                keywordKeyModifier,
                { onKeywordSelected("ခွေ") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "ခွေပူး",
                keywordKeyModifier,
                { onKeywordSelected("ခွေပူး") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            // The label and the emitted keyword differ here: the button reads "အပူး" but sends
            // "အပူးစုံ". Code that matches keywords sees only the longer string.
            KeypadButton(
                "အပူး",
                keywordKeyModifier,
                { onKeywordSelected("အပူးစုံ") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "စုံပူး",
                keywordKeyModifier,
                { onKeywordSelected("စုံပူး") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "မပူး",
                keywordKeyModifier,
                { onKeywordSelected("မပူး") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
        }
        // The second shortcut row has the same layout, with five more keys, each sending its own
        // literal.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton(
                "စုံစုံ",
                keywordKeyModifier,
                { onKeywordSelected("စုံစုံ") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "မမ",
                keywordKeyModifier,
                { onKeywordSelected("မမ") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "စုံမ",
                keywordKeyModifier,
                { onKeywordSelected("စုံမ") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "မစုံ",
                keywordKeyModifier,
                { onKeywordSelected("မစုံ") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
            KeypadButton(
                "\u1015\u102b\u1040\u102b",
                keywordKeyModifier,
                { onKeywordSelected("\u1015\u102b\u101d\u102b") },
                backgroundColor = Color(0xFF5C6BC0),
                shape = RoundedCornerShape(4.dp),
                onClickSound = playClick
            )
        }

        // Every key in the four lower rows shares this one modifier. aspectRatio(1.4f) makes a
        // key's height its width divided by 1.4, so a key 70 dp wide is 50 dp tall.
        val keypadKeyModifier = Modifier
            .weight(1f)
            .aspectRatio(1.4f)

        // Number keypad rows: keyword key, digits, action key
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The leftmost key of each digit row is a keyword key, not a digit. It sends its
            // literal to onKeywordSelected and uses KeypadButton's default background.
            KeypadButton(
                "\u1014\u1000\u1039\u1001\u1010\u103a",
                keypadKeyModifier,
                { onKeywordSelected("\u1014\u1000\u1039\u1001\u1010\u103a") },
                onClickSound = playClick
            )
            // Digit keys pass onDigit itself instead of a wrapping lambda, so whatever string
            // KeypadButton hands its callback reaches the parent unchanged.
            KeypadButton("1", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("2", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("3", keypadKeyModifier, onDigit, onClickSound = playClick)
            // "R" goes through onAction as an explicit literal. The parent reacts by setting
            // isReverse, which then shows "R" in the center pill.
            KeypadButton("R", keypadKeyModifier, { onAction("R") }, onClickSound = playClick)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton(
                "ဘရိတ်",
                keypadKeyModifier,
                { onKeywordSelected("ဘရိတ်") },
                onClickSound = playClick
            )
            KeypadButton("4", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("5", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("6", keypadKeyModifier, onDigit, onClickSound = playClick)
            // Unlike R, DELETE and OK, this key passes onAction directly. The action string the
            // parent receives is therefore the one KeypadButton supplies, not a literal written
            // here.
            KeypadButton("/", keypadKeyModifier, onAction, onClickSound = playClick)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton(
                "အပါ",
                keypadKeyModifier,
                { onKeywordSelected("အပါ") },
                onClickSound = playClick
            )
            KeypadButton("7", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("8", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("9", keypadKeyModifier, onDigit, onClickSound = playClick)
            // ENTER also passes onAction directly, so the parent must accept whatever string
            // KeypadButton hands over for this key.
            KeypadButton("ENTER", keypadKeyModifier, onAction, onClickSound = playClick)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tap deletes one character, long press clears everything
            KeypadButton(
                "ဖျက်",
                keypadKeyModifier,
                { onAction("DELETE") },
                { onAction("DELETE_ALL") },
                backgroundColor = Color(0xFFC62828),
                onClickSound = playClick
            )
            // The parent receives "00" and "000" as multi-character strings through the same
            // onDigit callback. A single tap can therefore add up to three characters to the
            // active field.
            KeypadButton("0", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("00", keypadKeyModifier, onDigit, onClickSound = playClick)
            KeypadButton("000", keypadKeyModifier, onDigit, onClickSound = playClick)
            // OK sends its own literal and shares the red background of the delete key, so the two
            // ends of the bottom row stand out from the digits.
            KeypadButton(
                "OK",
                keypadKeyModifier,
                { onAction("OK") },
                backgroundColor = Color(0xFFC62828),
                onClickSound = playClick
            )
        }
    }
}
