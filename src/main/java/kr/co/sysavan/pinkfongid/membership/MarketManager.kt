package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams

/**
 * A store's purchases. Each call answers through its params' callback exactly once. A store's
 * class has a public (Context) constructor; its [AppStore] names it.
 */
interface MarketManager {
    fun restoreInappPurchases(params: RestoreParams)
    fun purchaseInapp(params: MarketPurchaseParams)
    fun getProductDetails(params: ProductDetailParams)
    fun consume(params: ConsumeParams)
}

/** A store in the build, found by name ([Market][kr.co.sysavan.pinkfongid.membership.data.Market]). */
interface AppStore {
    val appStoreClass: Class<*>
}
