package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

/** The product page, from the server or the cache. */
interface ProductRepository {
    var isPreLiveMode: Boolean
    fun clearCache()
    suspend fun fetchPage(request: ProductRequest, isLoggedIn: Boolean): Result<ProductPage>
}
