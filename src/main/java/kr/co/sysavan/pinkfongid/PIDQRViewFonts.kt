package kr.co.sysavan.pinkfongid

import android.graphics.Typeface

object PIDQRViewFonts {
    /** 일반(fontWeight 400) Typeface. */
    @JvmStatic
    var typeface: Typeface? = null

    /** 굵은(fontWeight 700) Typeface. */
    @JvmStatic
    var boldTypeface: Typeface? = null

    /** 임의 가중치(fontWeight int) 맵. [typeface]/[boldTypeface]보다 우선한다. */
    @JvmStatic
    var typefaces: Map<Int, Typeface> = emptyMap()

    /** 렌더러가 사용하는 최종 가중치 맵(typefaces가 비어 있으면 typeface/boldTypeface로 채운다). */
    internal fun effectiveTypefaces(): Map<Int, Typeface> =
        typefaces.ifEmpty {
            // Built only when typefaces is empty; any non-empty map replaces both fields, even if
            // it lacks 400 or 700.
            buildMap {
                // Null fields are skipped, so the result can be empty.
                typeface?.let { put(400, it) }
                boldTypeface?.let { put(700, it) }
            }
        }
}
