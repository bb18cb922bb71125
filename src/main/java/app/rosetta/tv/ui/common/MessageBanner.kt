/*
 * Shows the household's newest family message as a banner that drops in from the top of the
 * screen. One composable reads the last entry of the household message list and starts a timed
 * effect for it. The effect stores the message in remembered state, which drives an animated
 * top-centre card. The card shows the sender and the message text.
 */
package app.rosetta.tv.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.FamilyMessage
import app.rosetta.tv.data.Household
import app.rosetta.tv.ui.theme.Rosetta
import kotlinx.coroutines.delay

/**
 * Family messages: the newest household message slides down over the screen.
 * A message no older than [MAX_AGE_MS] is shown, reported through [onShow],
 * stays up for [DISPLAY_MS], then slides away. Older messages never interrupt.
 */
@Composable
fun MessageBanner(
    household: Household,
    modifier: Modifier = Modifier,
    onShow: (FamilyMessage) -> Unit,
) {
    // The last list element is the one treated as newest; an empty list yields null and nothing is
    // shown.
    val latest = household.messages.lastOrNull()
    // Null means the banner is hidden; remember keeps the value across recompositions.
    var shown by remember { mutableStateOf<FamilyMessage?>(null) }

    // Keyed on the id, so recomposing with the same latest message does not restart the timer,
    // while a new id cancels the running effect, including its pending delay, before starting
    // again.
    LaunchedEffect(latest?.id) {
        val m = latest ?: return@LaunchedEffect
        // With the 5,000 ms limit, a message stamped 3,000 ms ago is shown and one stamped 6,000
        // ms ago returns here without changing shown.
        if (System.currentTimeMillis() - m.atMs > MAX_AGE_MS) return@LaunchedEffect
        shown = m
        onShow(m)
        // Suspends for 8 seconds; if the key changes first, this coroutine is cancelled and the
        // reset below does not run.
        delay(DISPLAY_MS)
        shown = null
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The lambda returns minus the full height, so the card starts one height above its
        // resting place and moves out the same way.
        AnimatedVisibility(
            visible = shown != null,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            // Reads the state again to get a non-null message inside the lambda; null renders no
            // content.
            val m = shown ?: return@AnimatedVisibility
            Row(
                modifier = Modifier
                    .padding(top = 28.dp)
                    .widthIn(max = 760.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Rosetta.panel)
                    .border(2.dp, Rosetta.gold, RoundedCornerShape(22.dp))
                    .padding(horizontal = 26.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("💬", fontSize = 38.sp, modifier = Modifier.padding(end = 18.dp))
                Column {
                    Text(
                        "MESSAGE FROM ${m.from.uppercase()}",
                        color = Rosetta.gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp,
                    )
                    Text(
                        m.text,
                        color = Rosetta.cream,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
        }
    }
}

/**
 * Banner visibility time in milliseconds, counted from when the effect sets the message.
 */
private const val DISPLAY_MS = 8_000L
/**
 * Largest age in milliseconds, measured against the device clock, for a message to still be shown.
 */
private const val MAX_AGE_MS = 5_000L
