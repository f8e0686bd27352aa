/*
 * Holds process-wide shared objects built around the Application context. initialize() must run
 * before appctx, or anything that reads it, is used, otherwise the lateinit access throws.
 * applicationScope uses a SupervisorJob, so one failing child does not cancel the others.
 */
package kr.co.sysavan.sscore

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient

object SSShared {
    fun initialize(context: Context) {
        sharedApplication = context.applicationContext as Application
    }

    private lateinit var sharedApplication: Application
    @JvmStatic
    val appctx: Application get() = sharedApplication

    @JvmStatic
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    val okhttp3Client: OkHttpClient by lazy { OkHttpClient() }

    @Suppress("DEPRECATION")
    val appMetaData: Bundle by lazy {
        val appInfo = appctx.packageManager.getApplicationInfo(appctx.packageName, PackageManager.GET_META_DATA)
        // An app that declares no meta-data has none.
        appInfo.metaData ?: Bundle()
    }

    ///
    /// 프로세스 수명주기 (== Application level lifecycleScope) 를 대표하는 Scope.
    /// Coroutine을 사용할때 해당 Context를 사용함.
    ///
    val applicationScope = CoroutineScope(SupervisorJob())
}
