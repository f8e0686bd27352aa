/*
 * Identifies the owner whose owned items are to be deleted on Google or Amazon. rgToken is
 * nullable and a var, so it can be filled in after construction.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class DeleteOwnedItemsRequest : Request {
    abstract val rgToken: String?
    abstract val ownerId: Long

    data class Google(
            override var rgToken: String?,
            override val ownerId: Long
    ) : DeleteOwnedItemsRequest()

    data class Amazon(
            override var rgToken: String?,
            override val ownerId: Long
    ) : DeleteOwnedItemsRequest()
}
