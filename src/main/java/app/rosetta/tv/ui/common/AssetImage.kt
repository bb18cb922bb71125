package app.rosetta.tv.ui.common

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the cached image for `path`, or decodes it on the IO dispatcher and caches it.
 * Returns null when decoding fails.
 */
suspend fun loadImage(context: Context, path: String): ImageBitmap? {
    BitmapCache.get(path)?.let { return it }
    return withContext(Dispatchers.IO) {
        runCatching {
            val bitmap = if (path.startsWith("/")) {
                BitmapFactory.decodeFile(path)
            } else {
                context.assets.open(path).use { BitmapFactory.decodeStream(it) }
            }
            // BitmapFactory returns null for undecodable data; requireNotNull turns that into a
            // failure so runCatching yields null and nothing is cached, letting a later call
            // retry.
            requireNotNull(bitmap).asImageBitmap().also { BitmapCache.put(path, it) }
        }.getOrNull()
    }
}

/**
 * Loads an image off the main thread via the cache. `path` is either a bundled asset path or an
 * absolute filesystem path (starting with "/"). Returns null when `path` is null or the image
 * can't be loaded.
 */
@Composable
fun rememberImage(path: String?): ImageBitmap? {
    val context = LocalContext.current
    // Seeding from the cache lets an already-loaded image show on the first frame with no fade
    // from empty. Keying on path restarts the load when it changes.
    return produceState(initialValue = path?.let { BitmapCache.get(it) }, path) {
        value = path?.let { loadImage(context, it) }
    }.value
}

@Composable
fun AssetImage(
    path: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
) {
    val image = rememberImage(path)
    // Fade between the placeholder/previous frame and the loaded image instead of a hard pop.
    Crossfade(targetState = image, modifier = modifier, animationSpec = tween(450), label = "asset") { bmp ->
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            // An empty box still fills the space, so the layout keeps its size while loading.
            Box(Modifier.fillMaxSize())
        }
    }
}

/**
 * Renders a photo centered and scaled to fit `modifier` WITHOUT cropping, and optionally draws
 * `overlay` in the photo's own coordinate space by sizing it to the photo's aspect ratio.
 */
@Composable
fun FittedPhoto(
    path: String,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    val image = rememberImage(path)
    Box(modifier, contentAlignment = Alignment.Center) {
        // Until the image loads, neither the photo nor the overlay is drawn.
        if (image != null) {
            // coerceAtLeast(1) avoids dividing by zero. For example, 1920x1080 gives a ratio of
            // about 1.78.
            val ratio = image.width.toFloat() / image.height.coerceAtLeast(1)
            // Parent centers the photo box; size it to the photo's aspect ratio so overlay
            // coordinates map onto the photo exactly.
            Box(Modifier.aspectRatio(ratio), contentAlignment = Alignment.TopStart) {
                // FillBounds can't distort here because the box already has the photo's aspect
                // ratio.
                Image(bitmap = image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                overlay()
            }
        }
    }
}

// Empty box content.
internal val emptyBoxContent: @Composable BoxScope.() -> Unit = {  }
