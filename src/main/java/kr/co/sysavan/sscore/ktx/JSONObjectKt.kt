package kr.co.sysavan.sscore.ktx

import org.json.JSONObject

/**
 * Puts each pair whose value is not null.
 */
fun JSONObject.putOpt(vararg pairs: Pair<String, Any?>): JSONObject {
    pairs.forEach { (key, value) -> putOpt(key, value) }
    return this
}
