/*
 * Obtains the FCM device token and forwards it to the SSPush server, but only when Google Play
 * services is available. initializeSSPushClient asks for a token with no value given.
 * sendFCMTokenToSSPushServer either uses a token passed in or fetches one from Firebase
 * asynchronously. Both paths end in saveTokenAndSend, which stores the token in SSPushPref and
 * then calls registerToSSPushServer. Registration reads the token back from preferences, so the
 * save has to come first.
 */
package kr.co.sysavan.sspush

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

class SSPush_FCM : ISSPushClient {

    companion object {
        private const val PREF_FCM_DEVICETOKEN = "fcm_device_token"

        internal val logger by lazy {
            SSLogger.createFcmLogger()
        }

        private fun checkPlayServices(): Boolean {
            return GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(SSShared.appctx) == ConnectionResult.SUCCESS
        }

        /**
         * Null or empty tokens are dropped without saving or registering. force is true only when
         * setPref reports that the stored value changed, so an unchanged token registers without
         * forcing.
         */
        private fun saveTokenAndSend(fcm: SSPush_FCM, token: String?) {
            if (!token.isNullOrEmpty()) {
                val wasChanged = SSPushPref.setPref(PREF_FCM_DEVICETOKEN, token)
                logger.debug("FCM Token: $token (changed: $wasChanged)")
                fcm.registerToSSPushServer(false, wasChanged)
            }
        }
    }

    override fun initializeSSPushClient(conf: SSPushConfig) {
        if (!checkPlayServices()) {
            logger.warning("Google Play Service not available")
            return
        }

        sendFCMTokenToSSPushServer(null)
    }

    /**
     * FCM 토큰을 SSPush 서버로 보낸다.
     * @param newToken 새로 발급된 토큰이 있다면 제공한다. 그렇지 않으면 null 이면 된다.
     */
    @Synchronized
    internal fun sendFCMTokenToSSPushServer(newToken: String?) {
        // A non-empty token from the caller skips the Firebase lookup. Otherwise the token arrives
        // later in the completion listener, which runs after this synchronized method has already
        // returned.
        if (!newToken.isNullOrEmpty()) {
            saveTokenAndSend(this, newToken)
        } else {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        logger.warning("getInstanceId failed", task.exception)
                        return@addOnCompleteListener
                    }
                    saveTokenAndSend(this, task.result)
                }
        }
    }

    override fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean) {
        if (!checkPlayServices()) {
            return
        }
        // Sends the token last saved by saveTokenAndSend, read from SSPushPref rather than fetched
        // from Firebase.
        SSPushRegisterTask.sendToSSPushServer("fcm", getFCMDeviceToken(), updateSessionTime, force)
    }

    private fun getFCMDeviceToken(): String? {
        return SSPushPref.getPref(PREF_FCM_DEVICETOKEN)
    }
}
