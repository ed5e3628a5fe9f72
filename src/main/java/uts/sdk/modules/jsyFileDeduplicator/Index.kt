/*
 * Exposes Android file operations to JS: system pickers for files or a folder, metadata listing,
 * SHA-256 content hashes, DCT-based perceptual hashes for images and videos, and deletion. Picker
 * and delete results come back through one activity-result listener, registered once, which routes
 * by request code to handlePickResult, handleFolderResult or handleDeleteFilesResult. Slow work
 * (folder scans, hashing, deletion) runs on the "io" dispatcher, and every callback is posted back
 * on "main". Module-level variables hold one pending pick callback, one pending delete batch, and
 * two generation counters that cancel running work. The *ByJs functions at the end adapt
 * UTSCallback objects to the typed Kotlin callbacks.
 */
package uts.sdk.modules.jsyFileDeduplicator

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import io.dcloud.uts.*
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Request codes that the listener in ensureActivityResultListener uses to tell results apart; they
 * must stay distinct from each other.
 */
val REQUEST_PICK_FILES = 29521
val REQUEST_PICK_FOLDER = 29522
val REQUEST_DELETE_FILES = 29523

/**
 * Only one pick can be pending at a time, whether a file pick or a folder pick; starting another
 * pick replaces this callback, and each handler clears it before invoking it, so each result is
 * delivered at most once.
 */
var savedPickCallback: ((PickFilesResult) -> Unit)? = null
var listenerRegistered = false
/**
 * Generation counters for cancellation: async jobs capture the value when they start and stop once
 * it differs, so one increment abandons every job started earlier.
 */
var hashGeneration = 0
var folderScanGeneration = 0
/**
 * Set only by openFilePicker and read by handlePickResult to filter the returned files; pickFolder
 * does not change it.
 */
var selectedFileType = "all"
/**
 * The pending delete-consent batch, written by launchDeleteConsent and consumed by
 * handleDeleteFilesResult once the system dialog returns.
 */
var savedDeleteFilesCallback: ((DeleteFilesResult) -> Unit)? = null
var pendingDirectDeletedUris = UTSArray<String>()
var pendingConsentOriginalUris = UTSArray<String>()
var pendingDeleteFailedUris = UTSArray<String>()

fun pickFiles(callback : (result: PickFilesResult) -> Unit) {
    openFilePicker("all", callback)
}

fun pickFilesByType(fileType : String, callback : (result: PickFilesResult) -> Unit) {
    openFilePicker(fileType, callback)
}

/**
 * The listener is registered and the callback and type stored before the picker launches, because
 * the result arrives later through the listener, not from this call. Image and video go to the
 * media picker; every other type uses the document picker with multi-select and grant flags.
 */
