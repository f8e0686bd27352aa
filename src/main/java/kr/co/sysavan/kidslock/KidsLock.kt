/*
 * Shows a child-lock dialog with a one-digit addition question that must be answered on the digit
 * buttons before onSuccess is called. A press shows the digit, locks every digit and, after a
 * one-second pause, checks it against the two operand texts. A right answer dismisses the dialog
 * and calls onSuccess. A wrong one draws a new question and shakes the layout, and the digits
 * unlock when the shake ends. The close button and other cancels reach onCancel through the
 * overridden cancel listener, and the press sound player exists only between onStart and onStop.
 */
package kr.co.sysavan.kidslock

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import java.util.Random
import kr.co.sysavan.sscore.ktx.increaseTouchScale
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI

class KidsLock(
	private val _context: Context,
    private val onSuccess: (() -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null,
) : AppCompatDialog(_context) {

    companion object {
        private const val RESULT_VISIBLE_DURATION = 1000L
        private const val FAIL_ANIM_COUNT = 5 // 애니메이션 반복 횟수
        private const val FAIL_ANIM_DURATION = 100L  // 좌우로 움직이는 애니메이션 반복 시간
    }

    /**
     * One player is reused for every digit press, so a press made while a sound is still playing
     * does not restart it. It is made when the dialog starts and released when it stops.
     */
    private var buttonSoundPlayer: MediaPlayer? = null
    private lateinit var root: LinearLayout
    private lateinit var leftOpText: TextView
    private lateinit var rightOpText: TextView
    private lateinit var resultText: TextView

    private val random: Random = Random()

    /**
     * The position in this list is the digit a button enters, and setClicks relies on that. It
     * must not be read before setContentView.
     */
    private val numberBtns: List<TextView> by lazy {
        listOf(
            R.id.num0,
            R.id.num1,
            R.id.num2,
            R.id.num3,
            R.id.num4,
            R.id.num5,
            R.id.num6,
            R.id.num7,
            R.id.num8,
            R.id.num9,
        ).map { findViewById<TextView>(it)!! }
    }

    /**
     * Six passes of 100 ms, going -20 to 20 and back. Six is an even count, so the last pass ends
     * at -20, which is why the end listener puts translationX back to 0.
     */
    private val anim: ObjectAnimator by lazy {
        ObjectAnimator.ofPropertyValuesHolder(
            root,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -20.0f, 20.0f),
        ).apply {
            duration = FAIL_ANIM_DURATION
            repeatCount = FAIL_ANIM_COUNT
            repeatMode = ObjectAnimator.REVERSE

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    root.translationX = 0.0f
                    numberBtns.setViewsClickable(true)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
		}
	}

	/**
	 * Installs the wrapping listener even if the caller never sets one, so onCancel still fires on
	 * any cancel.
	 */
	init {
		setOnCancelListener(null)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
		setContentView(R.layout.dialog_kidslock)
		window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		init()
	}

    override fun onStart() {
        super.onStart()
        buttonSoundPlayer = MediaPlayer.create(context, R.raw.button)
    }

    override fun onStop() {
        buttonSoundPlayer?.release()
        buttonSoundPlayer = null
        super.onStop()
    }

    override fun show() {
        // The context is passed on only when it is an Activity; otherwise null is passed.
        showWithCurrentSystemUI(_context as? Activity) {
            super.show()
        }
    }

	override fun dismiss() {
		// Ends a running shake, so the digits are clickable again when the dialog is shown again.
		anim.cancel()
		super.dismiss()
	}

	private fun init() {
		window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		root = findViewById(R.id.root)!!
		leftOpText = findViewById(R.id.operand_left)!!
		rightOpText = findViewById(R.id.operand_right)!!
		resultText = findViewById(R.id.result)!!

		initResult()
		setClicks()
		setCanceledOnTouchOutside(false)
	}

	private fun initResult() {
		initOperand()
		resultText.text = "?"
	}

	/**
	 * left is 1..8 and right is 0..(8 - left), so the sum is 1..8. For example, left 3 gives
	 * nextInt(6), which is 0..5, so the sum is at most 8, and the 0 and 9 buttons are never
	 * correct.
	 */
	private fun initOperand() {
		val left = 1 + random.nextInt(8)
		val right = random.nextInt(9 - left)
		leftOpText.text = left.toString()
		rightOpText.text = right.toString()
	}

	private fun compareToResult(num: Int) {
        // dismiss runs first and is wrapped in runCatching, so a failure while dismissing does not
        // stop onSuccess from running.
        if (isResult(num)) {
            runCatching { dismiss() }
            onSuccess?.invoke()
        } else {
			// A wrong answer gets a fresh question right away, so retrying the same sum is not
			// possible.
			initResult()
            anim.start()
		}
	}

	/**
	 * The operands are kept only as the TextView texts and are parsed back here.
	 */
	private fun isResult(num: Int): Boolean {
		val left = Integer.parseInt(leftOpText.text.toString())
		val right = Integer.parseInt(rightOpText.text.toString())
		return left + right == num
	}

	private fun setClicks() {
		numberBtns.forEachIndexed { num, tv ->
			tv.setOnClickListener {
                buttonSoundPlayer?.start()

				resultText.text = num.toString()
				// Presses are locked until the answer is checked. On a wrong answer they are
				// unlocked when the shake ends. A dialog closed meanwhile checks nothing.
				numberBtns.setViewsClickable(false)
				it.postDelayed({ if (isShowing) compareToResult(num) }, RESULT_VISIBLE_DURATION)
			}
            // Turns off the default click sound, so only buttonSoundPlayer is heard.
            tv.isSoundEffectsEnabled = false
        }
		val closeBtn: ImageView = findViewById(R.id.close)!!
		closeBtn.increaseTouchScale(15)
        closeBtn.setOnClickListener {
            // Goes through the cancel listener, so onCancel is invoked.
            cancel()
        }
    }

    private fun List<View>.setViewsClickable(isEnabled: Boolean) {
        forEach { it.isClickable = isEnabled }
    }

    /**
     * onCancel always runs before the given listener. With null, only onCancel runs.
     */
    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener { dialog ->
            onCancel?.invoke()
            listener?.onCancel(dialog)
        }
    }
}
