/*
 * Bridges the callback interface to suspend use cases: each call launches a coroutine in one
 * shared main-thread scope and hands the result to the caller's callback there. Owned items become
 * permissions by flattening their VSKUs and dropping duplicates, while an error passes through
 * unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

/**
 * Runs the use cases in a scope of its own and hands their owned items on as VSKUs, the
 * permissions the game checks.
 */
internal class MembershipHelperImpl(
    internal val membershipUseCase: MembershipUseCase,
    internal val productUseCase: ProductUseCase,
) : MembershipHelper {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override val ownedItemsFromLocal: List<OwnedItem>
        get() = membershipUseCase.getOwnedItemsFromLocal().orEmpty()

    override fun purchase(params: PurchaseParams) {
        scope.launch { params.callback?.invoke(purchaseResult(params).toPermissions()) }
    }

    override fun getPermissions(): List<String> = ownedItemsFromLocal.toPermissions()

    override fun sync(params: SyncParams) {
        scope.launch { params.callback?.invoke(syncResult().toPermissions()) }
    }

    override fun logoutAndSync(callback: (Result<List<OwnedItem>>) -> Unit) {
        scope.launch { callback(logoutAndSyncResult()) }
    }

    /**
     * Cancels the running launches but keeps the scope, so later calls still run. A launch
     * cancelled while suspended never reaches its callback.
     */
    override fun cancelAll() = scope.coroutineContext.cancelChildren()

    /**
     * Example: vskus [a, b], [b] and null give [a, b], keeping the order in which each was first
     * seen.
     */
    private fun List<OwnedItem>.toPermissions() = flatMap { it.vskus.orEmpty() }.distinct()

    private fun Result<List<OwnedItem>>.toPermissions(): Result<List<String>> = when (this) {
        is Result.Success -> Result.Success(data.toPermissions(), state)
        is Result.Error -> this
    }
}
