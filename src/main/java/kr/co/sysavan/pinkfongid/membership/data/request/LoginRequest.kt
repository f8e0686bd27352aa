package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

/**
 * Pairs an Activity with an integer request code to form a login request.
 */
data class LoginRequest(val activity: Activity, val requestCode: Int) : Request
