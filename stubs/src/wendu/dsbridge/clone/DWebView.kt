// Stand-in for DSBridge's DWebView (not served by a registry), written from our callers: a WebView
// that dispatches a page's calls to the registered objects' @JavascriptInterface methods and calls
// the page's handlers. The page calls `_dsbridge.call(method, '{"data": arg}')` and gets back
// '{"code": 0, "data": result}' (code -1 when no such method answers).
package wendu.dsbridge.clone

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

open class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private val javascriptObjects = HashMap<String, Any>()
    private var nextCallbackId = 0

    init {
        @Suppress("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), "_dsbridge")
    }

    /** Registers [obj]'s @JavascriptInterface methods under [namespace] ("ns.method"; none for null). */
    fun addJavascriptObject(obj: Any, namespace: String?) {
        javascriptObjects[namespace.orEmpty()] = obj
    }

    /** Calls the page's handler [method] with [args], as `window._handleMessageFromNative`. */
    fun callHandler(method: String, args: Array<*>) {
        val message = JSONObject()
            .put("method", method)
            .put("callbackId", nextCallbackId++)
            .put("data", JSONArray(args.toList()).toString())
        post { evaluateJavascript("window._handleMessageFromNative($message)", null) }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun call(methodName: String, argStr: String): String {
            val namespace = methodName.substringBeforeLast('.', "")
            val name = methodName.substringAfterLast('.')
            val target = javascriptObjects[namespace]
            val method = target?.javaClass?.methods?.firstOrNull {
                it.name == name && it.parameterCount == 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: return JSONObject().put("code", -1).put("data", "").toString()
            val arg = JSONObject(argStr).opt("data").takeUnless { it == JSONObject.NULL }
            val result = runCatching { method.invoke(target, arg) }
                .getOrElse { return JSONObject().put("code", -1).put("data", it.cause.toString()).toString() }
            return JSONObject().put("code", 0).put("data", result ?: "").toString()
        }
    }
}
