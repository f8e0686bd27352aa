/*
 * Gathers static file helpers for an Android app: resolving paths under shared external storage,
 * the app's private external directory and its internal files directory, reading and writing bytes
 * or text, copying, hashing, space queries and MIME lookup. The path helpers go through
 * safeRelPathFile, so a leading slash on a caller's path is dropped and the path is joined to the
 * chosen base directory instead of being treated as absolute. The read and write helpers catch
 * failures, log them, and return null or false instead of throwing. Both private directories are
 * read once from the application context and cached on first use.
 */
package kr.co.sysavan.sscore

import android.Manifest
import android.content.res.AssetManager
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.annotation.RawRes
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.ktx.calcMD5

object SSFileHelper {

  private val logger by lazy { SSLogger.getLogger { } }

  /**
   * Null when this storage is unavailable at first access. Because the value is lazy, that null is
   * kept for the object's lifetime, and getPrivateExternalFile then keeps returning null.
   */
  private val cachedPrivateExternalFilesDir: File? by lazy {
    SSShared.appctx.getExternalFilesDir(null)
  }

  private val cachedPrivateLocalFilesDir: File by lazy {
    SSShared.appctx.filesDir
  }

  @JvmStatic
  fun safeMergePath(base: String, path: String = ""): String {
    // Joins with a slash and collapses doubled slashes in one pass, so base "a/" and path "b" give
    // "a/b", and three slashes become two. An empty path leaves a trailing slash, so "a" gives
    // "a/".
    return "$base/$path".replace("//", "/")
  }

  @JvmStatic
  private fun safeRelPathFile(baseDir: File, pathFromCaller: String): File {
    // Only one leading slash is stripped: "/x" becomes "x", while "//x" keeps "/x".
    val relPath = if (pathFromCaller.startsWith("/")) {
      pathFromCaller.substring(1)
    }
    else {
      pathFromCaller
    }
    return File(baseDir, relPath)
  }

  @JvmStatic
  fun getSharedExternalFile(relPath: String): File {
    return safeRelPathFile(Environment.getExternalStorageDirectory(), relPath)
  }

  @JvmStatic
  fun checkSharedExternalStorageAvailable(): Boolean {
    // Both the write permission and the mounted state must hold, and the permission is checked
    // first.
    return (checkSharedExternalStoragePermission() && checkSharedExternalStorageMounted())
  }

  @JvmStatic
  fun checkSharedExternalStorageMounted(): Boolean {
    return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
  }

  @JvmStatic
  fun checkSharedExternalStoragePermission(): Boolean {
    return SSCoreUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  }

  @JvmStatic
  fun getPrivateExternalFile(relPath: String): File? {
    return cachedPrivateExternalFilesDir?.let { safeRelPathFile(it, relPath) }
  }

  @JvmStatic
  fun getPrivateLocalFile(file: String): File {
    return safeRelPathFile(cachedPrivateLocalFilesDir, file)
  }

  @JvmStatic
  @Throws(InterruptedException::class)
  fun getMD5(file: File): String {
    return runBlocking(Dispatchers.IO) {
      file.calcMD5()
    }
  }

  @JvmStatic
  fun writeBytesToFile(file: File, buffer: ByteArray?): Boolean {
    file.parentFile?.let {
      // mkdirs returns false when the directory already exists, so isDirectory separates that case
      // from a real failure. A failure is only logged, and the write is still attempted.
      if (!it.mkdirs() && !it.isDirectory) {
        logger.error("Failed to create the directory : ${it.absolutePath}")
      }
    }
    // The parent directory may already have been created before a null buffer returns false.
    if (buffer == null) {
      return false
    }
    return runCatching {
      file.writeBytes(buffer)
    }.onFailure {
      logger.error("", it)
    }.isSuccess
  }

  @JvmStatic
  @JvmOverloads
  fun writeTextToFile(file: File, text: String, charsetName: String = "UTF-8"): Boolean {
    // An unknown charsetName throws from charset() here rather than returning false.
    return writeBytesToFile(file, text.toByteArray(charset(charsetName)))
  }

  @JvmStatic
  private fun readBytesFromFile(file: File): ByteArray? {
    return runCatching {
      file.readBytes()
    }.onFailure {
      logger.error("", it)
    }.getOrNull()
  }

