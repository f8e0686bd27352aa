package kr.co.sysavan.pinkfongid

/**
 * QR 로그인 뷰 배치 방식.
 */
enum class PIDQROrientation(internal val attrValue: Int) {
    /** 화면 방향에 맞춰 선택 (XML에 orientation 미지정시 기본 동작) */
    SENSOR(0),
    /** 세로 모드 레이아웃 */
    PORTRAIT(1),
    /** 가로 모드 레이아웃 */
    LANDSCAPE(2);

    companion object {
        /**
         * Any unknown attribute value falls back to SENSOR rather than failing.
         */
        internal fun fromAttr(value: Int): PIDQROrientation =
            entries.firstOrNull { it.attrValue == value } ?: SENSOR
    }
}
