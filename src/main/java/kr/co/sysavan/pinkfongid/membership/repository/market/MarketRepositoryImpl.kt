/*
 * Passes each store call straight to MarketRemote. Only purchase makes a choice: Google
 * subscription params go to the remote's subscription flow, and all other params, Amazon ones
 * included, go to its in-app flow.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote

class MarketRepositoryImpl(private val marketRemote: MarketRemote) : MarketRepository {
    /** A subscription goes through the store's subscription flow; anything else is an in-app item. */
    override suspend fun purchase(params: PurchaseParams) = when (params) {
        is PurchaseParams.Google.Subs -> marketRemote.purchaseSubs(params)
        else -> marketRemote.purchaseInApp(params)
    }

    /**
     * fetchReceipt is served by the remote's restore.
     */
    override suspend fun fetchReceipt() = marketRemote.restore()

    override suspend fun getProductDetails(detailRequest: Request) = marketRemote.getProductDetails(detailRequest)

    override suspend fun consume(product: String) = marketRemote.consume(product)
}
