package app.rosetta.tv.ui.home

import android.net.Uri
import android.view.TextureView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.NormRect
import app.rosetta.tv.data.Quest
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.theme.Rosetta
import java.util.Locale
import kotlin.math.sin

/**
 * Habits that sound like chores in a kid's own room land in that room;
 * every other habit lands in the living room.
 */
private fun roomRect(h: Household, q: Quest): NormRect {
    if (!q.isHabit) return h.room(q.roomId).rect
    val t = q.title.lowercase(Locale.ROOT)
    val own = h.rooms.firstOrNull { it.ownerId == q.kidId }
    // Substring match, so "Brush teeth" counts; a kid with no owned room falls back to the living
    // room.
    return if (own != null && ("bed" in t || "room" in t || "bag" in t || "teeth" in t)) own.rect
    else h.room("living").rect
}

@Composable
private fun BoxScope.LivingHouse() {
    val context = LocalContext.current
    val videoId = remember {
        context.resources.getIdentifier("home_world", "raw", context.packageName)
    }
    var livePlaying by remember { mutableStateOf(false) }

    // The still fills the box first; the silent video loop, if bundled,
    // is layered over it.
    AssetImage(
        "rosetta/home_base.webp",
        Modifier.fillMaxSize(),
        ContentScale.FillBounds,
    )

    // getIdentifier returns 0 when no raw resource named home_world is bundled, so only the still
    // is shown and no player is built.
    if (videoId == 0) return

    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(
                MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/$videoId"))
            )
            repeatMode = Player.REPEAT_MODE_ALL
            // Muted so the loop stays silent.
            volume = 0f
            prepare()
            playWhenReady = true
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                livePlaying = isPlaying
            }
        }
        player.addListener(listener)
        // Remove the listener before release, so the released player's final state change cannot
        // write livePlaying.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // A bare TextureView: the layer's alpha hides the frames until playback
    // starts, so the still above keeps showing until motion exists.
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also { player.setVideoTextureView(it) }
        },
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (livePlaying) 1f else 0f },
    )
}

/** Drifting gold motes. */
@Composable
private fun Sparkles() {
    val inf = rememberInfiniteTransition(label = "sp")
    val t by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(14_000, easing = LinearEasing)),
        label = "t",
    )
    Canvas(Modifier.fillMaxSize()) {
        repeat(28) { i ->
            val seed = (i * 7919 % 1000) / 1000f
            // Keeps motes in the right 65% of the width; for i = 1, 1.599 % 0.65 = 0.299, plus
            // 0.35 gives 0.649.
            val x = (seed * 1.7f + i * 0.037f) % 0.65f + 0.35f
            // Wraps to 0 after 1, and the centre is drawn at 1 - y, so each mote rises and
            // reappears at the bottom.
            val y = (seed + t) % 1f
            // Twinkle alpha stays within 0 to 0.55.
            val alpha = ((sin((t * 12f + i) * 1.3f) * 0.5f) + 0.5f) * 0.55f
            drawCircle(
                color = Rosetta.gold.copy(alpha = alpha),
                radius = 1.5.dp.toPx() + (i % 3) * 0.8.dp.toPx(),
                center = Offset(x * size.width, (1f - y) * size.height),
            )
        }
    }
}
