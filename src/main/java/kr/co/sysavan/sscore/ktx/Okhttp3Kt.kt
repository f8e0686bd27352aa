/*
 * Extensions on OkHttpClient build JSON request bodies and GET or POST calls, and two suspending
 * extensions on Call bridge OkHttp's enqueue callback to coroutines. Both awaits register
 * invokeOnCancellation first, so cancelling the coroutine cancels the HTTP call. await hands back
 * any response, while awaitSuccessfulOnly turns a non-2xx status into an IOException.
 */
package kr.co.sysavan.sscore.ktx

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * okhttp3
 */
val OkHttpClient.mediaTypeJson: MediaType get() = @Suppress("DEPRECATION") "application/json; charset=utf-8".toMediaTypeOrNull()!!

/**
 * Serializes data with toString() and tags it with mediaTypeJson through the deprecated
 * RequestBody.create overload.
 */
fun OkHttpClient.createJsonRequestBody(data: JSONObject): RequestBody {
    @Suppress("DEPRECATION")
    return RequestBody.create(this.mediaTypeJson, data.toString())
}

fun OkHttpClient.newCallGet(url: String): Call = newCall(Request.Builder().url(url).get().build())

fun OkHttpClient.newCallPost(url: String, body: RequestBody): Call = newCall(Request.Builder().url(url).post(body).build())

/**
 * Takes JSON that is already serialized as text, so the string is sent as given, without parsing.
 */
fun OkHttpClient.newCallPostWithJsonBody(url: String, jsonBody: String): Call {
    @Suppress("DEPRECATION")
    val body: RequestBody = RequestBody.create(mediaTypeJson, jsonBody)
    return newCall(Request.Builder().url(url).post(body).build())
}

/**
 * The Response passed back is still open, so the caller must close it.
 */
suspend fun Call.awaitSuccessfulOnly(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Only 2xx statuses resume with the response. Any other status throws an
                // IOException carrying the code and message, and the response is closed.
                if (response.isSuccessful) continuation.resume(response)
                else response.use { continuation.resumeWithException(IOException("Unexpected HTTP response: " + response.code + " " + response.message)) }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call usually ends in onFailure, and skipping the resume keeps the
                // cancelled coroutine from getting a second outcome.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }
        },
    )
}

suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Any status resumes here: a 404, for example, comes back as a Response rather
                // than an exception, and the caller must close it.
                continuation.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }
        },
    )
}
