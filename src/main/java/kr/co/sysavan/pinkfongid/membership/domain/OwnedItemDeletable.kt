package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.Result

/** For the hidden debug screen: takes this account's or guest's owned items off the membership server. */
interface OwnedItemDeletable {
    suspend fun deleteOwnedItems(): Result<*>

    /** Google can also consume a bought item in the store first, so that it can be bought again. */
    interface Google : OwnedItemDeletable {
        suspend fun deleteOwnedItemsWithConsume(product: String): Result<*>
    }
}
