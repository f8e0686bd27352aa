/*
 * Registers the push token and device details with the push server in the background, on the
 * shared application scope. The stored last full-sync time decides whether a plain call is
 * skipped. On success both sync times are stored; a failure is only logged, so the times stay
 * unchanged for the next try.
 */
package kr.co.sysavan.sspush

import kotlinx.coroutines.launch
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.newCallPostWithJsonBody
import org.json.JSONObject

internal object SSPushRegisterTask {
    /**
     * 푸시 토큰과 기기 정보를 SSPush 서버에 등록한다.
     * Without [force] or [updateSessionTime], a device already registered is not sent again.
     */
    fun sendToSSPushServer(type: String, token: String?, updateSessionTime: Boolean, force: Boolean) {
        // Example: with force and updateSessionTime both false and a full-sync time already
        // stored, nothing is sent; either flag being true sends it.
        if (token.isNullOrEmpty()) return
        if (!force && !updateSessionTime && SSPushPref.lastFullSyncTime.get(0L) != 0L) return

        SSShared.applicationScope.launch {
            try {
                // device_id waits for the UDID inside the coroutine, so the call may suspend
                // before the request is built.
                val body = JSONObject(
                    mapOf(
                        "type" to type,
                        "token" to token,
                        "device_id" to SSUDID.getSSUDIDAsync(),
                        "bundle_or_pkg" to SSShared.appctx.packageName,
                        "cms_id" to SSCore.cmsId,
                        "device_lang" to SSLocale.languageWithScript,
                        "country" to SSLocale.country,
                        "timezone" to SSLocale.timezoneSeconds,
                        "sdk_ver" to 2,
                        "push_enabled" to SSPushPref.pushEnabled.get(true),
                        "paid_user" to SSPushPref.paidUser.get(false),
                        "update_session_time" to updateSessionTime,
                    )
                ).toString()
                SSShared.okhttp3Client.newCallPostWithJsonBody(
                    "${SSPush.config.sspushApiUrl}/api/v3/device/register/", body
                ).awaitSuccessfulOnly().close()

                val now = System.currentTimeMillis()
                SSPushPref.lastSyncTime.set(now)
                // The full-sync time is kept from the first success unless force renews it; a
                // session-time update alone leaves it as it is.
                if (force || SSPushPref.lastFullSyncTime.get(0L) == 0L) SSPushPref.lastFullSyncTime.set(now)
                SSPush.logger.debug("Registering to the SSPush server is success.")
            } catch (t: Throwable) {
                SSPush.logger.error("Registering to the SSPush server is failed", t)
            }
        }
    }
}
