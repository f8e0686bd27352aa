/*
 * Builds push extension info from a JSON string. Every field is read with an opt getter, so a
 * missing key leaves an empty string or 0 instead of failing; only a string that is not a JSON
 * object is logged and gives null.
 */
package kr.co.sysavan.sspush

import org.json.JSONException
import org.json.JSONObject

/**
 * 푸시 메시지의 확장 정보. data 의 "sspush_json" 으로 오거나, notification 블럭으로 만들어진다.
 */
class SSPushExtInfo(
    val msgImageUrl: String = "",
    val title: String = "",
    val message: String = "",
    val campaign_id: String = "",
    val plan_id: String = "",
    val language: String = "",
    val method: String = "",
    val sent_time: Long = 0L,
    val linkedPopupEventIdPrefix: String = "",
) {
    companion object {
        /** Null when [json] is not a JSON object. */
        fun parse(json: String): SSPushExtInfo? = try {
            // Example: {"title":"Hi"} gives the title "Hi", every other string empty and sent_time
            // 0.
            val o = JSONObject(json)
            SSPushExtInfo(
                msgImageUrl = o.optString("msg_image_url"),
                title = o.optString("title"),
                message = o.optString("message"),
                campaign_id = o.optString("campaign_id"),
                plan_id = o.optString("plan_id"),
                language = o.optString("language"),
                method = o.optString("method"),
                sent_time = o.optLong("sent_time"),
                linkedPopupEventIdPrefix = o.optString("linked_popup_event_id_prefix"),
            )
        } catch (e: JSONException) {
            SSPush.logger.error("invalid sspush_json", e)
            null
        }
    }
}