  @JvmStatic
  @JvmOverloads
  fun readTextFromFile(file: File, charsetName: String = "UTF-8"): String? {
    // Missing files, I/O errors and unknown charset names all end in a logged failure and a null
    // result.
    return runCatching {
      file.readText(Charset.forName(charsetName))
    }.onFailure {
      logger.error("", it)
    }.getOrNull()
  }

  @JvmStatic
  fun readBytesFromRaw(@RawRes resId: Int): ByteArray? {
    return runCatching {
      // use closes the raw resource stream even when reading fails.
      SSShared.appctx.resources.openRawResource(resId).use {
        it.readBytes()
      }
    }.onFailure {
      logger.error("", it)
    }.getOrNull()
  }

  @JvmStatic
  @JvmOverloads
  fun readTextFromAsset(assetMgr: AssetManager, filename: String, charsetName: String = "UTF-8"): String? {
    return runCatching {
      assetMgr.open(filename).use {
        val charset = Charset.forName(charsetName)
        it.reader(charset).readText()
      }
    }.onFailure {
      logger.error("", it)
    }.getOrNull()
  }

  @JvmStatic
  fun readBytesFromAsset(filename: String): ByteArray? {
    return readBytesFromAsset(SSShared.appctx.assets, filename)
  }

  @JvmStatic
  private fun readBytesFromAsset(assetMgr: AssetManager, filename: String): ByteArray? {
    return runCatching {
      assetMgr.open(filename).use {
        it.readBytes()
      }
    }.onFailure {
      logger.error("", it)
    }.getOrNull()
  }

  @JvmStatic
  fun getFreeUsableSpaceSize(file: File?): Long {
    // -1 marks a null file, so callers can tell it apart from a volume with zero usable bytes.
    return file?.usableSpace ?: -1
  }

  @JvmStatic
  fun getTotalSpaceSize(file: File?): Long {
    return file?.totalSpace ?: -1
  }

  @JvmStatic
  fun copyFile(dstFile: File, srcFile: File): Boolean {
    if (!srcFile.exists()) {
      return false
    }

    // A relative dstFile with no parent, such as File("x"), returns false here.
    val dstDir = dstFile.parentFile ?: return false

    // Unlike writeBytesToFile, this method does not create the destination directory.
    if (!dstDir.exists()) {
      logger.error("coptFile : not exist parent directory : ${dstDir.path}")
      return false
    }

    var inChannel: FileChannel? = null
    var outChannel: FileChannel? = null

    try {
      inChannel = FileInputStream(srcFile).channel
      outChannel = FileOutputStream(dstFile).channel
      // One transfer may move fewer bytes than asked, so it repeats until the whole file is copied.
      val size = inChannel!!.size()
      var position = 0L
      while (position < size) {
        val moved = inChannel.transferTo(position, size - position, outChannel)
        // A transfer that moves nothing ends the loop, so the size check below returns false
        // instead of looping forever.
        if (moved <= 0) break
        position += moved
      }
      return position == size
    }
    catch (e: Exception) {
      logger.error("", e)
    }
    finally {
      // Each channel is closed in its own runCatching, so a failure closing the input still lets
      // the output close.
      runCatching { inChannel?.close() }
      runCatching { outChannel?.close() }
    }

    return false
  }

  @JvmStatic
  fun getMimeTypeFromPath(path: String): String? {
    if (path.isEmpty()) {
      return null
    }
    // Takes the text after the last dot, so "a/b.tar.gz" gives "gz". With no dot, the whole path
    // is used as the extension, so "pdf" still resolves.
    val extension = path.lastIndexOf('.').let {
      if (it >= 0) {
        path.substring(it + 1)
      }
      else {
        path
      }
    }
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
  }

  @JvmStatic
  fun getMimeTypeFromFile(file: File): String? {
    return getMimeTypeFromPath(file.name)
  }

  @JvmStatic
  fun convertToLocalFilePath(file: String): String {
    return getPrivateLocalFile(file).absolutePath
  }

  @JvmStatic
  fun createLocalPath(prefix: String): Boolean {
    val path = convertToLocalFilePath(prefix)
    // Returns true when the path already exists or was created. An existing regular file at that
    // path also counts as true.
    return File(path).run { exists() || mkdirs() }
  }

  @Deprecated("사용하지 마세요.모호합니다.")
  @JvmStatic
  fun convertToExternalFilePath(path: String): String {
    // An empty string is returned when the private external directory is unavailable.
    return getPrivateExternalFile(path)?.absolutePath ?: ""
  }
}
