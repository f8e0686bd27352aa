/*
 * Robolectric tests for the device id SSUDID. The id has to be valid, be published through
 * SSInterProcessDataProvider, and be reloaded after a simulated new process. It also has to be
 * taken from a trusted sibling on a first run. The id is loaded and published asynchronously after
 * startApplication, so both tests poll the shared value first. The first-run test is in its own
 * class, because any earlier start in the same JVM would leave an id behind.
 */
package kr.co.sysavan.sscore

import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.awaitUntil
import kr.co.sysavan.test.installSibling
import kr.co.sysavan.test.signPackage
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SSUDIDTest {

    /**
     * Clearing the in-memory id and starting again imitates a new process, so the id must come
     * back from what was saved.
     */
    private fun restartProcess() {
        SSUDID.uniqueDeviceId = ""
        startApplication()
    }

    @Test
    fun udidIsValidAndSurvivesANewProcess() {
        startApplication()
        // The id is published asynchronously after startup.
        awaitUntil(message = "the UDID published") {
            SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID) != null
        }
        @Suppress("DEPRECATION")
        val udid = SSUDID.getSSUDID()
        // The published id must pass the module's own validity check.
        assertTrue(SSUDID.isValidSSUDID(udid))
        // The id the app returns is the same one it publishes to other packages.
        assertEquals(udid, SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID))

        restartProcess()
        // The reload is asynchronous, and uniqueDeviceId stays empty until it finishes.
        awaitUntil(message = "the UDID reloaded") { SSUDID.uniqueDeviceId.isNotEmpty() }
        @Suppress("DEPRECATION")
        assertEquals(udid, SSUDID.getSSUDID())
    }
}

/** In a class of its own: a JVM of its own is a first run, with nothing kept by an earlier start. */
@RunWith(RobolectricTestRunner::class)
class SSUDIDFirstRunTest {
    @Test
    fun onTheFirstRunASiblingsUdidIsTakenAndPublished() {
        // The app and the sibling share a signature, so the sibling's value is trusted.
        signPackage(RuntimeEnvironment.getApplication().packageName, OUR_SIGNATURE)
        // The sibling is installed before startup, so the first run finds its id.
        installSibling("kr.co.sysavan.sibling", OUR_SIGNATURE, mapOf(SSUDID.SHAREDDATA_KEY_UDID to "sibling-udid-1234"))
        // Starting only after the sibling is in place makes this the first run that adopts the
        // sibling's id.
        startApplication()
        awaitUntil(message = "the UDID published") {
            SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID) != null
        }
        // The app publishes the adopted id, not a newly generated one.
        assertEquals("sibling-udid-1234", SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID))
        @Suppress("DEPRECATION")
        assertEquals("sibling-udid-1234", SSUDID.getSSUDID())
    }
}
