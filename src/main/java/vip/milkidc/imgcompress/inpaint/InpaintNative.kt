/*
 * Runs a native inpainting routine on one background thread and reports results on the main
 * thread. generate checks that the library is available and claims a busy flag so only one job
 * runs at a time. It then checks memory, arguments and the model, decodes two 512×512 bitmaps,
 * calls the native generateBitmap and writes the result as a PNG through openOutput. Each job gets
 * its own AtomicBoolean; cancel sets it and forwards to the native side. commit uses the same
 * single-thread worker, so it queues in order behind any running generation.
 */
package vip.milkidc.imgcompress.inpaint

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

class InpaintNative {
    companion object {
        /**
         * Each generate call replaces this with that job's own flag, so cancel only marks the most
         * recent job.
         */
        @Volatile private var stopped = AtomicBoolean(false)
        /**
         * If the library fails to load, available returns false and cancel skips the native call.
         */
        private val loaded = try {
            System.loadLibrary("imgcompress_inpaint")
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }
        private val main = Handler(Looper.getMainLooper())
        private val worker = Executors.newSingleThreadExecutor()
        private val busy = AtomicBoolean(false)

        @JvmStatic
        fun available(): Boolean = loaded && Process.is64Bit()

        @JvmStatic
        fun cancel() {
            stopped.set(true)
            if (loaded) cancelNative()
        }

        @JvmStatic external fun cancelNative()

        @JvmStatic
        fun commit(context: Context, name: String, size: Long, sha: String, complete: (Boolean) -> Unit) {
            worker.execute { val ok = InpaintStore.commit(context, name, size, sha); main.post { complete(ok) } }
        }

        @JvmStatic
        fun generate(
            context: Context,
            inputPath: String,
            maskPath: String,
            outputPath: String,
            prompt: String,
            seed: Long,
            steps: Int,
            progress: (Int) -> Unit,
            complete: (String?, String?) -> Unit,
        ) {
            if (!available()) {
                main.post { complete(null, "当前设备暂不支持本地重绘") }
                return
            }
            // Only one job may hold the flag, and the worker clears it once the job finishes.
            if (!busy.compareAndSet(false, true)) {
                main.post { complete(null, "已有重绘正在处理，请稍后重试") }
                return
            }
            val cancelled = AtomicBoolean(false)
            stopped = cancelled
            worker.execute {
                var output: Bitmap? = null
                var mask: Bitmap? = null
                var input: Bitmap? = null
                var target: File? = null
                var message: String? = null
                var path: String? = null
                var unexpected: Throwable? = null
                try {
                    val info = ActivityManager.MemoryInfo()
                    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
                    // This needs more than 2.5 GB of available memory. A failed require throws
                    // IllegalArgumentException, which the Exception handler below turns into the
                    // generic failure message.
                    require(!info.lowMemory && info.availMem > 2_500_000_000)
                    // Steps must be in 12..30 inclusive, and the prompt must be 1 to 300
                    // characters and not blank.
                    require(prompt.isNotBlank() && prompt.length <= 300 && seed >= 0 && steps in 12..30)
                    val model = InpaintStore.model(context)
                    require(model.isFile && File(model.path + ".ready").isFile)
                    input = decode(inputPath)
                    mask = decode(maskPath)
                    output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
                    if (cancelled.get()) throw InterruptedException()
                    // The native result code decides the outcome: 1 means success, -2 means
                    // cancelled, and any other value is a failure unless the task was cancelled
                    // meanwhile.
                    when (generateBitmap(input, mask, output, model.path, prompt, seed, steps, InpaintProgress(cancelled, progress))) {
                        1 -> if (cancelled.get()) throw InterruptedException() else {
                            val file = File(local(outputPath)).canonicalFile
                            // If compress returns false, check throws and the job reports the
                            // generic failure message. target is set only once the file is ours.
                            openOutput(context, file).also { target = file }.use { check(output.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                            if (cancelled.get()) throw InterruptedException()
                            path = local(outputPath)
                        }
                        -2 -> message = "已取消处理"
                        else -> message = if (cancelled.get()) "已取消处理" else "本地重绘未完成，请检查模型、可用内存和存储空间后重试"
                    }
                } catch (_: InterruptedException) {
                    message = "已取消处理"
                } catch (_: OutOfMemoryError) {
                    message = "可用内存不足，请关闭其他应用后重试"
                } catch (_: Exception) {
                    message = "本地重绘未完成，请检查模型、可用内存和存储空间后重试"
                } catch (failure: Throwable) {
                    unexpected = failure
                } finally {
                    input?.recycle()
                    mask?.recycle()
                    output?.recycle()
                    // If no result path was set, any partly written output file is removed.
                    if (path == null) target?.delete()
                }
                // Any Throwable other than an OutOfMemoryError is rethrown on the worker after
                // busy is cleared. Clearing it first keeps later calls from being refused, and no
                // completion is posted in that case.
                unexpected?.let { busy.set(false); throw it }
                busy.set(false)
                main.post {
                    // A cancel that arrives after the file is written but before this runs still
                    // deletes the file and reports cancellation.
                    if (cancelled.get() && path != null) { File(path).delete(); complete(null, "已取消处理") } else complete(path, message)
                }
            }
        }

        private fun local(path: String): String =
            if (path.startsWith("file://")) Uri.parse(path).path.orEmpty() else path

        private fun decode(path: String): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(local(path), bounds)
            // Reading only the bounds first rejects wrong sizes cheaply. An unreadable file leaves
            // the dimensions at -1, so it fails here too.
            require(bounds.outWidth == 512 && bounds.outHeight == 512)
            return BitmapFactory.decodeFile(local(path), BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 })
                ?: error("decode")
        }

        // Only a new generated.png inside a photo-edit folder of the app's own storage may be written.
        private fun openOutput(context: Context, output: File): FileOutputStream {
            // The allowed roots are the app data directory and the parent of the external files
            // directory, both as canonical paths.
            val owners = listOfNotNull(File(context.applicationInfo.dataDir).canonicalPath, context.getExternalFilesDir(null)?.parentFile?.canonicalPath)
            // The trailing slash stops a sibling folder whose name merely starts with a root path
            // from matching.
            require(owners.any { output.path.startsWith("$it/") })
            val scoped = output.path.matches(Regex(""".*/photo-edit-[^/]+/generated\.png"""))
            if (!scoped) throw IllegalArgumentException()
            val parent = output.parentFile
            // Refusing an existing file means an earlier result is never overwritten.
            require(parent != null && parent.isDirectory && !output.exists())
            return FileOutputStream(output)
        }

        @JvmStatic external fun generateBitmap(input: Bitmap, mask: Bitmap, output: Bitmap, model: String, prompt: String, seed: Long, steps: Int, progress: InpaintProgress): Int
    }
}
