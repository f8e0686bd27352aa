package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The membership server. A guest is known by the rg token the server hands out with its first
 * answer; an account by the bearer token in the headers.
 */
interface MembershipApiService {
    /** [receipts] is a market's IAPReceipts, written as its own subclass. */
    @POST("v1/receipts/{market}")
    suspend fun postReceipts(
        @HeaderMap headers: Map<String, String>,
        @Path("market") market: String,
        @Query("rg_token") rgToken: String?,
        @Body receipts: Any
    ): OwnedItemsResponse

    @GET("v1/owned-items")
    suspend fun getOwnedItems(
        @HeaderMap headers: Map<String, String>,
        @Query("rg_token") rgToken: String?
    ): OwnedItemsResponse

    /** [request] is a market's DeleteOwnedItemsRequest, written as its own subclass. */
    @HTTP(method = "DELETE", path = "v1/owned-items/{market}", hasBody = true)
    suspend fun deleteOwnedItems(
        @HeaderMap headers: Map<String, String>,
        @Path("market") market: String,
        @Body request: Any
    ): OwnedItemsResponse
}

/** The owned items of a guest or account; they may be used offline until [offlineExpiresAt] (epoch seconds). */
data class OwnedItemsResponse(
    @SerializedName("rg_token") val rgToken: String?,
    @SerializedName("owned_items") val ownedItems: List<OwnedItem>?,
    @SerializedName("offline_expires_at") val offlineExpiresAt: Long
)