fun openFilePicker(fileType : String, callback : (result: PickFilesResult) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        callback(PickFilesResult(-1, "无法打开文件选择器", UTSArray()))
        return
    }
    try {
        ensureActivityResultListener()
        savedPickCallback = callback
        selectedFileType = fileType
        // Image and video picks skip the document picker and use createMediaPickerIntent instead.
        if(fileType=="image" || fileType=="video"){
            activity.startActivityForResult(createMediaPickerIntent(fileType), REQUEST_PICK_FILES)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType(mimeTypeFor(fileType))
        if (fileType == "other") {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/*", "text/*", "font/*"))
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The persistable flag lets persistPermission keep access after the picker closes.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_PICK_FILES)
    } catch (error: Throwable) {
        savedPickCallback = null
        callback(PickFilesResult(-1, "打开文件选择器失败", UTSArray()))
    }
}

fun createMediaPickerIntent(fileType : String): Intent {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
        intent.setType(mimeTypeFor(fileType))
        intent.putExtra(
            MediaStore.EXTRA_PICK_IMAGES_MAX,
            MediaStore.getPickImagesMaxLimit()
        )
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
    // Only "image" and "video" reach this point, so any type other than video uses the Images
    // collection.
    val baseUri = if (fileType == "video") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val intent = Intent(Intent.ACTION_PICK, baseUri)
    intent.setType(mimeTypeFor(fileType))
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    return intent
}

/**
 * Uses the same savedPickCallback slot as file picks. The chosen tree arrives as
 * REQUEST_PICK_FOLDER, and handleFolderResult then scans it in the background.
 */
fun pickFolder(callback : (result: PickFilesResult) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        callback(PickFilesResult(-1, "无法打开文件夹选择器", UTSArray()))
        return
    }
    try {
        ensureActivityResultListener()
        savedPickCallback = callback
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_PICK_FOLDER)
    } catch (error: Throwable) {
        savedPickCallback = null
        callback(PickFilesResult(-1, "打开文件夹选择器失败", UTSArray()))
    }
}

fun cancelHashing() {
    hashGeneration += 1
}

fun cancelFolderScan() {
    folderScanGeneration += 1
}

/**
 * Cancels both kinds of background work and drops any pending pick callback, so a picker result
 * that arrives afterwards is ignored.
 */
fun releaseSelection() {
    hashGeneration += 1
    folderScanGeneration += 1
    savedPickCallback = null
}

/**
 * The guard keeps the listener from being registered twice, which would handle each result twice.
 * Request codes this module does not own fall through all three checks.
 */
fun ensureActivityResultListener() {
    if (listenerRegistered) {
        return
    }
    UTSAndroid.onAppActivityResult({ requestCode: Int, resultCode: Int, data: Intent? ->
        if (requestCode == REQUEST_PICK_FILES) {
            handlePickResult(resultCode, data)
        }
        if (requestCode == REQUEST_PICK_FOLDER) {
            handleFolderResult(resultCode, data)
        }
        if (requestCode == REQUEST_DELETE_FILES) {
            handleDeleteFilesResult(resultCode)
        }
    })
    listenerRegistered = true
}

fun mimeTypeFor(fileType : String): String {
    if (fileType == "image") {
        return "image/*"
    }
    if (fileType == "video") {
        return "video/*"
    }
    if (fileType == "audio") {
        return "audio/*"
    }
    return "*/*"
}

/**
 * Takes a lasting grant for only the read and write bits present on the result intent. Anything
 * thrown, such as for a URI that offers no persistable grant, is swallowed so the file is still
 * listed.
 */
fun persistPermission(data: Intent, uri: Uri) {
    try {
        val context = UTSAndroid.getAppContext()!!
        val resolver = context.getContentResolver()
        val flags = data.getFlags() and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (flags != 0) {
            resolver.takePersistableUriPermission(uri, flags)
        }
    } catch (error: Throwable) {
        return
    }
}

/**
 * Takes and clears the stored callback first, so repeated or stray results do nothing. Result
 * codes: 1 success, 0 cancelled, -1 error.
 */
fun handlePickResult(resultCode : Int, data : Intent?) {
    val callback = savedPickCallback
    savedPickCallback = null
    if (callback == null) {
        return
    }
    if (resultCode != Activity.RESULT_OK || data == null) {
        callback(PickFilesResult(0, "已取消选择", UTSArray()))
        return
    }
    try {
        val uris = UTSArray<Uri>()
        // With multi-select the picker returns the URIs in clipData; a single selection may only
        // be in getData.
        val clipData = data.getClipData()
        if (clipData != null) {
            var index = 0
            while (index < clipData.getItemCount()) {
                uris.push(clipData.getItemAt(index).getUri())
                index++
            }
        } else {
            val single = data.getData()
            if (single != null) {
                uris.push(single)
            }
        }
        val files = UTSArray<DedupeFile>()
        var fileIndex = 0
        while (fileIndex < uris.length) {
            val selectedUri = uris.get(fileIndex)
            persistPermission(data, selectedUri)
            val fileInfo = readFileInfo(selectedUri)
            // Filtering uses the resolver's MIME type. For example, with selectedFileType "other",
            // an "image/png" file is dropped while an "application/pdf" file is kept.
            if (acceptsFileType(fileInfo.mimeType, selectedFileType)) {
                files.push(fileInfo)
            }
            fileIndex += 1
        }
        if (files.length == 0) {
            callback(PickFilesResult(-1, "没有选择符合类型的文件", UTSArray()))
            return
        }
        callback(PickFilesResult(1, "success", files))
    } catch (error: Throwable) {
        callback(PickFilesResult(-1, "读取文件信息失败", UTSArray()))
    }
}

/**
 * Unknown fileType values accept everything. "other" rejects only the image, video and audio
 * prefixes, so for example "audio/mpeg" is rejected and "text/plain" is accepted.
 */
fun acceptsFileType(mimeType : String, fileType : String): Boolean {
    if (fileType == "all") {
        return true
    }
    if (fileType == "image") {
        return mimeType.startsWith("image/")
    }
    if (fileType == "video") {
        return mimeType.startsWith("video/")
    }
    if (fileType == "audio") {
        return mimeType.startsWith("audio/")
    }
    if (fileType == "other") {
        return !mimeType.startsWith("image/") && !mimeType.startsWith("video/") && !mimeType.startsWith("audio/")
    }
    return true
}

/**
 * Runs readFolderFiles on "io" under a freshly captured generation and posts the outcome on
 * "main". Cancelled scans report code 0, empty or failed scans report -1, and a scan with files
 * reports 1.
 */
fun handleFolderResult(resultCode : Int, data : Intent?) {
    val callback = savedPickCallback
    savedPickCallback = null
    if (callback == null) {
        return
    }
    val folderUri = data?.getData()
    if (resultCode != Activity.RESULT_OK || data == null || folderUri == null) {
        callback(PickFilesResult(0, "已取消选择", UTSArray()))
        return
    }
    persistPermission(data, folderUri)
    // Incrementing the counter here also abandons any earlier folder scan that is still running.
    folderScanGeneration += 1
    val generation = folderScanGeneration
    UTSAndroid.getDispatcher("io").async({
        var code = 1
        var message = "success"
        var files = UTSArray<DedupeFile>()
        try {
            files = readFolderFiles(folderUri, generation)
            // A cancel during the scan leaves a partial list, which is discarded so callers see a
            // cancellation rather than an incomplete result.
            if (generation != folderScanGeneration) {
                code = 0
                message = "已取消扫描"
                files = UTSArray()
            } else if (files.length == 0) {
                code = -1
                message = "所选文件夹中没有可读取的文件"
            }
        } catch (error: Throwable) {
            code = -1
            message = "读取文件夹失败"
            files = UTSArray()
        }
        UTSAndroid.getDispatcher("main").async({
            callback(PickFilesResult(code, message, files))
        })
    })
}

/**
 * Breadth-first walk of the granted tree. pendingIds and pendingPaths are parallel queues that are
 * always shifted and pushed together, so each id keeps its path. For example, root-level "b.txt"
 * gets path "b.txt", and "a.jpg" inside folder "DCIM" gets "DCIM/a.jpg". When the generation
 * changes, the walk stops and returns what it has.
 */
fun readFolderFiles(treeUri : Uri, generation : Int): UTSArray<DedupeFile> {
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    val rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
    val pendingIds = utsArrayOf(rootDocumentId)
    val pendingPaths = utsArrayOf("")
    val files = UTSArray<DedupeFile>()

    while (pendingIds.length > 0 && generation == folderScanGeneration) {
        // shift yields null on an empty queue; the resulting "" id is skipped just below.
        val parentId = pendingIds.shift() ?: ""
        val parentPath = pendingPaths.shift() ?: ""
        if (parentId.length == 0) {
            continue
        }
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        // A child query that returns no cursor skips that folder without reporting an error.
        val cursor = resolver.query(childrenUri, null, null, null, null) ?: continue
        var documentIndex = -1
        var nameIndex = -1
        var sizeIndex = -1
        var mimeIndex = -1
        var modifiedIndex = -1
        try {
            // getColumnIndex returns -1 for columns the provider lacks, and the reads below then
            // fall back to defaults.
            documentIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            while (cursor.moveToNext()) {
                if (generation != folderScanGeneration) {
                    break
                }
                val documentId = if (documentIndex >= 0) (cursor.getString(documentIndex) ?: "") else ""
                val docName = if (nameIndex >= 0) (cursor.getString(nameIndex) ?: "未命名文件") else "未命名文件"
                val mimeType = if (mimeIndex >= 0) (cursor.getString(mimeIndex) ?: "application/octet-stream") else "application/octet-stream"
                val relativePath = if (parentPath.length > 0) (parentPath + "/" + docName) else docName

                // Subfolders are queued rather than listed; a subfolder without an id is queued as
                // "" and skipped when it is dequeued.
                if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) {
                    pendingIds.push(documentId)
                    pendingPaths.push(relativePath)
                } else if (documentId.length > 0) {
                    var fileSize: Number = 0
                    // Size and last-modified time are passed as Double milliseconds, or 0 when the
                    // provider leaves them null.
                    val lastModified: Number = if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) {
                        (cursor.getLong(modifiedIndex)).toDouble()
                    } else {
                        0
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        fileSize = (cursor.getLong(sizeIndex)).toDouble()
                    }
                            // The tree-based document URI keeps each file reachable under the
                            // folder grant taken in handleFolderResult.
                            files.push(DedupeFile(
                        DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId).toString(),
                        docName,
                        fileSize,
                        mimeType,
                                relativePath,
                        lastModified
                    ))
                }
            }
        } finally {
            cursor.close()
        }
    }
    return files
}

