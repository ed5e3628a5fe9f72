/*
 * Canonicalizes a path and requires it to lie strictly under the app data directory or the parent
 * of either external directory, otherwise throwing IllegalArgumentException.
 */
package vip.jinshengyuan.imgcompress.livephoto

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

internal fun ownedLivePhotoFile(
  path: String,
  dataDir: File,
  externalFilesDir: File?,
  externalCacheDir: File?
): File {
  val file = File(path).canonicalFile
  val roots = listOfNotNull(
    dataDir,
    externalFilesDir?.parentFile,
    externalCacheDir?.parentFile
  ).map { candidate -> candidate.canonicalFile }

  require(roots.any { root -> file.path.startsWith(root.path + File.separator) })
  return file
}

/**
 * Photo-library side of the live-photo module for one activity. File work runs on a private
 * executor and every completion is posted to the main looper; nothing is reported after dispose.
 * Picked photos are copied to filesDir/livephoto/<time>/<index>/, with an embedded video cut out
 * beside the image. restore writes a JPEG motion photo (XMP, then the video appended) to the
 * gallery. Cancelling a picker or the save dialog is reported as the error "cancel".
 */
class LivePhotoNative(private val activity: Activity) {
  private companion object {
    const val PICK = 7420
    const val EXPORT = 7422
    const val XMP_HEADER = "http://ns.adobe.com/xap/1.0/\u0000"
  }

  private val executor = Executors.newCachedThreadPool()
  private val main = Handler(Looper.getMainLooper())
  private val temps: MutableList<File> = Collections.synchronizedList(ArrayList())
  @Volatile private var disposed = false
  /** Raised by each reload and by dispose, so a running library scan stops and is discarded. */
  @Volatile private var loadToken = 0
  private var pickDone: ((String?, String?) -> Unit)? = null
  private var pickLimit = 1
  private var exportDone: ((Boolean, String?) -> Unit)? = null
  private var exportFile: File? = null
  private var dialog: AlertDialog? = null
  private var list: ListView? = null
  private var adapter: ArrayAdapter<String>? = null
  private var live: List<Uri> = emptyList()

  fun hasLivePhotoReadAccess(): Boolean {
    val sdk = Build.VERSION.SDK_INT
    // Mirrors the permissions requestPhotoReadAccess asks for on this device and target.
    return listOfNotNull(
      Manifest.permission.READ_MEDIA_IMAGES.takeIf { sdk >= Build.VERSION_CODES.TIRAMISU },
      Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED.takeIf { sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE },
      Manifest.permission.READ_EXTERNAL_STORAGE.takeIf { sdk < Build.VERSION_CODES.TIRAMISU || activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU }
    ).any { activity.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED }
  }

