/*
 * Holds app-wide identifiers and flags and starts the library's other singletons. initialize fills
 * cmsId, storeAppId and ssVariant from explicit arguments first, then from AndroidManifest
 * meta-data, then from defaults. On its first guarded run, it also initializes SSShared, network
 * state, activity tracking and statistics in that order. AndroidXStartUpInitializer lets
 * androidx.startup call initialize with no arguments. exitApp runs the registered pre-handlers,
 * finishes the current activity's affinity and can kill the process.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import androidx.startup.Initializer

object SSCore {
    internal val logger by lazy { SSLogger.getLogger { } }

    /**
     * Has no default; if neither an argument nor non-blank meta-data supplies it, reading it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var cmsId: String
        private set

    lateinit var storeAppId: String
        private set

    lateinit var ssVariant: String
        private set

    var isKidsForFamilyMode: Boolean = true

    var killProcessOnExitApp: Boolean = false

    /**
     * Computed once, when SSCore is first loaded, from SSLocale.country at that moment.
     */
    var isUnderKoreaLaw:Boolean = SSLocale.country == "KR"

    class AndroidXStartUpInitializer : Initializer<SSCore> {
        override fun create(context: Context): SSCore {
            logger.verbose("AndroidXStartUpInitializer:create()")
            // Passes no ids, so values come from meta-data or defaults; a later call with
            // arguments still overwrites them, because explicit arguments are assigned
            // unconditionally.
            initialize(context.applicationContext as Application)
            return this@SSCore
        }

        override fun dependencies(): List<Class<out Initializer<*>>> {
            return emptyList()
        }

    }

    private val initializeFlag = SSInitializeFlag()

    /**
     * mutableSetOf keeps insertion order, so handlers run in the order added, and the same lambda
     * instance is kept once.
     */
    private val exitAppPreHandlers = mutableSetOf<(Boolean) -> Unit>()

    fun addExitAppPreHandler(handler: (Boolean) -> Unit) {
        exitAppPreHandlers.add(handler)
    }

    fun exitApp(activity: Activity? = SSActivityLifeCycle.currentActivity, killProcess: Boolean= killProcessOnExitApp) {
        exitAppPreHandlers.forEach { it.invoke(killProcess) }
        // With no tracked activity nothing is finished, but the process is still killed when
        // requested.
        activity?.finishAffinity()
        if (killProcess) {
            Process.killProcess(Process.myPid())
        }
    }

    @JvmOverloads
    fun initialize(application: Application, cmsId: String? = null, storeAppId: String? = null, ssVariant: String? = null) {
        // 전달된 값이 있으면 사용
        cmsId?.also { this.cmsId = it }
        storeAppId?.also { this.storeAppId = it }
        ssVariant?.also { this.ssVariant = it }

        // AndroidManifest.xml에서 meta-data 읽기
        val metaData = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData

        if (!this::cmsId.isInitialized) {
            metaData?.getString("sscore.cms_id")?.takeIf { it.isNotBlank() }?.also { this.cmsId = it }
        }

        if (!this::storeAppId.isInitialized) {
            // With no argument and no non-blank meta-data, the package name becomes the store id,
            // e.g. "com.example.app".
            this.storeAppId = metaData?.getString("sscore.store_app_id")?.takeIf { it.isNotBlank() }
                ?: application.packageName
        }

        if (!this::ssVariant.isInitialized) {
            this.ssVariant = if (SSCoreUtils.isPadSize(application)) "tablet" else "phone"
        }

        initializeFlag.initializeOnce {
            // SSShared goes first; SSAppProperty reads SSShared.appctx when it first opens its
            // prefs.
            SSShared.initialize(application)
            SSNetworkState.initialize()
            SSActivityLifeCycle.initialize(application)
            SSStatistics.initialize()
        }
    }

}
