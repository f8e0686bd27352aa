/*
 * Handles a tap on a push notification: the activity passes each intent it receives to process and
 * finishes right away. process resets the badge count and marks the intent as handled, so the same
 * Intent object is not processed twice. It then parses the JSON extra into SSPushExtInfo and
 * stores any linked popup event prefix with a one-day expiry. Finally it sends a click log on
 * SSShared.applicationScope, which is not tied to this activity's lifecycle.
 */
package kr.co.sysavan.sspush

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.newCallPostWithJsonBody
import org.json.JSONObject

class SSPushNotificationClickedActivity() : Activity() {

    companion object {
        const val BUNDLE_KEY_SSPUSH_HANDLED = "sspush_handled"
        const val BUNDLE_KEY_SSPUSH_JSON = "sspush_json"

        /**
         * The badge is reset before any check, so it happens even for a null intent or one that
         * was already handled.
         */
        fun process(intent: Intent?) {
            SSPush.logger.verbose("SSPushNotificationClickedActivity.process")

            SSPush.resetBadgeCount()

            // The handled flag is stored in the intent itself (see the putExtra below). Passing
            // the same Intent object again therefore returns here.
            if (intent == null || intent.getBooleanExtra(BUNDLE_KEY_SSPUSH_HANDLED, false)) {
                return
            }

            // An intent without extras returns before it is flagged, so it is never marked as
            // handled.
            val bundle = intent.extras ?: return
            intent.putExtra(BUNDLE_KEY_SSPUSH_HANDLED, true)

            // If the JSON extra is missing or parse returns null, nothing else happens: no popup
            // prefix is stored and no click log is sent.
            bundle.getString(BUNDLE_KEY_SSPUSH_JSON, null)
                ?.let { spei -> SSPushExtInfo.parse(spei) }
                ?.let { pei ->

                    // 연결된 팝업 이벤트 id 저장 (1일간 유효) /////////////////////////////////////////

                    if (!pei.linkedPopupEventIdPrefix.isBlank()) {
                        SSPush.logger.debug(
                            "Set LinkedPopupEventIdPrefix = ${pei.linkedPopupEventIdPrefix}"
                        )

                        SSAppProperty.propLinkedPopupEventIdPrefix = pei.linkedPopupEventIdPrefix
                        // The expiry is an absolute wall-clock time in milliseconds. For example,
                        // a "now" of 5,000 ms gives 5,000 + 86,400,000 = 86,405,000.
                        SSAppProperty.propLinkedPopupEventExpiredTime =
                            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
                    }

                    ////////////////////////////////////////////////////////////////////////////////

                    SSShared.applicationScope.launch {
                        // Fire-and-forget: process returns before the click log is sent.
                        sendClickLogToSSPushServer(pei)
                    }
                }
        }

        /**
         * click log를 SSPushServer로 JSON 형식으로 전송한다.
         */
        private suspend fun sendClickLogToSSPushServer(pei: SSPushExtInfo) {
            // Both ids are required, because plan_id goes into the URL path and campaign_id into
            // the body.
            if (pei.campaign_id.isBlank() || pei.plan_id.isBlank()) return

            try {
                // clicked_ts is in seconds, using integer division of milliseconds. For example,
                // 12,345 ms becomes 12.
                val form = mapOf(
                    "device_lang" to SSLocale.languageWithScript,
                    "msg_lang" to pei.language,
                    "method" to pei.method,
                    "country" to SSLocale.country,
                    "timezone" to SSLocale.timezoneSeconds,
                    "device_id" to SSUDID.getSSUDIDAsync(),
                    "bundle_or_pkg" to SSShared.appctx.packageName,
                    "sdk_ver" to 2,
                    "recved_ts" to pei.sent_time,
                    "clicked_ts" to System.currentTimeMillis() / 1000,
                    "campaign_id" to pei.campaign_id
                )

                // toString(1) pretty-prints the JSON with a one-space indent per level, so the
                // body and the debug log are multi-line.
                val json = JSONObject(form).toString(1)

                SSShared.okhttp3Client.newCallPostWithJsonBody(
                    "${SSPush.config.sspushApiUrl}/api/v3/plan/${pei.plan_id}/click_log/",
                    json
                ).awaitSuccessfulOnly()
                SSPush.logger.debug("Sending click log is success.\n$json")

            } catch (t: Throwable) {
                // Any failure in building or sending the request is only logged here. The click
                // log is not retried or queued.
                SSPush.logger.error("Sending click log is failed", t)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // process finishes synchronously before finish, but the network send it starts continues
        // after the activity is gone.
        SSPushNotificationClickedActivity.process(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent passed to this method is processed directly; getIntent() is not updated here.
        SSPushNotificationClickedActivity.process(intent)
        finish()
    }
}