/**
 * Reads only the first row. The name defaults to the placeholder, and size and time default to 0
 * when missing or null; a null cursor leaves every default in place. The MIME type comes from
 * resolver.getType, not the cursor, and relativePath is always empty for picked files.
 */
fun readFileInfo(uri : Uri): DedupeFile {
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    var name = "未命名文件"
    var size: Number = 0
    var lastModified: Number = 0
    val cursor = resolver.query(uri, null, null, null, null)
    if (cursor != null) {
        try {
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                val dateModifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex) ?: "未命名文件"
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = (cursor.getLong(sizeIndex)).toDouble()
                }
                if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) {
                    lastModified = (cursor.getLong(modifiedIndex)).toDouble()
                } else if (dateModifiedIndex >= 0 && !cursor.isNull(dateModifiedIndex)) {
                    // MediaStore DATE_MODIFIED is in seconds, so it is scaled to milliseconds to
                    // match COLUMN_LAST_MODIFIED; for example, 1000 becomes 1000000.
                    lastModified = (cursor.getLong(dateModifiedIndex)).toDouble() * 1000
                }
            }
        } finally {
            cursor.close()
        }
    }
    return DedupeFile(uri.toString(), name, size, resolver.getType(uri) ?: "application/octet-stream", "", lastModified)
}

