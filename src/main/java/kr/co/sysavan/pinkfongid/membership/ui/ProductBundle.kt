/*
 * Pairs a Ptv or Interactive product with the login state and decides which price parts to hide
 * and what discount percentage to show. Both variants use the same flags. The original price also
 * hides for an unsupported country, while the discount rate hides on the other three flags only.
 * checkDiscountRate returns null when the variant hides the rate, and otherwise passes on only
 * values from 1 to 100 from getDiscountRate.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail

sealed class ProductBundle<T : Product> : DrawableProduct() {

    abstract val product: T
    abstract val isLoggedIn: Boolean

    data class Ptv(
        override val product: Product.Ptv,
        override val isLoggedIn: Boolean,
    ) : ProductBundle<Product.Ptv>() {

        override fun isOriginalPriceInvisible() =
            product.isScheduledSale || product.isSubscribedFromOtherStores || product.isReadyForDownUpGradeFromOtherStore || product.isNotSupportedCountry

        override fun isDiscountRateInvisible() =
            product.isScheduledSale || product.isSubscribedFromOtherStores || product.isReadyForDownUpGradeFromOtherStore

        override fun isPtv() = true
    }

    data class Interactive(
        override val product: Product.Interactive,
        override val isLoggedIn: Boolean,
    ) : ProductBundle<Product.Interactive>() {

        override fun isOriginalPriceInvisible() =
            product.isScheduledSale || product.isSubscribedFromOtherStores || product.isReadyForDownUpGradeFromOtherStore || product.isNotSupportedCountry

        override fun isDiscountRateInvisible() =
            product.isSubscribedFromOtherStores || product.isScheduledSale || product.isReadyForDownUpGradeFromOtherStore

        override fun isPtv() = false
    }

    /**
     * Example: an original of 10,000,000 micros and a sale of 7,500,000 give 25. Equal prices give
     * 0 and a higher sale price gives a negative number, and both become null.
     */
    fun checkDiscountRate() = if (isDiscountRateInvisible()) {
        null
    } else getDiscountRate()?.let { (1 until 101).takeIf { range -> it in range }?.let { _ -> it } }

    /**
     * Discount percentage between the original and sale Google prices, or null when not computable.
     */
    private fun getDiscountRate(): Int? {
        product.saleDetail ?: return null
        product.originalDetail ?: return null
        // Only Google details carry micros here; any other detail type on either side yields null.
        if (product.saleDetail is ProductDetail.Google) {
            val saleAmount = (product.saleDetail as ProductDetail.Google).priceAmountMicros
            if (product.originalDetail is ProductDetail.Google) {
                val originalAmount = (product.originalDetail as ProductDetail.Google).priceAmountMicros
                val diff = originalAmount - saleAmount
                // The division is done in Float and toInt truncates toward zero. A zero original
                // amount yields Infinity or NaN, which convert to Int.MAX_VALUE or 0, and
                // checkDiscountRate then rejects them.
                return ((diff / originalAmount.toFloat()) * 100).toInt()
            }
        }
        return null
    }
}
