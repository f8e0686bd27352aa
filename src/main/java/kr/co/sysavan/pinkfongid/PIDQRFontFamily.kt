/*
 * Loads each given font resource and maps its weight to the Typeface; fonts that fail to load are
 * skipped, and a later duplicate weight replaces an earlier one.
 */
package kr.co.sysavan.pinkfongid

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

object PIDQRFontFamily {

    @JvmStatic
    fun of(context: Context, vararg fonts: PIDQRFont): Map<Int, Typeface> {
        return fonts.mapNotNull { font ->
            ResourcesCompat.getFont(context, font.resId)?.let { font.weight to it }
        }.toMap()
    }
}
