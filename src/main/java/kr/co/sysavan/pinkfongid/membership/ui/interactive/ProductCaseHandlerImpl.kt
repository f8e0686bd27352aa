/*
 * Decides whether an interactive product can be bought, returning Possible, Impossible, Warning or
 * Error, where Impossible and Warning carry a status value. check first resolves states that
 * depend only on the product, then requires inApp, then routes on whether any product in the list
 * is a total subscription. One of two nested case objects takes the routed call and branches on
 * product kind (total subscription or nc item), login state, the product's subscribed, owner and
 * binding flags, and which id holds a total subscription. Neither nested object holds state, so
 * each is created once and reused for every call.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus
import kr.co.sysavan.pinkfongid.membership.data.hasNcItemInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler

class ProductCaseHandlerImpl : ProductCaseHandler<Product.Interactive> {

    /**
     * Receives the call when at least one product in the list reports a total subscription;
     * AbsentTotalSubsCase covers the rest.
     */
    private val ownedTotalSubsCase = OwnedTotalSubsCase()
    private val absentTotalSubsCase = AbsentTotalSubsCase()

    override fun check(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
        // Product-only states win over everything else. A different-market product with a
        // purchaseStatus yields Warning even if inApp is null or another id owns a total
        // subscription.
        val answer = handleUnnecessaryCheckState(bundle.product)
        if (answer != null) return answer

        // Runs only after the product-only states have passed, so a missing inApp yields Error
        // only for products that reach the ownership checks.
        if (bundle.product.inApp == null) return ProductCaseHandler.Answer.Error

        // hasTotalSubs looks at the whole list, not just bundle.product, so buying an nc item can
        // still take the owned-total-subscription path.
        return if (products.hasTotalSubs()) {
            ownedTotalSubsCase.check(bundle, products)
        } else {
            absentTotalSubsCase.check(bundle, products)
        }
    }

    // Returns an answer for states decided by the product alone, or null when the full check is needed.
    private fun handleUnnecessaryCheckState(product: Product.Interactive): ProductCaseHandler.Answer? {
        // A different-market product is answered with Warning rather than Impossible. It passes on
        // the product's own status and falls back to Error when that status is null.
        if (product.isDifferentMarket) {
            val purchaseStatus = product.purchaseStatus
            if (purchaseStatus != null) {
                return ProductCaseHandler.Answer.Warning(purchaseStatus)
            }
            return ProductCaseHandler.Answer.Error
        }

        // Kotlin's infix or does not short-circuit, so all five flags are read. If any one is
        // true, the product's own status is returned as Impossible, or Error when that status is
        // null.
        if (product.isScheduledSale or
            product.isReadyForDownUpGrade or
            product.isReadyForDownUpGradeFromOtherStore or
            product.isSubscribedFromOtherStores or
            product.isNotSupportedCountry) {

            val purchaseStatus = product.purchaseStatus
            if (purchaseStatus != null) {
                return ProductCaseHandler.Answer.Impossible(purchaseStatus)
            }

            return ProductCaseHandler.Answer.Error
        }

        // Null tells check to go on to the inApp and ownership checks.
        return null
    }

    private class OwnedTotalSubsCase {

        fun check(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            // isTotalSubs is tested before isNcItem, so a product with both flags set is handled
            // as a subscription. A product with neither flag gives Error.
            return if (bundle.product.isTotalSubs) {
                handleSubs(bundle, products)
            } else if (bundle.product.isNcItem) {
                handleNcItem(bundle, products)
            } else {
                ProductCaseHandler.Answer.Error
            }
        }

        private fun handleSubs(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            // Already subscribed and not-yet-subscribed products take separate paths. Every answer
            // on the subscribed path is Impossible.
            return if (bundle.product.isSubscribed) {
                handleSubscribedSubs(bundle, products)
            } else {
                handleUnSubscribedSubs(bundle, products)
            }
        }

        private fun handleSubscribedSubs(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            // When logged in, a total subscription held by another id is reported ahead of
            // AlreadySubscribed. When logged out, hasOwnerUID chooses between the two
            // login-required statuses.
            return if (bundle.isLoggedIn) {
                if (products.hasTotalSubsInOtherId()) {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                } else {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubscribed.value)
                }
            } else {
                if (bundle.product.hasOwnerUID) {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value)
                } else {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedSubsRequireLogin.value)
                }
            }
        }

        private fun handleUnSubscribedSubs(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                // A total subscription in the current id blocks nothing unless the product is
                // multi-subscribe. In that case the product's own status comes back as Warning, or
                // Error if that status is null; otherwise the answer is Possible.
                if (products.hasTotalSubsInCurrentId()) {
                    if (bundle.product.isMultiSubscribe) {
                        val purchaseStatus = bundle.product.purchaseStatus
                        if (purchaseStatus != null) {
                            ProductCaseHandler.Answer.Warning(purchaseStatus)
                        } else {
                            ProductCaseHandler.Answer.Error
                        }
                    } else ProductCaseHandler.Answer.Possible
                } else {
                    // With no total subscription in the current id, one held by another id makes
                    // the purchase Impossible; with neither, it is Possible.
                    if (products.hasTotalSubsInOtherId()) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                    } else {
                        ProductCaseHandler.Answer.Possible
                    }
                }
            } else {
                // When logged out with an owner UID, a login-required UnPurchasableStatus is
                // returned as a Warning rather than an Impossible, so the purchase is still
                // allowed.
                if (bundle.product.hasOwnerUID) {
                    ProductCaseHandler.Answer.Warning(UnPurchasableStatus.SubscribedSubsRequireLogin.value)
                } else {
                    ProductCaseHandler.Answer.Possible
                }
            }
        }

        private fun handleNcItem(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.product.isSubscribed) {
                handlePurchasedNcItem(bundle, products)
            } else {
                handleNotPurchasedNcItem(bundle, products)
            }
        }

        /**
         * Every answer for an nc item that is already owned is Impossible; only the status varies.
         */
        private fun handlePurchasedNcItem(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                if (products.hasTotalSubsInOtherId()) {
                    // When another id holds a total subscription, a binding to the current id is
                    // reported as AlreadyPurchased and any other case as held by another pid.
                    if (bundle.product.isBindingNcItemByCurrentId) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                    } else {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                    }
                } else {
                    // Without another id's total subscription, the logged-in and logged-out
                    // branches use the same rule: an owner UID means AlreadyPurchased, and no
                    // owner UID means bought from another store.
                    if (bundle.product.hasOwnerUID) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                    } else {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedFromOtherStores.value)
                    }
                }
            } else {
                if (bundle.product.hasOwnerUID) {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                } else {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedFromOtherStores.value)
                }
            }
        }

        private fun handleNotPurchasedNcItem(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                if (bundle.product.isSubscribed) {
                    if (products.hasTotalSubsInOtherId()) {
                        ProductCaseHandler.Answer.Warning(PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value)
                    } else {
                        ProductCaseHandler.Answer.Warning(PurchasableStatus.SubscribedTotalSubsButCanPurchase.value)
                    }
                } else {
                    // Another id's total subscription is checked before the current id's, so when
                    // both exist the other-pid warning is the one returned. Either warning still
                    // allows the purchase.
                    if (products.hasTotalSubsInOtherId()) {
                        ProductCaseHandler.Answer.Warning(PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value)
                    } else if (products.hasTotalSubsInCurrentId()) {
                        ProductCaseHandler.Answer.Warning(PurchasableStatus.SubscribedTotalSubsButCanPurchase.value)
                    } else {
                        ProductCaseHandler.Answer.Possible
                    }
                }
            } else {
                if (bundle.product.isSubscribed) {
                    if (products.hasTotalSubsInOtherId()) {
                        if (bundle.product.hasOwnerUID) {
                            ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                        } else {
                            ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubscribed.value)
                        }
                    } else {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value)
                    }
                } else {
                    // When logged out, any total subscription in the list requires login for the
                    // current pid; otherwise the nc item is Possible.
                    if (products.hasTotalSubs()) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value)
                    } else {
                        ProductCaseHandler.Answer.Possible
                    }
                }
            }
        }
    }

    /**
     * Receives the call when no product in the list reports a total subscription.
     */
    private class AbsentTotalSubsCase {

        fun check(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.product.isTotalSubs) {
                handleSubs(bundle)
            } else if (bundle.product.isNcItem) {
                handleNcItem(bundle, products)
            } else {
                ProductCaseHandler.Answer.Error
            }
        }

        /**
         * When logged out, a subscription is always Possible. When logged in, it is Possible only
         * if the product reports isPurchasable, and is otherwise Impossible with a login-required
         * status.
         */
        private fun handleSubs(bundle: ProductBundle<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                if (bundle.product.isPurchasable) ProductCaseHandler.Answer.Possible
                else ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedSubsRequireLogin.value)
            } else {
                ProductCaseHandler.Answer.Possible
            }
        }

        private fun handleNcItem(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                // When another id holds an nc item, a binding to another id is checked before one
                // to the current id. A product bound to neither id gets a Warning but stays
                // purchasable.
                if (products.hasNcItemInOtherId()) {
                    if (bundle.product.isBindingNcItemByOtherId) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value)
                    } else if (bundle.product.isBindingNcItemByCurrentId) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                    } else {
                        ProductCaseHandler.Answer.Warning(PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value)
                    }
                } else {
                    // Without another id's nc item the order is reversed, so a binding to the
                    // current id is tested first. A product bound to both ids therefore gives
                    // AlreadyPurchased here but an other-pid status above.
                    if (bundle.product.isBindingNcItemByCurrentId) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                    } else if (bundle.product.isBindingNcItemByOtherId) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value)
                    } else {
                        if (products.hasTotalSubsInCurrentId()) {
                            ProductCaseHandler.Answer.Warning(PurchasableStatus.SubscribedTotalSubsButCanPurchase.value)
                        } else {
                            // With no binding and no total subscription in the current id, an
                            // owner UID still blocks the purchase with a login-required status;
                            // without an owner UID the answer is Possible.
                            if (bundle.product.hasOwnerUID) {
                                ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value)
                            } else {
                                ProductCaseHandler.Answer.Possible
                            }
                        }
                    }
                }
            } else {
                // When logged out, only isSubscribed matters: true gives AlreadyPurchased, false
                // gives Possible.
                if (bundle.product.isSubscribed) {
                    ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadyPurchased.value)
                } else {
                    ProductCaseHandler.Answer.Possible
                }
            }
        }
    }
}
