/*
 * Measures foreground time (TTS) and writes automatic start logs from lifecycle callbacks. onStart
 * logs NRU and start-app events when they are enabled, cancels any pending TTS send and restarts
 * the timer. onStop and the app-exit pre-handler add the elapsed time to a running sum in
 * SSWebLog.prefs. After a normal stop, AutoLogTTSWorker sends the sum after a ten-minute delay, so
 * returning within that window cancels the send and the sum keeps growing. On app exit the sum is
 * sent immediately. ttsStartTime is in-memory state shared by these callbacks.
 */
package kr.co.sysavan.ssweblog

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.SSCore

object AutoLogManager : DefaultLifecycleObserver {
    /**
     * 600 seconds. It is the worker's initial delay and also the age after which onStart discards
     * a leftover sum.
     */
    private val TTS_DELAYED_SECONDS = TimeUnit.MINUTES.toSeconds(10)

    /**
     * Registered the first time this object is used. The handler's argument becomes selfInitiated,
     * so an exit sends the sum directly instead of scheduling work.
     */
    init {
        // 프로세스 죽이기 전에 작업 예약을 처리해서 TTS 처리
        SSCore.addExitAppPreHandler {
            onStopOrAppExit(it)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
        if (SSWebLog.autoLogNRUEnabled) {
            SSWebLog.logNRU()
        }

        if (SSWebLog.autoLogStartAppEnabled) {
            SSWebLog.logStartApp()
        }

        if (SSWebLog.autoLogTTSEnabled) {
            AutoLogTTSWorker.cancelAll()

            ttsStartTime = System.currentTimeMillis()

            // 이전 TTS 기록이 남아 있는 동안 예약된 전송이 없다면 클리어한다. (비정상 종료시 남아있을 수 있다)
            val lastTime = SSWebLog.prefs.getLong(TTS_LAST_TIME, 0)
            // Example: if the last stop was 11 minutes ago, 660,000 ms exceeds 600,000 ms, so the
            // stale sum is cleared. Within 10 minutes the sum is kept and added to, since its
            // pending send was just cancelled. A lastTime of 0 always clears.
            val duration = System.currentTimeMillis() - lastTime
            if (duration > TimeUnit.SECONDS.toMillis(TTS_DELAYED_SECONDS)) {
                clearTTSProps()
            }
        }
    }

    // START에서 이벤트를 잡지 않고 STOP 에서 실제로 전송하는 형태
    override fun onStop(owner: LifecycleOwner) {
        onStopOrAppExit(selfInitiated = false)
    }

    private fun onStopOrAppExit(selfInitiated: Boolean) {
        if (SSWebLog.autoLogTTSEnabled) {
            val ttsEndTime = System.currentTimeMillis()
            // Adds the time since the last start or stop. ttsStartTime is then reset so that a
            // later exit-handler call does not count the same span twice.
            val sum = SSWebLog.prefs.getLong(TTS_SUM, 0) + (ttsEndTime - ttsStartTime)
            ttsStartTime = ttsEndTime
            // Sums of one second or less are neither stored nor sent. For example, a 0.8 s visit
            // with an empty sum leaves prefs untouched.
            if (sum > 1000) {
                val edit = SSWebLog.prefs.edit()
                edit.putLong(TTS_LAST_TIME, ttsEndTime)
                edit.putLong(TTS_SUM, sum)
                edit.apply()

                if (selfInitiated)
                    sendTTSLog()
                else
                    AutoLogTTSWorker.reserveWork { request ->
                        request.setInitialDelay(TTS_DELAYED_SECONDS, TimeUnit.SECONDS)
                    }
            }
        }
    }

    /**
     * Called by the worker and on app exit. Reports whole seconds, so 2,999 ms becomes 2, then
     * resets the stored sum and timestamp in every case, including when the sum is 0.
     */
    internal fun sendTTSLog() {
        val sum = SSWebLog.prefs.getLong(TTS_SUM, 0)
        if (sum > 0) {
            val sec = sum / 1000
            SSWebLog._logTTS(sec)
        }
        clearTTSProps()
    }

    private fun clearTTSProps() {
        val edit = SSWebLog.prefs.edit()
        edit.putLong(TTS_LAST_TIME, 0)
        edit.putLong(TTS_SUM, 0)
        edit.apply()
    }

    private const val TTS_LAST_TIME = "tts_last_time"
    private const val TTS_SUM = "tts_sum"

    private var ttsStartTime: Long = 0L
}
