/*
 * Shares authentication key/value state between apps. Each app keeps its values in private
 * SharedPreferences and serves them through SSContentProviderImpl at its own package name plus
 * ".pidassp". It finds peer apps by querying providers and activities for a shared intent action,
 * and keeps only peers that pass the signature check. queryPrefer reads from up to three shuffled
 * peers and keeps the set with the newest update time. updateToAll inserts values into every peer,
 * whose provider stores them and notifies PinkfongID asynchronously.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder

import androidx.core.content.pm.PackageInfoCompat

import java.security.MessageDigest

import kotlinx.coroutines.launch

import kr.co.sysavan.sscore.SSInterProcessDataProvider
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

/**
 * PinkfongID 인증 상태 값을 서로 다른 앱(프로세스) 간에 공유하기 위한 ContentProvider 관련 기능입니다.
 *
 * 같은 서명이거나 알려진 서명을 가진 앱끼리만 값을 주고 받습니다.
 */
object PIDAuthStateShareProvider
{
  private val logger by lazy { SSLogger.getLogger { } }

  // Peer apps are found by querying for providers and activities that match this action.
  private val ACTION_PIDASSP_SHAREDDATA = "kr.co.sysavan.action.PIDASSP"

  /** 값의 갱신 시간을 저장하는 키입니다. 여러 앱의 값 중 이 시간이 가장 최근인 것을 선택합니다. */
  const val KEYNAME_UPDATETIME = "__UPDATE_TIME__"

  // query accepts any path that starts with this segment, but insert stores values only when the
  // path equals it exactly.
  private val SUBPATH_KEYVALUE_V1 = "keyvalue_v1"
  // getUriMatchCode returns this code, or -1 when the URI does not match.
  const val URIMATCHCODE_KEYVALUE_V1_ALL = 1

  private val COLUMN_NAMES_KEYVALUE_V1 = arrayOf("","")

  // An empty activity. A package with an activity matching ACTION_PIDASSP_SHAREDDATA becomes a
  // peer candidate through queryIntentActivities.
  public class FilterActivity : Activity()
  {
  }

  private val knownSignatures = SSInterProcessDataProvider.knownSignatures

  // Lazy, so SSShared.appctx only has to be initialized before the first read or write.
  private val pref by lazy { SSShared.appctx.getSharedPreferences("pidauthstateshareprovider", Context.MODE_PRIVATE) }

  // Int and Long are stored as long, and Float and Double as float. Any other type throws before
  // apply, so none of the batch is written.
  @JvmStatic
  @Synchronized
  fun setSharedValue(kv:ContentValues, changeUpdateTime:Boolean) {
    val editor = pref.edit()
    for (n in kv.keySet()) {
      val v = kv.get(n)
      when(v) {
        is String -> editor.putString(n, v)
        is Int,
        is Long ->editor.putLong(n, (v as Number).toLong())
        is Float,
        is Double -> editor.putFloat(n, (v as Number).toFloat())
        else -> throw IllegalStateException()
      }
    }
    // Local writers pass true to stamp the current time. insert passes false, so a peer's values,
    // including any update time it sent, are stored unchanged.
    if (changeUpdateTime) {
      editor.putLong(KEYNAME_UPDATETIME, System.currentTimeMillis())
    }
    editor.apply()
  }

  // The cast is unchecked. Integers come back as Long and decimals as Float, so T must match those
  // types, or the caller fails when it uses the value.
  @JvmStatic
  @Synchronized
  fun <T> getSharedValue(key:String, defaultValue:T) : T {
    val v = getSharedValues().get(key)
    if (v != null) {
      return v as T
    } else {
      return defaultValue
    }
  }

  // Builds a fresh copy of every stored entry. An entry whose conversion throws is logged and
  // skipped, so the result may be partial or empty but is never null.
  @JvmStatic
  @Synchronized
  fun getSharedValues() : ContentValues {
    val r = ContentValues()
    try {
      val all = pref.all
      for (p in all) {
        val n = p.key
        val v = p.value
        try {
          when(v) {
            is String -> r.put(n, v)
            is Int,
            is Long ->r.put(n, v as Long)
            is Float,
            is Double -> r.put(n, v as Float)
            else -> throw IllegalStateException()
          }
        } catch(e:Throwable) {
          logger.error("", e)
        }
      }
    } catch(e:Throwable) {
      logger.error("", e)
    }
    return r
  }


