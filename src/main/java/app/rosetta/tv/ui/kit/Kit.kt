package app.rosetta.tv.ui.kit

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.theme.Rosetta

/**
 * The app's D-pad button: an optional [emoji], the [label] and an optional [sub] line on a face
 * painted by [tone]. Focus (or [focused], which keeps the lit look without focus) scales it up,
 * rims it in cream and lets it glow. [large] is the bigger size for a screen's main action,
 * [fillWidth] stretches it across its parent with its content centred, and [bottomInset] leaves
 * room below for the lip. Both sizes stay compact: two large ones share a 440 dp column.
 */
@Composable
fun RosettaButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emoji: String? = null,
    sub: String? = null,
    tone: ButtonTone = ButtonTone.Gold,
    large: Boolean = false,
    fillWidth: Boolean = false,
    focused: Boolean = false,
    bottomInset: Boolean = false,
) {
    val skin = tone.skin()
    var hasFocus by remember { mutableStateOf(false) }
    val lit = hasFocus || focused
    val scale by animateFloatAsState(if (lit) 1.05f else 1f, label = "button")
    val shape = RoundedCornerShape(if (large) 22.dp else 16.dp)
    Box(
        modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .padding(bottom = if (bottomInset) 10.dp else 0.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(if (lit) 18.dp else 0.dp, shape, ambientColor = skin.glow, spotColor = skin.glow)
            .clip(shape)
            // The lip shows as a darker band under the face.
            .background(skin.lip)
            .padding(bottom = 4.dp)
            .clip(shape)
            .background(Brush.verticalGradient(skin.face))
            .border(if (lit) 3.dp else 1.5.dp, if (lit) Rosetta.cream else skin.rim, shape)
            .onFocusChanged { hasFocus = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = if (fillWidth) Alignment.Center else Alignment.TopStart,
    ) {
        Row(
            Modifier.padding(horizontal = if (large) 18.dp else 10.dp, vertical = if (large) 16.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (emoji != null) {
                Text(emoji, fontSize = if (large) 24.sp else 16.sp)
                Spacer(Modifier.width(if (large) 10.dp else 6.dp))
            }
            Column {
                Text(label, color = skin.text, fontSize = if (large) 19.sp else 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                if (sub != null) {
                    Text(sub, color = skin.text.copy(alpha = 0.75f), fontSize = if (large) 13.sp else 12.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * A focusable card: on focus it scales up, fills faintly with [accent], draws a bold [accent]
 * border and calls [onFocus]; OK calls [onClick].
 */
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    radius: Dp = 24.dp,
    accent: Color = Rosetta.gold,
    onFocus: () -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    var hasFocus by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (hasFocus) 1.04f else 1f, label = "card")
    val shape = RoundedCornerShape(radius)
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(if (hasFocus) accent.copy(alpha = 0.16f) else Rosetta.panel.copy(alpha = 0.85f))
            .border(if (hasFocus) 3.dp else 1.dp, accent.copy(alpha = if (hasFocus) 1f else 0.35f), shape)
            // Only a change into focus reports, so a recomposition never repeats onFocus.
            .onFocusChanged { if (it.isFocused && !hasFocus) onFocus(); hasFocus = it.isFocused }
            .clickable(onClick = onClick),
        content = content,
    )
}

/** A frosted panel: dark translucent fill washed with [tint], rimmed in [tint]; text on it is cream. */
@Composable
fun Glass(
    modifier: Modifier = Modifier,
    radius: Dp = 22.dp,
    tint: Color = Rosetta.line,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    Box(
        modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Rosetta.panel.copy(alpha = 0.88f), Rosetta.deep.copy(alpha = 0.92f))))
            .background(tint.copy(alpha = tint.alpha * 0.12f))
            .border(1.5.dp, tint, shape),
    ) { CompositionLocalProvider(LocalContentColor provides Rosetta.cream) { content() } }
}

/**
 * A round [avatar] picture (an asset path) inside a ring filled to [progress] (0–1) toward the
 * next level, with a [level] badge at the bottom right.
 */
@Composable
fun AvatarRing(avatar: String, progress: Float, size: Dp, level: Int) {
    val ring = size * 0.07f
    Box(Modifier.size(size)) {
        Canvas(Modifier.matchParentSize()) {
            val w = ring.toPx()
            val arc = androidx.compose.ui.geometry.Size(this.size.width - w, this.size.height - w)
            val at = androidx.compose.ui.geometry.Offset(w / 2, w / 2)
            drawArc(Rosetta.cream.copy(alpha = 0.15f), 0f, 360f, false, at, arc, style = Stroke(w))
            drawArc(Rosetta.gold, -90f, 360f * progress.coerceIn(0f, 1f), false, at, arc, style = Stroke(w, cap = StrokeCap.Round))
        }
        AssetImage(
            avatar,
            Modifier.align(Alignment.Center).size(size - ring * 3).clip(CircleShape).background(Rosetta.deep),
        )
        Text(
            "$level",
            modifier = Modifier.align(Alignment.BottomEnd).clip(CircleShape).background(Rosetta.gold).padding(horizontal = 6.dp),
            color = Rosetta.night,
            fontSize = (size.value * 0.18f).coerceAtLeast(10f).sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/** A rounded label in [color]: tinted and outlined, or solid when [flag] marks a status. */
@Composable
fun Pill(text: String, color: Color, flag: Boolean = false) {
    val shape = RoundedCornerShape(50)
    Text(
        text,
        modifier = Modifier
            .clip(shape)
            .background(if (flag) color else color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.6f), shape)
            .padding(horizontal = 10.dp, vertical = 2.dp),
        color = if (flag) Rosetta.night else color,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.2.sp,
        maxLines = 1,
    )
}

/** The caption over a rail of items. */
@Composable
fun RailHeader(text: String) {
    Text(text.uppercase(), color = Rosetta.gold, style = MaterialTheme.typography.labelLarge)
}

/** A small chip: an emoji and a figure, rimmed in [accent]. */
@Composable
fun StatChip(emoji: String, text: String, accent: Color = Rosetta.gold) {
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(accent.copy(alpha = 0.12f))
            .border(1.dp, accent.copy(alpha = 0.5f), shape)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(6.dp))
        Text(text, color = Rosetta.cream, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A card frame in the [rarity]'s colours: its glow fading into the panel, rimmed in its colour.
 * Text in it takes a line height of 1.2 times its own font size (not the theme's 26 sp), so a small card's lines fit.
 */
@Composable
fun RarityFrame(rarity: Rarity, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(rarity.glow, Rosetta.panel)))
            .border(2.dp, rarity.color, shape),
    ) { CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = 1.2.em)) { content() } }
}

/** The [rarity]'s name on a solid ribbon in its colour. */
@Composable
fun RarityRibbon(rarity: Rarity) = Pill(rarity.label, rarity.color, flag = true)
