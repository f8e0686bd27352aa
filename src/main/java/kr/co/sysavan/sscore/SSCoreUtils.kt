/*
 * Device and display helpers built around the shared application context in SSShared.appctx. They
 * classify screen size, convert between dp and px, detect debuggable builds and TV mode, open the
 * app's system settings, check permissions, upgrade http URLs, measure the screen with or without
 * insets, and switch windows to immersive mode. Older API levels get separate branches.
 * displayDensity is read from appctx once, on the first dp or px conversion, so appctx must be set
 * before then. The manufacturer check gates getUserRestrictions, which backs the kids-mode test.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

object SSCoreUtils {

    val SDK_INT: Int = Build.VERSION.SDK_INT

    val isPadSize: Boolean
        get() = isPadSize(SSShared.appctx)

    private val displayDensity by lazy {
        SSShared.appctx.resources.displayMetrics.density
    }

    /**
     * Estimates the diagonal in inches from pixel counts and physical dpi. For example, 1200x1920
     * px at 240 dpi gives 5 x 8 inches and sqrt(89) ≈ 9.43, which is at least 6.9, so the result
     * is true.
     */
    internal fun isPadSize(context: Context): Boolean {
        val displayMetrics = context.resources.displayMetrics
        val widthDiff = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightDiff = displayMetrics.heightPixels / displayMetrics.ydpi
        val screenSizeInches =
            sqrt((widthDiff * widthDiff + heightDiff * heightDiff).toDouble())
        return screenSizeInches >= 6.9
    }

    /**
     * The added 0.5 rounds half up for positive values, so 10 dp at density 2.75 gives 27.5 + 0.5,
     * which is 28 px. Negative values only truncate toward zero.
     */
    fun dpToPx(dp: Float) = (dp * displayDensity + 0.5).toInt()

    /**
     * The result is a Float and is not rounded.
     */
    fun pxToDp(px: Int) = px / displayDensity

    val isAppDebuggable: Boolean
        get() = (SSShared.appctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    val isRunningOnAndroidTV: Boolean
        get() = runCatching {
            val uiModeManager =
                SSShared.appctx.getSystemService<UiModeManager>()!!
            uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)

    /**
     * A null activity does nothing. If the app's own details screen cannot be started, the general
     * app list is tried, and a failure there is swallowed.
     */
    fun moveToSystemAppSettings(activity: Activity? = SSActivityLifeCycle.currentActivity) {
        runCatching {
            activity?.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${SSShared.appctx.packageName}"))
            )
        }.onFailure {
            runCatching {
                activity?.startActivity(
                    Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                )
            }
        }
    }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(
            SSShared.appctx,
            permission
        ) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun getSecureUrlFrom(url: String): String {
        return if (SDK_INT >= 24) {
            val uri = Uri.parse(url)
            if (uri.authority != "cms.example" && uri.scheme == "http") {
                uri.buildUpon().scheme("https").build().toString()
            } else {
                url
            }
        } else {
            url
        }
    }

    /*
    screen size(width, height pair)를 반환하는 api 다.
    excludeInsets 가 true 이면 insets 을 제외한 크기를 반환한다.
    */
    fun getScreenSize(
        context: Context,
        excludeInsets: Boolean = true
    ): Pair<Int, Int> {
        val windowManager = context.getSystemService<WindowManager>()!!

        val bounds: Rect
        // From API 30, navigation-bar and display-cutout insets are subtracted from the window
        // bounds, and the status bar is not one of these types. For example, bounds of 1080x2400
        // with a 132 px bottom nav bar and an 80 px top cutout give 1080x2188.
        val point = if (SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val windowInsets = windowMetrics.windowInsets
            val insets = windowInsets.getInsets(
                WindowInsets.Type.navigationBars() or
                    WindowInsets.Type.displayCutout()
            )
            // ime(keyboard) 는 insets 에 포함시키지 않을 것
            val horizontalInsets = if (excludeInsets) insets.left + insets.right else 0
            val verticalInsets = if (excludeInsets) insets.top + insets.bottom else 0
            bounds = windowMetrics.bounds
            Point(
                bounds.width() - horizontalInsets,
                bounds.height() - verticalInsets
            )
        } else {
            val tmp = Point()
            if (excludeInsets) {
                // An Activity yields its visible display frame. Other contexts fall back to the
                // default display's size, and when insets are kept, the real full size is used
                // instead.
                if (context is Activity) {
                    val r = Rect()
                    context.window.decorView.getWindowVisibleDisplayFrame(r)
                    tmp.set(r.width(), r.height())
                } else {
                    windowManager.defaultDisplay.getSize(tmp)
                }
            } else {
                windowManager.defaultDisplay.getRealSize(tmp)
            }
            tmp
        }
        return Pair(point.x, point.y)
    }

    fun getDisplay(activity: Activity): Display? {
        return if (SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay
        }
    }

    fun useImmersiveStickyMode(activity: Activity) {
        useImmersiveStickyMode(activity.window)
    }

    fun useImmersiveStickyMode(window: Window) {
        // Letting the decor stop fitting system windows lets content draw behind the hidden bars.
        // A swipe shows the bars only briefly, and any exception here is swallowed.
        if (SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsets.Type.systemBars())
                }
            }
        } else {
            // Before API 30 the same effect comes from combining the legacy visibility flags on
            // the decor view.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    val isAmazonDevice: Boolean
        get() = runCatching {
            Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
        }.getOrDefault(false)

    /**
     * Returns only the restriction keys whose value reads as true. Each key is read in its own
     * runCatching, so one unreadable entry does not drop the others. A missing service or any
     * outer failure yields an empty set.
     */
    internal fun getUserRestrictions(context: Context): Set<String> {
        val result = mutableSetOf<String>()
        runCatching {
            context.getSystemService<UserManager>()?.let { userManager ->
                val bundle = userManager.userRestrictions
                bundle.keySet().forEach { key ->
                    runCatching {
                        if (bundle.getBoolean(key, false)) {
                            result.add(key)
                        }
                    }
                }
            }
        }
        return result
    }

    fun isAmazonKidsModeOn(context: Context): Boolean {
        // The manufacturer check short-circuits first, so restrictions are only read on matching
        // devices. The result is true when either listed restriction is set.
        if (!isAmazonDevice) {
            return false
        }
        val restrictions = getUserRestrictions(context)
        return listOf(
            "amazon_no_web_browsing",
            "amazon_no_social_media"
        ).any { restrictions.contains(it) }
    }

}
