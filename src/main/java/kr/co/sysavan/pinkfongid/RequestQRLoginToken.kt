/*
 * Posts the device code and secret as a form to the configured device-connect token endpoint and
 * parses the reply body as JSON. The HTTP code is only logged, so callers must read the JSON
 * fields to tell the outcome.
 */
package kr.co.sysavan.pinkfongid

import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.await
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal suspend fun requestQRLoginToken(deviceCode: String, deviceSecret: String): JSONObject {
    val form = FormBody.Builder()
        .add("device_code", deviceCode)
        .add("device_secret", deviceSecret)
        .build()
    val req = Request.Builder().url(PinkfongID.pidConfig.deviceConnectTokenEndpointUri.toString()).post(form).build()
    val res = SSShared.okhttp3Client.newCall(req).await()
    val str = res.body?.string() ?: ""
    PinkfongID.logger.debug("QR token poll(${res.code}): $str")
    // A missing or empty body yields an empty JSONObject instead of a parse exception.
    if(str.isEmpty()) return JSONObject()
    return JSONObject(str)
}
