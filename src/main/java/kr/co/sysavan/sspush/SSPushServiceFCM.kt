/*
 * Receives FCM messages and token refreshes. onMessageReceived builds an SSPushExtInfo from the
 * sspush_json data field, or from the notification payload if that field is absent. It copies the
 * data map into a Bundle and blocks until SSPushImpl.handleSSPushNoti has finished. onNewToken
 * sends the new token to the server through a fresh SSPush_FCM instance.
 */
package kr.co.sysavan.sspush

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * FCM 전용 클래스.
 */
class SSPushServiceFCM : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val notification = remoteMessage.notification
        val sspushJson = remoteMessage.data[SSPushNotificationClickedActivity.BUNDLE_KEY_SSPUSH_JSON]

        val spei = if (!sspushJson.isNullOrBlank()) {
            // If JSON is present but unparsable, the message is dropped; there is no fallback to
            // the notification payload.
            SSPushExtInfo.parse(sspushJson) ?: return
        } else {
            // A message with neither a JSON field nor a notification payload is ignored.
            if (notification == null) return
            SSPushExtInfo(
                msgImageUrl = notification.imageUrl?.toString() ?: "",
                title = notification.title ?: "",
                message = notification.body ?: "",
                campaign_id = remoteMessage.messageId ?: ""
            )
        }

        // data payload를 Bundle로 복사
        val bundle = Bundle()
        remoteMessage.data.forEach {
            bundle.putString(it.key, it.value)
        }

        // 푸시 처리가 끝날 때까지 현재 스레드를 대기시킨다.
        runBlocking(Dispatchers.IO) {
            // runBlocking keeps onMessageReceived from returning until the handling completes on
            // the IO dispatcher.
            SSPushImpl.handleSSPushNoti(spei, bundle)
        }
    }

    /**
     * Called if the FCM token for the app is updated.
     */
    override fun onNewToken(token: String) {
        SSPush_FCM.logger.debug("onNewToken()")

        val fcm = SSPush_FCM()
        fcm.sendFCMTokenToSSPushServer(token)
    }
}
