package kr.co.sysavan.sscore.support.ui

import android.content.Context

import androidx.core.view.DisplayCutoutCompat

import kr.co.sysavan.sscore.SSCoreUtils

/**
 * 좌측 상단에 컷아웃 hole 이 있는지 확인하기 위한 확장 함수
 */
fun DisplayCutoutCompat.hasLeftTopCutoutHole(context: Context): Boolean {
    // 디바이스의 높이 15% 미만인 top 또는 bottom 값을 가진 bound
    val maxOffset = SSCoreUtils.getScreenSize(context, false).second * 0.15
    // left 값을 가진 컷아웃(hole) 이 있음
    return boundingRects.filter { it.isEmpty.not() }
        .firstOrNull { it.top < maxOffset || it.bottom < maxOffset } != null
            && safeInsetLeft > 0
}

/**
 * 우측 하단에 컷아웃 hole 이 있는지 확인하기 위한 확장 함수
 */
fun DisplayCutoutCompat.hasRightBottomCutoutHole(context: Context): Boolean {
    // 디바이스의 높이 75% 초과인 top 또는 bottom 값을 가진 bound
    val minOffset = SSCoreUtils.getScreenSize(context, false).second * 0.75
    // right 값을 가진 컷아웃(hole) 이 있음
    return boundingRects.filter { it.isEmpty.not() }
        .firstOrNull { it.top > minOffset || it.bottom > minOffset } != null
            && safeInsetRight > 0
}
