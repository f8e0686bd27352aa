package kr.co.sysavan.pinkfongid

import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select

/**
 * QR 로그인(기기 코드 그랜트)의 수명 주기를 자동 관리하는 고수준 컨트롤러입니다.
 * [run]을 코루틴으로 실행하면 만료 시점마다 새 세션을 자동으로 발급해
 * 사용자가 승인을 마칠 때까지 QR이 항상 유효합니다.
 *
 * [State.Active]에는 QR에 인코딩할 [verificationUriComplete][State.Active.verificationUriComplete]와
 * 초 단위로 갱신되는 [카운트다운][State.Active.remainingSeconds]이 포함되고,
 * [State.Approved]에는 발급된 액세스 토큰이 담깁니다. 종료 사유가 에러인 경우에만
 * [retry] 호출로 같은 루프를 이어갑니다(거절/승인 후에는 run을 다시 실행해 새 세션을 시작).
 */
class PIDQRLoginController {

    /** QR 로그인 화면이 렌더링할 상태. */
    sealed interface State {
        /** 새 QR 세션을 등록하는 중. */
        data object Loading : State

        /**
         * QR 스캔을 기다리는 중.
         *
         * @property verificationUriComplete QR에 인코딩할 스캔 URI 전체.
         * @property userCode 수동 입력 보조용 사용자 코드.
         * @property remainingSeconds 남은 시간(초).
         * @property totalSeconds 전체 유효 시간(초). progress 등 비율 계산용.
         */
        data class Active(
            val verificationUriComplete: String,
            val userCode: String,
            val remainingSeconds: Int,
            val totalSeconds: Int,
        ) : State

        /**
         * 로그인 승인 완료.
         *
         * @property accessToken 발급된 액세스 토큰.
         */
        data class Approved(val accessToken: String?) : State

        /** 사용자가 QR 로그인을 거절. 종료 상태. */
        data object Denied : State

        /**
         * 등록/폴링 에러.
         *
         * @property error 에러 상세. [retry]로 같은 루프를 다시 시작할 수 있습니다.
         */
        data class Error(val error: PinkfongIDError?) : State
    }

    private val _qrLoginState = MutableStateFlow<State>(State.Loading)

    /** 현재 QR 로그인 상태. */
    val state: StateFlow<State> = _qrLoginState.asStateFlow()

    /**
     * CONFLATED makes repeated retry calls collapse into one. A retry sent while no error is
     * pending is kept and consumed by the next error wait.
     */
    private val retrySignal = Channel<Unit>(Channel.CONFLATED)

    /** 에러 상태에서 [run] 루프를 다시 시작. */
    fun retry() {
        // trySend never suspends, so this is safe to call from UI code.
        retrySignal.trySend(Unit)
    }

    /**
     * QR 로그인 루프. 코루틴이 취소될 때까지 loading → active(카운트다운/폴링) → approved/denied
     * 종료 또는 error 대기 → retry 재시작을 반복합니다.
     */
    suspend fun run(): Unit = coroutineScope {
        // 만료 2초 전에 다음 세션을 미리 등록해 두고, 만료 시 곧바로 이어서 사용합니다.
        var prefetched: PinkfongID.QRLoginRegisterResult? = null
        while (true) {
            val registered = prefetched ?: run {
                _qrLoginState.value = State.Loading
                PinkfongID.registerQRLogin()
            }
            // Clears the prefetched session so it is used for only one round.
            prefetched = null
            val info = registered.info
            if (info == null) {
                // 등록 실패 — 에러 상태를 노출하고 retry 신호를 기다린 뒤 다시 등록합니다.
                _qrLoginState.value = State.Error(registered.error)
                // Suspends until retry is called, then registers again.
                retrySignal.receive()
                continue
            }
            _qrLoginState.value = State.Active(
                verificationUriComplete = info.verificationUriComplete,
                userCode = info.userCode,
                remainingSeconds = info.expiresIn,
                totalSeconds = info.expiresIn,
            )

            val prefetchRef = AtomicReference<Deferred<PinkfongID.QRLoginRegisterResult>?>(null)
            val outcome = countdownAndPoll(this, info, prefetchRef)
            when (outcome.status) {
                RoundResult.APPROVED -> {
                    _qrLoginState.value = State.Approved(outcome.accessToken)
                    // Ends run; starting a new session needs another run call.
                    return@coroutineScope
                }
                RoundResult.DENIED -> {
                    _qrLoginState.value = State.Denied
                    return@coroutineScope
                }
                RoundResult.EXPIRED -> {
                    // 미리 등록해 둔 다음 세션을 회수하고, 없거나 실패했으면 지금 등록합니다.
                    prefetched = try {
                        prefetchRef.get()?.await()
                    } catch (_: Throwable) {
                        null
                    } ?: PinkfongID.registerQRLogin()
                    continue
                }
                RoundResult.ERROR -> {
                    _qrLoginState.value = State.Error(outcome.error)
                    retrySignal.receive()
                    continue
                }
            }
        }
    }

