package kr.co.sysavan.pinkfongid.membership

import com.unity3d.player.UnityPlayerActivity
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @Test
    fun initWithAGoogleInteractiveConfigInitialisesTheHelper() {
        val app = startApplication()
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val config = Config.newBuilder()
            .setMarket(Config.Market.Google)
            .setServer(Config.Server.Interactive(true))
            .build()

        MembershipManager.init(app, config)

        assertTrue(MembershipManager.isInitialized())
        assertEquals(emptyList<String>(), MembershipManager.getOwnedVSKUs())
    }
}
