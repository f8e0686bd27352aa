/*
 * Gson-mapped in-app product request carrying the new product id and, optionally, the product and
 * purchase token it replaces; the enums hold each store's product type strings.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class InApp(
  @Expose @SerializedName("inapp_id") val product: String = "",
  @Expose @SerializedName("old_inapp_id") val oldProduct: String? = null,
  @Expose @SerializedName("old_purchase_token") val oldPurchaseToken: String? = null
) {
  @Keep
  enum class GoogleType(val value: String) {
    /**
     * InApp is one-time purchases and Subs is subscriptions.
     */
    InApp("inapp"), Subs("subs")
  }

  @Keep
  enum class AmazonType(val value: String) {
    // 아마존은 1회 구매를 처리/비처리 두 가지 타입으로 구분
    Consumable("consumable"), Entitled("entitled"), Subs("subs")
  }
}
