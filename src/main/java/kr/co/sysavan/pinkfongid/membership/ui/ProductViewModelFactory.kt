/*
 * Builds the product ViewModel for whichever product server the MembershipManager config names,
 * Interactive or Pinkfongtv, each with its own ProductViewModelImpl. The shared case handler is
 * cast to the handler type for that server's products. Any other server setting throws
 * IllegalArgumentException.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl

class ProductViewModelFactory(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<*>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted and the result is cast to T unchecked, so the returned type
        // depends only on the config.
        return when (MembershipManager.config.productServer) {
            is Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl(
                useCase,
                caseHandler as ProductCaseHandler<Product.Interactive>
            ) as T
            is Config.Server.Pinkfongtv -> ProductViewModelImpl(
                useCase,
                caseHandler as ProductCaseHandler<Product.Ptv>
            ) as T
            else -> {
                throw IllegalArgumentException()
            }
        }
    }
}
