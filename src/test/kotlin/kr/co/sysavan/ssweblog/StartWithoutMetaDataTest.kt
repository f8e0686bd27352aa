package kr.co.sysavan.ssweblog

import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An app whose manifest declares no meta-data: the core and the web log start with their defaults. */
@RunWith(RobolectricTestRunner::class)
class StartWithoutMetaDataTest {
    @Test
    fun theCoreAndTheWebLogStartWithTheirDefaults() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = null
        startApplication()
        assertEquals(app.packageName, SSCore.storeAppId)
    }
}
