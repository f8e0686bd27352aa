/*
 * Robolectric tests for SSInterProcessDataProvider. They cover the content provider's key-value
 * and file URIs, and how sibling packages are queried. The rows helper reads key-value rows
 * through the content resolver, using the provider's authority, which is built from the package
 * name. Shared files are served only after they are registered. The app is signed before each
 * test, and queryAll only returns values from siblings that carry the same signature.
 */
package kr.co.sysavan.sscore

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.test.OUR_SIGNATURE
import kr.co.sysavan.test.STRANGER_SIGNATURE
import kr.co.sysavan.test.installSibling
import kr.co.sysavan.test.signPackage
import kr.co.sysavan.test.startApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSInterProcessDataProviderTest {
    /**
     * Lazy, so the application starts on first use, which is the signing step in setUp.
     */
    private val app by lazy { startApplication() }
    /**
     * The provider's authority is the package name followed by ".ssipdp".
     */
    private val base get() = "content://${app.packageName}.ssipdp"

    @Before
    fun setUp() {
        // Every test needs the app's signature set, because trust between packages is decided by
        // comparing signatures.
        signPackage(app.packageName, OUR_SIGNATURE)
    }

    /**
     * Column 0 is taken as the key and column 1 as the value; with repeated keys the last row
     * wins.
     */
    private fun rows(uri: String): Map<String, String> =
        app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }

    @Test
    fun providerServesValuesAndOnlyRegisteredFiles() {
        SSInterProcessDataProvider.setSharedValue("game.level", "7")
        // Querying the table without a key returns every shared value.
        assertEquals("7", rows("$base/ss_keyvalue_v1")["game.level"])
        // A key appended to the path narrows the result to that key's row.
        assertEquals(mapOf("game.level" to "7"), rows("$base/ss_keyvalue_v1/game.level"))
        // An unknown key gives an empty cursor, not an error.
        assertTrue(rows("$base/ss_keyvalue_v1/missing").isEmpty())

        val shared = File(app.filesDir, "save.json").apply { writeText("{\"level\":7}") }
        // Registering the file gives back the URI that other packages open it by.
        val uri = SSInterProcessDataProvider.setSharedFile(shared)!!
        // The MIME type follows the file's .json extension.
        assertEquals("application/json", app.contentResolver.getType(uri))
        assertEquals("{\"level\":7}", app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })

        val secret = File(app.filesDir, "secret.txt").apply { writeText("no") }
        // The absolute path is appended to the file segment, exactly as a registered file's URI
        // would be built.
        val notShared = Uri.parse("$base/ss_sharedfile_v1${secret.absolutePath}")
        // A file that was never registered cannot be opened, even inside the app's own files
        // directory.
        assertTrue(runCatching { app.contentResolver.openInputStream(notShared) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test
    fun siblingsAreReadOnlyWithATrustedSignature() {
        installSibling("kr.co.sysavan.trusted", OUR_SIGNATURE, mapOf("color" to "blue"))
        val stranger = installSibling("com.example.stranger", STRANGER_SIGNATURE, mapOf("color" to "red"))

        // queryAll suspends, so it is run with runBlocking.
        val items = runBlocking { SSInterProcessDataProvider.queryAll() }
        assertEquals(listOf(SSInterProcessDataProvider.QueryResultItem("kr.co.sysavan.trusted", "color", "blue")), items)
        // The stranger's provider is never queried; it is not merely filtered out of the results.
        assertTrue(stranger.queries.isEmpty())
    }
}
