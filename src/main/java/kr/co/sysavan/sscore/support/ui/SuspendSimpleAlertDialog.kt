package kr.co.sysavan.sscore.support.ui

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI

/**
 * Suspending 이 가능한 [SimpleAlertDialog] 유틸 클래스.
 *
 * 기존 [AlertDialog] 의 Builder 를 이용해서 생성하고 코루틴내에서 사용자의 입력까지 suspend 시킬 수 있다.
 */
class SuspendSimpleAlertDialog private constructor() {
    /**
     * [SimpleAlertDialog] 의 설정과 [SimpleAlertDialog.show] 함수를 호출할 때 가장 기본이 되는
     * [AlertDialog.Builder]
     */
    class Builder @JvmOverloads constructor(private val activity: Activity, themeResId: Int = 0) {
        /**
         * A themeResId of 0 means the activity's default dialog theme.
         */
        private val builder: AlertDialog.Builder =
            if (themeResId == 0) AlertDialog.Builder(activity) else AlertDialog.Builder(
                activity,
                themeResId,
            )

        /**
         * positive 버튼이 클릭 되었을 때 호출될 [Function0]
         */
        private var positiveListener: () -> Unit = { }

        /**
         * negative 버튼이 클릭 되었을 때 호출될 [Function0]
         */
        private var negativeListener: () -> Unit = { }

        /**
         * Dialog 가 cancel 되었을 때 호출될 [Function0]
         */
        private var cancelListener: () -> Unit = { }

        /**
         * dialog 의 title 구성 string id 설정
         *
         * @param titleId 리소스 id
         */
        fun setTitle(titleId: Int): Builder {
            builder.setTitle(titleId)
            return this
        }

        /**
         * dialog 의 title 구성 string 설정
         *
         * @param title [String]
         */
        fun setTitle(title: String): Builder {
            builder.setTitle(title)
            return this
        }

        /**
         * dialog 의 message 구성 string id 설정
         *
         * @param messageId 리소스 id
         */
        fun setMessage(messageId: Int): Builder {
            builder.setMessage(messageId)
            return this
        }

        /**
         * dialog 의 message 구성 string 설정
         *
         * @param message [String]
         */
        fun setMessage(message: String): Builder {
            builder.setMessage(message)
            return this
        }

        /**
         * Positive 버튼 설정.
         *
         * @param textId   positive button String resource id
         * @param listener positive 버튼이 클릭됐을 때 호출될 [Function0]
         */
        fun setPositiveButton(textId: Int, listener: () -> Unit = {}): Builder {
            // The string is resolved now, using the builder's themed context.
            this.positiveText = builder.context.getString(textId)
            this.positiveListener = listener
            return this
        }

        /**
         * Positive 버튼 설정.
         *
         * @param text     positive button 문자열
         * @param listener positive 버튼이 클릭됐을 때 호출될 [Function0]
         */
        fun setPositiveButton(text: String, listener: () -> Unit = {}): Builder {
            this.positiveText = text
            this.positiveListener = listener
            return this
        }

        /**
         * Negative 버튼 설정.
         *
         * @param textId   negative button String resource id
         * @param listener negative 버튼이 클릭됐을 때 호출될 [Function0]
         */
        fun setNegativeButton(textId: Int, listener: () -> Unit = {}): Builder {
            this.negativeText = builder.context.getString(textId)
            this.negativeListener = listener
            return this
        }

        /**
         * Negative 버튼 설정.
         *
         * @param text     negative button 문자열
         * @param listener negative 버튼이 클릭됐을 때 호출될 [Function0]
         */
        fun setNegativeButton(text: String, listener: () -> Unit = {}): Builder {
            this.negativeText = text
            this.negativeListener = listener
            return this
        }

        /**
         * 다이얼로그 밖을 클릭했을 때 다이얼로그를 종료할 지 설정.
         *
         * @param cancelable `false` - 다이얼로그 바깥을 터치해도 다이얼로그가 닫히지 않는다.
         */
        fun setCancelable(cancelable: Boolean): Builder {
            // false also stops the back key from closing the dialog.
            builder.setCancelable(cancelable)
            return this
        }

        /**
         * 다이얼로그가 cancel 되었을 때 호출될 [Function0] 설정.
         *
         * @param listener [SimpleAlertDialog] 가 cancel 되었을 때 호출될 [Function0]
         */
        fun setOnCancelListener(listener: () -> Unit): Builder {
            this.cancelListener = listener
            return this
        }

        /**
         * Button texts are kept here and not passed to the builder right away, because the click
         * handlers need the continuation that exists only inside show().
         */
        private var positiveText: String? = null
        private var negativeText: String? = null

        /**
         * [AlertDialog.Builder] 를 통해 구축된 [SimpleAlertDialog] 를 화면에 표시 한다.
         *
         * @param withActivitySystemUI `true` - 전달받은 액티비티의 SystemUI visibility 로 표시, `false` - 개별설정 필요
         * @return 사용자가 positive 버튼을 클릭했으면 `true`, 기타 negative or cancel 일 때 `false`
         */
        suspend fun show(withActivitySystemUI: Boolean = true): Boolean = withContext(Dispatchers.Main) {
            // continuation 이 한 번만 resume 되도록 하기 위한 플래그
            var resumed = false
            // The resumed flag makes sure the continuation is resumed only once, because resuming
            // it a second time throws. A click and a cancel event cannot both produce a result.
            suspendCancellableCoroutine<Boolean> { continuation ->
                positiveText?.let {
                    // A button is added only if its text was set. With no buttons and
                    // setCancelable(false), only coroutine cancellation can close the dialog.
                    builder.setPositiveButton(it) { _, _ ->
                        if (!resumed) {
                            // The flag is set before the user listener runs, so a cancel that
                            // fires while the listener runs is ignored.
                            resumed = true
                            // The listener runs on the main thread before the caller resumes, so
                            // its effects are visible when show() returns.
                            positiveListener()
                            continuation.resume(true)
                        }
                    }
                }
                negativeText?.let {
                    builder.setNegativeButton(it) { _, _ ->
                        if (!resumed) {
                            resumed = true
                            negativeListener()
                            continuation.resume(false)
                        }
                    }
                }
                // A cancel (back key, or an outside touch when cancelable) returns false, the same
                // as the negative button.
                builder.setOnCancelListener {
                    if (!resumed) {
                        resumed = true
                        cancelListener()
                        continuation.resume(false)
                    }
                }
                // The dialog is created only after all handlers are registered, so it picks up the
                // buttons and the cancel listener.
                val dialog = builder.create()

                // coroutine cancel 시 dialog 종료
                continuation.invokeOnCancellation {
                    // dismiss() does not call the cancel listener, so cancelling the coroutine
                    // does not run cancelListener.
                    dialog.dismiss()
                }

                // show
                if (withActivitySystemUI) {
                    dialog.showWithCurrentSystemUI(activity)
                } else {
                    dialog.show()
                }
            }
        }
    }
}
