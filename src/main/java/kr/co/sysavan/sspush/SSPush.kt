package kr.co.sysavan.sspush

import android.app.NotificationManager
import android.content.Context
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

/**
 * SSPush 공용 설정과 유틸.
 */
object SSPush {
    internal val logger = SSLogger.getLogger("SSPush")

    private const val DEFAULT_API_URL = "https://push.example"

    /**
     * Read once from the manifest's meta-data `sspush.api_url`, as the other packages take their
     * settings.
     */
    val config: SSPushConfig by lazy {
        SSPushConfig(SSShared.appMetaData.getString("sspush.api_url", DEFAULT_API_URL)!!)
    }

    /**
     * 런처 배지는 남아 있는 알림 수이므로, SSPush 가 올린 알림을 모두 지운다.
     */
    fun resetBadgeCount() {
        val manager = SSShared.appctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.activeNotifications
            .filter { it.tag == SSPushImpl.NOTIFICATION_TAG }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}

/**
 * @param sspushApiUrl SSPush 서버 주소, 끝에 "/" 없음.
 */
class SSPushConfig(val sspushApiUrl: String)

interface ISSPushClient {
    fun initializeSSPushClient(conf: SSPushConfig)
    fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean)
}
