/*
 * Fetches the interactive product page for a request by passing its fields straight to the API,
 * with the access token turned into headers and the rg token sent as a query value.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote

internal class InteractiveProductRemoteImpl(private val apiService: ProductApiService) : ProductRemote {
    override suspend fun fetchPage(request: ProductRequest) = with(request) {
        apiService.getInteractivePage(
            Headers(token.accessToken).headerMap, applicationId, market, lang, preLiveStatus, token.rgToken
        )
    }
}
