/*
 * Renders a string as a square QR code bitmap. ZXing encodes it with no quiet zone at the smallest
 * size, one pixel per module. The pixels are then scaled to sizePx without filtering, so module
 * edges stay sharp.
 */
package kr.co.sysavan.pinkfongid

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

internal object PIDQRCode {

    fun generate(content: String, sizePx: Int): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 0)
        val matrix = MultiFormatWriter()
            .encode(content, BarcodeFormat.QR_CODE, 1, 1, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h) { i ->
            if (matrix[i % w, i / w]) Color.BLACK else Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, false)
    }
}
