package kr.co.sysavan.pinkfongid

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.min

/**
 * Device Code 로그인 화면 — QR / 캐릭터 이미지 / 남은시간 / 코드를 모두 포함하는 단일 뷰.
 *
 * 통합하는 쪽은 `PIDQRLoginView` 를 배치하고 `showActive()` / `showExpired()`
 * / `showError()` 만 호출하면 된다.
 */
class PIDQRLoginView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var orientationMode: PIDQROrientation = PIDQROrientation.SENSOR
    private var qrWidthPx: Int = resources.getDimensionPixelSize(R.dimen.pid_qr_size)
    private var qrHeightPx: Int = qrWidthPx
    private var qrSizeExplicit: Boolean = false

    private var customTypefaces: Map<Int, Typeface>? = null

    private var expired = false
    private var showingError = false
    private var boundUrl: String? = null
    private var boundUserCode: String = ""
    private var remainingSeconds: Int = 0

    private var characterResId: Int? = null
    private var characterBitmap: Bitmap? = null

    /**
     * 현재 inflate된 레이아웃의 루트 콘텐츠뷰(`R.id.qr_content`).
     */
    private lateinit var content: View
    private lateinit var qrImage: ImageView
    private lateinit var expiredOverlay: TextView
    private lateinit var characterImage: ImageView
    private lateinit var userCodeText: TextView
    private lateinit var timerText: TextView
    private lateinit var errorGroup: View
    private lateinit var retryButton: View

    /**
     * 재시도 버튼을 탭할 때 호출되는 콜백.
     */
    var onRetryClick: (() -> Unit)? = null

    /**
     * `true`이면 패딩을 제외한 가용 폭에 맞춰 스케일하며, 높이 상한 안에서 확대도 허용한다.
     * 기본값 `false`는 축소만 한다(스케일 ≤ 1).
     */
    var fillWidthEnabled: Boolean = false
        set(value) {
            // This skips a layout pass when the value is unchanged.
            if (field == value) return
            field = value
            requestLayout()
        }

    init {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.PIDQRLoginView)
        try {
            val fallbackPx = resources.getDimensionPixelSize(R.dimen.pid_qr_size)
            val attrSize = arr.getDimensionPixelSize(R.styleable.PIDQRLoginView_pidQrSize, -1)
            val attrWidth = arr.getDimensionPixelSize(R.styleable.PIDQRLoginView_pidQrWidth, -1)
            val attrHeight = arr.getDimensionPixelSize(R.styleable.PIDQRLoginView_pidQrHeight, -1)
            // Any attribute of 0 or more counts as explicit. Only the -1 default means it was not
            // set.
            qrSizeExplicit = attrSize >= 0 || attrWidth >= 0 || attrHeight >= 0
            // The specific width or height wins over pidQrSize, which wins over the dimen. For
            // example, pidQrSize=200px with pidQrHeight=150px gives 200×150.
            qrWidthPx = if (attrWidth >= 0) attrWidth else if (attrSize >= 0) attrSize else fallbackPx
            qrHeightPx = if (attrHeight >= 0) attrHeight else if (attrSize >= 0) attrSize else fallbackPx
            val rawOrientation = arr.getInt(
                R.styleable.PIDQRLoginView_pidQrOrientation,
                PIDQROrientation.SENSOR.attrValue,
            )
            orientationMode = PIDQROrientation.fromAttr(rawOrientation)
        } finally {
            arr.recycle()
        }
        // Inflation happens after the attributes are read so that applyQrSize and the layout
        // choice use them.
        inflateContent()
    }

    private fun isLandscapeLayout(): Boolean = when (orientationMode) {
        PIDQROrientation.LANDSCAPE -> true
        PIDQROrientation.PORTRAIT -> false
        PIDQROrientation.SENSOR -> resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun chooseLayoutRes(): Int =
        if (isLandscapeLayout()) R.layout.view_pid_qr_login_landscape else R.layout.view_pid_qr_login_portrait

    /**
     * 뷰 생성 시 고정된 `pidQrOrientation` 속성값을 런타임에 덮어쓴다.
     */
    fun setOrientationMode(mode: PIDQROrientation) {
        // Re-inflating for an unchanged mode would rebuild the views for nothing.
        if (orientationMode == mode) return
        orientationMode = mode
        inflateContent()
    }

    private fun inflateContent() {
        // Removing the old children prevents layouts from stacking. Every lateinit view field is
        // then reassigned from the new tree.
        removeAllViews()
        LayoutInflater.from(context).inflate(chooseLayoutRes(), this, true)
        content = findViewById(R.id.qr_content)
        qrImage = findViewById(R.id.qr_image)
        expiredOverlay = findViewById(R.id.qr_expired_overlay)
        characterImage = findViewById(R.id.qr_character)
        userCodeText = findViewById(R.id.qr_usercode)
        timerText = findViewById(R.id.qr_timer)
        errorGroup = findViewById(R.id.qr_error_group)
        // The callback is read at click time, so onRetryClick can be set or replaced after
        // inflation.
        retryButton = findViewById<View>(R.id.qr_retry_button).also { btn ->
            btn.setOnClickListener { onRetryClick?.invoke() }
        }
        // The new views start from the layout defaults, so size, character, fonts and state are
        // reapplied. The new qrImage has no tag, so the QR is rendered again.
        applyQrSize()
        applyCharacter()
        applyTypeface()
        applyState()
    }

    /**
     * 측정 전에 콘텐츠를 가용 공간에 맞게 스케일하고, 높이가 `EXACTLY` 가 아니면
     * 스케일된 높이를 측정 높이로 쓴다.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val availableHeight =
            if (heightMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(heightMeasureSpec)

        val scaledHeight = applyDesignScale(
            availableWidth = MeasureSpec.getSize(widthMeasureSpec),
            availableHeight = availableHeight,
        )

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)   // 스케일이 반영된 자식 포함 측정

        // With an exact height the parent's value stands. Otherwise resolveSize keeps the scaled
        // height within an AT_MOST limit.
        if (heightMode != MeasureSpec.EXACTLY && scaledHeight != null && scaledHeight != measuredHeight) {
            setMeasuredDimension(
                measuredWidth,
                resolveSize(scaledHeight, heightMeasureSpec),   // 요청 높이 범위로 제한
            )
        }
    }

    /**
     * `content` 와 `errorGroup` 을 설계 기준폭으로 측정해 가용 공간에 맞게 scaleX/Y 하고,
     * 둘 중 큰 스케일된 높이를 반환한다. 아직 inflate 전이거나 가용 크기가 없으면 null.
     */
    private fun applyDesignScale(availableWidth: Int, availableHeight: Int): Int? {
        if (!::content.isInitialized || availableWidth <= 0 || availableHeight <= 0) return null
        val sw = dpToPx(
            if (isLandscapeLayout()) DESIGN_WIDTH_LANDSCAPE_DP else DESIGN_WIDTH_PORTRAIT_DP,
        )

        val contentH = applyDesignScaleTo(content, availableWidth, availableHeight, sw)
        val errorH = applyDesignScaleTo(errorGroup, availableWidth, availableHeight, sw)
        return maxOf(contentH, errorH)   // 더 큰 트리가 부모 높이를 결정
    }

    private fun applyDesignScaleTo(target: View, availableWidth: Int, availableHeight: Int, sw: Int): Int {
        // 너비를 설계 기준폭으로 고정하고, 높이 제한 없이 콘텐츠에 필요한 높이를 잰다.
        target.measure(
            MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val h = target.measuredHeight

        // 너비 비율로 스케일을 구한다. fillWidth면 좌우 패딩을 제외한 폭끼리 비교한다.
        val fillWidth = fillWidthEnabled
        val availW: Float
        val denomW: Float
        if (fillWidth) {
            // Example: available width 1080px and sw 1290px (430dp at density 3) with no padding
            // gives a scale of about 0.837. If h is 1500px and the available height is 1000px, the
            // height cap lowers this to about 0.667.
            val padH = target.paddingLeft + target.paddingRight
            availW = (availableWidth - padH).toFloat()
            denomW = (sw - padH).toFloat()
        } else {
            availW = availableWidth.toFloat()
            denomW = sw.toFloat()
        }
        var scale = availW / denomW
        // 스케일된 높이가 가용 높이를 넘지 않게 한다.
        if (h > 0) scale = minOf(scale, availableHeight.toFloat() / h)
        if (!fillWidth) scale = scale.coerceAtMost(1f)   // 기본은 축소만 한다

        // 스케일 1이면 부모를 채우고, 아니면 설계 크기로 고정해 중앙 기준으로 스케일한다.
        val lp = target.layoutParams as FrameLayout.LayoutParams
        // In the default mode, coerceAtMost(1f) returns exactly 1f whenever the available width is
        // at least the design width, so any larger space fills the parent unscaled. Any other
        // scale pins the view to the design size so scaling has a fixed box to shrink or grow.
        if (scale == 1f) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            lp.width = sw
            lp.height = h
        }
        // The default pivot is the view's centre, so centring the fixed-size view keeps the scaled
        // result centred in this frame.
        lp.gravity = Gravity.CENTER
        target.scaleX = scale
        target.scaleY = scale

        // Rounding up keeps a fractional pixel from clipping. For example, 1000px at a scale of
        // 0.8372 gives 838.
        return ceil(h * scale).toInt()   // 이 트리의 스케일된 높이
    }

    /**
     * toInt truncates. For example, 430dp at density 2.625 gives 1128, not 1129.
     */
    private fun dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density).toInt()

    // 커스텀 Typeface가 없으면(빈 맵 포함) [PIDQRViewFonts] 의 기본값을 쓴다.
    fun setTypefaces(typefaces: Map<Int, Typeface>) {
        // An empty map is stored as null, so applyTypeface falls back to PIDQRViewFonts.
        customTypefaces = typefaces.takeIf { it.isNotEmpty() }
        applyTypeface()
    }

    @JvmOverloads
    fun setTypeface(typeface: Typeface?, boldTypeface: Typeface? = null) {
        setTypefaces(
            buildMap {
                // If both typefaces are null the map is empty, so the defaults apply.
                if (typeface != null) put(400, typeface)
                if (boldTypeface != null) put(700, boldTypeface)
            },
        )
    }

    private fun applyTypeface() {
        val typefaces = customTypefaces ?: PIDQRViewFonts.effectiveTypefaces()
        PIDQRTypefaceApplier.apply(this, typefaces)
    }

    /**
     * Optional rendered-QR size override, in dp. Leave unset to use
     * the `pid_qr_size` default.
     */
    fun setQrSizeDp(dp: Float) = setQrSizeDp(dp, dp)

    /**
     * QR size override as width/height in dp. The QR bitmap is generated at the smaller of the two.
     */
    fun setQrSizeDp(widthDp: Float, heightDp: Float) {
        qrSizeExplicit = true
        qrWidthPx = dpToPx(widthDp)
        qrHeightPx = dpToPx(heightDp)
        // Before inflation the values are only stored, and inflateContent applies them.
        if (!::qrImage.isInitialized) return
        applyQrSize()
        qrImage.tag = null   // Clear the tag so the QR is regenerated at the new size.
        applyState()
    }

    private fun applyQrSize() {
        // When explicit size not asked, xml layout's width and height are used.
        if (qrSizeExplicit) {
            qrImage.layoutParams = qrImage.layoutParams.apply {
                width = qrWidthPx
                height = qrHeightPx
            }
            expiredOverlay.layoutParams = expiredOverlay.layoutParams.apply {
                width = qrWidthPx
                height = qrHeightPx
            }
        }
        // Keep aspect ratio inside the QR bounds.
        qrImage.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Show active (non-expired) state with the given verification URL,
     * user code, and remaining-time seconds. Also un-flips the error
     * state — calling `showActive` after `showError` brings the QR
     * content back without needing a separate `reset()`.
     */
    fun showActive(verificationUriComplete: String, userCode: String, remainingSeconds: Int) {
        boundUrl = verificationUriComplete
        boundUserCode = userCode
        this.remainingSeconds = remainingSeconds
        expired = false
        showingError = false
        applyState()
    }

    /**
     * Dim the QR image, show the expired overlay, and write `0` to
     * the timer.
     */
    fun showExpired() {
        expired = true
        showingError = false
        applyState()
    }

    /**
     * Show the error state (Retry button) and hide the QR content.
     * The retry button is wired by [onRetryClick]. `message` sets the
     * error-text body; `null` keeps the current text.
     */
    fun showError(message: String? = null) {
        showingError = true
        applyState()
        // The text view is looked up each time because inflation replaces it. A message set here
        // is not carried over when inflateContent runs again.
        message?.let { findViewById<TextView>(R.id.qr_error_text).text = it }
    }

    fun setCharacterImage(resId: Int) {
        characterResId = resId
        characterBitmap = null
        applyCharacter()
    }

    fun setCharacterImage(bitmap: Bitmap) {
        characterBitmap = bitmap
        characterResId = null
        applyCharacter()
    }

    private fun applyState() {
        if (showingError) {
            content.visibility = View.GONE
            errorGroup.visibility = View.VISIBLE
            return
        }
        content.visibility = View.VISIBLE
        errorGroup.visibility = View.GONE

        userCodeText.text = boundUserCode.ifEmpty { resources.getString(R.string.pid_qr_code_placeholder_text) }

        // When expired, the last rendered bitmap stays in place, dimmed, and no new QR is
        // generated.
        if (expired) {
            qrImage.visibility = View.VISIBLE
            qrImage.alpha = EXPIRED_QR_ALPHA
            expiredOverlay.visibility = View.VISIBLE
            timerText.text = "0"
            return
        }
        qrImage.alpha = 1f
        expiredOverlay.visibility = View.GONE
        renderQrIfNeeded()
        // Negative remaining seconds are shown as 0.
        timerText.text = remainingSeconds.coerceAtLeast(0).toString()
    }

    private fun applyCharacter() {
        // A bitmap set via setCharacterImage(bitmap) takes precedence over a resource id.
        val bitmap = characterBitmap
        if (bitmap != null) {
            characterImage.setImageBitmap(bitmap)
            return
        }
        characterResId?.let { characterImage.setImageResource(it) }
    }

    /**
     * Render the QR bitmap only when the bound URL differs from the one
     * already shown (tracked via the image tag). [setQrSizeDp] clears the
     * tag to force a re-render at the new size. Failures are logged.
     */
    private fun renderQrIfNeeded() {
        // Until a URL is bound, qrImage keeps its layout visibility and no bitmap is generated.
        val url = boundUrl ?: return
        qrImage.visibility = View.VISIBLE
        // If the tag matches the URL, the current bitmap is kept. If generation fails, the tag is
        // left as it was, so the next applyState tries again.
        if (qrImage.tag == url) return
        runCatching {
            // 명시 크기가 없으면 레이아웃 크기 중 작은 쪽으로 생성한다.
            val desiredPx = if (qrSizeExplicit) {
                min(qrWidthPx, qrHeightPx)
            } else {
                // Without an explicit size, the layout param values are used directly as pixels.
                // coerceAtLeast(1) below keeps the requested size positive.
                min(qrImage.layoutParams.width, qrImage.layoutParams.height)
            }
            val bmp = PIDQRCode.generate(url, desiredPx.coerceAtLeast(1))
            qrImage.setImageBitmap(bmp)
            qrImage.tag = url
        }.onFailure {
            PinkfongID.logger.error("QR generate failed", it)
        }
    }

    /**
     * Views receive this only when the activity handles the configuration change itself. The
     * re-inflation also re-evaluates SENSOR.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-inflate so the layout matches the new configuration.
        inflateContent()
    }

    companion object {
        // 레이아웃별 설계 기준 너비(dp).
        private const val DESIGN_WIDTH_PORTRAIT_DP = 430f
        private const val DESIGN_WIDTH_LANDSCAPE_DP = 768f

        /** 만료 시 QR 이미지 투명도 */
        private const val EXPIRED_QR_ALPHA = 0.2f
    }
}
