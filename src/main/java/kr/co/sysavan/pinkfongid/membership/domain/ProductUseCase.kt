/*
 * Declares the product page operations a page's view model calls: the login and pre-live flags,
 * the cached rg token, loading the page, logging in, buying and syncing. Each suspend load and
 * purchase answers with a Result of ProductPage.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The product page of a server: load, log in, buy, sync. */
interface ProductUseCase {
    fun isLoggedIn(): Boolean
    fun isPreLiveMode(): Boolean
    fun setPreLiveMode(isPreLiveMode: Boolean)
    fun getRgToken(): String?
    fun clearCache()
    suspend fun getPage(): Result<ProductPage>
    suspend fun getPage(accessToken: String?): Result<ProductPage>
    suspend fun <T : Request> login(request: T)
    suspend fun <T : Request> purchase(request: T): Result<ProductPage>
    suspend fun sync(): Result<ProductPage>
}
