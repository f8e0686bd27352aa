/*
 * Shows a QR code screen that follows a controller's state. onCreate wires the views, points close
 * at finish and retry at the controller, then starts the controller's run and a collector of its
 * state. render turns each state into a spinner, a QR view, an error view or closing the screen.
 */
package kr.co.sysavan.pinkfongid

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PIDQRSubscriptionActivity : AppCompatActivity() {
    private lateinit var qrView: PIDQRSubscriptionView
    private lateinit var progress: ProgressBar
    private val controller = PIDQRLoginController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pid_qr_subscription)
        qrView = findViewById(R.id.qr_subscription_view)
        progress = findViewById(R.id.qr_progress)

        findViewById<ImageButton>(R.id.qr_close_button).setOnClickListener { finish() }
        qrView.onRetryClick = { controller.retry() }

        // Run and collection are launched as separate coroutines so that states are rendered while
        // run is still going; lifecycleScope cancels both when the activity is destroyed.
        lifecycleScope.launch { controller.run() }
        lifecycleScope.launch {
            controller.state.collect { render(it) }
        }
    }

    fun render(state: PIDQRLoginController.State) {
        when (state) {
            PIDQRLoginController.State.Loading -> progress.visibility = View.VISIBLE
            is PIDQRLoginController.State.Active -> {
                progress.visibility = View.GONE
                qrView.showActive(state.verificationUriComplete)
            }
            is PIDQRLoginController.State.Approved -> finish()
            PIDQRLoginController.State.Denied -> finish()
            is PIDQRLoginController.State.Error -> {
                // The spinner is hidden before the error view appears, so the retry button set up
                // in onCreate is not covered by the spinner.
                progress.visibility = View.GONE
                PinkfongID.logger.error("QR subscription error: ${state.error}")
                qrView.showError()
            }
        }
    }
}
