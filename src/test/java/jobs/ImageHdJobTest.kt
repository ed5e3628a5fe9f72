// Jobs H1-H5 of imgcompressImageHd through its ByJs exports and the native stand-in library.
package jobs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.imgcompressImageHd.*
import java.security.MessageDigest
import java.util.Base64

class ImageHdJobTest : JobHost() {
	/**
	 * Lowercase hex, two digits per byte, which is the form the state JSON reports.
	 */
	private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

	/** Sends the bytes in two Base64 chunks, then commits them; gives what complete got. */
	private fun install(
		append: (String, Number, String) -> Boolean,
		commit: (String, Number, String, UTSCallback) -> Unit,
		name: String,
		bytes: ByteArray,
	): Any? {
		// Splits at size / 2, so an odd size puts the extra byte in the second chunk. For 1000
		// bytes the chunks start at offsets 0 and 500.
		val half = bytes.size / 2
		assertTrue(append(name, 0, Base64.getEncoder().encodeToString(bytes.copyOfRange(0, half))))
		assertTrue(append(name, half, Base64.getEncoder().encodeToString(bytes.copyOfRange(half, bytes.size))))
		val complete = Calls()
		// complete is read at once, with no waitFor, so these commits must call complete before
		// they return.
		commit(name, bytes.size, sha256(bytes), complete)
		return complete.first
	}

	/**
	 * An 8x8 image whose columns 0 to 3 are red and 4 to 7 are blue, so any scaling or masking
	 * shows up at the edge between them.
	 */
	private fun halves(name: String) = png(name, 8, 8) { canvas ->
		canvas.drawColor(Color.RED)
		canvas.drawRect(4f, 0f, 8f, 8f, Paint().apply { color = Color.BLUE })
	}

	private fun options(path: String, success: Calls, fail: Calls, model: String = "quick", scale: Number = 1) =
		EnhanceImageOptionsJSONObject().apply {
			inputPath = path; this.model = model; this.scale = scale; format = "png"
			this.success = success; this.fail = fail
		}

	/** Starts a job with success and fail callbacks, waits for it, and gives the image it succeeded with. */
	private fun image(start: (success: Calls, fail: Calls) -> Unit): Bitmap {
		val success = Calls()
		val fail = Calls()
		start(success, fail)
		// Waits for either callback, then requires that fail was never called, so a failure shows
		// its message in the assertion.
		waitFor { success.args.size + fail.args.size > 0 }
		assertEquals(emptyList<Any>(), fail.args)
		return decode(success.first as String)
	}

	@Test
	fun enhanceImageUpscales() {
		assertTrue(isEnhanceAvailableByJs())
		val progress = Calls()
		val out = image { success, fail -> enhanceImageByJs(options(halves("hd/in.png").path, success, fail, "quick", 2).apply { this.progress = progress }) }
		// Scale 2 turns 8x8 into 16x16. Output x 6 maps back to source x 3, which is red, and x 9
		// maps to source x 4, which is blue, so the edge stays sharp.
		assertEquals(16, out.width)
		assertEquals(16, out.height)
		assertEquals(Color.RED, out.getPixel(6, 8))
		assertEquals(Color.BLUE, out.getPixel(9, 8))
		assertTrue(progress.args.isNotEmpty())
	}

	@Test
	fun depthModelInstallsInChunks() {
		// Before any install, the state already lists both files, the param file first, each with
		// an empty sha256.
		val empty = JSONObject(getDepthModelStateByJs()).getJSONArray("files")
		assertEquals("dav2-small.param", empty.getJSONObject(0).getString("name"))
		assertEquals("", empty.getJSONObject(1).getString("sha256"))
		val param = "7767517\n1 1\nInput in 0 1 in\n".toByteArray()
		val bin = ByteArray(1000) { it.toByte() }
		assertEquals(true, install(::appendDepthModelChunkByJs, ::commitDepthModelByJs, "dav2-small.param", param))
		assertEquals(true, install(::appendDepthModelChunkByJs, ::commitDepthModelByJs, "dav2-small.bin", bin))
		val files = JSONObject(getDepthModelStateByJs()).getJSONArray("files")
		assertEquals(sha256(param), files.getJSONObject(0).getString("sha256"))
		assertEquals(1000, files.getJSONObject(1).getInt("bytes"))
		assertEquals(sha256(bin), files.getJSONObject(1).getString("sha256"))
		// After commit, partialBytes goes back to 0, so no half-written data is left counted.
		assertEquals(0, files.getJSONObject(1).getInt("partialBytes"))
	}

	@Test
	fun analyzeDepthGivesDepthMap() {
		for (name in listOf("dav2-small.param", "dav2-small.bin"))
			// Each file's content is just its own name. Commit only compares the given size and
			// hash with the chunks sent.
			assertEquals(true, install(::appendDepthModelChunkByJs, ::commitDepthModelByJs, name, name.toByteArray()))
		val depth = image { success, fail -> analyzeDepthByJs(options(png("hd/dark.png", 6, 11) { it.drawColor(Color.BLACK) }.path, success, fail)) }
		assertEquals(6, depth.width)
		assertEquals(11, depth.height)
		// A black photo is nearer towards the bottom of the frame only.
		assertEquals(Color.BLACK, depth.getPixel(3, 0))
		// The top row stays black while the bottom row reads 102 grey.
		assertEquals(Color.rgb(102, 102, 102), depth.getPixel(3, 10))
	}

	@Test
	fun pointModelInstalls() {
		val bytes = ByteArray(300) { (it * 7).toByte() }
		assertEquals(true, install(::appendPointModelChunkByJs, ::commitPointModelByJs, "magictouch.bin", bytes))
		val files = JSONObject(getPointModelStateByJs()).getJSONArray("files")
		// The point model lists its param file first and its bin file second. Only the bin is
		// installed, so the param's sha256 stays empty.
		assertEquals("magictouch.bin", files.getJSONObject(1).getString("name"))
		assertEquals(300, files.getJSONObject(1).getInt("bytes"))
		assertEquals(sha256(bytes), files.getJSONObject(1).getString("sha256"))
		assertEquals("", files.getJSONObject(0).getString("sha256"))
	}

	@Test
	fun selectPhotoObjectMasksTappedObject() {
		for (name in listOf("magictouch.param", "magictouch.bin"))
			assertEquals(true, install(::appendPointModelChunkByJs, ::commitPointModelByJs, name, name.toByteArray()))
		val mask = image { success, fail ->
			selectPhotoObjectByJs(SelectObjectOptionsJSONObject().apply {
				// x and y are fractions of the image. 0.25 by 0.5 on the 8x8 picture lands in the
				// red half.
				inputPath = halves("hd/tap.png").path; x = 0.25; y = 0.5
				this.success = success; this.fail = fail
			})
		}
		// The tapped red half is white in the mask, and the blue half at (6, 4) is fully
		// transparent.
		assertEquals(Color.WHITE, mask.getPixel(1, 4))
		assertEquals(0, Color.alpha(mask.getPixel(6, 4)))
	}
}
