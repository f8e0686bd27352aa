/*
 * Places a MoreAppsView over the content view of an activity and loads its start URL with common
 * UTM parameters added. The back key and the view's own close both go through the close handler
 * installed here. That handler removes the view first and then passes the data to the caller's
 * handler. The suspend variant runs on the main thread and waits until the view closes, then
 * returns its data, and cancelling the wait dismisses the view.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSMarket

/**
 * 모어앱 화면 출력을 담당하는 싱글톤 유틸리티 클래스
 */
object MoreApps {
	// URL
	const val MOREAPPS_URL_PRODUCTION: String = "https://apps-catalog.example/"
	const val MOREAPPS_URL_TEST: String = "https://apps-catalog-test.example/"

	// Logger
	private val logger = SSLogger.getLogger { }

	/**
	 * 모어앱 화면을 출력하고 닫힐 때까지 대기
	 */
	suspend fun showMoreAppsView(
		activity: Activity = SSActivityLifeCycle.currentActivity!!,
		startUrl: String = MOREAPPS_URL_PRODUCTION,
		showKidsLockDelegate: MoreAppsView.ShowKidsLockDelegate,
	): MoreAppsNextActionData? = withContext(Dispatchers.Main) {
		// The close handler resumes with the view's data. If the coroutine is cancelled first, the
		// view is dismissed instead.
		suspendCancellableCoroutine<MoreAppsNextActionData?> { cont ->
			val moreAppsView = showMoreAppsView(activity, startUrl, showKidsLockDelegate, object : MoreAppsView.OnCloseMoreAppsHandler {
				override fun onCloseMoreApps(closedView: MoreAppsView, data: MoreAppsNextActionData?) {
					cont.resume(data)
				}
			})
			cont.invokeOnCancellation {
				moreAppsView.dismiss()
			}
		}
	}

	/**
	 * 모어앱 화면 출력
	 *
	 * @param activity 모어앱 화면을 출력할 액티비티
	 * @param startUrl 모어앱의 시작할 화면 URL
	 * @param showKidsLockDelegate 키즈락 이벤트 핸들러
	 * @param onCloseMoreAppsHandler 모어앱 닫기 이벤트 핸들러
	 * @return MoreAppsView 인스턴스
	 */
	@JvmOverloads
	fun showMoreAppsView(
		activity: Activity = SSActivityLifeCycle.currentActivity!!,
		startUrl: String = MOREAPPS_URL_PRODUCTION,
		showKidsLockDelegate: MoreAppsView.ShowKidsLockDelegate? = null,
		onCloseMoreAppsHandler: MoreAppsView.OnCloseMoreAppsHandler? = null,
	):MoreAppsView {
		// init moreAppsView
		val moreAppsView = MoreAppsView(activity)
		moreAppsView.startUrl = fillQueryString(startUrl)
		// The view has to hold focus, or its key listener below never receives the back key.
		moreAppsView.isFocusableInTouchMode = true
		moreAppsView.isFocusable = true
		moreAppsView.requestFocus()
		moreAppsView.showKidsLockDelegate = showKidsLockDelegate
		// Back is consumed on both down and up, but only the up event closes the view, so one
		// press closes it once. Other keys are not consumed.
		moreAppsView.setOnKeyListener { v, keyCode, event ->
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.action == KeyEvent.ACTION_UP) {
					moreAppsView.finishMoreApps(null)
				}
				return@setOnKeyListener true
			}
			false
		}
		// Wraps the caller's handler, so the view is always dismissed before that handler sees the
		// data.
		moreAppsView.onCloseMoreAppsHandler = (object: MoreAppsView.OnCloseMoreAppsHandler {
			override fun onCloseMoreApps(closedView: MoreAppsView, data: MoreAppsNextActionData?) {
				closedView.dismiss()
				onCloseMoreAppsHandler?.onCloseMoreApps(closedView, data)
			}
		})

		// show moreAppsView
		val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
		rootView.addView(moreAppsView)

		return moreAppsView
	}

	/**
	 * 공통 UTM 파라미터를 채워넣음
	 */
	internal fun fillQueryString(url:String):String {
		// For example, the medium becomes "app_" followed by the value of the current market.
		val utmParams = SSMarket.UTMParams()
		utmParams.utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName()
		utmParams.utmMedium = "app_${SSMarket.getMyMarket().value}"
		return utmParams.uriAddedReferrer(Uri.parse(url)).toString()
	}

	internal fun getLogger() = logger
}
