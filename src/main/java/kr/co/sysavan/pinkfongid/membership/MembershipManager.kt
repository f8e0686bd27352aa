/*
 * The object below is the single entry point for membership: init must run first, because every
 * other call reads the lateinit fields that the Initializer fills.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.sscore.SSTestMode
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat

object MembershipManager {
    const val BUNDLE_KEY_USER_GROUP = "user_group"

    /**
     * Exposed to Java as a static field; it holds the PinkfongID object that createPinkfongId has
     * configured.
     */
    @JvmStatic
    lateinit var pinkfongId: PinkfongID
    internal lateinit var helper: MembershipHelper
    internal lateinit var applicationId: String
    internal lateinit var config: Config
    /**
     * Copied from config.productServer.isTest during init; it stays false until then.
     */
    internal var isTest = false

    @JvmStatic
    fun init(context: Context, config: Config) {
        // Only the first successful call takes effect, so a later call with a different Config is
        // ignored. If the Initializer throws, config is already replaced but initializer stays
        // null, so the next call runs the whole setup again.
        if (initializer != null) return
        this.config = config
        initializer = Initializer(context, config)
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        return initializer != null
    }

    @JvmStatic
    fun purchaseSubs(params: PurchaseParams) {
        // Subscriptions and in-app products both go to the same helper.purchase call; the params
        // alone tell them apart.
        helper.purchase(params)
    }

    @JvmStatic
    fun purchaseInApp(params: PurchaseParams) {
        helper.purchase(params)
    }

    @JvmStatic
    fun getOwnedVSKUs(): List<String> {
        return helper.getPermissions()
    }

    @JvmStatic
    fun sync(params: SyncParams) {
        helper.sync(params)
    }

    fun getMembershipPageIntent(context: Context, bundle: Bundle? = null): Intent {
        // The page class depends on the server type: Pinkfongtv uses the pinkfongtv
        // ProductActivity, Interactive uses the interactive one, and any other server throws
        // IllegalArgumentException.
        val cls = when (config.productServer) {
            is Config.Server.Pinkfongtv -> {
                ProductActivity::class.java
            }
            is Config.Server.Interactive -> {
                kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
        return Intent(context, cls).apply {
            // The caller's extras go in first, so if the bundle also holds "screen_orientation",
            // the putExtra below overwrites it with config.isScreenVertical.
            bundle?.let(::putExtras)
            putExtra("screen_orientation", config.isScreenVertical)
        }
    }

    // 8224 is the default request code for the membership page
    @JvmStatic
    fun startMembershipPage(activity: Activity, bundle: Bundle? = null, reqCode: Int = 8224) {
        val intent = getMembershipPageIntent(activity, bundle)
        // The result comes back to the activity's onActivityResult under reqCode.
        activity.startActivityForResult(intent, reqCode)
    }

    @JvmStatic
    fun showKidsLock(context: Context, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        KidsLock(context, onSuccess, onFailure).show()
    }

    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, onCallback: ((Int) -> Unit)?) {
        // The confirm dialog appears only when some locally stored owned item is a subscription;
        // with none, logout starts straight away.
        if (helper.ownedItemsFromLocal.any { it.isSubscription }) {
            // A finishing activity cannot host a dialog, so logout goes ahead without asking.
            if (activity.isFinishing) {
                logoutAndSync(onCallback)
            } else {
                AlertDialog.Builder(activity)
                        .setMessage(R.string.logout_confirm)
                        .setNegativeButton(R.string.membership_do_logout) { di, _ ->
                            logoutAndSync(onCallback)
                            // The negative button is the one that logs out, and the positive
                            // button cancels; the labels follow that swap.
                            di.dismiss()
                        }
                        .setPositiveButton(R.string.membership_cancel) { di, _ ->
                            onCallback?.invoke(LogoutResult.Cancel.value)
                            di.dismiss()
                        }
                        .setOnCancelListener {
                            // Dismissing the dialog by back or by touching outside counts as a
                            // cancel, so the callback still gets exactly one result.
                            onCallback?.invoke(LogoutResult.Cancel.value)
                        }
                        .create()
                        .show()
            }
        } else {
            logoutAndSync(onCallback)
        }
    }

    private fun logoutAndSync(onCallback: ((Int) -> Unit)?) {
        helper.logoutAndSync {
            // Maps the helper's result to a code: Success becomes LogoutResult.Ok and Error
            // becomes LogoutResult.Failure. The callback receives only the integer value.
            val logoutResult = when (it) {
                is Result.Success -> {
                    LogoutResult.Ok
                }
                is Result.Error -> {
                    LogoutResult.Failure
                }
            }
            onCallback?.invoke(logoutResult.value)
        }
    }

    @JvmStatic
    fun showMoreApps(
        activity: Activity,
        startMembershipPageReqCode: Int = 8224,
        onClosedMoreAppsView: (() -> Unit)? = null
    ) {
        // The first two delegate arguments are ignored. The KidsLock gate decides whether MoreApps
        // gets onSuccess or onFail.
        MoreApps.showMoreAppsView(activity, showKidsLockDelegate = { _, _, onSuccess, onFail ->
            KidsLock(
                activity,
                { onSuccess.run() },
                { onFail.run() }).show()
        }) { _, data ->
            if (data != null && data.isOpenMembershipPageAction()) {
                // A close that asks for the membership page opens it with the given request code
                // and skips onClosedMoreAppsView. Any other close, including null data, runs the
                // close callback instead.
                startMembershipPage(activity, null, startMembershipPageReqCode)
            } else {
                onClosedMoreAppsView?.invoke()
            }
        }
    }

    @JvmStatic
    fun showMoreAppsEx(
        activity: Activity,
        launcher: MembershipActivityResultLauncher.MembershipPage,
        useKidsLock: Boolean = true,
        onClosedMoreAppsView: (() -> Unit)? = null
    ) {
        // This is chosen by SSTestMode, independently of config.productServer.isTest.
        val initialUrl = if (SSTestMode.isActivated()) {
            "https://moreapps-test.example/"
        } else {
            "https://moreapps.example/"
        }
        MoreApps.showMoreAppsView(activity, initialUrl, showKidsLockDelegate = { _, _, onSuccess, onFail ->
            if (useKidsLock) {
                // With useKidsLock false, the gate is skipped and success is reported at once.
                KidsLock(
                    activity,
                    { onSuccess.run() },
                    { onFail.run() }).show()
            } else {
                onSuccess.run()
            }
        }, { _, data ->
            if (data != null && data.isOpenMembershipPageAction()) {
                // The launcher opens the page in place of startActivityForResult, so no request
                // code is involved here.
                launcher.launchMembershipPage(null)
            } else {
                onClosedMoreAppsView?.invoke()
            }
        })
    }

    @JvmStatic
    fun cancelAll() {
        helper.cancelAll()
    }

    /**
     * All setup runs inside the constructor, so init only assigns initializer after every step has
     * returned without throwing.
     */
    private class Initializer(context: Context, config: Config) {

        private val appInfo: PackageInfo

        init {
            // The package info is read first because applicationId and the default headers are
            // both built from it.
            appInfo = context.packageManager.getPackageInfoCompat(context.packageName, 0)

            applicationId = appInfo.packageName
            isTest = config.productServer.isTest

            Api.init(config)

            // Market and the PinkfongID setup get the application context, so no Activity passed
            // to init is held.
            Market.init(context.applicationContext)
            Headers.fillDefault(appInfo)

            pinkfongId = createPinkfongId(context.applicationContext, config)

            // The helper gets its membership and product use cases from Injector, both built on
            // the application context.
            helper = MembershipHelperImpl(
                Injector.provideMembershipUseCase(context.applicationContext),
                Injector.provideProductUseCase(context.applicationContext)
            )
        }

        private fun createPinkfongId(context: Context, config: Config): PinkfongID {
            // This is the PinkfongID object itself, so what gets returned and stored in pinkfongId
            // is that shared instance.
            val pinkfongId = PinkfongID
            // A test server also selects the test PinkfongID configuration.
            val pinkfongIdConfig = if (config.productServer.isTest) PinkfongIDConfig.createInstanceForTest(context.applicationContext)
            else PinkfongIDConfig.createInstance(context.applicationContext)
            // The utm source is set only when config provides one; otherwise the instance's own
            // value stays.
            config.deviceConnectUtmSource?.let {
                pinkfongIdConfig.deviceConnectUtmSource = it
            }
            pinkfongId.initialize(pinkfongIdConfig)
            return pinkfongId
        }
    }

    /**
     * A non-null value is the only marker that init has completed; isInitialized reports it and
     * init uses it to skip repeat calls.
     */
    private var initializer: Initializer? = null
}