  fun pick(onlyLive: Boolean, limit: Int, requestPermission: () -> Unit, complete: (String?, String?) -> Unit) {
    main.post {
      if (disposed) return@post
      pickDone = complete
      pickLimit = limit.coerceAtLeast(1)
      if (onlyLive) {
        showLivePicker(requestPermission)
        return@post
      }
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Intent(MediaStore.ACTION_PICK_IMAGES).apply {
          if (pickLimit > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, minOf(pickLimit, MediaStore.getPickImagesMaxLimit()))
        }
      } else {
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickLimit > 1)
      }
      try {
        activity.startActivityForResult(intent, PICK)
      } catch (_: ActivityNotFoundException) {
        finishPick(null, "无法打开相册")
      }
    }
  }

  fun reloadLivePicker() {
    main.post {
      val shown = dialog?.takeIf { it.isShowing && !disposed } ?: return@post
      val token = ++loadToken
      shown.setTitle("正在查找动态照片…")
      background({ findLivePhotos(token) }) { result ->
        if (token != loadToken || dialog !== shown) return@background
        val found = result.getOrDefault(emptyList())
        live = found.map { it.first }
        list?.clearChoices()
        adapter?.run { clear(); addAll(found.map { it.second }) }
        shown.setTitle(if (found.isEmpty()) "没有找到动态照片" else "选择动态照片（最多 $pickLimit 张）")
      }
    }
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == PICK) {
      val clip = data?.clipData
      val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
      if (resultCode != Activity.RESULT_OK || uris.isEmpty()) finishPick(null, "cancel") else importPicked(uris.take(pickLimit))
    } else if (requestCode == EXPORT) {
      val file = exportFile
      val target = data?.data
      if (resultCode != Activity.RESULT_OK || file == null || target == null) {
        finishExport(false, "cancel")
        return
      }
      background({
        (activity.contentResolver.openOutputStream(target) ?: error("保存备份文件失败")).use { out ->
          FileInputStream(file).use { it.copyTo(out) }
        }
      }) { result -> finishExport(result.isSuccess, result.exceptionOrNull()?.let { message(it, "保存备份文件失败") }) }
    }
  }

  fun exportArchive(path: String, complete: (Boolean, String?) -> Unit) {
    main.post {
      if (disposed) return@post
      exportDone = complete
      val file = try {
        ownedLivePhotoFile(localPath(path), File(activity.applicationInfo.dataDir), activity.getExternalFilesDir(null), activity.externalCacheDir)
      } catch (_: Exception) {
        return@post finishExport(false, "备份文件不在应用目录内")
      }
      if (!file.isFile) return@post finishExport(false, "备份文件不存在")
      exportFile = file
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream")
        .putExtra(Intent.EXTRA_TITLE, file.name)
      try {
        activity.startActivityForResult(intent, EXPORT)
      } catch (_: ActivityNotFoundException) {
        finishExport(false, "无法打开保存界面")
      }
    }
  }

  fun importArchive(uri: String, complete: (String?, String?) -> Unit) {
    background({
      val target = File(activity.filesDir, "livephoto/archive/" + displayName(Uri.parse(uri), "archive"))
      target.parentFile!!.mkdirs()
      // Copying through a side file keeps an archive already at the target from being truncated.
      val part = File(target.path + ".part")
      open(uri).use { input -> FileOutputStream(part).use { input.copyTo(it) } }
      check(part.renameTo(target)) { "读取备份文件失败" }
      target.path
    }) { result -> complete(result.getOrNull(), result.exceptionOrNull()?.let { message(it, "读取备份文件失败") }) }
  }

  fun restore(image: String, video: String?, coverTime: Double, complete: (Boolean, String?) -> Unit) {
    background({
      val imageFile = localFile(image)
      if (video.isNullOrEmpty()) {
        // A plain photo, or one that already holds its video, goes to the gallery unchanged.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.path, bounds)
        save(bounds.outMimeType ?: error("不是有效的图片")) { out -> FileInputStream(imageFile).use { it.copyTo(out) } }
      } else {
        val videoFile = localFile(video)
        val head = ByteArray(12).also { bytes -> DataInputStream(FileInputStream(videoFile)).use { it.readFully(bytes) } }
        val box = String(head, 4, 4, StandardCharsets.US_ASCII)
        require(box in setOf("ftyp", "moov", "wide")) { "视频格式不支持" }
        val videoMime = if (box != "ftyp" || String(head, 8, 4, StandardCharsets.US_ASCII) == "qt  ") "video/quicktime" else "video/mp4"
        // Any video already inside the image is dropped; only its image part is kept.
        val imageLength = probe(imageFile)?.imageLength ?: imageFile.length()
        var jpeg = RandomAccessFile(imageFile, "r").use { file -> ByteArray(imageLength.toInt()).also { file.readFully(it) } }
        if (jpeg.size < 2 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) {
          val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: error("不是有效的图片")
          jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
          bitmap.recycle()
        }
        val composed = withXmp(jpeg, xmp(videoFile.length(), videoMime, coverTime))
        save("image/jpeg") { out ->
          out.write(composed)
          FileInputStream(videoFile).use { it.copyTo(out) }
        }
      }
    }) { result -> complete(result.isSuccess, result.exceptionOrNull()?.let { message(it, "照片恢复失败") }) }
  }

  fun dispose() {
    disposed = true
    loadToken++
    pickDone = null
    exportDone = null
    dialog?.let { shown -> main.post { shown.dismiss() } }
    dialog = null
    list = null
    adapter = null
    executor.shutdownNow()
    synchronized(temps) {
      temps.forEach { it.delete() }
      temps.clear()
    }
  }

  private fun showLivePicker(requestPermission: () -> Unit) {
    val view = ListView(activity).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
    val items = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, ArrayList())
    view.adapter = items
    view.setOnItemClickListener { _, _, position, _ ->
      if (view.checkedItemCount > pickLimit) {
        view.setItemChecked(position, false)
        Toast.makeText(activity, "最多选择 $pickLimit 张", Toast.LENGTH_SHORT).show()
      }
    }
    val shown = AlertDialog.Builder(activity)
      .setTitle("正在查找动态照片…")
      .setView(view)
      .setPositiveButton("确定") { _, _ ->
        val checked = view.checkedItemPositions
        importPicked(live.filterIndexed { index, _ -> checked[index] })
      }
      .setNegativeButton("取消") { _, _ -> finishPick(null, "cancel") }
      .setNeutralButton("更多照片", null)
      .setOnCancelListener { finishPick(null, "cancel") }
      .create()
    dialog = shown
    list = view
    adapter = items
    shown.show()
    // Replacing the button's listener keeps the dialog open while access is requested.
    shown.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { requestPermission() }
    reloadLivePicker()
  }

  /** Newest first, the library's JPEG and HEIF images that carry an embedded video. */
  private fun findLivePhotos(token: Int): List<Pair<Uri, String>> {
    val found = ArrayList<Pair<Uri, String>>()
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    activity.contentResolver.query(
      images,
      arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME),
      "${MediaStore.Images.Media.MIME_TYPE} IN (?, ?, ?)",
      arrayOf("image/jpeg", "image/heic", "image/heif"),
      "${MediaStore.Images.Media.DATE_ADDED} DESC"
    )?.use { cursor ->
      while (cursor.moveToNext() && token == loadToken) {
        val uri = ContentUris.withAppendedId(images, cursor.getLong(0))
        val payload = runCatching {
          activity.contentResolver.openFileDescriptor(uri, "r")?.let { fd ->
            ParcelFileDescriptor.AutoCloseInputStream(fd).channel.use { MotionPhotoProbe.read(it) }
          }
        }.getOrNull()
        if (payload != null) found += uri to (cursor.getString(1) ?: uri.lastPathSegment.orEmpty())
      }
    }
    return found
  }

  private fun importPicked(uris: List<Uri>) {
    background({
      val dir = File(activity.filesDir, "livephoto/" + System.currentTimeMillis())
      val items = JSONArray()
      uris.forEachIndexed { index, uri -> items.put(importItem(uri, File(dir, index.toString()))) }
      items.toString()
    }) { result -> finishPick(result.getOrNull(), result.exceptionOrNull()?.let { message(it, "读取照片失败") }) }
  }

  private fun importItem(uri: Uri, dir: File): JSONObject {
    dir.mkdirs()
    val name = displayName(uri, "image.jpg")
    val image = File(dir, name)
    open(uri.toString()).use { input -> FileOutputStream(image).use { input.copyTo(it) } }
    val item = JSONObject().put("name", name).put("image", image.path)
    val payload = probe(image) ?: return item
    val video = File(dir, name.substringBeforeLast('.') + "." + payload.videoExtension)
    FileInputStream(image).channel.use { source ->
      FileOutputStream(video).channel.use { target ->
        var position = payload.videoStart
        val end = payload.videoStart + payload.videoLength
        while (position < end) {
          val count = source.transferTo(position, end - position, target)
          check(count > 0) { "读取照片失败" }
          position += count
        }
      }
    }
    return item.put("video", video.path)
  }

  /** Inserts the XMP segment before the first non-APPn segment and drops any earlier XMP. */
  private fun withXmp(jpeg: ByteArray, xmp: ByteArray): ByteArray {
    val header = XMP_HEADER.toByteArray(StandardCharsets.ISO_8859_1)
    val segment = ByteArrayOutputStream().apply {
      val length = 2 + header.size + xmp.size
      write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()))
      write(header)
      write(xmp)
    }.toByteArray()
    val out = ByteArrayOutputStream(jpeg.size + segment.size)
    out.write(jpeg, 0, 2)
    var position = 2
    var inserted = false
    while (position + 4 <= jpeg.size && jpeg[position] == 0xFF.toByte()) {
      val code = jpeg[position + 1].toInt() and 0xFF
      if (code == 0xFF) { position++; continue }
      if (code == 0xD9 || code == 0xDA || code == 0x01 || code in 0xD0..0xD8) break
      val length = ((jpeg[position + 2].toInt() and 0xFF) shl 8) or (jpeg[position + 3].toInt() and 0xFF)
      if (length < 2 || position + 2 + length > jpeg.size) break
      if (code !in 0xE0..0xEF && !inserted) {
        out.write(segment)
        inserted = true
      }
      // Both standard and extended XMP start with this prefix.
      val oldXmp = code == 0xE1 && String(jpeg, position + 4, minOf(21, length - 2), StandardCharsets.ISO_8859_1) == "http://ns.adobe.com/x"
      if (!oldXmp) out.write(jpeg, position, length + 2)
      position += length + 2
    }
    if (!inserted) out.write(segment)
    out.write(jpeg, position, jpeg.size - position)
    return out.toByteArray()
  }

  /**
   * Motion Photo 1.0 directory plus the older MicroVideo attributes, both giving the video length
   * counted from the end of the file; coverTime is in seconds and is written in microseconds.
   */
  private fun xmp(videoLength: Long, videoMime: String, coverTime: Double): ByteArray {
    val cover = if (coverTime >= 0) (coverTime * 1_000_000).toLong().let {
      " GCamera:MotionPhotoPresentationTimestampUs=\"$it\" GCamera:MicroVideoPresentationTimestampUs=\"$it\""
    } else ""
    return ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
      "<rdf:Description rdf:about=\"\" xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\"" +
      " xmlns:Container=\"http://ns.google.com/photos/1.0/container/\"" +
      " xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\"" +
      " GCamera:MotionPhoto=\"1\" GCamera:MotionPhotoVersion=\"1\" GCamera:MicroVideo=\"1\"" +
      " GCamera:MicroVideoVersion=\"1\" GCamera:MicroVideoOffset=\"$videoLength\"$cover>" +
      "<Container:Directory><rdf:Seq>" +
      "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\"" +
      " Item:Length=\"0\" Item:Padding=\"0\"/></rdf:li>" +
      "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"$videoMime\" Item:Semantic=\"MotionPhoto\"" +
      " Item:Length=\"$videoLength\" Item:Padding=\"0\"/></rdf:li>" +
      "</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>").toByteArray(StandardCharsets.UTF_8)
  }

  /** Inserts a pending gallery entry, writes it, then publishes it; a failed write is deleted. */
  private fun save(mime: String, write: (OutputStream) -> Unit) {
    val resolver = activity.contentResolver
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, "MVIMG_$stamp." + mime.substringAfter('/').replace("jpeg", "jpg"))
      put(MediaStore.Images.Media.MIME_TYPE, mime)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/LivePhoto")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法写入相册")
    try {
      (resolver.openOutputStream(uri) ?: error("无法写入相册")).buffered().use(write)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
      }
    } catch (e: Exception) {
      resolver.delete(uri, null, null)
      throw e
    }
  }

  private fun probe(file: File): MotionPhotoPayload? =
    runCatching { FileInputStream(file).channel.use { MotionPhotoProbe.read(it) } }.getOrNull()

  private fun localPath(path: String) = if (path.startsWith("file://")) Uri.parse(path).path ?: path else path

  private fun open(path: String): InputStream {
    val uri = Uri.parse(path)
    return if (uri.scheme == "content") {
      activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(path)
    } else FileInputStream(localPath(path))
  }

  /** A content uri is copied to a temporary file in the cache, removed by dispose. */
  private fun localFile(path: String): File {
    val file = if (Uri.parse(path).scheme == "content") {
      File.createTempFile("livephoto", null, activity.cacheDir).also { temp ->
        temps += temp
        open(path).use { input -> FileOutputStream(temp).use { input.copyTo(it) } }
      }
    } else File(localPath(path))
    require(file.isFile) { "文件不存在" }
    return file
  }

  private fun displayName(uri: Uri, fallback: String): String {
    val name = if (uri.scheme == "content") runCatching {
      activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
      }
    }.getOrNull() else null
    return (name ?: uri.lastPathSegment)?.substringAfterLast('/')?.takeIf { it.isNotBlank() && it != ".." } ?: fallback
  }

  /** Messages raised here with error, check or require are shown; other failures get the default. */
  private fun message(error: Throwable, default: String) =
    if (error is IllegalStateException || error is IllegalArgumentException) error.message ?: default else default

  private fun <T> background(task: () -> T, done: (Result<T>) -> Unit) {
    executor.execute {
      val result = runCatching(task)
      main.post { if (!disposed) done(result) }
    }
  }

  private fun finishPick(json: String?, err: String?) {
    val done = pickDone ?: return
    pickDone = null
    dialog?.dismiss()
    dialog = null
    done(json, err)
  }

  private fun finishExport(ok: Boolean, err: String?) {
    val done = exportDone ?: return
    exportDone = null
    exportFile = null
    done(ok, err)
  }
}
