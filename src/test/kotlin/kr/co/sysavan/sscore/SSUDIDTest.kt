package kr.co.sysavan.sscore

import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.installSibling
import kr.co.sysavan.test.signPackage
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSUDIDTest {

    private fun restartProcess() {
        SSUDID.uniqueDeviceId = ""
        startApplication()
    }

    @Test
    fun udidIsValidAndSurvivesANewProcess() {
        val app = startApplication()
        awaitUntil(message = "the UDID published") {
            SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID) != null
        }
        @Suppress("DEPRECATION")
        val udid = SSUDID.getSSUDID()
        assertTrue(SSUDID.isValidSSUDID(udid))
        assertEquals(udid, SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID))

        restartProcess()
        awaitUntil(message = "the UDID reloaded") { SSUDID.uniqueDeviceId.isNotEmpty() }
        @Suppress("DEPRECATION")
        assertEquals(udid, SSUDID.getSSUDID())
        assertEquals(app.packageName, SSShared.appctx.packageName)
    }

    @Test
    fun aSiblingsUdidIsTakenWhenNoneIsKept() {
        val app = startApplication()
        signPackage(app.packageName, OUR_SIGNATURE)
        awaitUntil(message = "the first UDID") { SSUDID.uniqueDeviceId.isNotEmpty() }
        val own = SSUDID.uniqueDeviceId

        installSibling("kr.co.sysavan.sibling", OUR_SIGNATURE, mapOf(SSUDID.SHAREDDATA_KEY_UDID to "sibling-udid-1234"))
        SSUDID.uniqueDeviceId = ""
        @Suppress("DEPRECATION")
        assertEquals("sibling-udid-1234", SSUDID.getSSUDID())
        assertNotEquals(own, SSUDID.uniqueDeviceId)
    }
}
