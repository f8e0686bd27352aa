/*
 * Pairs a font resource with its weight, which defaults to 400.
 */
package kr.co.sysavan.pinkfongid

import androidx.annotation.FontRes

class PIDQRFont(@FontRes val resId: Int, val weight: Int = 400)
