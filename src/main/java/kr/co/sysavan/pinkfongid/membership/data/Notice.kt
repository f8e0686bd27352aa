/*
 * Gson-mapped notice entry whose status defaults to live, with a factory for a one-item fallback
 * list.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.R

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
data class Notice(
  @Expose @SerializedName("id") val id: Int,
  @Expose @SerializedName("title") val title: String,
  @Expose @SerializedName("description") val description: String,
  @Expose @SerializedName("latest_update_date") val latestUpdate: String,
  @Expose @SerializedName("status") val status: String = "live",
  @Expose @SerializedName("seq") val sequence: Int
) {
  companion object {
    /**
     * Builds one notice from string resources with id and sequence 0 and empty date and status, so
     * it does not use the live default.
     */
    fun makeDefault(context: Context) = listOf(
      Notice(
        sequence = 0,
        title = context.getString(R.string.default_notice_title_1_for_interactive),
        description = context.getString(R.string.default_notice_desc_1_for_interactive),
        latestUpdate = "",
        status = "",
        id = 0
      )
    )
  }
}
