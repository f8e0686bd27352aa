/*
 * Declares two Retrofit GETs on the same v1/page path that differ only in the page shape Gson
 * decodes the answer into, so the caller picks the shape by picking the method.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

/** A product server: the page of an app in a market, live or pre-live ("test"). */
interface ProductApiService {
    /**
     * rg_token is nullable, and Retrofit leaves out a query parameter whose value is null, so a
     * request without one omits it.
     */
    @GET("v1/page")
    suspend fun getInteractivePage(
        @HeaderMap headers: Map<String, String>,
        @Query("app_id") applicationId: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
        @Query("status") status: String,
        @Query("rg_token") rgToken: String?
    ): ProductPage.Interactive

    @GET("v1/page")
    suspend fun getPtvPage(
        @HeaderMap headers: Map<String, String>,
        @Query("app_id") applicationId: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
        @Query("status") status: String,
        @Query("rg_token") rgToken: String?
    ): ProductPage.Ptv
}
