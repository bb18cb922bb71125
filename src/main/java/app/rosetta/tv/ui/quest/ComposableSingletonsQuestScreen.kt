package app.rosetta.tv.ui.quest

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import app.rosetta.tv.ui.theme.Rosetta

// Animated label text; a blank label shows an ellipsis.
internal val questLabelContent: @Composable (AnimatedContentScope.(String) -> Unit) = { target ->
        val label = target.ifBlank { "…" }
        Text(
            label, color = Rosetta.cream,
            maxLines = 2,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontSize = 19.sp,
                lineHeight = 25.sp,
                fontStyle = FontStyle.Italic,
            ),
        )
    }
