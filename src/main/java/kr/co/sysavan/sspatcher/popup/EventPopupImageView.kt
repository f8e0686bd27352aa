/*
 * Shows a bitmap in a transparent layout, stretched to fill the layout, at the largest size that
 * fits the screen and then shrunk to 95%. The scale is computed once at construction and reused by
 * addClickArea. That method converts rectangles given in bitmap pixels into invisible child views
 * laid over the image, so touch areas line up with the drawn picture.
 */
package kr.co.sysavan.sspatcher.popup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import kotlin.math.min

import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.ktx.setOnSafeClickListener

class EventPopupImageView(context: Context, val bitmap: Bitmap) : RelativeLayout(context) {
    /**
     * Declared before the init block so it is already set when create() reads it; Kotlin runs
     * property initializers and init blocks in source order.
     */
    private var scale = calculateScale(bitmap) // 화면에 최대한 크게 그려지도록 scale 계산
    init {
        create(bitmap)
    }

    private fun create(bitmap: Bitmap) {
        setBackgroundColor(Color.TRANSPARENT)
        addView(
            ImageView(context).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.FIT_XY
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        // The layout is sized with the same scale times DEFAULT_MARGIN used for click areas. For
        // example, a 1080x1920 screen and a 540x1200 bitmap give scaleX 2.0 and scaleY 1.6, so the
        // scale is 1.6. The size is then 540*1.6*0.95 = 820 (truncated) by 1200*1.6*0.95 = 1824.
        layoutParams = LayoutParams(
            (bitmap.width * scale * DEFAULT_MARGIN).toInt(),
            (bitmap.height * scale * DEFAULT_MARGIN).toInt()
        )
    }

    private fun calculateScale(bitmap: Bitmap): Float {
        val (screenWidth, screenHeight) = SSCoreUtils.getScreenSize(context, true)
        val scaleX: Float = screenWidth.toFloat() / bitmap.width
        val scaleY: Float = screenHeight.toFloat() / bitmap.height
        // Taking the smaller ratio keeps both sides within the screen while keeping the aspect
        // ratio.
        return min(scaleX, scaleY)
    }


    /**
     * 팝업 이미지 위에 클릭 가능한 영역 추가
     * @param rect 클릭 가능한 영역 (이미지 기준 좌표, scale 적용 후 갱신됨)
     * @param onClickListener 클릭 리스너
     */
    fun addClickArea(rect: Rect, onClickListener: OnClickListener?) {
        val clickableArea = View(context).apply {
            setOnSafeClickListener { onClickListener?.onClick(it) }
        }
        // The caller's Rect is overwritten in place with view coordinates, so passing the same
        // Rect again scales it a second time.
        rect.set(
            (rect.left * scale * DEFAULT_MARGIN).toInt(),
            (rect.top * scale * DEFAULT_MARGIN).toInt(),
            (rect.right * scale * DEFAULT_MARGIN).toInt(),
            (rect.bottom * scale * DEFAULT_MARGIN).toInt(),
        )
        // Width, height and margins all come from the scaled rect, so the child sits at the same
        // spot on the image as the original bitmap coordinates.
        val layoutParams = LayoutParams(
            rect.width(),
            rect.height()
        ).apply {
            leftMargin = rect.left
            topMargin = rect.top
        }
        addView(clickableArea, layoutParams)
    }

    companion object {
        private const val DEFAULT_MARGIN = 0.95f // 화면에 꽉 차지 않도록 이미지 크기 조정
    }
}
