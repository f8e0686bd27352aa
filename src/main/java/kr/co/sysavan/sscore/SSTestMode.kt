package kr.co.sysavan.sscore

import kotlinx.coroutines.runBlocking
import kotlin.jvm.JvmStatic

///
/// 테스트모드 활성화 여부를 조회하기 위한 클래스
///
object SSTestMode {
    const val SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode"

    suspend fun isActivatedAsync(): Boolean {
        return SSInterProcessDataProvider.queryTestMode()
    }

    /**
     * 테스트모드가 활성화 되었는지 여부
     */
    @JvmStatic
    fun isActivated(): Boolean {
        // Blocks the calling thread, the main thread included, until the query returns.
        return runBlocking { isActivatedAsync() }
    }
}
