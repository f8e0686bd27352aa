package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An image of the product page, as the server sends it. */
@Keep
data class ImageUrl(
    @Expose @SerializedName("image_id") val imageId: String = "",
    @Expose @SerializedName("medium") val medium: String? = null,
)