fun hashFile(uriText : String, callback : (result: HashFileResult) -> Unit) {
    // The generation is captured before scheduling, so a cancelHashing call made before the job
    // even starts still cancels it.
    val generation = hashGeneration
    UTSAndroid.getDispatcher("io").async({
        var result = HashFileResult(-1, "读取文件失败", uriText, "")
        try {
            val context = UTSAndroid.getAppContext()!!
            val resolver = context.getContentResolver()
            val input = resolver.openInputStream(Uri.parse(uriText)) ?: throw UTSError("input stream is null")
            val digest = MessageDigest.getInstance("SHA-256")
            // Streams the content through SHA-256 in 1 MiB chunks, checking for cancellation
            // before every read, so memory use stays flat for large files.
            val buffer = ByteArray(1024 * 1024)
            var cancelled = false
            try {
                while (true) {
                    if (generation != hashGeneration) {
                        cancelled = true
                        break
                    }
                    val count = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (count <= 0) {
                        break
                    }
                    digest.update(buffer, 0, count)
                }
            } finally {
                input.close()
            }
            if (cancelled) {
                result = HashFileResult(0, "已取消扫描", uriText, "")
            } else {
                val bytes = digest.digest()
                var hash = ""
                run {
                    var index = 0
                    while (index < bytes.size) {
                        val byte = bytes.get(index)
                        
                            // Masking with 255 turns a signed byte into 0..255, and single digits
                            // are zero-padded, so the hash is always 64 lowercase hex characters.
                            // For example, byte -1 becomes "ff" and byte 10 becomes "0a".
                            var hex = (byte.toInt() and 255).toString(16)
                            hash += if (hex.length == 1) ("0" + hex) else hex
                        index++
                    }
                }
                result = HashFileResult(1, "success", uriText, hash)
            }
        } catch (error: Throwable) {
            // Open, read or digest failures all report -1 with an empty hash; the callback still
            // runs on "main".
            result = HashFileResult(-1, "文件读取失败或访问权限已失效", uriText, "")
        }
        UTSAndroid.getDispatcher("main").async({
            callback(result)
        })
    })
}

/**
 * "video" goes to frame sampling and any other fileType is decoded as an image. The last three
 * result fields are width, height and duration, and duration stays 0 for images.
 */
fun hashPerceptualFile(uriText : String, fileType : String, callback : (result: PerceptualHashResult) -> Unit) {
    val generation = hashGeneration
    UTSAndroid.getDispatcher("io").async({
        var result = PerceptualHashResult(-1, "感知特征提取失败", uriText, "", 0, 0, 0)
        try {
            if (generation != hashGeneration) {
                result = PerceptualHashResult(0, "已取消扫描", uriText, "", 0, 0, 0)
            } else if (fileType == "video") {
                result = hashVideoPerceptually(uriText, generation)
            } else {
                result = hashImagePerceptually(uriText, generation)
            }
        } catch (error: Throwable) {
            result = PerceptualHashResult(-1, "文件无法解码或访问权限已失效", uriText, "", 0, 0, 0)
        }
        UTSAndroid.getDispatcher("main").async({
            callback(result)
        })
    })
}

/**
 * After decodeSampledBitmap returns, options holds the original image dimensions from the bounds
 * pass, not the sampled bitmap's size. Those are the dimensions reported. The bitmap is recycled
 * even when the job is cancelled.
 */
fun hashImagePerceptually(uriText : String, generation : Int): PerceptualHashResult {
    val imageUri = Uri.parse(uriText)
    val options = BitmapFactory.Options()
    val bitmap = decodeSampledBitmap(imageUri, options)
        ?: return PerceptualHashResult(-1, "图片无法解码", uriText, "", 0, 0, 0)
    try {
        if (generation != hashGeneration) {
            return PerceptualHashResult(0, "已取消扫描", uriText, "", 0, 0, 0)
        }
        return PerceptualHashResult(1, "success", uriText, calculatePHash(bitmap), options.outWidth.toDouble(), options.outHeight.toDouble(), 0)
    } finally {
        bitmap.recycle()
    }
}

/**
 * Two passes over two separate streams, because the first read consumes its stream. inSampleSize
 * doubles until both sides divided by it are at most 512. For example, 4000x3000 goes 1, 2, 4, 8,
 * giving 500x375.
 */
fun decodeSampledBitmap(uri : Uri, bounds : BitmapFactory.Options): Bitmap? {
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    bounds.inJustDecodeBounds = true
    val boundsInput = resolver.openInputStream(uri) ?: return null
    try {
        BitmapFactory.decodeStream(boundsInput, null, bounds)
    } finally {
        boundsInput.close()
    }
    var inSampleSize = 1
    while (bounds.outWidth / inSampleSize > 512 || bounds.outHeight / inSampleSize > 512) {
        inSampleSize *= 2
    }
    val decodeOptions = BitmapFactory.Options()
    decodeOptions.inSampleSize = inSampleSize
    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
    // A null stream on the second open makes the caller report the image as undecodable.
    val input = resolver.openInputStream(uri) ?: return null
    try {
        return BitmapFactory.decodeStream(input, null, decodeOptions)
    } finally {
        input.close()
    }
}

