/*
 * Loads the product page from ProductRemote, caches every page it gets, and falls back to the
 * cached page when the load throws. The pre-live flag is kept in the same ProductCache.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import kotlin.coroutines.cancellation.CancellationException
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote

class ProductRepositoryImpl(
    private val productRemote: ProductRemote,
    private val productCache: ProductCache
) : ProductRepository {
    override var isPreLiveMode: Boolean
        get() = productCache.isPreLive()
        set(value) = productCache.setPreLive(value)

    override fun clearCache() = productCache.clear()

    /** When the server cannot be reached, the last page stands in, carrying the state of the failure. */
    override suspend fun fetchPage(request: ProductRequest, isLoggedIn: Boolean): Result<ProductPage> = try {
        productRemote.fetchPage(request).also { productCache.setPage(it) }.let { Result.success(it) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled caller stops rather than getting the cached
        // page.
        throw e
    } catch (e: Exception) {
        val error = Result.asError(e) as Result.Error
        // Example: a load fails with some state while a page is cached, which gives
        // Success(cachedPage, thatState). With nothing cached, the Error itself is returned.
        productCache.getPage()?.let { Result.Success(it, error.error) } ?: error
    }
}
