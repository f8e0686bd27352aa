/*
 * Fakes other apps on the Robolectric device so tests can check how the SDK finds and reads its
 * siblings. installSibling installs a package, signs it through signPackage, declares a provider
 * that matches an intent filter for the action, and creates a SiblingProvider under the package
 * name plus the suffix, filled with the given values. The returned provider records every query
 * URI it receives and serves and stores rows in one map, so a test can both set what a sibling
 * answers and check what was asked of it.
 */
package kr.co.sysavan.test

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

val OUR_SIGNATURE = Signature("0123456789abcdef")
val STRANGER_SIGNATURE = Signature("fedcba9876543210")

/** Signs an installed package, as the device knows it. */
fun signPackage(packageName: String, signature: Signature) {
    val info = shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(packageName)
    info.signatures = arrayOf(signature)
    // Both the older signatures array and signingInfo are set, so code that reads the signer
    // through either API sees the same one.
    info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signature)) }
}

/**
 * Installs a sibling app whose provider answers `content://<package><suffix>/...` with [values],
 * found by [action] as the SDK finds siblings.
 */
fun installSibling(
    packageName: String,
    signature: Signature,
    values: Map<String, String>,
    action: String = "kr.co.sysavan.action.SSIPDP",
    authoritySuffix: String = ".ssipdp",
): SiblingProvider {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
    })
    // Signing edits the package info that installPackage has just registered, so it has to come
    // after the install.
    signPackage(packageName, signature)
    val component = ComponentName(packageName, "$packageName.Provider")
    pm.addProviderIfNotPresent(component)
    // A provider query by [action] matches this filter; a sibling installed with another action is
    // not found by the default one.
    pm.addIntentFilterForProvider(component, IntentFilter(action))
    return Robolectric.setupContentProvider(SiblingProvider::class.java, packageName + authoritySuffix)
        .also { it.values.putAll(values) }
}

/** Another app's key/value provider: rows (key, value), the whole table or one key. */
class SiblingProvider : ContentProvider() {
    val values = mutableMapOf<String, String>()
    val queries = mutableListOf<Uri>()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        queries += uri
        val key = uri.pathSegments.getOrNull(1)
        return MatrixCursor(arrayOf("k", "v")).apply {
            values.filterKeys { key == null || it == key }.forEach { (k, v) -> addRow(arrayOf(k, v)) }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Each key is stored as its string form and replaces any earlier value for that key; a
        // null ContentValues stores nothing, and the same uri is returned either way.
        values?.keySet()?.forEach { this.values[it] = values.getAsString(it) }
        return uri
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Delete and update change nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