/**
 * Takes frames at 20%, 50% and 80% of the duration and joins their three 64-bit hashes into one
 * 192-character string. Duration metadata is in milliseconds while getFrameAtTime takes
 * microseconds, so for a 10000 ms clip the 0.5 sample is at 5000000 µs. With no duration,
 * getFrameAtTime() is used for all three samples.
 */
fun hashVideoPerceptually(uriText : String, generation : Int): PerceptualHashResult {
    val retriever = MediaMetadataRetriever()
    try {
        val context = UTSAndroid.getAppContext()!!
        retriever.setDataSource(context, Uri.parse(uriText))
        val duration = parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0")
        val width = parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "0")
        val height = parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "0")
        // sampleRatios holds the sampling ratios, not hash values.
        val sampleRatios = utsArrayOf(0.2, 0.5, 0.8)
        var hash = ""
        var index = 0
        while (index < sampleRatios.length) {
            if (generation != hashGeneration) {
                return PerceptualHashResult(0, "已取消扫描", uriText, "", width, height, duration)
            }
            val ratio = sampleRatios.get(index)
            val frame = if (duration > 0) {
                retriever.getFrameAtTime((duration * ratio * 1000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
            } else {
                retriever.getFrameAtTime()
            }
            // One unreadable frame fails the whole video, discarding any frames already hashed.
            if (frame == null) {
                return PerceptualHashResult(-1, "视频画面无法读取", uriText, "", width, height, duration)
            }
            try {
                hash += calculatePHash(frame)
            } finally {
                frame.recycle()
            }
            index += 1
        }
        return PerceptualHashResult(1, "success", uriText, hash, width, height, duration)
    } finally {
        retriever.release()
    }
}

/**
 * Scales to 32x32 and takes each pixel's luma, stored row-major at index y*32+x. It computes the
 * lowest 8x8 DCT-II coefficients and emits one bit per coefficient, set when the coefficient is at
 * or above the median, giving a 64-character string ordered by v then u.
 */
fun calculatePHash(source : Bitmap): String {

    val bitmap = Bitmap.createScaledBitmap(source, 32, 32, true)
    val gray = UTSArray<Number>()
    try {
        var y = 0
        while (y < 32) {
            var x = 0
            while (x < 32) {
                val color = bitmap.getPixel(x, y)
                // Red, green and blue come from bits 16, 8 and 0, and alpha is ignored. For
                // example, white (255,255,255) gives 255*(0.299+0.587+0.114) = 255.
                gray.push((((color shr 16) and 255) * 0.299) + (((color shr 8) and 255) * 0.587) + ((color and 255) * 0.114))
                x++
            }
            y++
        }

        val coefficients = UTSArray<Number>()
        var v = 0
        while (v < 8) {
            var u = 0
            while (u < 8) {
                var sum: Number = 0
                var y = 0
                while (y < 32) {
                    // The cosine terms are the DCT-II basis for 32 samples: cos((2n+1)kπ/(2·32)).
                    val cosV = Math.cos(((2 * y + 1) * v * Math.PI) / 64)
                    var x = 0
                    while (x < 32) {
                        val cosU = Math.cos(((2 * x + 1) * u * Math.PI) / 64)
                        sum += gray.get((y * 32) + x) * cosU * cosV
                        x++
                    }
                    y++
                }
                // Zero-frequency terms are scaled by 1/√2, and every coefficient is also
                // multiplied by 0.25.
                val cu: Number = if (u == 0) (1 / Math.sqrt(2)) else 1
                val cv: Number = if (v == 0) (1 / Math.sqrt(2)) else 1
                coefficients.push(0.25 * cu * cv * sum)
                u++
            }
            v++
        }

        // slice(1) drops the DC term at index 0 when finding the median. Of the remaining 63
        // values, the one at index floor(63/2) = 31 is the median, but all 64 coefficients, DC
        // included, are still compared against it.
        val values = coefficients.slice(1)
        values.sort({ a : Number, b : Number -> a - b })
        val median = values.get(Math.floor(values.length / 2))
        var hash = ""
        run {
            var index = 0
            while (index < coefficients.size) {
                val value = coefficients.get(index)
                
                    hash += if (value >= median) "1" else "0"
                index++
            }
        }
        return hash
    } finally {
        // The check avoids recycling the caller's bitmap when scaling returned it unchanged; the
        // callers recycle their own bitmaps.
        if (bitmap != source) {
            bitmap.recycle()
        }
    }
}

