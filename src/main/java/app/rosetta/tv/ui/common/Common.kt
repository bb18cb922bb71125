/*
 * Provides a composable caption that shows text in the Rosetta gold colour with the TV theme's
 * labelLarge style.
 */
package app.rosetta.tv.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.ui.theme.Rosetta

/** A small caption in the accent colour. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier passes straight through, so layout stays the caller's choice.
    Text(
        text = text,
        modifier = modifier,
        color = Rosetta.gold,
        style = MaterialTheme.typography.labelLarge,
    )
}
