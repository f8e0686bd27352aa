package kr.co.sysavan.pinkfongid.membership.ui

/**
 * An item the product lists draw: how its prices show.
 */
sealed class DrawableProduct {
    abstract fun isOriginalPriceInvisible(): Boolean
    abstract fun isDiscountRateInvisible(): Boolean
    abstract fun isPtv(): Boolean
}
