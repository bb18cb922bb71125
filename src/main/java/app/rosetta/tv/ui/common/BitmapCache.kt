package app.rosetta.tv.ui.common

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Cache of decoded bitmaps keyed by string, holding up to 24 entries.
 */
internal object BitmapCache : LruCache<String, ImageBitmap>(24)
