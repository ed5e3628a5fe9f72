// Jobs I1 and I2 of imgcompressInpaint through its ByJs exports and the native stand-in library.
package jobs

import android.graphics.Color
import android.graphics.Paint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.imgcompressInpaint.*
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.abs

class InpaintJobTest : JobHost() {
	/**
	 * The same file name is used for both the chunks and the commit, and it is the name the state
	 * reports.
	 */
	private val model = "sd15-inpaint-q4.gguf"

	/** Sends the model in two Base64 chunks and commits it; gives what complete got. */
	private fun install(bytes: ByteArray): Any? {
		val half = bytes.size / 2
		assertTrue(appendInpaintModelChunkByJs(model, 0, Base64.getEncoder().encodeToString(bytes.copyOf(half))))
		assertTrue(appendInpaintModelChunkByJs(model, half, Base64.getEncoder().encodeToString(bytes.copyOfRange(half, bytes.size))))
		val complete = Calls()
		commitInpaintModelByJs(model, bytes.size, sha256(bytes), complete)
		// Unlike the image-HD commits, this one answers on another thread, so the test has to wait
		// for complete.
		waitFor { complete.args.isNotEmpty() }
		return complete.first
	}

	private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

	@Test
	fun inpaintModelInstalls() {
		assertEquals("", JSONObject(getInpaintModelStateByJs()).getJSONArray("files").getJSONObject(0).getString("sha256"))
		// Four bytes "GGUF" followed by 2000 more make 2004 bytes, sent as two chunks of 1002.
		val bytes = "GGUF".toByteArray() + ByteArray(2000) { (it % 251).toByte() }
		assertEquals(true, install(bytes))
		val file = JSONObject(getInpaintModelStateByJs()).getJSONArray("files").getJSONObject(0)
		assertEquals(model, file.getString("name"))
		assertEquals(bytes.size, file.getInt("bytes"))
		assertEquals(sha256(bytes), file.getString("sha256"))
		assertEquals(0, file.getInt("partialBytes"))
	}

	@Test
	fun generateInpaintFillsMask() {
		assertTrue(isInpaintAvailableByJs())
		assertEquals(true, install("GGUF model".toByteArray()))
		val green = Color.rgb(0, 200, 0)
		// The red square spans 200 to 312 and the white mask spans 190 to 322, so the mask covers
		// the square with a 10 px margin all round.
		val input = png("edit/in.png", 512, 512) { canvas ->
			canvas.drawColor(green)
			canvas.drawRect(200f, 200f, 312f, 312f, Paint().apply { color = Color.RED })
		}
		val mask = png("edit/mask.png", 512, 512) { it.drawRect(190f, 190f, 322f, 322f, Paint().apply { color = Color.WHITE }) }
		val output = file("photo-edit-1/generated.png")
		val success = Calls()
		val fail = Calls()
		generateInpaintByJs(InpaintOptionsJSONObject().apply {
			inputPath = input.path; maskPath = "file://" + mask.path; outputPath = output.path
			prompt = "grass"; seed = 7; steps = 12; this.success = success; this.fail = fail
		})
		waitFor { success.args.size + fail.args.size > 0 }
		assertEquals(emptyList<Any>(), fail.args)
		// Success receives the output path that was asked for.
		assertEquals(output.path, success.first)
		val result = decode(output.path)
		assertEquals(512, result.width)
		// A pixel far outside the mask keeps the exact input green.
		assertEquals(green, result.getPixel(50, 50))
		// The red square under the mask is painted over with the green around it.
		val filled = result.getPixel(256, 256)
		// The centre of the old square must come out within 2 of green (0, 200).
		assertTrue(Integer.toHexString(filled), abs(Color.red(filled)) <= 2 && abs(Color.green(filled) - 200) <= 2)

		// A second job cancelled at once answers cancelled and leaves no file.
		val again = file("photo-edit-2/generated.png")
		val cancelled = Calls()
		generateInpaintByJs(InpaintOptionsJSONObject().apply {
			inputPath = input.path; maskPath = mask.path; outputPath = again.path
			// This job's success callback is a throwaway Calls, since only the cancel path is
			// checked.
			prompt = "grass"; seed = 7; steps = 30; this.success = Calls(); this.fail = cancelled
		})
		// Cancelled straight after it starts, before the job can finish.
		cancelInpaintByJs()
		waitFor { cancelled.args.isNotEmpty() }
		assertEquals("已取消处理", cancelled.first)
		assertFalse(again.exists())
	}
}
