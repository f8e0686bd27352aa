package kr.co.sysavan.pinkfongid.membership.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

/**
 * A product page: its layout is set before the subclass binds its views, and its view models (the
 * activity's and its fragments') are built by the subclass's factory.
 */
abstract class BaseProductActivity : AppCompatActivity() {
    abstract val layoutId: Int

    abstract fun createProductViewModelFactory(): ViewModelProvider.Factory

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory by lazy { createProductViewModelFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MembershipManager puts whether the game runs vertically.
        if (intent.hasExtra("screen_orientation")) {
            requestedOrientation = if (intent.getBooleanExtra("screen_orientation", false)) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        setContentView(layoutId)
    }
}
