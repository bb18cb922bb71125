/*
 * Encodes a string into a QR matrix with ZXing, paints each module into a bitmap as dark ink on
 * white, and shows it unfiltered so modules stay sharp when scaled.
 */
package app.rosetta.tv.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws [content] as a QR code in the app's own colours, with no margin.
 * Rendered locally with ZXing and scaled without filtering.
 */
@Composable
fun QrCode(content: String, modifier: Modifier = Modifier) {
    // Keyed on content, so recomposition reuses the bitmap until the string changes.
    val bitmap = remember(content) {
        // Size 0 lets ZXing return its natural size of one pixel per module, and margin 0 drops
        // the quiet zone.
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 0),
        )
        val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bmp.setPixel(x, y, if (matrix.get(x, y)) INK else PAPER)
            }
        }
        bmp.asImageBitmap()
    }
    Image(
        painter = BitmapPainter(bitmap, filterQuality = FilterQuality.None),
        contentDescription = "Join QR code",
        modifier = modifier,
    )
}

/**
 * These are opaque ARGB colours, and toInt turns each Long literal into the signed Int that
 * setPixel takes.
 */
private const val INK = 0xFF0A1020.toInt()
private const val PAPER = 0xFFFFFFFF.toInt()
