/*
 * Builds the membership module's object graph by hand, from storage, caches and remotes up through
 * repositories to the membership and product use cases. Higher providers call lower ones instead
 * of sharing objects, and each provider calls the constructors again, so every call returns new
 * instances. Market.current and MembershipManager.config.productServer pick the implementations,
 * and they are read when each provider runs rather than once. A market or server without an
 * implementation ends in a thrown error, not a default.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.AmazonMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.plusweb.PlusWebMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.domain.amazon.AmazonMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive.InteractiveAmazonProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.GoogleMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.interactive.InteractiveGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv.PtvGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.plusweb.PlusWebMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.plusweb.PlusWebProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepositoryImpl

object Injector {

    /**
     * Wraps the application context rather than the given one, so the storage does not keep a
     * shorter-lived context such as an Activity alive.
     */
    fun provideStorage(context: Context): Storage = PreferenceStorage(context.applicationContext)

    /**
     * MembershipManager.pinkfongId is read on each call, so the remote gets whatever value it
     * holds at that moment.
     */
    fun provideUserRemote(): UserRemote = UserRemoteImpl(MembershipManager.pinkfongId)

    /**
     * Every market's remote gets the same apiService, and only the implementation class changes.
     * Any market other than these three throws IllegalStateException.
     */
    fun provideMembershipRemote(apiService: MembershipApiService): MembershipRemote =
        when (Market.current) {
            Market.GOOGLE_PLAY -> GoogleMembershipRemoteImpl(apiService)
            Market.AMAZON -> AmazonMembershipRemoteImpl(apiService)
            Market.PLUS_WEB -> PlusWebMembershipRemoteImpl(apiService)
            else -> throw IllegalStateException("Market not found when initialize membership remote")
        }

    /**
     * Chosen by product server type, not by market. Any other Config.Server subtype throws
     * IllegalArgumentException with no message.
     */
    fun provideProductRemote(apiService: ProductApiService): ProductRemote = when (MembershipManager.config.productServer) {
        is Config.Server.Pinkfongtv -> PtvProductRemoteImpl(apiService)
        is Config.Server.Interactive -> InteractiveProductRemoteImpl(apiService)
        else -> throw IllegalArgumentException()
    }

    /**
     * Only Google Play and Amazon have a market remote, so this throws for PLUS_WEB. Both use-case
     * providers take their PLUS_WEB branch before reaching it.
     */
    fun provideMarketRemote(): MarketRemote = when (Market.current) {
        Market.GOOGLE_PLAY -> GoogleMarketRemoteImpl(Market.INSTANCE)
        Market.AMAZON -> AmazonMarketRemoteImpl(Market.INSTANCE)
        else -> throw IllegalStateException("Market not found when initialize market remote")
    }

    /**
     * Builds its own storage through provideStorage, so it never shares a Storage instance with a
     * ProductCache.
     */
    fun provideMembershipCache(context: Context): MembershipCache = MembershipCacheImpl(
        provideStorage(context)
    )

    /**
     * The cache also receives the configured product server, read at call time.
     */
    fun provideProductCache(context: Context): ProductCache = ProductCacheImpl(
        provideStorage(context), MembershipManager.config.productServer
    )

    fun provideUserRepository(): UserRepository = UserRepositoryImpl(
        provideUserRemote()
    )

    fun provideMarketRepository(): MarketRepository = MarketRepositoryImpl(
        provideMarketRemote()
    )

    /**
     * Always bound to Api.MEMBERSHIP. A new remote, cache and storage are built on every call, so
     * the membership and product use cases each hold a separate repository.
     */
    fun provideOwnedItemRepository(context: Context): OwnedItemRepository = OwnedItemRepositoryImpl(
        provideMembershipRemote(Api.MEMBERSHIP), provideMembershipCache(context)
    )

    /**
     * Throws through provideProductRemote when the product server is neither Pinkfongtv nor
     * Interactive.
     */
    fun provideProductRepository(context: Context): ProductRepository = ProductRepositoryImpl(
        provideProductRemote(Api.PRODUCT), provideProductCache(context)
    )

    fun provideMembershipUseCase(context: Context): MembershipUseCase = when (Market.current) {
        // The Google Play and Amazon use cases take the same three repositories in the same order.
        Market.GOOGLE_PLAY -> GoogleMembershipUseCaseImpl(
            provideOwnedItemRepository(context),
            provideMarketRepository(),
            provideUserRepository()
        )
        Market.AMAZON -> AmazonMembershipUseCaseImpl(
            provideOwnedItemRepository(context),
            provideMarketRepository(),
            provideUserRepository()
        )
        // PLUS_WEB gets no market repository, which also keeps provideMarketRemote from being
        // called for a market it rejects.
        Market.PLUS_WEB -> PlusWebMembershipUseCaseImpl(
            provideOwnedItemRepository(context),
            provideUserRepository()
        )
        else -> throw IllegalStateException("Market not found when initialize membership usecase")
    }

    /**
     * PLUS_WEB is checked first because it needs neither a product repository nor a market
     * repository. For every other market, the product repository is built before the server and
     * market are examined, and it becomes `this` inside the with block.
     */
    fun provideProductUseCase(context: Context): ProductUseCase = when {
        Market.current == Market.PLUS_WEB -> PlusWebProductUseCaseImpl(
            provideOwnedItemRepository(context),
            provideUserRepository()
        )
        else -> with(provideProductRepository(context)) {
            // These three repositories are built before the unsupported cases are rejected. For
            // example, an AMAZON market with a Pinkfongtv server constructs all of them and then
            // throws NotImplementedError.
            val ownedItemRepository = provideOwnedItemRepository(context)
            val marketRepository = provideMarketRepository()
            val userRepository = provideUserRepository()
            when (MembershipManager.config.productServer) {
                is Config.Server.Pinkfongtv -> when (Market.current) {
                    // `this` is the ProductRepository from the enclosing with block. With the
                    // Pinkfongtv server, only Google Play has a use case.
                    Market.GOOGLE_PLAY -> PtvGoogleProductUseCaseImpl(this, ownedItemRepository, marketRepository, userRepository)
                    else -> throw NotImplementedError()
                }
                is Config.Server.Interactive -> when (Market.current) {
                    Market.GOOGLE_PLAY -> InteractiveGoogleProductUseCaseImpl(this, ownedItemRepository, marketRepository, userRepository)
                    // The Interactive server has use cases for both Google Play and Amazon. Any
                    // other market throws IllegalStateException.
                    Market.AMAZON -> InteractiveAmazonProductUseCaseImpl(this, ownedItemRepository, marketRepository, userRepository)
                    else -> throw IllegalStateException("Market not found when initialize product usecase")
                }
                else -> throw IllegalArgumentException()
            }
        }
    }
}
