// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry serves: only the
// members the app calls, handed on to androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/** The theme's values, read as `MaterialTheme.typography`. */
typealias MaterialTheme = androidx.compose.material3.MaterialTheme

/** The text styles by role (displayLarge … labelSmall). */
typealias Typography = androidx.compose.material3.Typography

/** Provides [colorScheme] and [typography] to [content]. */
@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)

private val dark = androidx.compose.material3.darkColorScheme()

/** A dark colour scheme; roles not given keep the dark defaults. */
fun darkColorScheme(
    primary: Color = dark.primary,
    onPrimary: Color = dark.onPrimary,
    secondary: Color = dark.secondary,
    background: Color = dark.background,
    onBackground: Color = dark.onBackground,
    surface: Color = dark.surface,
    onSurface: Color = dark.onSurface,
    onSurfaceVariant: Color = dark.onSurfaceVariant,
): ColorScheme = dark.copy(
    primary = primary, onPrimary = onPrimary, secondary = secondary, background = background,
    onBackground = onBackground, surface = surface, onSurface = onSurface, onSurfaceVariant = onSurfaceVariant,
)

/** A line of text; parameters left unset come from [style]. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration,
    textAlign = textAlign, lineHeight = lineHeight, overflow = overflow, maxLines = maxLines, style = style,
)
