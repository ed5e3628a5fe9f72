// Rules that ImageHdNative checks before it runs the native library: model, scale and format, the
// tapped point, input and output size, memory, and one job at a time.
package vip.milkidc.imgcompress.imagehd

import android.app.ActivityManager
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import jobs.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageHdNativeRulesTest {
	private val context = RuntimeEnvironment.getApplication()
	/**
	 * Through its shadow, this ActivityManager lets each test set the memory class and the memory
	 * info the checks read.
	 */
	private val manager = context.getSystemService(ActivityManager::class.java)

	private fun png(name: String, width: Int, height: Int) = File(context.filesDir, name).apply {
		outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
	}.path

	/**
	 * availMem is 8L shl 30, that is 8 GiB, so only the lowMemory flag changes between cases.
	 */
	private fun memory(low: Boolean) = shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 8L shl 30; lowMemory = low })

	/** Starts a job and waits for its completion; gives (path, message). */
	private fun run(start: ((String?, String?) -> Unit) -> Unit): Pair<String?, String?> {
		// The completion callback stores (path, message) here; waitFor polls for up to 60 000 ms,
		// and the !! on return relies on it being set by then.
		var result: Pair<String?, String?>? = null
		start { path, message -> result = path to message }
		waitFor(60_000) { result != null }
		return result!!
	}

	/**
	 * Runs enhance with an empty progress callback and gives only the message, which is null when
	 * the job succeeds.
	 */
	private fun refusal(path: String, model: String, scale: Int, format: String) =
		run { ImageHdNative.enhance(context, path, model, scale, format, {}, it) }.second

	@Test
	fun inputsAreChecked() {
		// Memory class 512 and no low-memory flag are set before any check runs.
		shadowOf(manager).setMemoryClass(512)
		memory(false)
		val small = png("small.png", 4, 4)
		val kind = "请重新选择图片格式和清晰化倍数"
		// Scale 5 with quick, and webp with photo, both give the same format-and-scale message.
		assertEquals(kind, refusal(small, "quick", 5, "png"))
		assertEquals(kind, refusal(small, "photo", 2, "webp"))
		// Mask models take only scale 1 and PNG.
		assertEquals("请重新选择图片类型", refusal(small, "mask-object", 2, "png"))
		// A NaN x coordinate gives the message asking for a tap inside the picture.
		assertEquals("请在图片内点选物体", run { ImageHdNative.select(context, small, Float.NaN, 0.5f, {}, it) }.second)
		assertEquals("无法读取图片，请重新选择原图", refusal(File(context.filesDir, "junk.png").apply { writeText("not an image") }.path, "quick", 1, "png"))
		// 4001 × 3000 is 12 003 000 pixels, just over 12 million.
		assertEquals("原图不能超过 1200 万像素，请先缩小图片", refusal(png("big.png", 4001, 3000), "quick", 1, "jpg"))
		// At scale 4, 1001 × 1000 becomes 4004 × 4000 = 16 016 000 output pixels, just over 16
		// million, while each side stays under 8192.
		assertEquals("输出图片不能超过 1600 万像素或单边 8192 像素，请降低倍数", refusal(png("square.png", 1001, 1000), "quick", 4, "jpg"))
		memory(true)
		// With lowMemory set, even a 4×4 image at scale 2 is refused.
		assertEquals("图片暂时无法处理，请降低倍数或选择较小的图片", refusal(small, "quick", 2, "png"))
	}

	@Test
	fun secondJobIsRefusedWhileOneRuns() {
		shadowOf(manager).setMemoryClass(512)
		memory(false)
		val photo = png("photo.png", 600, 600)
		var first: Pair<String?, String?>? = null
		// The first job starts without waiting, so it is still running when the second call
		// arrives.
		ImageHdNative.enhance(context, photo, "photo", 2, "png", {}) { path, message -> first = path to message }
		assertEquals("已有图片正在处理，请稍后重试", run { ImageHdNative.enhance(context, photo, "quick", 1, "png", {}, it) }.second)
		waitFor(60_000) { first != null }
		// A null message marks the first job as finished without error.
		assertEquals(null, first!!.second)
		// Once the first job is done the next one runs.
		assertEquals(null, run { ImageHdNative.enhance(context, png("next.png", 4, 4), "quick", 2, "jpg", {}, it) }.second)
	}
}
