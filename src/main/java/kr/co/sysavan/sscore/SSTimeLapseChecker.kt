package kr.co.sysavan.sscore

import android.os.SystemClock

/**
 * Measures the time since a base moment. Without one (the default, or after [resetByZero]) every
 * span counts as elapsed.
 */
class SSTimeLapseChecker(startNow: Boolean = false) {
    private var baseMillis: Long? = if (startNow) SystemClock.elapsedRealtime() else null

    fun isElapsed(seconds: Float): Boolean {
        val base = baseMillis ?: return true
        return SystemClock.elapsedRealtime() - base >= seconds * 1000
    }

    fun getElapsedSeconds(): Long {
        val base = baseMillis ?: return 0
        return (SystemClock.elapsedRealtime() - base) / 1000
    }

    fun resetByNow() {
        baseMillis = SystemClock.elapsedRealtime()
    }

    fun resetByZero() {
        baseMillis = null
    }
}
