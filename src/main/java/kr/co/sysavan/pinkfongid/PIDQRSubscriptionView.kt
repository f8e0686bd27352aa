package kr.co.sysavan.pinkfongid

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * 단말 QR 인증 뷰(구독 / 리딤코드 공용).
 *
 * **방향별 레이아웃**: [setOrientationMode]로 가로/세로 레이아웃을 고정하거나, SENSOR 모드에서는
 * 시스템 단말 orientation 에 따라 가로/세로 레이아웃을 고른다. 구성 변경 시에는 레이아웃을
 * 다시 inflate 한다.
 *
 * **좌표계 스케일 (design-space scaling)**: XML 레이아웃의 dp 값들은 디자인 기준 폭
 * (가로: [DESIGN_WIDTH_LANDSCAPE_DP], 세로: [DESIGN_WIDTH_PORTRAIT_DP])을 가정하고
 * 작성됨. 뷰의 가용 폭이 디자인 기준과 같을 때는 그대로, **디자인 기준보다 좁아지면
 * 콘텐츠 전체를 비례 축소**해서 폭이 좁은 환경에서도
 * QR 의 위치 관계(안내 텍스트, 코드, 설명)를 그대로 보존하면서 모두 들어가도록 한다.
 * 넓어진 경우엔 1:1 유지([fillWidthEnabled]가 꺼져 있을 때). 축소 시에는 콘텐츠 root 의
 * `scaleX/scaleY` 를 적용하고 [onMeasure] 가 시각적(축소된) 높이를 부모에 알림.
 */
