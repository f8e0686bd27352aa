package kr.co.sysavan.pinkfongid.membership.ui

/** A screen that can show the hidden debug view. */
interface HiddenViewAccessible {
    fun showHiddenView()
}
