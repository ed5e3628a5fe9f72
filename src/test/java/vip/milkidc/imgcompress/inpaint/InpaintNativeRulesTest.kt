// Rules that InpaintNative checks around the native library: prompt and steps, the output place,
// and one job at a time.
package vip.milkidc.imgcompress.inpaint

import android.app.ActivityManager
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import jobs.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InpaintNativeRulesTest {
	private val context = RuntimeEnvironment.getApplication()
	private val failed = "本地重绘未完成，请检查模型、可用内存和存储空间后重试"

	private fun png(name: String, size: Int) = File(context.filesDir, name).apply {
		outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
	}.path

	private val mask by lazy { png("mask.png", 512) }

	private fun output(name: String) = File(context.filesDir, "$name/generated.png").apply { parentFile!!.mkdirs() }.path

	private fun start(input: String, out: String, prompt: String, steps: Int, done: (String?, String?) -> Unit) =
		InpaintNative.generate(context, input, mask, out, prompt, 1, steps, {}, done)

	private fun run(input: String, out: String, prompt: String, steps: Int): Pair<String?, String?> {
		var result: Pair<String?, String?>? = null
		start(input, out, prompt, steps) { path, message -> result = path to message }
		waitFor(60_000) { result != null }
		return result!!
	}

	@Test
	fun argumentsOutputAndBusyAreChecked() {
		assertTrue(InpaintNative.available())
		shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 8L shl 30 })
		InpaintStore.model(context).writeText("GGUF")
		File(InpaintStore.model(context).path + ".ready").writeText("x")
		val input = png("input.png", 512)
		val out = output("photo-edit-1")
		for ((prompt, steps) in listOf("   " to 20, "a".repeat(301) to 20, "grass" to 11, "grass" to 31))
			assertEquals(null to failed, run(input, out, prompt, steps))
		// The input must be 512 x 512, and the result goes only to a new generated.png of a photo-edit folder.
		assertEquals(null to failed, run(png("small.png", 256), out, "grass", 20))
		val outside = output("edit-1")
		assertEquals(null to failed, run(input, outside, "grass", 20))
		assertFalse(File(outside).exists())
		// While one job runs a second is refused; after it ends the next runs.
		var first: Pair<String?, String?>? = null
		start(input, out, "a".repeat(300), 30) { path, message -> first = path to message }
		assertEquals(null to "已有重绘正在处理，请稍后重试", run(input, output("photo-edit-2"), "grass", 12))
		waitFor(60_000) { first != null }
		assertEquals(out to null, first)
		assertEquals(null to failed, run(input, out, "grass", 12))
		assertTrue(File(out).exists()) // the refused target, an earlier result, stays
		assertEquals(output("photo-edit-2") to null, run(input, output("photo-edit-2"), "grass", 12))
	}
}
