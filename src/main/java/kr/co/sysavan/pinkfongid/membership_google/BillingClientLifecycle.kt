/*
 * Wraps the Play Billing client in a process-wide singleton that follows the application's process
 * lifecycle. It connects on create, reconnects on start or after a disconnect, and ends the
 * connection on destroy. After setup succeeds, it queries in-app and subscription purchases and
 * acknowledges the eligible ones on a background scope. Purchase updates are acknowledged the same
 * way and then pushed into an unbounded channel, which launchBillingFlow waits on. billingClient
 * is set only in onCreate, so the other methods depend on the process observer having run first.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Activity
import android.app.Application

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSLogger

/**
 * One object is the lifecycle observer, the purchase-update listener and the connection listener,
 * so it owns the BillingClient and gets all of its callbacks.
 */
class BillingClientLifecycle private constructor(private val app: Application) :
	DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
	companion object {
		@Volatile
		private var INSTANCE: BillingClientLifecycle? = null

		/**
		 * Double-checked locking: the second null check inside synchronized stops two racing
		 * callers from each building an instance and registering an observer.
		 */
		fun getInstance(app: Application): BillingClientLifecycle =
			INSTANCE ?: synchronized(this) {
				INSTANCE ?: BillingClientLifecycle(app).also {
					INSTANCE = it

					// Registering the observer delivers onCreate, which builds billingClient.
					// Until then the lateinit field is unset.
					ProcessLifecycleOwner.get().lifecycle.addObserver(it)
				}
			}
	}

	lateinit var billingClient: BillingClient
	/**
	 * SupervisorJob keeps one failed query or acknowledge job from cancelling the others.
	 * onDestroy cancels the scope for good.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

	override fun onCreate(owner: LifecycleOwner) {
		billingClient = BillingClient.newBuilder(app.applicationContext)
			.setListener(this)
			.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
			.build()

		connectToPlayBillingService()
	}

	override fun onStart(owner: LifecycleOwner) {
		// Only a DISCONNECTED client is restarted, so startConnection is not called while a
		// connection is already in progress or open.
		if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
			connectToPlayBillingService()
		}
	}

	override fun onDestroy(owner: LifecycleOwner) {
		scope.cancel()
		if (billingClient.isReady) {
			billingClient.endConnection()
		}
	}

	/**
	 * Reconnect delay shared by onBillingServiceDisconnected and reset on a successful setup.
	 */
	private var retryConnectMillis = 1_000L

	override fun onBillingSetupFinished(billingResult: BillingResult) {
		val responseCode = billingResult.responseCode
		val debugMessage = billingResult.debugMessage
		runCatching {
			SSLogger.getLogger("Membership").debug("onBillingSetupFinished: $responseCode $debugMessage")
		}

		if (responseCode == BillingClient.BillingResponseCode.OK) {
			retryConnectMillis = 1_000L
			scope.launch {
				// Picks up purchases that finished while there was no connection, such as
				// completed pending purchases, so they get acknowledged.
				queryPurchasesAndAcknowledge()
			}
		}
	}

	override fun onBillingServiceDisconnected() {
		runCatching {
			SSLogger.getLogger("Membership").debug("onBillingServiceDisconnected")
		}

		// Runs on Main, so the foreground check and the backoff update happen on one thread.
		scope.launch(Dispatchers.Main) {
			delay(retryConnectMillis)

			// In the background, no reconnect is tried and the delay is not doubled. onStart
			// reconnects later.
			if (!SSActivityLifeCycle.isOnForeground()) return@launch

			// Exponential backoff, capped at 32 seconds
			retryConnectMillis = min(32_000L, retryConnectMillis * 2L)

			// Example: the first disconnect waits 1 s and sets the delay to 2 s. The next one
			// waits 2 s and sets it to 4 s, and the delay reaches the 32 s cap after five
			// doublings.
			connectToPlayBillingService()
		}
	}

	/**
	 * Returns true when a connection attempt was started and false when the client was already
	 * ready.
	 */
	private fun connectToPlayBillingService(): Boolean {
		runCatching {
			SSLogger.getLogger("Membership").debug("connectToPlayBillingService")
		}

		if (!billingClient.isReady) {
			billingClient.startConnection(this)
			return true
		}
		return false
	}

	/**
	 * Checks BillingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS);
	 * reconnects when the service is disconnected.
	 */
	private fun isSubscriptionSupported(): Boolean {
		val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
		var succeeded = false
		when (billingResult.responseCode) {
			// A disconnected service counts as supported when a reconnect was started, so
			// queryPurchases still goes on to query subscriptions.
			BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> succeeded = connectToPlayBillingService()
			BillingClient.BillingResponseCode.OK ->
				succeeded = true

			else -> runCatching {
				SSLogger.getLogger("Membership").debug("isSubscriptionSupported( } detail: ${billingResult.debugMessage}")
			}
		}
		return succeeded
	}

	suspend fun queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
		runCatching {
			SSLogger.getLogger("Membership").debug("queryProductDetails")
		}

		return billingClient.queryProductDetails(params)
	}

	/**
	 * Returns null when the client is not ready or no query returned OK. Otherwise it returns a
	 * map keyed by product type, even if every list in it is empty.
	 */
	suspend fun queryPurchasesAndAcknowledge(): Map<String, PurchasesResult>? {
		if (billingClient.isReady) {
			val purchasesMap = queryPurchases()
			if (purchasesMap.isEmpty()) {
				return null
			}

			val purchaseList = mutableListOf<Purchase>()
			purchasesMap.values.forEach { purchasesResult ->
				purchaseList.addAll(purchasesResult.purchasesList)
			}

			if (purchaseList.isEmpty()) {
				runCatching {
					SSLogger.getLogger("Membership").debug("queryPurchases: null purchase list")
				}
			}

			// Acknowledgement runs in its own job, so the map is returned before it finishes.
			acknowledgePurchaseAsync(purchaseList)

			return purchasesMap
		}

		return null
	}

	/**
	 * A product type is put in the map only when its query returned OK, so a missing key means
	 * that query failed or was skipped.
	 */
	private suspend fun queryPurchases(): HashMap<String, PurchasesResult> {
		val purchasesMap = HashMap<String, PurchasesResult>()
		val params = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP)
			.build()
		val purchasesResult = billingClient.queryPurchasesAsync(params)
		if (purchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			purchasesMap[BillingClient.ProductType.INAPP] = purchasesResult
		}
		if (isSubscriptionSupported()) {
			val subPurchasesResult = billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
					.setProductType(BillingClient.ProductType.SUBS)
					.build()
			)
			if (subPurchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				purchasesMap[BillingClient.ProductType.SUBS] = subPurchasesResult
			}
		}
		runCatching {
			SSLogger.getLogger("Membership").debug("query purchase history $purchasesMap")
		}
		return purchasesMap
	}

	override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
		val responseCode = billingResult.responseCode
		val debugMessage = billingResult.debugMessage
		runCatching {
			SSLogger.getLogger("Membership").debug("onPurchasesUpdated: $responseCode $debugMessage")
		}
		// Only OK updates are acknowledged. Every result, including cancellations and errors, is
		// still sent, so a waiting launchBillingFlow resumes.
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			acknowledgePurchaseAsync(purchases)
		}
		purchaseUpdateChannel.trySend(PurchaseResult(billingResult, purchases))
	}

	private fun acknowledgePurchaseAsync(purchasesList: List<Purchase>?) {
		runCatching {
			SSLogger.getLogger("Membership").debug("acknowledgePurchase: ${purchasesList?.size} purchase(s)")
		}

		if (purchasesList.isNullOrEmpty()) {
			runCatching {
				SSLogger.getLogger("Membership").debug("onPurchasesUpdated: null purchase list")
			}
			return
		}

		// Leaves out pending, unverified and already acknowledged purchases, so repeated queries
		// do not acknowledge a token twice.
		val tokens = purchasesList.filter { purchase ->
			isAvailablePurchase(purchase) && !purchase.isAcknowledged
		}.map { purchase -> purchase.purchaseToken }

		if (tokens.isEmpty()) return

		scope.launch {
			// Tokens are acknowledged one after another in a single job. Each result is only
			// logged.
			for (token in tokens) {
				val params = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(token)
					.build()
				runCatching {
					SSLogger.getLogger("Membership").debug("acknowledge params : ${params.purchaseToken}")
				}

				val result = billingClient.acknowledgePurchase(params)

				runCatching {
					SSLogger.getLogger("Membership").debug("ack result : ${result.responseCode} / ${result.debugMessage}")
				}
			}
		}
	}

	private fun isAvailablePurchase(purchase: Purchase): Boolean {
		return isSignatureValid(purchase) &&
				purchase.purchaseState == Purchase.PurchaseState.PURCHASED
	}

	/**
	 * Only PURCHASED purchases are checked with Security.verifyPurchase against their original
	 * JSON and signature. Any other state counts as invalid.
	 */
	private fun isSignatureValid(purchase: Purchase): Boolean {
		return if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
			Security.verifyPurchase(purchase.originalJson, purchase.signature)
		} else false
	}

	/**
	 * Buffers every update. Each launchBillingFlow call takes the next one in order, so an update
	 * that arrives with no one waiting goes to the next caller.
	 */
	private val purchaseUpdateChannel = Channel<PurchaseResult>(Channel.UNLIMITED)

	suspend fun launchBillingFlow(activity: Activity, params: BillingFlowParams): PurchaseResult {
		runCatching {
			SSLogger.getLogger("Membership").debug("launchBillingFlow start")
		}

		// A client that is not ready is only logged; the flow is launched anyway.
		if (!billingClient.isReady) {
			runCatching {
				SSLogger.getLogger("Membership").debug("launchBillingFlow: BillingClient is not ready")
			}
		}
		val billingResult = billingClient.launchBillingFlow(activity, params)
		runCatching {
			SSLogger.getLogger("Membership").debug(
				"launchBillingFlow: BillingResponse ${billingResult.responseCode} ${billingResult.debugMessage}"
			)
		}

		// Suspends until onPurchasesUpdated sends a result. The immediate launch result is only
		// logged.
		return purchaseUpdateChannel.receive()
	}

	/**
	 * Refreshes purchases, then consumes the first INAPP purchase whose products include the given
	 * id. Returns null when no query succeeded or no purchase matches.
	 */
	suspend fun consumeWith(product: String) : ConsumeResult? {
		queryPurchasesAndAcknowledge()?.let { purchasesResultMap ->
			purchasesResultMap[BillingClient.ProductType.INAPP]?.let { purchasesResult ->
				purchasesResult.purchasesList?.firstOrNull { it.products.contains(product) }?.purchaseToken?.let {
					return consume(it)
				}
			}
		}

		return null
	}

	suspend fun consume(purchaseToken: String): ConsumeResult {
		val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
		return billingClient.consumePurchase(consumeParams)
	}
}
