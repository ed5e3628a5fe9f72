// Rules of the deduplicator: which picked files pass pickFilesByType's type, and the perceptual
// hash that tells near-identical images from different ones.
package uts.sdk.modules.jsyFileDeduplicator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DedupeRulesTest {
	@Test
	fun typeFilterKeepsOnlyItsKind() {
		val mimes = listOf("image/png", "video/mp4", "audio/mpeg", "application/pdf", "text/plain")
		// kept filters the five MIME types through acceptsFileType for one type name.
		fun kept(type: String) = mimes.filter { acceptsFileType(it, type) }
		assertEquals(mimes, kept("all"))
		assertEquals(listOf("image/png"), kept("image"))
		assertEquals(listOf("video/mp4"), kept("video"))
		assertEquals(listOf("audio/mpeg"), kept("audio"))
		// "other" keeps what is none of image, video or audio, which here is the PDF and the plain
		// text.
		assertEquals(listOf("application/pdf", "text/plain"), kept("other"))
		// An unknown type name such as "zip" keeps all five, just as "all" does.
		assertEquals(mimes, kept("zip"))
	}

	/**
	 * The drawing gets the scale k = size / 64, so a scene written in 64-unit coordinates fills
	 * any size the same way; at 200 pixels k is 3.125.
	 */
	private fun picture(size: Int, draw: Canvas.(Float) -> Unit) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
		Canvas(this).apply { drawColor(Color.WHITE); draw(size / 64f) }
	}

	/**
	 * Counts the positions where the two hash strings differ, indexing b by a's indices, so both
	 * must have equal length.
	 */
	private fun distance(a: String, b: String) = a.indices.count { a[it] != b[it] }

	@Test
	fun perceptualHashIsCloseOnlyForLookalikes() {
		val paint = Paint().apply { color = Color.DKGRAY }
		val scene: Canvas.(Float) -> Unit = { k ->
			drawCircle(20 * k, 24 * k, 14 * k, paint)
			drawRect(36 * k, 30 * k, 60 * k, 60 * k, paint)
		}
		val original = calculatePHash(picture(64, scene))
		// The hash must be exactly 64 characters, each '0' or '1'.
		assertTrue(original, original.matches(Regex("[01]{64}")))
		// The same scene at another size, and with a small spot added.
		val resized = calculatePHash(picture(200, scene))
		// The red spot uses fixed pixel coordinates and not k, a 3-by-3 square near the
		// bottom-left corner.
		val spotted = calculatePHash(picture(64) { k -> scene(k); drawRect(2f, 60f, 5f, 63f, Paint().apply { color = Color.RED }) })
		// Another scene: stripes across the picture.
		val other = calculatePHash(picture(64) { k -> for (y in 0 until 64 step 16) drawRect(0f, y * k, 64 * k, (y + 8) * k, paint) })
		// The resized and spotted scenes may differ from the original in at most 4 of the 64 bits,
		// and the striped scene must differ in at least 20.
		assertTrue("resized ${distance(original, resized)}", distance(original, resized) <= 4)
		assertTrue("spotted ${distance(original, spotted)}", distance(original, spotted) <= 4)
		assertTrue("other ${distance(original, other)}", distance(original, other) >= 20)
	}
}