  // For example, "com.example.app" becomes "com.example.app.pidassp". The same name is used to
  // build URIs to peers and to match incoming URIs.
  private fun getPIDASSPAuthorityFromPkgName(pkgName:String) : String = pkgName + ".pidassp"

  // Takes the union of provider and activity matches and drops this app's own package. The
  // LinkedHashSet removes a package that appears in both lists and keeps the query order.
  private fun getPIDCertificatedPkgNames() : Set<String> {
    val r = LinkedHashSet<String>()
    val packageManager = SSShared.appctx.packageManager
    val it = Intent(ACTION_PIDASSP_SHAREDDATA)
    val providerPkgNames = packageManager.queryIntentContentProviders(it, 0).map { info -> info.providerInfo.packageName }
    val activityPkgNames = packageManager.queryIntentActivities(it, 0).map { info -> info.activityInfo.packageName }
    val selfpkgName = SSShared.appctx.packageName
    (providerPkgNames + activityPkgNames).filter { it != selfpkgName }.forEach {
      if (verifySignature(it)) {
        r.add(it)
      }
    }
    return r
  }

  // A lookup failure, such as a package that is not installed, becomes an empty array, so
  // verification of that package fails.
  private fun getSignatures(pkgName: String): Array<Signature> {
    return try {
      PackageInfoCompat.getSignatures(SSShared.appctx.packageManager, pkgName).toTypedArray()
    } catch (e: Throwable) {
      emptyArray()
    }
  }

  // Each signature is MD5-hashed and formatted as uppercase hex pairs joined by colons, so the
  // bytes 0x0a, 0xff become "0A:FF". Returns true on the first signature found in knownSignatures.
  private fun isKnownSignatures(pss: Array<Signature>): Boolean {
    for (ps in pss) {
      val md = MessageDigest.getInstance("MD5")
      md.update(ps.toByteArray())
      val s = md.digest()
      val signatureString = s.joinToString(":") { String.format("%02x", it) }.uppercase()
      if (knownSignatures.contains(signatureString)) {
        return true
      }
    }
    return false
  }

  // Accepts the package in two cases. Either it has exactly one signature that equals this app's
  // first signature, or both apps carry a known signature. Exceptions are logged and count as
  // failure.
  private fun verifySignature(pkgName:String) : Boolean {
    try {
      val caller = getSignatures(pkgName)
      val own = getSignatures(SSShared.appctx.packageName)
      if (caller.size == 1 && caller[0] == own[0]) {
        return true
      }
      // 서명이 다르더라도 양쪽 모두 알려진 서명이면 허용한다.
      if (isKnownSignatures(own)) {
        if (isKnownSignatures(caller)) {
          return true
        }
      }
    } catch(e: Exception) {
      logger.error("", e)
    }
    return false
  }

  // Only insert and query do any work, and both require a verified caller. delete and update
  // return 0, and getType returns null.
  public class SSContentProviderImpl : ContentProvider() {

    /**
     * With no context this returns an empty string, so no URI matches.
     */
    private fun getAuthorityName() : String {
      val appctx = getContext()
      if (appctx != null) {
        return getPIDASSPAuthorityFromPkgName(appctx.packageName)
      }
      return ""
    }

    override fun onCreate(): Boolean {
      // A ContentProvider is created before Application.onCreate, so SSShared is initialized here
      // to make appctx and pref usable.
      SSShared.initialize(getContext()!!)
      return true
    }


    /**
     * The authority is compared without regard to case, and leading slashes are stripped from the
     * path before the prefix check.
     */
    private fun getUriMatchCode(uri:Uri) : Int {
      val a = getAuthorityName()
      if (a.equals(uri.authority, true)) {
        // 자신의 authority 로 들어온 요청인가
        val p = uri.path?.trimStart('/') ?: ""
        if (p.startsWith(SUBPATH_KEYVALUE_V1)) {
          return URIMATCHCODE_KEYVALUE_V1_ALL
        }
      }
      return -1
    }

