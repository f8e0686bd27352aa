/*
 * Checks that the sign-in shared between apps of one signature flows both ways. syncWithOtherApps
 * takes a sibling's newer refresh token, user ID and email from that sibling's provider. The app's
 * own provider answers a query only when the caller is installed with our signature. queryAs poses
 * as a caller by tying a uid to a package name in the shadow package manager and making it the
 * Binder calling uid, then resets the calling uid afterwards.
 */
package kr.co.sysavan.pinkfongid

import android.net.Uri
import android.os.Binder
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.STRANGER_SIGNATURE
import kr.co.sysavan.test.installSibling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ShareTest : PinkfongIDHost() {
    /**
     * Passed to installSibling with the ".pidassp" suffix for each sibling; queryAs uses the same
     * suffix to build the authority of our own provider.
     */
    private val action = "kr.co.sysavan.action.PIDASSP"

    @Test
    fun aSiblingsNewerLoginIsPickedUp() {
        // "__UPDATE_TIME__" is set to the current time so the sibling's entry is the newest the
        // sync sees.
        installSibling("kr.co.sysavan.other", OUR_SIGNATURE, mapOf(
            "REFRESH_TOKEN" to "sibling-refresh", "USERID" to "2002", "EMAIL" to "other@example.com",
            "__UPDATE_TIME__" to System.currentTimeMillis().toString(),
        ), action, ".pidassp")
        // syncWithOtherApps suspends, so runBlocking waits for it to finish before the assertions
        // read the result.
        runBlocking { PinkfongID.syncWithOtherApps() }
        assertTrue(PinkfongID.isAuthorized())
        assertEquals("sibling-refresh", PinkfongID.refreshToken)
        assertEquals(2002L, PinkfongID.userID)
        assertEquals("other@example.com", PinkfongID.userEmail)
    }

    /** Queries our provider as the app with [packageName] would. */
    private fun queryAs(packageName: String, uid: Int): Map<String, String>? {
        // The uid is given packageName in the package manager, and ShadowBinder makes that uid the
        // caller of the query below; both steps are needed for the provider to see packageName as
        // the caller.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setNameForUid(uid, packageName)
        ShadowBinder.setCallingUid(uid)
        try {
            val uri = Uri.parse("content://${RuntimeEnvironment.getApplication().packageName}.pidassp/keyvalue_v1")
            // A null cursor gives null, as for the stranger. Otherwise each row maps column 0 to
            // column 1, and a repeated key keeps the later value.
            return RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
            }
        } finally {
            // Done in finally so a failing query still leaves later calls running under the test's
            // own uid.
            ShadowBinder.reset()
        }
    }

    @Test
    fun ourLoginIsServedToASiblingWithOurSignatureAlone() {
        // login() signs in as user 1001; the provider serves the ID as text, hence "1001" below.
        login()
        installSibling("kr.co.sysavan.other", OUR_SIGNATURE, emptyMap(), action, ".pidassp")
        installSibling("com.example.stranger", STRANGER_SIGNATURE, emptyMap(), action, ".pidassp")

        // Each caller has its own uid so each maps to one package. The stranger, signed
        // differently, gets no cursor at all (null), not an empty map.
        val served = queryAs("kr.co.sysavan.other", 20001)!!
        assertEquals(PinkfongID.refreshToken, served["REFRESH_TOKEN"])
        assertEquals("1001", served["USERID"])
        assertNull(queryAs("com.example.stranger", 20002))
    }
}