    private suspend fun countdownAndPoll(
        runScope: CoroutineScope,
        info: PinkfongID.QRLoginInfo,
        prefetchRef: AtomicReference<Deferred<PinkfongID.QRLoginRegisterResult>?>,
    ): RoundOutcome = coroutineScope {
        val poll = async { PinkfongID.pollQRLogin(info) }
        val tick = async {
            // 남은 시간은 절대 시각 기준으로 매 반복 다시 계산하고, 초 값이 바뀔 때만 상태를 갱신합니다.
            val total = info.expiresIn.toLong()
            val deadlineMillis = System.currentTimeMillis() + total * 1000L
            // -1 matches no real value, so the first pass always publishes.
            var shown = -1
            while (true) {
                // Rounds up, so 1.2 s left shows 2; the value reaches 0 only once the deadline has
                // passed.
                val remaining = ceil((deadlineMillis - System.currentTimeMillis()).coerceAtLeast(0L) / 1000.0).toInt()
                if (remaining != shown) {
                    shown = remaining
                    (_qrLoginState.value as? State.Active)?.let {
                        _qrLoginState.value = it.copy(remainingSeconds = remaining)
                    }
                }
                // The null check limits each round to one prefetch, even though the condition
                // stays true on every later 250 ms tick.
                if (remaining <= PREFETCH_LEAD_SECONDS && prefetchRef.get() == null) {
                    // Started in runScope rather than this round's scope, so the registration can
                    // outlive the round and be awaited by run after the countdown ends.
                    prefetchRef.set(runScope.async { PinkfongID.registerQRLogin() })
                }
                if (remaining <= 0) break
                delay(COUNTDOWN_TICK_MS)
            }
        }
        select {
            poll.onAwait { result ->
                tick.cancel()
                when (result.status) {
                    PinkfongID.QRLoginStatus.APPROVED ->
                        RoundOutcome(RoundResult.APPROVED, accessToken = result.accessToken)
                    PinkfongID.QRLoginStatus.DENIED ->
                        RoundOutcome(RoundResult.DENIED, error = result.error)
                    PinkfongID.QRLoginStatus.ERROR ->
                        RoundOutcome(RoundResult.ERROR, error = result.error)
                    PinkfongID.QRLoginStatus.EXPIRED ->
                        RoundOutcome(RoundResult.EXPIRED)
                }
            }
            tick.onAwait {
                poll.cancel()
                RoundOutcome(RoundResult.EXPIRED)
            }
        }.also { outcome ->
            // 만료가 아니면 미리 등록한 다음 세션은 쓰이지 않으므로 취소합니다.
            if (outcome.status !== RoundResult.EXPIRED) {
                prefetchRef.get()?.cancel()
            }
        }
    }

    private data class RoundOutcome(
        val status: RoundResult,
        val accessToken: String? = null,
        val error: PinkfongIDError? = null,
    )

    private enum class RoundResult { APPROVED, DENIED, EXPIRED, ERROR }

    companion object {
        /** 카운트다운 확인 주기(ms). */
        private const val COUNTDOWN_TICK_MS = 250L

        /** 만료 몇 초 전에 다음 QR 세션을 미리 등록할지. */
        private const val PREFETCH_LEAD_SECONDS = 2
    }
}