/**
 * Deletes one URI with tryDeleteUri, without the consent fallback. A false result and a thrown
 * error both report -1, with different messages.
 */
fun deleteFile(uriText : String, callback : (result: DeleteFileResult) -> Unit) {
    UTSAndroid.getDispatcher("io").async({
        var result = DeleteFileResult(-1, "删除失败", uriText)
        try {
            val parsedUri = Uri.parse(uriText)
            var deleted = tryDeleteUri(parsedUri)
            result = if (deleted) DeleteFileResult(1, "success", uriText) else DeleteFileResult(-1, "文件提供方不允许删除", uriText)
        } catch (error: Throwable) {
            result = DeleteFileResult(-1, "没有删除权限或文件已不存在", uriText)
        }
        UTSAndroid.getDispatcher("main").async({
            callback(result)
        })
    })
}

/**
 * Tries a direct delete for each URI. URIs that fail and can be mapped to a MediaStore URI are
 * batched into one system consent request. consentOriginalUris keeps the caller's strings in the
 * same order as mediaUris, so results are reported with the caller's URIs. Everything else is
 * marked failed.
 */
fun deleteFiles(uriTexts : UTSArray<String>, callback : (result: DeleteFilesResult) -> Unit) {
    UTSAndroid.getDispatcher("io").async({
        val deletedUris = UTSArray<String>()
        val failedUris = UTSArray<String>()
        val consentOriginalUris = UTSArray<String>()
        val mediaUris = ArrayList<Uri>()

        var index = 0
        while (index < uriTexts.length) {
            val rawUri = uriTexts.get(index)
            val originalUri = Uri.parse(rawUri)
            if (tryDeleteUri(originalUri)) {
                deletedUris.push(rawUri)
            } else {
                val mediaStoreUri = resolveMediaStoreUri(originalUri)
                if (mediaStoreUri != null && mediaStoreUri.getAuthority() == MediaStore.AUTHORITY) {
                    mediaUris.add(mediaStoreUri)
                    consentOriginalUris.push(rawUri)
                } else {
                    failedUris.push(rawUri)
                }
            }
            index += 1
        }

        if (mediaUris.size > 0) {
            // The consent dialog needs the activity, so it is launched from "main"; either branch
            // delivers the callback there.
            UTSAndroid.getDispatcher("main").async({
                launchDeleteConsent(
                    mediaUris,
                    deletedUris,
                    consentOriginalUris,
                    failedUris,
                    callback
                )
            })
        } else {
            UTSAndroid.getDispatcher("main").async({
                callback(buildDeleteFilesResult(deletedUris, failedUris))
            })
        }
    })
}

/**
 * Maps a URI to a deletable MediaStore URI, or null. MediaStore URIs are returned as they are,
 * except picker URIs, which are looked up by their last path segment as an id and then by their
 * DATA path. Other URIs first try MediaStore.getMediaUri on API 30+, and then, for one specific
 * documents authority only, its "primary:" document id is converted to a path.
 */
fun resolveMediaStoreUri(uri : Uri): Uri? {
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()

    if (uri.getAuthority() == MediaStore.AUTHORITY) {
        val uriText = uri.toString()
        if (uriText.startsWith("content://media/picker/")) {
            val mimeType = resolver.getType(uri) ?: ""
            val lastSegment = uri.getLastPathSegment()
            val idUri = findMediaStoreUriById(lastSegment ?: "", mimeType)
            if (idUri != null) {
                return idUri
            }
            var galleryPath = ""
            try {
                val cursor = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                            if (dataIndex >= 0 && !cursor.isNull(dataIndex)) {
                                galleryPath = cursor.getString(dataIndex) ?: ""
                            }
                        }
                    } finally {
                        cursor.close()
                    }
                }
            } catch (error: Throwable) {
            }
            // Paths from the picker's synthetic transform area are never used for lookup.
            if (galleryPath.length > 0 && !isSyntheticPickerPath(galleryPath)) {
                return findMediaStoreUriByPath(galleryPath, mimeType)
            }
            return null
        }
        return uri
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
            val mediaUri = MediaStore.getMediaUri(context, uri)
            if (mediaUri != null && mediaUri.getAuthority() == MediaStore.AUTHORITY) {
                return mediaUri
            }
        } catch (error: Throwable) {
            // Fall through to other media URI resolution strategies.
        }
    }

    if (uri.getAuthority() != "com.android.fileexplorer.documents") {
        return null
    }

    val documentId = try {
        DocumentsContract.getDocumentId(uri)
    } catch (error: Throwable) {
        return null
    }
    if (!documentId.startsWith("primary:")) {
        return null
    }
    // Drops the 8-character "primary:" prefix and anchors the rest under the primary storage root.
    // For example, "primary:DCIM/a.jpg" and "primary:/DCIM/a.jpg" both become
    // "/storage/emulated/0/DCIM/a.jpg".
    var filePath = documentId.substring(8)
    if (!filePath.startsWith("/storage/emulated/0/")) {
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1)
        }
        filePath = "/storage/emulated/0/" + filePath
    }
    // A path with a ".." segment is refused, so the lookup only uses paths that stay under the
    // storage-root prefix.
    if (filePath.indexOf("/../") >= 0 || filePath.endsWith("/..")) {
        return null
    }

    val mimeType = resolver.getType(uri)
    return findMediaStoreUriByPath(filePath, mimeType ?: "")
}

