package kr.co.sysavan.pinkfongid.membership.ui

import android.os.SystemClock

/**
 * Judges a hidden-screen entry attempt: it is let in on the [TAPS]th tap in a row, each within
 * [WINDOW_MILLIS] of the one before.
 */
class FragmentAccessor {
    private var taps = 0
    private var lastTapAt = 0L

    fun attemptAccess(): Boolean {
        val now = SystemClock.uptimeMillis()
        taps = if (taps > 0 && now - lastTapAt <= WINDOW_MILLIS) taps + 1 else 1
        lastTapAt = now
        if (taps < TAPS) return false
        taps = 0
        return true
    }

    private companion object {
        const val TAPS = 7
        const val WINDOW_MILLIS = 1_000L
    }
}
