/*
 * Tracks whether the device has a usable internet connection and publishes it as a StateFlow.
 * initialize() sets the value from the current default network and adds a process lifecycle
 * observer. While the process is started, a default-network callback (or a connectivity broadcast
 * receiver on the older path) recomputes the state. Each update goes through pendingSingleActor
 * with a 0 ms delay for a connection and a 1000 ms delay for a loss. isNetworkConnected() and
 * isMeteredNetwork() read the flow value, so they reflect only updates received while the process
 * was started. SSShared.initialize must run first, since connManager reads SSShared.appctx.
 */
package kr.co.sysavan.sscore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.net.ConnectivityManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

object SSNetworkState {
    ///
    /// NetworkState Confirm을 위한 Thread Executor
    /// 한번의 Network 변경시 여러개의 Signal이 오는데,
    /// 적절히 Throttle되도록 SSPendingSingleActor를 사용
    ///
    private val pendingSingleActor = SSPendingSingleActor(CoroutineScope(Dispatchers.IO))

    /**
     * Returns false until initialize() has set the flow. After that it returns the last applied
     * value, which can trail a lost connection by the 1000 ms delay.
     */
    @JvmStatic
    fun isNetworkConnected(): Boolean {
        // API 24 미만에서는 현재 연결 상태를 직접 판단한다.
        if (!osSince24)
            return isNetworkConnectedUnder24()
        // 네트워크 콜백을 통해 갱신된 값을 사용.
        return networkConnectedFlow.value
    }

    private fun isNetworkConnectedUnder24() = connManager.activeNetworkInfo?.isConnectedOrConnecting == true

    /**
     * Returns false whenever there is no connection, so a disconnected device is never reported as
     * metered.
     */
    @JvmStatic
    fun isMeteredNetwork(): Boolean {
        // isActiveNetworkMetered()는 네트워크가 연결된 상태에서만 동작정상이고,
        // 해당 상태에서 호출되어야 함!
        return isNetworkConnected() && ConnectivityManagerCompat.isActiveNetworkMetered(connManager)
    }


    /**
     * Registered as the default-network callback, so every event concerns the network the system
     * currently uses by default. activeNetwork holds the last network reported available, and each
     * event recomputes connectivity from it.
     */
    private class NetworkConnectedChecker : ConnectivityManager.NetworkCallback() {
        private var activeNetwork: Network? = null

        override fun onAvailable(network: Network) {
            logger.verbose("onAvailable $network")
            activeNetwork = network
            updateNetworkConnectedState()
        }

        override fun onLost(network: Network) {
            logger.verbose("onLost : $network")
            // Clears only when the lost network is the tracked one, so a late onLost for a
            // previous network after a switch does not mark the new one as lost.
            if (activeNetwork == network)
                activeNetwork = null
            updateNetworkConnectedState()
        }

        override fun onUnavailable() {
            logger.verbose("onUnavailable")
            activeNetwork = null
            updateNetworkConnectedState()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // For the tracked network, the capabilities passed in are used directly. For any other
            // network, the tracked one is queried again from ConnectivityManager.
            if (activeNetwork == network)
                updateNetworkConnectedState(networkCapabilities)
            else
                updateNetworkConnectedState()
        }

        /**
         * The state is computed immediately, but it is written only when pendingSingleActor runs
         * the block. For example, a loss computes false and is scheduled 1000 ms later, while a
         * reconnection computes true and is scheduled with 0 ms.
         */
        private fun updateNetworkConnectedState(networkCapabilities: NetworkCapabilities? = null) {
            val isConnected = when (networkCapabilities) {
                null -> isNetworkAvailable(activeNetwork)
                else -> isNetworkAvailable(networkCapabilities)
            }
            // 연결이 끊긴 경우에는 지연시켜 반영.
            pendingSingleActor.launch(if (isConnected) 0L else 1000L) {
                _networkConnectedFlow.value = isConnected
            }
        }
    }

    /**
     * Only this object writes the flow: from initialize(), from onCreate, and from the delayed
     * blocks of the callback and the receiver.
     */
    private val _networkConnectedFlow = MutableStateFlow(false)
    val networkConnectedFlow: StateFlow<Boolean> = _networkConnectedFlow.asStateFlow() // MutableStateFlow 대신 StateFlow로 노출시킴.

