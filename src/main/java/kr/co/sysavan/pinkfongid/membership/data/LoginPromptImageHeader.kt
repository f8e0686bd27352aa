/*
 * Banner whose two nullable image fields Gson reads from the login prompt buy image and login
 * prompt image keys.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class LoginPromptImageHeader(
  @Expose @SerializedName("login_prompt_buy_image") val buyImageUrl: ImageUrl?,
  @Expose @SerializedName("login_prompt_image") val loginImageUrl: ImageUrl?
) : Banner
