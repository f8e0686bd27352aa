/*
 * Runs a QR login screen by launching the controller in one coroutine and collecting its state in
 * another, turning each state into progress bar, QR view or close actions. Both coroutines live in
 * lifecycleScope, so they are cancelled when the activity is destroyed.
 */
package kr.co.sysavan.pinkfongid

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * QR 코드 로그인 화면.
 *
 * 컨트롤러가 준 QR 코드와 사용자 코드를 표시합니다.
 * 오류가 나면 오류 화면을 보여 주고, '다시 시도'를 누르면 컨트롤러가 다시 시도합니다.
 * 로그인이 승인되거나 거부되면 즉시 창이 닫힙니다.
 */
class PIDQRLoginActivity : AppCompatActivity() {
    private lateinit var qrView: PIDQRLoginView
    private lateinit var progress: ProgressBar
    private val controller = PIDQRLoginController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pid_qr_login)
        qrView = findViewById(R.id.qr_login_view)
        progress = findViewById(R.id.qr_progress)

        findViewById<ImageButton>(R.id.qr_close_button).setOnClickListener { finish() }
        // Retry only notifies the controller; the view changes later, when the new state reaches
        // render.
        qrView.onRetryClick = { controller.retry() }

        // 컨트롤러 실행과 상태 수신을 각각 시작합니다.
        lifecycleScope.launch { controller.run() }
        // lifecycleScope runs on the main dispatcher, so render can touch views directly.
        lifecycleScope.launch { controller.state.collect(::render) }
    }

    private fun render(state: PIDQRLoginController.State) {
        when (state) {
            PIDQRLoginController.State.Loading -> {
                // Loading shows only the spinner and leaves whatever the QR view last displayed in
                // place.
                progress.visibility = View.VISIBLE
            }
            is PIDQRLoginController.State.Active -> {
                progress.visibility = View.GONE
                qrView.showActive(state.verificationUriComplete, state.userCode, state.remainingSeconds)
            }
            is PIDQRLoginController.State.Approved -> finish()
            is PIDQRLoginController.State.Error -> {
                progress.visibility = View.GONE
                // The error is logged before the error screen is shown.
                PinkfongID.logger.error("QR login error: ${state.error}")
                qrView.showError()
            }
            PIDQRLoginController.State.Denied -> finish()
        }
    }

}
