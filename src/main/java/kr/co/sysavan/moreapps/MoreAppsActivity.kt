/*
 * Shows a MoreAppsView as the whole activity and turns its close into the activity result.
 * Non-null data is returned as RESULT_OK with a "nextAction" extra; null data gives
 * RESULT_CANCELED. The activity then finishes.
 */
package kr.co.sysavan.moreapps

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MoreAppsActivity : AppCompatActivity() {
	/**
	 * Called when the activity is first created.
	 */
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val moreAppsView = MoreAppsView(this)
		moreAppsView.startUrl = MoreApps.fillQueryString(MoreApps.MOREAPPS_URL_PRODUCTION)
		setContentView(moreAppsView)

		moreAppsView.onCloseMoreAppsHandler = (object : MoreAppsView.OnCloseMoreAppsHandler {
			override fun onCloseMoreApps(closedView: MoreAppsView, data: MoreAppsNextActionData?) {
				if (data != null) {
					val intent = Intent()
					intent.putExtra("nextAction", data.getKeyvalues())
					setResult(RESULT_OK, intent)
				} else {
					setResult(RESULT_CANCELED)
				}
				finish()
			}
		})
	}
}
