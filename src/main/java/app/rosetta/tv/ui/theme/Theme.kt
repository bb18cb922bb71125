/*
 * Builds the app's TV theme from the Rosetta palette: a dark Material color scheme, a serif-headed
 * type scale, and a screen density that makes layout sizes independent of the device. RosettaTheme
 * installs that density first and then MaterialTheme inside it, so every composable in content
 * sees both together.
 */
package app.rosetta.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme
import kotlin.math.max

// Width in dp of the design canvas; the longer screen side is mapped onto it.
const val CANVAS_WIDTH_DP = 1440f

/**
 * Maps palette entries onto Material roles; any role not named here keeps the darkColorScheme
 * default.
 */
private val scheme = darkColorScheme(
    primary = Rosetta.gold,
    onPrimary = Rosetta.night,
    secondary = Rosetta.ember,
    background = Rosetta.night,
    onBackground = Rosetta.cream,
    surface = Rosetta.panel,
    onSurface = Rosetta.cream,
    onSurfaceVariant = Rosetta.mist,
)

/**
 * Display and headline styles use the serif family, the other styles use the default family, and
 * styles not set here keep the Typography defaults.
 */
private val typography = Typography(
    displayMedium = TextStyle(
        fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium,
        fontSize = 44.sp, lineHeight = 50.sp,
    ),
    displaySmall = TextStyle(
        fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium,
        fontSize = 34.sp, lineHeight = 40.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium,
        fontSize = 26.sp, lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontSize = 18.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, letterSpacing = 1.2.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 1.4.sp),
)

@Composable
fun RosettaTheme(content: @Composable () -> Unit) {
    // Scale so the longer screen side spans CANVAS_WIDTH_DP, with the font scale fixed at 1.
    val screen = LocalContext.current.resources.displayMetrics
    // Density is pixels per dp. On a 1920x1080 screen this gives 1920 / 1440 ≈ 1.333, so 1440 dp
    // fills the width. A 1080x1920 portrait screen gives the same value.
    val canvas = Density(
        max(screen.widthPixels, screen.heightPixels) / CANVAS_WIDTH_DP,
        1f,
    )
    // Wrapping MaterialTheme inside this provider means theme text sizes in sp and all layout in
    // dp resolve against the canvas density.
    androidx.compose.runtime.CompositionLocalProvider(LocalDensity provides canvas) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}
