/*
 * Models the product page a server sends in two shapes, Ptv and Interactive. They share banner,
 * products and notices through the abstract members, so callers can read those without knowing the
 * shape, and only Interactive adds the introduce and login popups.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The product page of a server. Every field has a default, as the page also round-trips through
 * the cache's JSON.
 */
sealed class ProductPage {
    /**
     * Each shared member is nullable because a field missing from the JSON stays at its default of
     * null.
     */
    abstract val banner: ImageUrl?
    abstract val products: List<Product>?
    abstract val notices: List<Notice>?

    @Keep
    data class Ptv(
        @Expose @SerializedName("banner") override val banner: ImageUrl? = null,
        @Expose @SerializedName("products") override val products: List<Product.Ptv>? = null,
        @Expose @SerializedName("notices") override val notices: List<Notice>? = null,
    ) : ProductPage()

    @Keep
    data class Interactive(
        @Expose @SerializedName("banner") override val banner: ImageUrl? = null,
        @Expose @SerializedName("products") override val products: List<Product.Interactive>? = null,
        @Expose @SerializedName("notices") override val notices: List<Notice>? = null,
        @Expose @SerializedName("introduce_popups") val introducePopups: List<ImageUrl>? = null,
        @Expose @SerializedName("login_popups") val loginPopups: LoginPromptImageHeader? = null,
    ) : ProductPage()
}
