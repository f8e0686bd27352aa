package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * Decides whether a product of the page can be bought, given the whole list.
 */
interface ProductCaseHandler<T : Product> {
    fun check(bundle: ProductBundle<T>, products: List<T>): Answer

    sealed class Answer {
        /** The purchase can go ahead. */
        object Possible : Answer()

        /** The purchase can go ahead after the user is told of [status]. */
        data class Warning(val status: String) : Answer()

        /** The purchase cannot go ahead, for [status]. */
        data class Impossible(val status: String) : Answer()

        /** The product lacks what the check needs. */
        object Error : Answer()
    }
}