/**
 * Picks the collection from the MIME prefix, defaulting to the external Files table, and accepts
 * only an exact single-row match on _ID. Query errors and misses both return null.
 */
fun findMediaStoreUriById(idText : String, mimeType : String): Uri? {
    if (idText.length == 0) {
        return null
    }
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    var baseUri = MediaStore.Files.getContentUri("external")
    if (mimeType.startsWith("video/")) {
        baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else if (mimeType.startsWith("image/")) {
        baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    } else if (mimeType.startsWith("audio/")) {
        baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }
    try {
        val cursor = resolver.query(baseUri, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns._ID} = ?", arrayOf(idText), null)
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                    if (idIndex >= 0) {
                        return ContentUris.withAppendedId(baseUri, cursor.getLong(idIndex))
                    }
                }
            } finally {
                cursor.close()
            }
        }
    } catch (error: Throwable) {
        return null
    }
    return null
}

fun isSyntheticPickerPath(filePath : String): Boolean {
    return filePath.indexOf("/.transforms/synthetic/picker/") >= 0
}

/**
 * Needs exactly one row whose DATA column equals the path. No match, several matches or a query
 * error all fall back to asking the media scanner.
 */
fun findMediaStoreUriByPath(filePath : String, mimeType : String): Uri? {
    if (isSyntheticPickerPath(filePath)) {
        return null
    }
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    var baseUri = MediaStore.Files.getContentUri("external")
    if (mimeType.startsWith("video/")) {
        baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else if (mimeType.startsWith("image/")) {
        baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    } else if (mimeType.startsWith("audio/")) {
        baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }
    try {
        val cursor = resolver.query(baseUri, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DATA} = ?", arrayOf(filePath), null)
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                    if (idIndex >= 0) {
                        return ContentUris.withAppendedId(baseUri, cursor.getLong(idIndex))
                    }
                }
            } finally {
                cursor.close()
            }
        }
    } catch (error: Throwable) {
        // Fall through to MediaScanner lookup.
    }
    return scanMediaStoreUri(filePath, mimeType)
}

/**
 * Blocks the calling thread for up to 5 seconds waiting for the scanner's callback. On timeout or
 * error it returns null; otherwise it returns whatever URI the scanner reported, which may itself
 * be null. It is reached from deleteFiles on the "io" dispatcher.
 */
fun scanMediaStoreUri(filePath : String, mimeType : String): Uri? {
    val latch = CountDownLatch(1)
    var scannedUri : Uri? = null
    try {
        MediaScannerConnection.scanFile(
            UTSAndroid.getAppContext()!!,
            arrayOf(filePath),
            arrayOf(mimeType),
            { path, uri -> 
                scannedUri = uri
                latch.countDown()
             }
        )
        latch.await(5, TimeUnit.SECONDS)
    } catch (error: Throwable) {
    }
    return scannedUri
}

/**
 * Tries the documents API first, which handles tree and document URIs, then
 * ContentResolver.delete, which counts as deleted only when at least one row is removed. Errors
 * from either become false, so this never throws.
 */
fun tryDeleteUri(uri : Uri): Boolean {
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    var deleted = false
    try {
        deleted = DocumentsContract.deleteDocument(resolver, uri)
    } catch (error: Throwable) {
        deleted = false
    }
    if (!deleted) {
        try {
            deleted = resolver.delete(uri, null, null) > 0
        } catch (error: Throwable) {
            deleted = false
        }
    }
    return deleted
}

/**
 * Runs on "main". It stores the callback and all three lists in the module's pending slots before
 * launching, because the outcome returns via REQUEST_DELETE_FILES to handleDeleteFilesResult.
 * createDeleteRequest exists only from API 30. If anything here throws, every consent URI is
 * counted as failed and the callback runs at once.
 */
fun launchDeleteConsent(
    mediaUris : ArrayList<Uri>,
    deletedUris : UTSArray<String>,
    consentOriginalUris : UTSArray<String>,
    failedUris : UTSArray<String>,
    callback : (result: DeleteFilesResult) -> Unit
) {
    try {
        val activity = UTSAndroid.getUniActivity() ?: throw UTSError("activity is null")
        val context = UTSAndroid.getAppContext()!!
        val pendingIntent = MediaStore.createDeleteRequest(context.getContentResolver(), mediaUris)
        // Only one delete batch can be pending; launching another replaces these slots.
        savedDeleteFilesCallback = callback
        pendingDirectDeletedUris = deletedUris
        pendingConsentOriginalUris = consentOriginalUris
        pendingDeleteFailedUris = failedUris
        ensureActivityResultListener()
        activity.startIntentSenderForResult(
            pendingIntent.getIntentSender(),
            REQUEST_DELETE_FILES,
            null,
            0,
            0,
            0
        )
    } catch (error: Throwable) {
        var index = 0
        while (index < consentOriginalUris.length) {
            failedUris.push(consentOriginalUris.get(index))
            index += 1
        }
        callback(buildDeleteFilesResult(deletedUris, failedUris))
        clearPendingDeleteRequest()
    }
}