    /**
     * Added from initialize(). ProcessLifecycleOwner delivers onCreate once, then onStart and
     * onStop as the app enters and leaves the foreground, so network events are tracked only
     * between those two calls.
     */
    private object ProcessLifecycleObserver : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            owner.lifecycleScope.launch {
                // app first-start incheckAndFowardPurchases 동작이
                // NetworkState change-signal을 기다리게되면,
                // 불확실성이 너무 생기므로,
                // 초기값을 정확히 한번만 쉽게 determine할 수 있게 구현.
                if (!osSince24) {
                    _networkConnectedFlow.value = isNetworkConnectedUnder24()
                } else {
                    // 이 부분 사용 주의사항:
                    // < 여러 코드들의 Concurrency를 고려해야 함!!>
                    _networkConnectedFlow.value = isNetworkAvailable(connManager.activeNetwork)
                }
            }
        }

        override fun onStart(owner: LifecycleOwner) {
            if (osSince24) {
                // A new callback is created on every start, so its activeNetwork begins at null.
                // The system then reports the current default network to it through onAvailable.
                networkConnectedChecker = NetworkConnectedChecker()
                connManager.registerDefaultNetworkCallback(networkConnectedChecker)
            } else
                SSShared.appctx.registerReceiver(
                    networkStateBroadcastReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
        }

        override fun onStop(owner: LifecycleOwner) {
            if (osSince24)
                // Relies on a preceding onStart, because networkConnectedChecker is lateinit and
                // unset before the first start.
                connManager.unregisterNetworkCallback(networkConnectedChecker)
            else
                SSShared.appctx.unregisterReceiver(networkStateBroadcastReceiver)
        }
    }

    private val initializeFlag = SSInitializeFlag()
    internal fun initialize() {
        // The value is set synchronously here, so readers have it as soon as initialize() returns,
        // before the onCreate coroutine runs. addObserver must be called on the main thread.
        initializeFlag.initializeOnce {
            if (!osSince24)
                _networkConnectedFlow.value = isNetworkConnectedUnder24()
            else
                _networkConnectedFlow.value = isNetworkAvailable(connManager.activeNetwork)
            ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessLifecycleObserver)
        }
    }

    internal val logger: SSLogger by lazy {
        SSLogger.getLogger {}
    }

    private val connManager: ConnectivityManager by lazy {
        // Throws if SSShared.initialize has not run, because appctx is lateinit. The !! throws a
        // NullPointerException if the service lookup returns null.
        ContextCompat.getSystemService(SSShared.appctx, ConnectivityManager::class.java)!!
    }

    private val osSince24 = true
    private lateinit var networkConnectedChecker: NetworkConnectedChecker
    private val networkStateBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logger.verbose("NetworkBroadcaseReceiver onReceive")
            val isConnected = isNetworkConnectedUnder24()
            // For example, if the connection drops and returns within the 1000 ms delay, the
            // delayed block sees true again and never publishes false.
            pendingSingleActor.launch(if (isConnected) 0L else 1000L) {
                // updateNetworkConnectedState()시, pendingSingle에 들어와서 지연 launch될 동안,
                // 혹시 isConnected() 판단이 변경되면,
                // 현재 call도 취소되도록 구성.
                if (isConnected != isNetworkConnectedUnder24()) {
                    // No need to change,
                    return@launch
                }
                _networkConnectedFlow.value = isConnected
            }
        }
    }

    private fun isNetworkAvailable(network: Network?): Boolean {
        if (network == null) return false
        // A network that has gone away can yield null capabilities, which counts as not available.
        val capabilities = connManager.getNetworkCapabilities(network) ?: return false
        return isNetworkAvailable(capabilities)
    }

    /**
     * Needs INTERNET and VALIDATED. From API 28 it also needs NOT_SUSPENDED, so a suspended network
     * reports false there.
     */
    private fun isNetworkAvailable(networkCapabilities: NetworkCapabilities): Boolean {
        // NetworkCapabilities.NET_CAPABILITY_INTERNET && NetworkCapabilities.NET_CAPABILITY_VALIDATED 없다면 인터넷 없음 ...

        val needCaps = mutableListOf<Int>(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
        )
        // Example: a Wi-Fi network behind a captive portal has INTERNET but not VALIDATED, so it
        // counts as unavailable.
        needCaps += NetworkCapabilities.NET_CAPABILITY_VALIDATED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            needCaps += NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
        }

        // networkCapabilities.hasCapability() > API >= Build.VERSION_CODES.LOLLIPOP 요구
        return needCaps.all { networkCapabilities.hasCapability(it) }
    }
}