    /**
     * The calling uid is resolved to a name, and a null name is rejected.
     */
    private fun verifyCaller() : Boolean {
      val pm = getContext()?.packageManager
      val callerPkgName = pm?.getNameForUid(Binder.getCallingUid())
      if (callerPkgName != null) {
        return verifySignature(callerPkgName)
      }
      return false
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
      return 0
    }

    override fun getType(uri: Uri): String? {
      return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
      if (!verifyCaller()) {
        return null
      }
      val p = uri.path?.trimStart('/') ?: ""
      if (p == SUBPATH_KEYVALUE_V1) {
        if (values != null) {
          setSharedValue(values, false)
        }
      }
      // 다른 앱에서 공유 값이 변경되었으므로 비동기로 반영한다.
      if (PinkfongID.isInitialized()) {
        // The refresh runs on PinkfongID's IO scope, so the binder call returns without waiting
        // for it.
        PinkfongID.ioScope.launch { PinkfongID.onSharedValuesChanged() }
      }
      return uri
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
      if (!verifyCaller()) {
        return null
      }
      when (getUriMatchCode(uri)) {
        URIMATCHCODE_KEYVALUE_V1_ALL -> {
          // Each row holds a key and its value in its stored type, so cursorToContentValues on the
          // reading side can restore the type through getType.
          val r = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)
          val vs = getSharedValues()
          for (n in vs.keySet()) {
            r.addRow(arrayOf(n, vs.get(n)))
          }
          return r
        }
        else -> {
        }
      }
      return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
      return 0
    }

  }

  /**
   * 인증된 다른 앱들 중 최대 3개에서 공유 값을 읽어, 갱신 시간이 가장 최근인 값을 반환합니다.
   */
  @JvmStatic
  public fun queryPrefer() : ContentValues? {
    var r : ContentValues? = null
    // Starts at -1, so the first set read is kept even when it has no update time, which counts as
    // 0.
    var updateTime = -1L
    // Shuffling spreads reads across peers when there are more than three.
    val pkgNames = getPIDCertificatedPkgNames().shuffled()
    val limitCount = pkgNames.size.coerceAtMost(3)
    var count = 0
    for (pkgName in pkgNames) {
      val authorityName = getPIDASSPAuthorityFromPkgName(pkgName)
      try {
        val uriString = "content://$authorityName/$SUBPATH_KEYVALUE_V1"
        SSShared.appctx.contentResolver.query(Uri.parse(uriString), null, null, null, null)?.use { cursor ->
          count += 1
          val values = cursorToContentValues(cursor)
          val t = values.getAsLong(KEYNAME_UPDATETIME) ?: 0L
          // Strict comparison, so on a tie the set read first is kept.
          if (t > updateTime) {
            r = values
            updateTime = t
          }
        }
      } catch (e: Throwable) {
        logger.error("", e)
      }
      if (count >= limitCount) {
        break
      }
    }
    return r
  }

  /**
   * 인증된 모든 다른 앱에 공유 값을 넣습니다.
   */
  @JvmStatic
  public fun updateToAll(kv:ContentValues) {
    // Each peer's provider verifies this app before storing. A failure is logged per peer, so the
    // remaining peers are still tried.
    getPIDCertificatedPkgNames().forEach {
      val authorityName = getPIDASSPAuthorityFromPkgName(it)
      try {
        val uriString = "content://$authorityName/$SUBPATH_KEYVALUE_V1"
        val uri = Uri.parse(uriString)
        SSShared.appctx.contentResolver.insert(uri, kv)
      } catch (e: Throwable) {
        logger.error("", e)
      }
    }
  }

  // Column 0 holds the key and column 1 the value. A NULL value falls to getString, which gives
  // null.
  private fun cursorToContentValues(cursor: Cursor) : ContentValues {
    val r = ContentValues()
    while (cursor.moveToNext()) {
      val keyName = cursor.getString(0)
      when (cursor.getType(1)) {
        Cursor.FIELD_TYPE_INTEGER -> r.put(keyName, cursor.getLong(1))
        Cursor.FIELD_TYPE_FLOAT -> r.put(keyName, cursor.getFloat(1))
        Cursor.FIELD_TYPE_STRING -> r.put(keyName, cursor.getString(1))
        Cursor.FIELD_TYPE_BLOB -> r.put(keyName, cursor.getBlob(1))
        else -> r.put(keyName, cursor.getString(1))
      }
    }
    return r
  }

}
