package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

/** The product server's page for a request. Failures throw, as Retrofit does. */
interface ProductRemote {
    suspend fun fetchPage(request: ProductRequest): ProductPage
}