public class PIDQRSubscriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * QR 뷰의 의미적 종류.
     *
     * flavor 별로 FID(인증) heading 이 같은 자리에 렌더되지만, 그 아래 설명 문구는
     * 컨텍스트가 달라 종류별로 다른 문구를 써야 한다. 호스트는 인앱 구매 흐름에 따라
     * [setType] 으로 적절한 값을 지정한다.
     */
    public enum class Type(internal val attrValue: Int) {
        SUBSCRIPTION(0),
        REDEEM(1),
        ;

        internal companion object {
            /**
             * An unknown attr value falls back to SUBSCRIPTION.
             */
            internal fun fromAttr(value: Int): Type =
                entries.firstOrNull { it.attrValue == value } ?: SUBSCRIPTION
        }
    }

    private var type: Type = Type.SUBSCRIPTION

    private var qrWidthPx: Int = resources.getDimensionPixelSize(R.dimen.pid_qr_size)
    private var qrHeightPx: Int = resources.getDimensionPixelSize(R.dimen.pid_qr_size)
    private var orientationMode: PIDQROrientation = PIDQROrientation.SENSOR

    // attrs에서 QR 크기를 명시했는지 여부. false면 XML 레이아웃 기본값 유지.
    private var qrSizeExplicit: Boolean = false

    private lateinit var content: View
    private lateinit var qrImage: ImageView
    private lateinit var expiredOverlay: TextView
    private lateinit var errorGroup: View
    private lateinit var retryButton: View

    /**
     * 단말 QR 영역의 타이포그래피.
     * [setTypeface]는 호환용 단축 setter이며, 다른 weight는 가장 가까운 값으로 자동 선택된다.
     */
    private var customTypefaces: Map<Int, Typeface>? = null

    /**
     * 뷰 콘텐츠 폭을 부모 폭에 가득 채우기 위한 모드. 기본값은 false (디자인 기준 폭 유지).
     *
     * - **false** (기본): 디자인 기준 폭([DESIGN_WIDTH_LANDSCAPE_DP]/
     *   [DESIGN_WIDTH_PORTRAIT_DP]) 기준으로 자연 크기의 문자/이미지/간격을 유지한다.
     *   부모 폭이 디자인 기준보다 좁으면 작은 쪽에 맞춰 균일하게 축소되어 화면 안에
     *   들어가고, 넓은 쪽에서는 그대로 가운데 정렬된다 — 자연 크기 초과(= 글자 저해상도)는
     *   발생하지 않음.
     * - **true**: 디자인 기준 폭을 가용 폭에 맞춰 **비례 확장**한다. 문자/이미지 비율은
     *   유지되지만 가용 폭이 디자인보다 넓으면 서브픽셀 업스케일로 글자가 **저해상도**가
     *   될 수 있으므로, 컨테이너가 디자인보다 넓을 가능성이 있을 때만 제한적으로 사용한다.
     */
    public var fillWidthEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * 재시도 버튼 탭 콜백. `null`이면 탭해도 아무 동작을 하지 않는다.
     * 코드 재생성 후 [showActive] 는 내부에서 에러 상태를 해제한다.
     */
    public var onRetryClick: (() -> Unit)? = null

    companion object {
        /**
         * 단말 QR 의 좌표계 기준 폭 (dp). XML 레이아웃은 이 폭을 가정한 디자인 사이즈로 작성됨.
         */
        private const val DESIGN_WIDTH_LANDSCAPE_DP: Float = 768f
        private const val DESIGN_WIDTH_PORTRAIT_DP: Float = 430f

        /** 만료 시 QR 이미지에 적용하는 알파. */
        private const val EXPIRED_QR_ALPHA: Float = 0.2f
    }

    private var boundUrl: String? = null
    private var expired: Boolean = false
    private var showingError: Boolean = false
    private var errorMessage: String? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PIDQRSubscriptionView)
        try {
            val defaultQr = resources.getDimensionPixelSize(R.dimen.pid_qr_size)
            val qrSize = a.getDimensionPixelSize(
                R.styleable.PIDQRSubscriptionView_pidQrSize,
                -1,
            )
            val qrWidth = a.getDimensionPixelSize(
                R.styleable.PIDQRSubscriptionView_pidQrWidth,
                -1,
            )
            val qrHeight = a.getDimensionPixelSize(
                R.styleable.PIDQRSubscriptionView_pidQrHeight,
                -1,
            )
            // getDimensionPixelSize returns -1 only when an attr is absent, so any given size,
            // even 0, counts as explicit.
            qrSizeExplicit = qrSize >= 0 || qrWidth >= 0 || qrHeight >= 0
            // A per-axis attr wins over pidQrSize, which wins over the pid_qr_size dimen.
            qrWidthPx = when {
                qrWidth >= 0 -> qrWidth
                qrSize >= 0 -> qrSize
                else -> defaultQr
            }
            qrHeightPx = when {
                qrHeight >= 0 -> qrHeight
                qrSize >= 0 -> qrSize
                else -> defaultQr
            }
            orientationMode = PIDQROrientation.fromAttr(
                a.getInt(
                    R.styleable.PIDQRSubscriptionView_pidQrOrientation,
                    PIDQROrientation.SENSOR.attrValue,
                ),
            )
            type = Type.fromAttr(
                a.getInt(
                    R.styleable.PIDQRSubscriptionView_pidQrType,
                    Type.SUBSCRIPTION.attrValue,
                ),
            )
        } finally {
            a.recycle()
        }
        // Runs after the attrs are read so the first inflate already sees the QR size, type and
        // orientation.
        inflateContent()
    }

    /**
     * 현재 [orientationMode] 와 시스템 단말 orientation 을 함께 고려해 가로/세로 레이아웃을
     * 결정. 시스템 단말 orientation 은 [onConfigurationChanged] 가 자동으로 알려주므로
     * 재생성 트리거가 자연스럽게 생김.
     */
    private fun isLandscapeLayout(): Boolean = when (orientationMode) {
        PIDQROrientation.LANDSCAPE -> true
        PIDQROrientation.PORTRAIT -> false
        PIDQROrientation.SENSOR ->
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun chooseLayoutRes(): Int = when {
        isLandscapeLayout() -> R.layout.view_pid_qr_subscription_landscape
        else -> R.layout.view_pid_qr_subscription_portrait
    }

    /**
     * orientation 모드가 바뀌면 호스트가 호출. 내부 inflate + view 재획득 + 상태 복원.
     * 같은 모드로 다시 set하는 호출은 no-op 으로 처리해 새로고침 비용을 피함.
     */
    public fun setOrientationMode(mode: PIDQROrientation) {
        if (orientationMode == mode) return
        orientationMode = mode
        inflateContent()
    }

    private fun inflateContent() {
        // The inflater attaches to this view, so the old tree must be removed first or both trees
        // would stack. The lateinit fields are then rebound to the new views.
        removeAllViews()
        LayoutInflater.from(context).inflate(chooseLayoutRes(), this, true)
        content = findViewById(R.id.qr_content)
        qrImage = findViewById(R.id.qr_image)
        expiredOverlay = findViewById(R.id.qr_expired_overlay)
        errorGroup = findViewById(R.id.qr_error_group)
        retryButton = findViewById(R.id.qr_retry_button)
        // onRetryClick is read at tap time, so assigning it after inflate still works.
        retryButton.setOnClickListener { onRetryClick?.invoke() }
        applyQrSize()
        applyType()
        applyTypeface()
        // Restores the kept state into the fresh views. A new ImageView has no tag, so the QR is
        // drawn again at the new size.
        applyState()
    }

    /** 인앱 구매 흐름에 따라 안내 문구 종류를 바꾼다. 같은 값 재설정은 no-op. */
    public fun setType(type: Type) {
        if (this.type == type) return
        this.type = type
        applyType()
    }

    private fun applyType() {
        // A layout without qr_desc is skipped instead of failing.
        findViewById<TextView>(R.id.qr_desc)?.setText(
            when (type) {
                Type.SUBSCRIPTION -> R.string.pid_qr_subscription_sub_title
                Type.REDEEM -> R.string.pid_qr_redeem_sub_title
            },
        )
    }

    // 높이가 EXACTLY가 아니면 축소된 콘텐츠 높이를 측정 높이로 부모에 알린다.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // An unbounded height makes availHeight / h huge, so only the width limits the scale.
        val availHeight = if (heightMode == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        // Must run before super.onMeasure so the children are measured with the layout params and
        // scale set here.
        val scaledHeight = applyDesignScale(MeasureSpec.getSize(widthMeasureSpec), availHeight)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // An EXACTLY height is kept as given. Otherwise the scaled height replaces super's result,
        // capped by an AT_MOST size through resolveSize.
        if (heightMode != MeasureSpec.EXACTLY && scaledHeight != null) {
            if (scaledHeight != measuredHeight) {
                setMeasuredDimension(measuredWidth, View.resolveSize(scaledHeight, heightMeasureSpec))
            }
        }
    }

    /**
     * 콘텐츠를 디자인 기준 폭 대비 비례 축소/확장한다.
     *
     * 디자인 기준 높이는 콘텐츠를 디자인 기준 폭으로 측정한 자연 높이로부터 얻는다.
     *
     * **높이 제약**: 뷰는 부모 높이를 넘기지 않고, 가용 높이에 들어맞도록 균일하게 더 축소한다.
     *
     * [onMeasure]에서 `setMeasuredDimension`하기 전에 자식들의 scale을 먼저 조정해
     * 부모가 즉시 축소된 dimension을 사용하도록 한다.
     *
     * @param availWidth 부모가 제시한 가용 폭(최대값) (px).
     * @param availHeight 부모가 제시한 가용 높이(최대값) (px). 제한이 없으면 [Int.MAX_VALUE].
     * @return 콘텐츠와 에러 그룹 중 큰 쪽의 scale 적용 높이. 콘텐츠가 아직 없거나
     *         가용 크기가 0 이하면 null.
     */
    private fun applyDesignScale(availWidth: Int, availHeight: Int): Int? {
        // Returns null for a zero width spec. onMeasure then keeps super's measurement and the
        // previous scale.
        if (!::content.isInitialized || availWidth <= 0 || availHeight <= 0) return null

        val baselinePx = dpToPx(
            if (isLandscapeLayout()) DESIGN_WIDTH_LANDSCAPE_DP else DESIGN_WIDTH_PORTRAIT_DP,
        )
        // 콘텐츠와 에러 그룹을 같은 기준으로 맞추고, 둘 중 큰 높이를 쓴다.
        val contentH = applyDesignScaleTo(content, availWidth, availHeight, baselinePx)
        // The error group is scaled even while hidden. The reported height is the larger of the
        // two, so it does not change when switching between QR and error.
        val errorH = applyDesignScaleTo(errorGroup, availWidth, availHeight, baselinePx)
        return maxOf(contentH, errorH)
    }

    /**
     * 한 자식(뷰)의 폭 기준 비례 축소/확장.
     *
     * - 기본: 디자인 기준 폭을 가용 폭에 **균일 비례 맞춤**하되 1배를 넘지 않는다.
     *   세로는 부모 높이 한계 안에 들도록 더 축소(뷰가 부모 높이를 키우지 않음).
     * - [fillWidthEnabled]: 좌우 패딩을 뺀 폭 기준으로 확장도 허용하며, 높이 한계는 동일하게 적용.
     *
     * @return 축소/확장된 결과 높이(px). 자연 크기 그대로면 측정 높이 그대로.
     */
    private fun applyDesignScaleTo(
        target: View,
        availWidth: Int,
        availHeight: Int,
        baselinePx: Int,
    ): Int {
        // 디자인 기준 폭으로 먼저 측정 — 이 측정을 기준으로 scale 결정.
        target.measure(
            MeasureSpec.makeMeasureSpec(baselinePx, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val h = target.measuredHeight

        // 폭 비율로 scale을 구한 뒤 가용 높이로 제한하고, 기본 모드에서는 1 이하로 캡.
        val scaleX = if (fillWidthEnabled) {
            val padding = target.paddingLeft + target.paddingRight
            (availWidth - padding).toFloat() / (baselinePx - padding).toFloat()
        } else {
            availWidth.toFloat() / baselinePx.toFloat()
        }
        // Caps the width-based scale by the available height. When h is 0 or less, the height cap
        // is skipped to avoid dividing by zero. Example: baselinePx 1536, availWidth 1152 gives
        // scaleX 0.75. With h 1000 and availHeight 600, the scale becomes 0.6.
        val dim = if (h <= 0) scaleX else minOf(scaleX, availHeight.toFloat() / h)
        val scale =
            if (fillWidthEnabled) {
                dim
            } else {
                // The default mode never enlarges, so text stays at or below its natural size.
                dim.coerceAtMost(1f)
            }

        // - scale == 1.0f: 부모 크기를 가득 채우도록 MATCH_PARENT.
        // - scale != 1.0f: 디자인 기준 폭 / 측정 높이로 명시 지정 후 시각적으로 scale.
        val lp = target.layoutParams as FrameLayout.LayoutParams
        // Only an exact 1.0 gives MATCH_PARENT. Any other scale pins the child to its design size,
        // baselinePx by h, so scaleX/scaleY shrink or grow that box.
        if (scale == 1.0f) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            lp.width = baselinePx
            lp.height = h
        }
        // 축소 여부와 관계없이 콘텐츠가 부모 중앙에 위치하도록 center gravity 강제.
        lp.gravity = Gravity.CENTER
        target.scaleX = scale
        target.scaleY = scale

        // setMeasuredDimension에서 사용할 scaled 높이 (올림).
        return kotlin.math.ceil(h * scale).toInt()
    }

    /**
     * 단말 QR 영역 폰트를 지정한다. 비워두면 SDK 공통 폰트(`PIDQRViewFonts`)를 사용한다.
     * 다른 weight 키(예: 500/600)가 들어오면 가장 가까운 값으로 선택한다.
     */
    public fun setTypefaces(typefaces: Map<Int, Typeface>) {
        // An empty map is stored as null so the shared fonts apply.
        customTypefaces = typefaces.takeIf { it.isNotEmpty() }
        applyTypeface()
    }

    /** 호환용 단일 폰트 설정. [typeface]는 Regular(400), [boldTypeface]는 Bold(700) 슬롯에 저장한다. */
    @JvmOverloads
    public fun setTypeface(typeface: Typeface?, boldTypeface: Typeface? = null) {
        // Both arguments null gives an empty map, which resets to the shared fonts.
        setTypefaces(
            buildMap {
                typeface?.let { put(400, it) }
                boldTypeface?.let { put(700, it) }
            },
        )
    }

    private fun applyTypeface() {
        // 명시 지정(setTypeface) 우선, 미지정이면 SDK 공통 폰트(PIDQRViewFonts).
        val weights = customTypefaces ?: PIDQRViewFonts.effectiveTypefaces()
        PIDQRTypefaceApplier.apply(this, weights)
    }

    /**
     * QR 이미지 영역의 정사각 크기를 dp 단위로 지정.
     *
     * layoutParams 를 직접 수정해 width/height 를 같은 값으로 맞춘다. 사용자 attrs 에서
     * `pidQrSize` 가 명시된 경우 생성자에서도 동일 적용되지만, 런타임 조정이 필요할 때만 호출.
     */
    public fun setQrSizeDp(dp: Float) {
        setQrSizeDp(dp, dp)
    }

    /**
     * QR 이미지 영역의 폭/높이를 dp 단위로 개별 지정.
     *
     * 가로/세로 축을 독립적으로 조절해야 하는 경우 사용한다.
     */
    public fun setQrSizeDp(widthDp: Float, heightDp: Float) {
        qrSizeExplicit = true
        qrWidthPx = dpToPx(widthDp)
        qrHeightPx = dpToPx(heightDp)
        // 이미 inflate된 인스턴스에서 호출되는 경우에만 layoutParams 즉시 적용.
        // qrImage 가 아직 초기화되지 않았으면 접근하지 않도록 guard.
        if (::qrImage.isInitialized) {
            applyQrSize()
            // 새 사이즈에 맞춰 QR 비트맵 재생성이 필요하므로 tag 리셋.
            qrImage.tag = null
            applyState()
        }
    }

    /**
     * init/setQrSizeDp 양 경로에서 동일하게 쓰는 QR 뷰 사이즈 적용 로직.
     *
     * - 명시적으로 지정되었을 때: QR 이미지와 만료 오버레이를 지정한 px 크기로 맞춘다.
     * - 미지정: XML 레이아웃 값을 그대로 따름.
     */
    private fun applyQrSize() {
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
        // 비트맵을 비율 유지한 채 뷰 박스 안에 가운데 맞춘다.
        qrImage.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Truncates. Example: 430dp at density 2.625 is 1128.75, giving 1128px.
     */
    private fun dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density).toInt()

    /** QR을 활성 상태로 표시한다. 같은 URL이면 기존 비트맵을 재사용한다. */
    public fun showActive(verificationUriComplete: String) {
        boundUrl = verificationUriComplete
        expired = false
        showingError = false
        applyState()
    }

    /**
     * PIN이 만료되어 QR을 화면에 남겨둔 채 오버레이/배지로 만료 상태를 표시해야 할 때.
     * 마지막 [showActive]로 들어온 URL 비트맵은 재사용된다.
     */
    public fun showExpired() {
        expired = true
        showingError = false
        applyState()
    }

    /**
     * 만료와는 다른 오류 상태를 표시한다. QR 대신 별도 화면(에러 메시지 + 재시도 버튼)을 보여준다.
     * 재시도 버튼 콜백 처리는 호스트 책임.
     *
     * @param message 호스트가 넣어준 오류 문구. 생략하면 레이아웃의 기본 문구.
     */
    public fun showError(message: String? = null) {
        showingError = true
        errorMessage = message
        applyState()
    }

    private fun applyState() {
        if (showingError) {
            content.visibility = View.GONE
            errorGroup.visibility = View.VISIBLE
            errorMessage?.let { findViewById<TextView>(R.id.qr_error_text).setText(it) }
            return
        }
        content.visibility = View.VISIBLE
        errorGroup.visibility = View.GONE
        if (expired) {
            // 만료 시 QR 비트맵은 흐리게 보여주고 만료 오버레이를 표시.
            qrImage.visibility = View.VISIBLE
            // Fresh views after a re-inflate have no QR yet.
            renderQrIfNeeded()
            qrImage.alpha = EXPIRED_QR_ALPHA
            expiredOverlay.visibility = View.VISIBLE
        } else {
            // The same ImageView may still be dimmed from an earlier expired state.
            qrImage.alpha = 1f
            expiredOverlay.visibility = View.GONE
            renderQrIfNeeded()
        }
    }

    private fun renderQrIfNeeded() {
        val url = boundUrl ?: return
        qrImage.visibility = View.VISIBLE
        // 같은 URL이면 재생성 skip.
        if (qrImage.tag == url) return
        try {
            // QR 은 짧은 축을 기준으로 정사각형으로 그린다. 사이즈 명시 시엔 명시값,
            // 미지정이면 layoutParams.width/height 중 작은 쪽을 따른다(최소 1px).
            val minDim = (if (qrSizeExplicit) {
                minOf(qrWidthPx, qrHeightPx)
            } else {
                // coerceAtLeast(1) keeps the size positive even if a layout param is 0 or a
                // negative constant.
                minOf(qrImage.layoutParams.width, qrImage.layoutParams.height)
            }).coerceAtLeast(1)
            val bitmap = PIDQRCode.generate(url, minDim)
            qrImage.setImageBitmap(bitmap)
            qrImage.tag = url
        } catch (t: Throwable) {
            PinkfongID.logger.error("QR generate failed", t)
        }
    }

    /**
     * 시스템 구성 변경 시 자식 트리를 다시 inflate 해 새 레이아웃(가로 / 세로)
     * 적용. 데이터(boundUrl / expired / showingError) 는 유지하고 view 만 재생성.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the views are rebuilt. boundUrl, expired and showingError stay as they are.
        inflateContent()
    }

}
