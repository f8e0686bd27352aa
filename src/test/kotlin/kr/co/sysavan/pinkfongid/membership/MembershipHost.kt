package kr.co.sysavan.pinkfongid.membership

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.util.UUID
import kr.co.sysavan.pinkfongid.PinkfongIDHost
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.setMetaData
import org.junit.After
import org.junit.Before
import stubs.servers.MembershipServer

/**
 * The game with the membership SDK set up as the game sets it up (Google Play, the Interactive
 * product server), against the sign-in, membership and billing stand-ins.
 */
abstract class MembershipHost : PinkfongIDHost() {
    companion object {
        // MembershipManager keeps its first init for the JVM, so the tests of a class share the server.
        val membershipServer by lazy { MembershipServer() }
    }

    protected open val productServer: Config.Server = Config.Server.Interactive(true)

    override fun configure() {
        setMetaData("pid.base_url", server.url)
        for (name in listOf("membership", "interactive", "pinkfongtv")) {
            setMetaData("membership.${name}_url", "${membershipServer.url}/$name/")
        }
    }

    @Before
    open fun initMembership() {
        MembershipManager.init(host.get(), Config.newBuilder().setMarket(Config.Market.Google).setServer(productServer).build())
    }

    @After
    fun stopMembership() {
        // The SDK's layers outlive the test's app, and their caches with them.
        (MembershipManager.helper as kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl).run {
            membershipUseCase.clearCache()
            productUseCase.clearCache()
        }
        membershipServer.owners.clear()
        membershipServer.receipts.clear()
        membershipServer.failWith = null
        BillingClient.purchaseFlow = null
        BillingClient.ownedPurchases.clear()
    }

    /** Runs [call] and the main looper until its callback answers, and returns the answer. */
    protected fun <T> answerOf(call: ((T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers += it }
        awaitUntil(message = "the answer") { answers.isNotEmpty() }
        return answers.single()
    }

    /** The user owns [product] in Play, bought earlier (the test pays, not the stand-in). */
    protected fun ownInStore(product: String, type: String) =
        Purchase("{}", "", "token-${UUID.randomUUID()}", listOf(product)).also { BillingClient.ownedPurchases += it to type }

    /** From now on the user pays in each purchase flow. */
    protected fun payInStore() {
        BillingClient.purchaseFlow = { params ->
            val details = params.productDetailsParamsList.single().productDetails!!
            listOf(ownInStore(details.productId, details.productType))
        }
    }

    protected fun sync() = answerOf { callback -> MembershipManager.sync(kr.co.sysavan.pinkfongid.membership.data.param.SyncParams.Builder().setCallback(callback).build()) }
}
