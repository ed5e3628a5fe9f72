/*
 * Runs one image job at a time on a background thread through a native library: an upscale pass
 * ("quick" or "photo"), a mask pass, a depth map, or a point-selected mask. Each public entry
 * point funnels into execute, which checks its inputs and decodes the image with decode. It then
 * checks a memory budget, calls one of the three native functions and writes the result as a fresh
 * cache file. A shared running flag blocks overlapping jobs, and the per-job cancel flag is
 * published through stopped so cancel reaches the current job. The completion callback is always
 * posted to the main looper, with either an output path or a user message.
 */
package vip.milkidc.imgcompress.imagehd

import android.app.ActivityManager
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ImageHdNative {
    companion object {
        /**
         * Single thread, so queued work runs strictly in order; running still rejects a second
         * call up front rather than queueing it.
         */
        private val executor = Executors.newSingleThreadExecutor()
        private val running = AtomicBoolean(false)
        private val main = Handler(Looper.getMainLooper())
        @Volatile
        private var stopped = AtomicBoolean(false)
        @JvmStatic
        fun cancel() {
            stopped.set(true)
        }
        /**
         * Evaluated once when the companion is initialised; a missing native library leaves loaded
         * false instead of throwing, and execute then reports failure through complete.
         */
        private val loaded = try {
            System.loadLibrary("imgcompress_image_hd")
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }
        @JvmStatic
        fun isAvailable(): Boolean = loaded
        @JvmStatic
        fun enhance(
            context: Context,
            path: String,
            model: String,
            scale: Int,
            format: String,
            progress: (Int) -> Unit,
            complete: (String?, String?) -> Unit,
        ) = execute(context, path, model, scale, format, progress, complete)
        @JvmStatic
        fun depth(context: Context, path: String, progress: (Int) -> Unit, complete: (String?, String?) -> Unit) =
            execute(context, path, "depth-small", 1, "png", progress, complete)
        @JvmStatic
        fun select(
            context: Context,
            path: String,
            x: Float,
            y: Float,
            progress: (Int) -> Unit,
            complete: (String?, String?) -> Unit,
        ) = execute(context, path, "mask-point", 1, "png", progress, complete, x, y)
        /**
         * Returns a status: -2 is treated as cancelled, a value above zero as success, and
         * anything else as failure.
         */
        @JvmStatic external fun processBitmap(
            assets: AssetManager,
            input: Bitmap,
            output: Bitmap,
            model: String,
            scale: Int,
            keepAlpha: Boolean,
            progress: ImageHdProgress,
        ): Int
        @JvmStatic external fun depthBitmap(
            input: Bitmap,
            output: Bitmap,
            folder: String,
            progress: ImageHdProgress,
        ): Int
        @JvmStatic external fun pointBitmap(
            input: Bitmap,
            output: Bitmap,
            folder: String,
            x: Float,
            y: Float,
            progress: ImageHdProgress,
        ): Int
        /**
         * Throws ImageHdUserException, whose message execute passes on to the user unchanged.
         */
        private inline fun ensure(condition: Boolean, message: () -> String) {
            if (!condition) throw ImageHdUserException(message())
        }
        private fun open(context: Context, path: String): java.io.InputStream {
            return if (path.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(path))
                    ?: throw ImageHdUserException("无法读取图片，请重新选择")
            } else if (path.startsWith("file://")) {
                java.io.FileInputStream(File(Uri.parse(path).path!!))
            } else {
                java.io.FileInputStream(File(path))
            }
        }
        /**
         * Reads the bounds first so an oversized image is rejected before any pixels are
         * allocated: 4000x3000 is exactly 12,000,000 pixels and passes, while 4001x3000 fails.
         */
        private fun decode(context: Context, path: String): Bitmap {
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open(context, path).use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
            ensure(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取图片，请重新选择原图" }
            ensure(bounds.outWidth.toLong() * bounds.outHeight <= 12_000_000L) { "原图不能超过 1200 万像素，请先缩小图片" }
            // Any EXIF read error falls back to normal orientation rather than failing the job.
            val orientation = try {
                open(context, path).use {
                    ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (_: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val options = android.graphics.BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
            val source = open(context, path).use { android.graphics.BitmapFactory.decodeStream(it, null, options) }
                ?: throw ImageHdUserException("图片读取失败，请重新选择原图")
            val matrix = Matrix()
            // Each EXIF orientation maps to the transform that puts the image upright; a normal or
            // unknown tag returns the decoded bitmap unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                else -> return source
            }
            // The transformed copy replaces the source, so the source is recycled even if
            // createBitmap throws.
            return try {
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            } finally {
                source.recycle()
            }
        }
        private fun execute(
            context: Context,
            path: String,
            model: String,
            scale: Int,
            format: String,
            progress: (Int) -> Unit,
            complete: (String?, String?) -> Unit,
            pointX: Float = -1f,
            pointY: Float = -1f,
        ) {
            // Failures before the job starts are still delivered asynchronously on the main
            // thread, the same as results.
            if (!loaded) {
                main.post {
                    complete(null, "暂时无法处理，请更新应用后重试")
                }
                return
            }
            // Only one job may hold running; it is cleared in the finally block of the worker
            // task.
            if (!running.compareAndSet(false, true)) {
                main.post {
                    complete(null, "已有图片正在处理，请稍后重试")
                }
                return
            }
            val cancelled = AtomicBoolean(false)
            stopped = cancelled
            executor.execute {
                var source: Bitmap? = null
                var output: Bitmap? = null
                var outputFile: File? = null
                var outputPath: String? = null
                var userMessage: String? = null
                try {
                    val isPoint = model == "mask-point"
                    val isMask = model == "mask-object" || model == "mask-portrait" || isPoint
                    val isDepth = model == "depth-small"
                    // The abs checks reject NaN and infinite coordinates, since NaN fails every
                    // comparison and infinity exceeds Float.MAX_VALUE; non-point models skip this
                    // check entirely.
                    ensure(
                        !isPoint ||
                        (Math.abs(pointX) <= Float.MAX_VALUE && Math.abs(pointY) <= Float.MAX_VALUE && pointX in 0f..1f && pointY in 0f..1f)
                    ) { "请在图片内点选物体" }
                    // Mask and depth models require scale 1 and PNG, which keeps their alpha; the
                    // two upscale models accept any scale allowed by the next check.
                    ensure(model == "quick" || model == "photo" || ((isMask || isDepth) && scale == 1 && format == "png")) { "请重新选择图片类型" }
                    ensure(scale in 1..4 && format in listOf("jpg", "png")) { "请重新选择图片格式和清晰化倍数" }
                    ensure(!cancelled.get()) { "已取消处理" }
                    val report = ImageHdProgress(cancelled, progress)
                    report.report(2)
                    source = decode(context, path)
                    // Example: a 3000x3000 source at scale 2 gives 6000x6000, or 36,000,000
                    // pixels, which fails the 16,000,000 cap below.
                    val outputWidth = source.width * scale
                    val outputHeight = source.height * scale
                    val outputPixels = outputWidth.toLong() * outputHeight
                    ensure(outputPixels <= 16_000_000L && outputWidth <= 8192 && outputHeight <= 8192) { "输出图片不能超过 1600 万像素或单边 8192 像素，请降低倍数" }
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val heapLimit = activityManager.memoryClass.toLong() * 1024L * 1024L
                    val memory = ActivityManager.MemoryInfo()
                    activityManager.getMemoryInfo(memory)
                    val sourceBytes = source.width.toLong() * source.height * 4L
                    val outputBytes = outputPixels * 4L
                    // The model cost is a fixed estimate per model kind, added to four bytes per
                    // pixel for both bitmaps.
                    val modelBytes = if (isDepth) 512L * 1024 * 1024
                    else if (isMask) 160L * 1024 * 1024
                    else if (model == "photo") 128L * 1024 * 1024
                    else 64L * 1024 * 1024
                    val nativeBytes = sourceBytes + outputBytes + modelBytes
                    // Heap budget: depth and point models count only the bitmaps, others the full estimate
                    val heapBytes = if (isDepth || isPoint) sourceBytes + outputBytes else nativeBytes
                    // Example: a 1000x1000 photo job at scale 2 needs 4,000,000 + 16,000,000 +
                    // 134,217,728 = 154,217,728 bytes. With a memoryClass of 256 that is under the
                    // 201,326,592 heap cap, and it must also stay below half of availMem.
                    ensure(!memory.lowMemory && heapBytes < heapLimit * 3 / 4 && nativeBytes < memory.availMem / 2) { "图片暂时无法处理，请降低倍数或选择较小的图片" }
                    ensure(!cancelled.get()) { "已取消处理" }
                    output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
                    report.report(5)
                    val status = if (isDepth) {
                        val modelPath = DepthModelStore.directory(context).absolutePath
                        depthBitmap(source, output, modelPath, report)
                    } else if (isPoint) {
                        val modelPath = PointModelStore.directory(context).absolutePath
                        pointBitmap(source, output, modelPath, pointX, pointY, report)
                    } else {
                        processBitmap(context.assets, source, output, model, scale, format == "png", report)
                    }
                    // Cancellation is checked before the status, so a job cancelled mid-run
                    // reports cancellation even if the native call succeeded.
                    ensure(status != -2 && !cancelled.get()) { "已取消处理" }
                    ensure(status > 0) { "图片处理失败，请降低倍数或更换图片后重试" }
                    // The source is released before compression to lower peak memory while the
                    // output is written.
                    source.recycle()
                    source = null
                    report.report(96)
                    val directory = File(context.cacheDir, "image-hd")
                    directory.mkdirs()
                    // Remove earlier results older than three days
                    directory.listFiles()?.forEach { file ->
                        if (file.name.startsWith("hd-") && file.lastModified() < System.currentTimeMillis() - 3L * 24L * 60L * 60L * 1000L) file.delete()
                    }
                    // A random UUID name keeps each result distinct, so a new result never
                    // overwrites an older one.
                    val target = File(directory, "hd-${UUID.randomUUID()}.$format")
                    outputFile = target
                    target.outputStream().use { stream ->
                        val compression = if (format == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                        ensure(output.compress(compression, 95, stream)) { "高清图片保存失败，请检查可用空间" }
                    }
                    ensure(!cancelled.get()) { "已取消处理" }
                    outputPath = target.absolutePath
                    output.recycle()
                    output = null
                } catch (_: OutOfMemoryError) {
                    userMessage = "图片暂时无法处理，请降低倍数或选择较小的图片"
                } catch (error: Exception) {
                    // The cancel flag takes priority over the error type, so any failure after a
                    // cancel is reported as cancellation.
                    userMessage = if (cancelled.get()) "已取消处理"
                    else if (error is ImageHdUserException) error.message ?: "图片处理失败，请重试"
                    else "图片读取或保存失败，请重新选择图片并检查可用空间"
                } finally {
                    source?.recycle()
                    output?.recycle()
                    // outputPath is set only after a successful save, so a partial or cancelled
                    // file is deleted here.
                    if (outputPath == null) outputFile?.delete()
                    running.set(false)
                }
                // Exactly one of outputPath and userMessage is non-null when complete runs, and
                // running has already been cleared by then.
                main.post { complete(outputPath, userMessage) }
            }
        }
    }
}
