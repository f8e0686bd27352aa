/*
 * Decides whether a PTV product may be bought and answers with Possible, Warning, Impossible
 * carrying a status value, or Error. check first screens the product's own flags and requires
 * inApp. It then chooses one of three case objects by what the products list holds: a total
 * subscription first, then a PTV subscription, else neither. Each case branches on whether the
 * product is a PTV or a total subscription. It then branches on login state and on whether the
 * current or another id holds the subscription. The case objects keep no state and are created
 * once per handler.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPid
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPid
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubs
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Answer

class ProductCaseHandlerImpl : ProductCaseHandler<Ptv> {
    private val ownedTotalSubsCase = OwnedTotalSubsCase()
    private val ownedPtvSubsCase = OwnedPtvSubsCase()
    private val absentSubsCase = AbsentSubsCase()
    /**
     * The order matters. A list that holds both subscription kinds goes to OwnedTotalSubsCase.
     * Example: logged in, total subscription only under another id, PTV product: the result is
     * Impossible(SubscribedTotalSubsByOtherPid).
     */
    override fun check(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
        // A non-null screening answer wins, even when inApp is null.
        handleUnnecessaryCheckState(bundle.product)?.let { return it }
        if (bundle.product.inApp == null) {
            return Answer.Error
        }
        if (products.hasTotalSubs()) return ownedTotalSubsCase.check(bundle, products)
        if (products.hasPtvSubs()) return ownedPtvSubsCase.check(bundle, products)
        return absentSubsCase.check(bundle)
    }

    /**
     * Returns null when no flag is set, so check carries on. The Warning group is tested first, so
     * a product that is both multi-subscribe and scheduled sale gets Warning. In either group, a
     * null purchaseStatus gives Error. The Boolean or is not short-circuit, so every flag is read.
     */
    private fun handleUnnecessaryCheckState(product: Ptv): Answer? {
        if (product.isDifferentMarket or product.isMultiSubscribe) {
            return product.purchaseStatus
                ?.let { Answer.Warning(it) }
                ?: return Answer.Error
        }
        if (product.isScheduledSale or product.isReadyForDownUpGrade or product.isReadyForDownUpGradeFromOtherStore or product.isSubscribedFromOtherStores or product.isNotSupportedCountry
        ) {
            return product.purchaseStatus
                ?.let { Answer.Impossible(it) }
                ?: return Answer.Error
        }
        return null
    }

    // 토탈 구독이 있는 상태
    private class OwnedTotalSubsCase {
        fun check(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            // A product that is neither a PTV nor a total subscription gives Error.
            if (bundle.product.isPtvSubs) return handlePtvSubs(bundle, products)
            return if (bundle.product.isTotalSubs) handleTotalSubs(bundle, products) else Answer.Error
        }

        /**
         * When logged out, the held total subscription blocks the purchase with a login-required
         * status, whatever the bindings are.
         */
        private fun handlePtvSubs(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return when (bundle.isLoggedIn) {
                true -> handlePtvSubsWithLoggedIn(bundle, products)
                else -> Answer.Impossible(SubscribedTotalSubsByOtherPidAndRequireLogin.value)
            }
        }

        /**
         * With the total subscription on the current id, a PTV product bound to this id is already
         * subscribed and one bound to another id needs login. Otherwise the purchase is allowed
         * with a Warning. If neither id holds the total subscription, the result is Error.
         */
        private fun handlePtvSubsWithLoggedIn(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return if (products.hasTotalSubsInCurrentId()) {
                if (bundle.product.isBindingPtvSubsByCurrentId) {
                    Answer.Impossible(AlreadySubsSubscribed.value)
                } else if (bundle.product.isBindingPtvSubsByOtherId) {
                    Answer.Impossible(SubscribedPtvSubsByOtherPidAndRequireLogin.value)
                } else {
                    Answer.Warning(SubscribedTotalSubsByCurrentPidButCanPurchase.value)
                }
            } else if (products.hasTotalSubsInOtherId()) {
                Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
            } else {
                Answer.Error
            }
        }

        private fun handleTotalSubs(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return when (bundle.isLoggedIn) {
                true -> handleTotalSubsWithLoggedIn(bundle, products)
                else -> Answer.Impossible(
                    SubscribedTotalSubsByOtherPidAndRequireLogin.value
                )
            }
        }

        /**
         * An already subscribed product is reported as owned by this id or by another. Otherwise
         * buying is Possible only when the current id holds the total subscription.
         */
        private fun handleTotalSubsWithLoggedIn(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            if (bundle.product.isSubscribed) {
                return if (bundle.product.isBindingCurrentId) {
                    Answer.Impossible(AlreadySubsSubscribed.value)
                } else {
                    Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
                }
            }
            return if (products.hasTotalSubsInCurrentId()) {
                Answer.Possible
            } else {
                Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
            }
        }
    }

    // PTV 구독이 있는 상태
    private inner class OwnedPtvSubsCase {
        /**
         * Reached only when the list has a PTV subscription and no total subscription.
         */
        fun check(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            if (bundle.product.isPtvSubs) return handlePtvSubs(bundle, products)
            return if (bundle.product.isTotalSubs) {
                handleTotalSubs(bundle, products)
            } else Answer.Error
        }

        private fun handlePtvSubs(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return when (bundle.isLoggedIn) {
                true -> handlePtvSubsWithLoggedIn(bundle, products)
                else -> handlePtvSubsWithLoggedOut(bundle, products)
            }
        }

        /**
         * The other-id check comes first. Example: the list holds PTV subscriptions under both
         * ids: the result is Impossible(SubscribedPtvSubsByOtherPid).
         */
        private fun handlePtvSubsWithLoggedIn(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return if (products.hasPtvSubsInOtherId()) {
                Answer.Impossible(SubscribedPtvSubsByOtherPid.value)
            } else if (products.hasPtvSubsInCurrentId()) {
                if (bundle.product.isSubscribed) {
                    Answer.Impossible(AlreadySubsSubscribed.value)
                } else {
                    Answer.Possible
                }
            } else {
                Answer.Error
            }

        }

        /**
         * When logged out, a subscribed product bound to the current id counts as already
         * subscribed. Any other subscribed product, or a PTV subscription held by another id,
         * needs login. Otherwise the purchase is Possible.
         */
        private fun handlePtvSubsWithLoggedOut(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return if (bundle.product.isSubscribed) {
                if (bundle.product.isBindingPtvSubsByCurrentId) {
                    Answer.Impossible(AlreadySubsSubscribed.value)
                } else {
                    Answer.Impossible(SubscribedPtvSubsByOtherPidAndRequireLogin.value)
                }
            } else if (products.hasPtvSubsInOtherId()) {
                Answer.Impossible(SubscribedPtvSubsByOtherPidAndRequireLogin.value)
            } else {
                Answer.Possible
            }

        }


        /**
         * When logged out, a subscribed total product is blocked pending login. An unsubscribed
         * one gets a Warning that login is required.
         */
        private fun handleTotalSubs(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            return when (bundle.isLoggedIn) {
                true -> handleTotalSubsWithLoggedIn(bundle, products)
                else -> {
                    if (bundle.product.isSubscribed) {
                        Answer.Impossible(SubscribedTotalSubsByOtherPidAndRequireLogin.value)
                    } else {
                        Answer.Warning(RequireLoginWhenPurchaseTotalSubs.value)
                    }
                }
            }
        }

        /**
         * For an unsubscribed total product, a PTV subscription on another id blocks the purchase.
         * One on the current id allows it. Neither gives Error.
         */
        private fun handleTotalSubsWithLoggedIn(bundle: ProductBundle<Ptv>, products: List<Ptv>): Answer {
            if (bundle.product.isSubscribed) {
                return if (bundle.product.isBindingCurrentId) {
                    Answer.Impossible(AlreadySubsSubscribed.value)
                } else {
                    Answer.Impossible(SubscribedTotalSubsByOtherPid.value)
                }
            }
            return if (products.hasPtvSubsInOtherId()) {
                Answer.Impossible(SubscribedPtvSubsByOtherPid.value)
            } else if (products.hasPtvSubsInCurrentId()) {
                Answer.Possible
            } else {
                Answer.Error
            }

        }
    }

    // 토탈 구독, PTV 구독 모두 없는 상태
    private inner class AbsentSubsCase {
        /**
         * A PTV product is Possible even when logged out. A total product needs login, otherwise
         * it gets a Warning. Any other product gives Error.
         */
        fun check(bundle: ProductBundle<Ptv>): Answer {
            return if (bundle.product.isPtvSubs) {
                Answer.Possible
            } else if (bundle.product.isTotalSubs) {
                if (bundle.isLoggedIn) {
                    Answer.Possible
                } else {
                    Answer.Warning(RequireLoginWhenPurchaseTotalSubs.value)
                }
            } else {
                Answer.Error
            }
        }
    }
}
