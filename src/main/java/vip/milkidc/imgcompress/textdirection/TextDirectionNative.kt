/*
 * Scores how likely an image is to be upright at each of four rotations using on-device Chinese
 * text recognition. `detect` queues work on a single background thread, so calls run one at a
 * time. Each call decodes and downsamples the image, applies its EXIF orientation, and scores
 * recognized text lines at 0, 90, 180 and 270 degrees. The result is delivered on the main thread
 * either as a JSON array of scores or as a failure message, with the other argument null. A new
 * recognizer is created for each call and closed afterwards, and every bitmap created along the
 * way is recycled.
 */
package vip.milkidc.imgcompress.textdirection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

class TextDirectionNative {

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())

        @JvmStatic
        fun detect(
            context: Context,
            path: String,
            complete: (score: String?, failure: String?) -> Unit,
        ) {
            executor.execute {
                var result: String? = null
                var failure: String? = null
                var source: Bitmap? = null
                var recognizer: TextRecognizer? = null
                // `result` is assigned only after all three steps succeed, so any exception leaves
                // it null and sets the failure message instead.
                try {
                    recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
                    source = decode(context, path)
                    result = recognizeRotations(recognizer, source)
                } catch (_: Throwable) {
                    failure = "文字方向识别失败，请重新选择图片后重试"
                } finally {
                    recognizer?.close()
                    source?.recycle()
                }
                main.post { complete(result, failure) }
            }
        }

        private fun open(context: Context, path: String): InputStream =
            if (path.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(path))!!
            } else {
                FileInputStream(File(if (path.startsWith("file://")) Uri.parse(path).path!! else path))
            }

        private fun decode(context: Context, path: String): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The first pass reads only the image dimensions, without allocating pixels.
            open(context, path).use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // The sample size doubles until the longer side fits within 2,048 pixels. For a
            // 5,000-pixel side: at 1 the side is 5000, at 2 it is 2500, and at 4 it is 1250, so
            // the sample size stops at 4.
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2_048) options.inSampleSize *= 2
            val source = open(context, path).use { BitmapFactory.decodeStream(it, null, options) }
                ?: error("decode")
            try {
                val orientation = try {
                    open(context, path).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                } catch (_: Exception) {
                    ExifInterface.ORIENTATION_NORMAL
                }
                val matrix = Matrix()
                // Orientations 2, 4, 5 and 7 include a mirror and 3, 6 and 8 are pure rotations.
                // Any other value leaves the matrix as identity.
                when (orientation) {
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                    ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                }
                if (matrix.isIdentity) return source
                return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also {
                    source.recycle()
                }
            } catch (e: Throwable) {
                source.recycle()
                throw e
            }
        }

        // 按四个旋转角度分别识别，依据近水平、可信度足够的文字行打分
        private fun recognizeRotations(recognizer: TextRecognizer, source: Bitmap): String {
            val scores = JSONArray()
            for (rotation in intArrayOf(0, 90, 180, 270)) {
                // Each rotated copy is passed to the recognizer with rotation 0 because the pixels
                // are already turned. For 90 and 270 degrees, width and height swap.
                val bitmap = if (rotation == 0) source else Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.width,
                    source.height,
                    Matrix().apply { setRotate(rotation.toFloat()) },
                    true,
                )
                try {
                    var score = 0.0
                    var characters = 0
                    // Blocks this background thread until recognition of this rotation finishes.
                    Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0))).textBlocks.forEach { block ->
                        block.lines.forEach { line ->
                            if (kotlin.math.abs(line.angle) > 45f) return@forEach
                            val count = line.text.count { it.isLetterOrDigit() }
                            val confidence = line.confidence.toDouble()
                            if (count >= 2 && !(confidence < 0.5)) {
                                // Squaring the confidence favors lines the recognizer is sure
                                // about. A line with 10 letters or digits at confidence 0.8 adds
                                // 10 × 0.64 = 6.4.
                                score += count * confidence * confidence
                                characters += count
                            }
                        }
                    }
                    scores.put(JSONObject().put("rotation", rotation).put("score", score).put("characters", characters))
                } finally {
                    // Only rotated copies are recycled here; the source bitmap is recycled by
                    // `detect`.
                    if (bitmap !== source) bitmap.recycle()
                }
            }
            return scores.toString()
        }
    }
}
