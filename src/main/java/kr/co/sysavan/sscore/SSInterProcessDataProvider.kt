/*
 * Shares string key/value pairs and selected files between this app and other installed packages
 * through a read-only content provider, and reads the same data back from those packages. Outgoing
 * reads find packages that answer a fixed intent action, keep only those whose signing certificate
 * matches this app or a known digest, then query each one's "<package>.ssipdp" authority. Incoming
 * reads go to SSContentProviderImpl, which serves values from one SharedPreferences file and opens
 * only files listed in a second one by setSharedFile. SSShared.appctx must be set, as
 * SSContentProviderImpl.onCreate does, before any preference or package lookup runs.
 */
package kr.co.sysavan.sscore

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.annotation.WorkerThread
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SSInterProcessDataProvider {
    private const val PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider"
    private const val PREF_NAME_FOR_SHAREDFILE = "ssipdataprovider_sharedfile"

    /**
     * Holds the key/value pairs that the provider serves under ss_keyvalue_v1; created on first
     * use, so SSShared.appctx must already be set.
     */
    private val prefsForValue: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences(
            PREF_NAME_FOR_SHAREDVALUE,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Keys are canonical file paths registered by setSharedFile, each holding a small JSON object
     * with the registration time; openFile only checks whether the key is present.
     */
    private val prefsForFile: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences(
            PREF_NAME_FOR_SHAREDFILE,
            Context.MODE_PRIVATE
        )
    }

    /**
     * apply() writes to disk in the background, but the in-memory map is updated at once, so the
     * provider in this process serves the new value right away.
     */
    @Synchronized
    fun setSharedValue(key: String, value: String) {
        val editor = prefsForValue.edit()
        editor.putString(key, value)
        editor.apply()
    }

    @Synchronized
    fun getSharedValue(key: String, defaultValue: String? = null): String? {
        // A missing key returns defaultValue, which may be null.
        return prefsForValue.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * The provider's list-all query reads from here; an entry that is not a String fails the cast,
     * is logged and left out, and the other entries are still returned.
     */
    @Synchronized
    fun getSharedValues(): Map<String, String> {
        val r = HashMap<String, String>()

        try {
            val shared = prefsForValue.all
            for ((k, v) in shared) {
                try {
                    r[k] = v as String
                } catch (e: Exception) {
                    logger.error("", e)
                }
            }
        } catch (e: Exception) {
            logger.error("", e)
        }

        return r
    }

    @Synchronized
    fun setSharedFile(f: File): Uri? {
        // Returns null for a missing file or a directory, and also when any later step throws.
        if (!f.exists() || f.isDirectory)
            return null

        return try {
            // The canonical path is the registry key, and openFile compares against the canonical
            // path of the requested file, so "/a/../b" and "/b" register the same entry.
            val location = f.canonicalPath
            val v = JSONObject().apply {
                put("reg_time", System.currentTimeMillis())
            }

            val editor = prefsForFile.edit()
            editor.putString(location, v.toString())
            editor.apply()

            val uri = Uri.Builder().apply {
                scheme("content")
                authority(getSSIPDPSharedDataAuthority(SSShared.appctx.packageName))
                appendPath(SUBPATH_SHAREDFILE_V1)
                appendEncodedPath(Uri.encode(location, "/").trimStart('/'))
            }.build()

            uri
        } catch (e: Exception) {
            logger.error("", e)
            null
        }
    }

    /**
     * Used both to build URIs for other packages in queryRaw and to match incoming URIs in
     * getUriMatchCode, so both sides must agree on this suffix.
     */
    fun getSSIPDPSharedDataAuthority(pkgName: String): String {
        return "$pkgName.ssipdp"
    }

    private const val ACTION_SSIPDP_SHAREDDATA = "kr.co.sysavan.action.SSIPDP"

    private const val ACTION_SSTESTMODE_SHAREDDATA = "kr.co.sysavan.action.SSTESTMODE"

    internal val logger: SSLogger by lazy { SSLogger.getLogger {} }

    /**
     * Lists the other packages that declare a content provider or an activity for the given action
     * and pass verifySignature; this app's own package is always excluded.
     */
    internal fun getSSIPCSupportedPkgNames(
        action: String = ACTION_SSIPDP_SHAREDDATA,
    ): Set<String> {
        val pm = SSShared.appctx.packageManager
        val intent = Intent(action)

        val checkSignature = true

        val resolveInfos = mutableListOf<ResolveInfo>()
        val resolveInfosCP = pm.queryIntentContentProviders(intent, 0)
        val resolveInfosActivity = pm.queryIntentActivities(intent, 0)
        resolveInfos.addAll(resolveInfosCP)
        resolveInfos.addAll(resolveInfosActivity)

        val names = mutableSetOf<String>()
        if (checkSignature)
            logger.info("Use check signature : $checkSignature")

        val myPkgNames = arrayOf(SSShared.appctx.packageName)

        // A package appearing in both lists is added once because names is a set; entries with
        // neither providerInfo nor activityInfo are dropped.
        resolveInfos.mapNotNull {
            if (it.providerInfo != null)
                it.providerInfo.packageName
            else if (it.activityInfo != null)
                it.activityInfo.packageName
            else
                null
        }.filter {
            // 내 패키지는 거르기
            !myPkgNames.contains(it)
        }.forEach { pkgName ->
            if (!checkSignature)
                names.add(pkgName)
            else if (verifySignature(pkgName))
                names.add(pkgName)
        }

        return names
    }

    internal fun queryRaw(
        pkgName: String,
        subPath: String,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null
    ): Cursor? {

        val uri = "content://${getSSIPDPSharedDataAuthority(pkgName)}${if (!TextUtils.isEmpty(subPath)) "/${subPath}" else ""}"

        // ContentResolver.query returns null when no provider answers the authority, so every
        // caller must handle a null cursor.
        return SSShared.appctx.contentResolver.query(
            Uri.parse(uri),
            projection,
            selection,
            selectionArgs,
            sortOrder
        )
    }

    /**
     * Any lookup failure, such as a package that is not installed, yields an empty array instead
     * of an exception.
     */
    private fun getSignatures(pkgName: String): Array<Signature> {
        return runCatching {
            PackageInfoCompat.getSignatures(SSShared.appctx.packageManager, pkgName).toTypedArray()
        }.getOrNull() ?: arrayOf()
    }

    /**
     * Each entry uses the format isKnownSignatures builds: sixteen uppercase two-digit hex bytes
     * joined by colons, so a match needs exact case and separators.
     */
    val knownSignatures = setOf(
        "BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8",
        "A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75",
        "2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3",
        "54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5",
        "81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3",
        "6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8",
        "EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24",
        "7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD",
        "CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D",
        "82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B",
        "19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D",
        "0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57",
    )

    @SuppressLint("PackageManagerGetSignatures")
    private fun isKnownSignatures(signatures: Array<out Signature>): Boolean {
        // Returns true as soon as any one signer's digest is in knownSignatures, and false for an
        // empty array.
        for (signature in signatures) {
            val pubKey = signature.toByteArray()

            val md = MessageDigest.getInstance("MD5")
            md.update(pubKey)
            val keyHash: ByteArray = md.digest()
            // Each byte is masked to 0..255 and padded to two digits, so the byte 0x0B becomes
            // "0B" rather than "b".
            val md5Hex =
                keyHash.joinToString(":") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
                    .uppercase(Locale.ROOT)

            if (knownSignatures.contains(md5Hex)) {
                return true
            }
        }

        return false
    }

    /**
     * A package passes when it has exactly one signer equal to this app's first signer, or
     * otherwise when any of its signers has a known digest; any exception is logged and counts as
     * a failure.
     */
    private fun verifySignature(pkgName: String): Boolean {
        try {
            val signaturesSrc = getSignatures(pkgName)
            val signaturesDst = getSignatures(SSShared.appctx.packageName)

            if (signaturesSrc.size == 1 && signaturesSrc[0] == signaturesDst[0])
                return true

            return isKnownSignatures(signaturesSrc)
        } catch (e: Exception) {
            logger.error("", e)
        }
        return false
    }

    @WorkerThread
    private suspend fun cursorToItemList(cursor: Cursor?, pkgName: String, itemList: QueryResultItemList) {
        withContext(Dispatchers.IO) {
            cursor?.use { cur ->
                while (cur.moveToNext()) {
                    val key = cur.getString(0)
                    val value = cur.getString(1)
                    itemList.add(QueryResultItem(pkgName, key, value))
                }
            }
        }
    }

    data class QueryResultItem(val pkgName: String, val key: String, val value: String?)

    /**
     * Collects rows from several packages, so the same key can appear more than once.
     */
    class QueryResultItemList: ArrayList<QueryResultItem>() {
        /**
         * Later rows overwrite earlier ones, so when several packages return the same key, the
         * package queried last supplies the value.
         */
        fun toMap(): Map<String, String?> {
            val r = mutableMapOf<String, String?>()
            for (i in this) {
                r[i.key] = i.value
            }

            return r
        }
    }
    /**
     * 모든 앱의 키/밸류를 불러온다.
     * @return 앱의 패키지 명, 키, 밸류 항목들의 목록 반환
     * */
    @WorkerThread
    suspend fun queryAll(): QueryResultItemList {
        // Packages are queried one after another, and all their rows go into this single list in
        // package order.
        val r = QueryResultItemList()

        getSSIPCSupportedPkgNames().forEach { pkgName ->
            val cursor = queryRaw(pkgName, SUBPATH_KEYVALUE_V1)
            cursorToItemList(cursor, pkgName, r)
        }

        return r
    }

    /**
     * 모든 앱에서 해당 키로 키밸류를 조회한다.
     * @param key 조회할 키
     * @return 앱의 패키지 명, 키, 해당 앱에서 조회한 밸류 항목들의 목록 반환
     * */
    @WorkerThread
    suspend fun queryByKey(key: String): QueryResultItemList {
        val r = QueryResultItemList()

        getSSIPCSupportedPkgNames().forEach { pkgName ->
            val cursor = queryRaw(pkgName, "${SUBPATH_KEYVALUE_V1}/${key}")
            cursorToItemList(cursor, pkgName, r)
        }

        return r
    }

    /**
     * The flow is cold: each collection resolves the packages again and runs the queries in the
     * collector's context, because no dispatcher is applied here.
     */
    fun queryByKeyAsFlow(key: String): Flow<QueryResultItem> {
        return flow {
            getSSIPCSupportedPkgNames().forEach { pkgName ->
                queryRaw(pkgName, "${SUBPATH_KEYVALUE_V1}/${key}")?.use { cur ->
                    while (cur.moveToNext()) {
                        emit(QueryResultItem(pkgName, cur.getString(0), cur.getString(1)))
                    }
                }
            }

            logger.debug("queryByKeyAsFlow('$key') is end")
        }
    }

    /**
     * 등록된 resolver 들에서 SSUDID 를 return 한다.
     * @return SSUDID 가 없으면 빈 문자열, 있으면 해당 SSUDID 값
     * */
    @WorkerThread
    internal suspend fun querySSUDID(): String = withContext(Dispatchers.IO) {
        var ssudid: String = ""
        try {
            for (pkgName in getSSIPCSupportedPkgNames()) {
                val cursor = queryRaw(pkgName, "$SUBPATH_KEYVALUE_V1/${SSUDID.SHAREDDATA_KEY_UDID}") ?: continue

                cursor.use { cur ->
                    while (cur.moveToNext()) {
                        try {
                            val key = cur.getString(0)
                            val value = cur.getString(1)

                            // A row with another key or an invalid value is skipped; a null value
                            // throws at the non-null assertion, is logged, and then ends the scan
                            // of that cursor through the break below.
                            if (SSUDID.SHAREDDATA_KEY_UDID != key || !SSUDID.isValidSSUDID(value!!))
                                continue

                            ssudid = value
                        } catch (e: Exception) {
                            logger.error("", e)
                        }
                        // Reached after a valid value or a failure, so each package contributes at
                        // most one accepted row.
                        break
                    }
                }
                if (ssudid.isNotEmpty())
                    break
            }
        } catch (e: Exception) {
            logger.error("", e)
        }

        ssudid
    }

    @WorkerThread
    internal suspend fun queryTestMode(): Boolean = withContext(Dispatchers.IO) {
        var v = false
        try {
            // The loop does not stop after a match, so the last package with a matching row
            // decides the result; with no match the result stays false.
            for (pkgName in getSSIPCSupportedPkgNames(ACTION_SSTESTMODE_SHAREDDATA)) {
                val cursor = queryRaw(pkgName, "$SUBPATH_KEYVALUE_V1/${SSTestMode.SHAREDDATA_KEY_TEST_MODE}") ?: continue

                cursor.use { cur ->
                    while (cur.moveToNext()) {
                        val key = cur.getString(0)
                        // Only "true", ignoring case, gives true; any other text, or null, gives
                        // false.
                        val value = cur.getString(1).toBoolean()

                        if (SSTestMode.SHAREDDATA_KEY_TEST_MODE == key) {
                            v = value
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("", e)
        }

        v
    }

    /**
     * Serves this app's shared data read-only: insert, update and delete change nothing, and query
     * and openFile answer only the URIs classified by getUriMatchCode.
     */
    internal class SSContentProviderImpl : ContentProvider() {
        private fun getAuthorityName(): String {
            // With no context the authority is empty, so no URI matches.
            return context?.let {
                getSSIPDPSharedDataAuthority(it.packageName)
            } ?: ""
        }

        override fun getType(uri: Uri): String? {
            return when (getUriMatchCode(uri)) {
                URIMATCHCODE_SHAREDFILE_V1_ONE -> {
                    // 확장자로 MIME 타입을 추정하고, 알 수 없으면 바이너리로 취급
                    val extension = uri.path?.split(".")?.last()
                    var type: String? = null
                    // For ".../report.pdf" the extension is "pdf"; a path with no dot yields the
                    // whole path, the lookup finds no type, and the fallback applies.
                    if (extension != null) {
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    }
                    if (type == null) {
                        "application/octet-stream"
                    } else {
                        type
                    }
                }
                else -> {
                    null
                }
            }
        }

        override fun delete(
            uri: Uri,
            selection: String?,
            selectionArgs: Array<out String>?
        ): Int {
            return 0
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            return null
        }

        private fun getUriMatchCode(uri: Uri): Int {
            // The authority is compared ignoring case; the path has its leading '/' removed before
            // prefix tests.
            if (getAuthorityName().equals(uri.authority, true)) {
                val path: String = uri.path!!

                val tmpPath = if (TextUtils.isEmpty(path)) {
                    path
                } else {
                    if (path[0] == '/') {
                        path.substring(1)
                    } else {
                        path
                    }
                }

                // The keyed case is tested first because its path also starts with the list-all
                // prefix; "ss_keyvalue_v1/" with nothing after it fails the length test and falls
                // through to list-all.
                return if (tmpPath.startsWith("$SUBPATH_KEYVALUE_V1/") && tmpPath.length > SUBPATH_KEYVALUE_V1.length + 1) {
                    URIMATCHCODE_KEYVALUE_V1_ONE
                } else if (tmpPath.startsWith(SUBPATH_KEYVALUE_V1)) {
                    URIMATCHCODE_KEYVALUE_V1_ALL
                } else if (tmpPath.startsWith(SUBPATH_SHAREDFILE_V1)) {
                    URIMATCHCODE_SHAREDFILE_V1_ONE
                } else {
                    -1
                }
            }

            return -1
        }

        override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?): Cursor? {

            when (getUriMatchCode(uri)) {
                URIMATCHCODE_KEYVALUE_V1_ALL -> {
                    val r = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)

                    // Non-String preference entries are already left out by getSharedValues.
                    val shared = getSharedValues()
                    for (k in shared.keys) {
                        r.addRow(arrayOf<Any?>(k, shared[k]))
                    }

                    return r
                }
                URIMATCHCODE_KEYVALUE_V1_ONE -> {
                    // The last segment is the key, so "ss_keyvalue_v1/a/b" looks up "b".
                    val key = uri.lastPathSegment

                    val r = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)

                    // A missing key gives an empty cursor rather than null, so callers see no rows
                    // instead of a failed query.
                    if (key != null) {
                        val value = getSharedValue(key)
                        if (value != null) {
                            r.addRow(arrayOf<Any>(key, value))
                        }

                        return r
                    }
                }
            }

            // Shared-file and unmatched URIs return null here; files are served only through
            // openFile.
            return null
        }

        /**
         * The file is always opened read-only, whatever mode the caller asks for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
            if (getUriMatchCode(uri) == URIMATCHCODE_SHAREDFILE_V1_ONE) {
                uri.path!!
                    .let {
                        // "/ss_sharedfile_v1/" 접두어를 떼어 내고 절대 경로로 만든다
                        val prefixLen = SUBPATH_SHAREDFILE_V1.length + 2
                        // "ss_sharedfile_v1" has 16 characters, so 18 skips the leading slash, the
                        // prefix and its trailing slash: "/ss_sharedfile_v1/data/x" leaves
                        // "data/x", which becomes "/data/x".
                        val encodedPath = it.substring(prefixLen)
                        val p = if (encodedPath.startsWith("/")) {
                            encodedPath
                        } else {
                            "/${encodedPath}"
                        }
                        val f = File(p)
                        // setSharedFile 로 등록된 파일만 공유한다
                        if (!prefsForFile.contains(f.canonicalPath))
                            throw FileNotFoundException(p)
                        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                    }
            }

            // The default ContentProvider.openFile throws FileNotFoundException, so other URIs are
            // refused.
            return super.openFile(uri, mode)
        }

        override fun update(
            uri: Uri,
            values: ContentValues?,
            selection: String?,
            selectionArgs: Array<out String>?
        ): Int {
            return 0
        }

        override fun onCreate(): Boolean {
            // Must run before anything below reads SSShared.appctx, including the lazy preference
            // fields.
            SSShared.initialize(context!!)

            // The UDID work runs on the application scope so onCreate can return at once.
            SSShared.applicationScope.launch {
                loadOnCreate()
            }

            return true
        }

        companion object {
            private const val URIMATCHCODE_KEYVALUE_V1_ALL = 1 //${SUBPATH_KEYVALUE_V1} only
            private const val URIMATCHCODE_KEYVALUE_V1_ONE = 2 //${SUBPATH_KEYVALUE_V1}/[key]
            private const val URIMATCHCODE_SHAREDFILE_V1_ONE = 3
        }
    }

    /**
     * Publishes this app's UDID for sibling apps and keeps it for later processes: an id kept by
     * an earlier process (or version) is used again, otherwise a sibling's or a new one is kept.
     */
    private suspend fun loadOnCreate() {
        SSUDID.refreshForSharedData()
        // A kept id is adopted only if it is valid and no id is in memory yet; the check and the
        // assignment happen under SSUDID.mutex, so another holder of the same lock cannot
        // interleave between them.
        getSharedValue(SSUDID.SHAREDDATA_KEY_UDID)?.takeIf { SSUDID.isValidSSUDID(it) }?.let { udid ->
            SSUDID.mutex.withLock {
                if (SSUDID.uniqueDeviceId.isEmpty()) SSUDID.uniqueDeviceId = udid
            }
        }
        SSUDID.getSSUDIDAsync()
        // refreshForSharedData runs both before and after getSSUDIDAsync, so the refresh also
        // follows whatever id that call settles on.
        SSUDID.refreshForSharedData()
    }

    /**
     * Has no behaviour of its own; getSSIPCSupportedPkgNames also resolves activities for its
     * action.
     */
    class FilterActivity : Activity()

    private const val SUBPATH_KEYVALUE_V1 = "ss_keyvalue_v1"
    private const val SUBPATH_SHAREDFILE_V1 = "ss_sharedfile_v1"

    /**
     * Readers use column positions 0 and 1 rather than these names, so their order must stay key
     * then value.
     */
    private val COLUMN_NAMES_KEYVALUE_V1 = arrayOf("k", "v")
}