fun handleDeleteFilesResult(resultCode : Int) {
    // With no pending batch, such as a stray result, there is nothing to report.
    val callback = savedDeleteFilesCallback ?: return
    val deletedUris = pendingDirectDeletedUris
    val failedUris = pendingDeleteFailedUris
    // The consent result covers the whole batch: RESULT_OK counts every consented URI as deleted,
    // and anything else counts every one as failed.
    if (resultCode == Activity.RESULT_OK) {
        var index = 0
        while (index < pendingConsentOriginalUris.length) {
            deletedUris.push(pendingConsentOriginalUris.get(index))
            index += 1
        }
    } else {
        var index = 0
        while (index < pendingConsentOriginalUris.length) {
            failedUris.push(pendingConsentOriginalUris.get(index))
            index += 1
        }
    }
    // Pending state is cleared before the callback, so the callback can start a new deletion.
    // clearPendingDeleteRequest assigns new arrays, so the local references above still hold this
    // batch's lists.
    clearPendingDeleteRequest()
    if (resultCode == Activity.RESULT_OK) {
        callback(buildDeleteFilesResult(deletedUris, failedUris))
    } else {
        // A declined consent reports 2 when some files were already deleted directly, and 0
        // otherwise.
        callback(DeleteFilesResult(if (deletedUris.length > 0) 2 else 0, "已取消系统删除授权", deletedUris, failedUris))
    }
}

/**
 * Codes: 1 when nothing failed, which includes an empty request; 2 for a partial result (for
 * example, 3 deleted and 1 failed gives 2); -1 when nothing was deleted.
 */
fun buildDeleteFilesResult(
    deletedUris : UTSArray<String>,
    failedUris : UTSArray<String>
): DeleteFilesResult {
    if (failedUris.length == 0) {
        return DeleteFilesResult(1, "success", deletedUris, failedUris)
    }
    if (deletedUris.length > 0) {
        return DeleteFilesResult(2, "部分文件未能删除", deletedUris, failedUris)
    }
    return DeleteFilesResult(-1, "文件未能删除", deletedUris, failedUris)
}

fun clearPendingDeleteRequest() {
    savedDeleteFilesCallback = null
    pendingDirectDeletedUris = UTSArray()
    pendingConsentOriginalUris = UTSArray()
    pendingDeleteFailedUris = UTSArray()
}

/**
 * Each JS wrapper builds a typed Kotlin function that forwards to the UTSCallback. It caches that
 * function in fnJS, so the same callback object reuses one wrapper across calls.
 */
fun pickFilesByJs(callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: PickFilesResult) {
            callback(res)
        }
    }
    pickFiles(callback.fnJS as (res: PickFilesResult) -> Unit)
}

fun pickFilesByTypeByJs(fileType : String, callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: PickFilesResult) {
            callback(res)
        }
    }
    pickFilesByType(fileType, callback.fnJS as (res: PickFilesResult) -> Unit)
}

fun pickFolderByJs(callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: PickFilesResult) {
            callback(res)
        }
    }
    pickFolder(callback.fnJS as (res: PickFilesResult) -> Unit)
}

/**
 * These wrappers take no callback and pass straight through.
 */
fun cancelHashingByJs() {
    cancelHashing()
}

fun cancelFolderScanByJs() {
    cancelFolderScan()
}

fun releaseSelectionByJs() {
    releaseSelection()
}

fun hashFileByJs(uriText : String, callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: HashFileResult) {
            callback(res)
        }
    }
    hashFile(uriText, callback.fnJS as (res: HashFileResult) -> Unit)
}

fun hashPerceptualFileByJs(uriText : String, fileType : String, callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: PerceptualHashResult) {
            callback(res)
        }
    }
    hashPerceptualFile(uriText, fileType, callback.fnJS as (res: PerceptualHashResult) -> Unit)
}

fun deleteFileByJs(uriText : String, callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: DeleteFileResult) {
            callback(res)
        }
    }
    deleteFile(uriText, callback.fnJS as (res: DeleteFileResult) -> Unit)
}

fun deleteFilesByJs(uriTexts : UTSArray<String>, callback : UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(res: DeleteFilesResult) {
            callback(res)
        }
    }
    deleteFiles(uriTexts, callback.fnJS as (res: DeleteFilesResult) -> Unit)
}
