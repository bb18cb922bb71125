package app.rosetta.tv.ui.stone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.common.Eyebrow
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.theme.Rosetta

/**
 * The celebration screen: a full-bleed backdrop, a 3D gold trophy on the right, and a left text
 * column — eyebrow, headline, the per-kid star breakdown, and "Pick a film" (launches Prime Video,
 * or says it is missing and falls back to the system settings) vs a glass "Start a new goal".
 */
@Composable
fun MovieNightScreen(household: Household, onBack: () -> Unit) {
    // Needs at least one kid: with an empty list minByOrNull gives null and first() then throws.
    // On a tie in glyph count, the earliest kid in the list picks.
    val ctx = LocalContext.current
    // Attached to "Pick a film", so D-pad focus starts on that button.
    val firstAction = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once. requestFocus throws if the requester is not yet attached, so
    // runCatching opens the screen without initial focus instead of crashing.
    LaunchedEffect(Unit) { runCatching { firstAction.requestFocus() } }
    // The kid who earned the fewest glyphs picks the film.
    val picker = household.kids.minByOrNull { k -> household.glyphs.count { it.earnedBy == k.id } }
        ?: household.kids.first()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Full-bleed backdrop.
        AssetImage(HouseholdSeed.MOVIE_ART, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // A left-to-right scrim over the backdrop.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Rosetta.night.copy(alpha = 0.92f), Rosetta.night.copy(alpha = 0.10f)))))

        // The trophy model on the right.
        Model3D(
            asset = "models/trophy.glb",
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 90.dp).size(380.dp),
            units = 1.9f,
        )

        // The left text column.
        Column(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 56.dp).width(440.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("THE FAMILY GOAL IS DONE")
            Text(
                "Movie Night is unlocked",
                color = Rosetta.cream,
                style = MaterialTheme.typography.displayMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Glyphs whose earnedBy matches no kid still count in the total but appear under no
            // name. For example, 7 glyphs, Ada 3 and Ben 4 gives "7 stars, earned together: Ada 3
            // and Ben 4. Tonight Ada picks the film…".
            val breakdown = "${household.glyphs.size} stars, earned together: " +
                household.kids.joinToString(" and ") { k -> "${k.name} ${household.glyphs.count { it.earnedBy == k.id }}" } +
                ". Tonight ${picker.name} picks the film, and everyone gets the popcorn."
            Text(
                breakdown,
                color = Rosetta.mist,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 12.dp, bottom = 26.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // getLaunchIntentForPackage returns null when Prime Video is absent or has no
                // launch activity, so a toast says it is missing and the system settings open instead. NEW_TASK allows starting
                // from a non-Activity context, and runCatching drops a failed launch silently.
                RosettaButton(
                    "Pick a film",
                    onClick = {
                        val pkg = "com.amazon.avod"
                        val launch = ctx.packageManager.getLaunchIntentForPackage(pkg)
                            ?: android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                                .also { android.widget.Toast.makeText(ctx, "Prime Video isn't installed on this TV", android.widget.Toast.LENGTH_LONG).show() }
                        runCatching { ctx.startActivity(launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    },
                    modifier = Modifier.focusRequester(firstAction),
                    emoji = "🍿",
                    sub = "${picker.name} chooses tonight",
                    tone = ButtonTone.Gold,
                    large = true,
                )
                // Starting a new goal here only calls onBack.
                RosettaButton(
                    "Start a new goal",
                    onClick = onBack,
                    emoji = "⭐",
                    sub = "Back to the house",
                    tone = ButtonTone.Glass,
                    large = true,
                )
            }
        }
    }
}
