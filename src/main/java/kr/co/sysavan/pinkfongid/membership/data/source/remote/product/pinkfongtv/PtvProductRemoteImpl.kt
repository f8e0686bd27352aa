/*
 * Fetches the Ptv product page for a request, building headers from its access token and passing
 * the app id, market, language, pre-live status and rg token as query values.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote

internal class PtvProductRemoteImpl(private val apiService: ProductApiService) : ProductRemote {
    override suspend fun fetchPage(request: ProductRequest) = with(request) {
        apiService.getPtvPage(
            Headers(token.accessToken).headerMap, applicationId, market, lang, preLiveStatus, token.rgToken
        )
    }
}
