// Rules of the live-photo code: where MotionPhotoProbe finds an appended video and what it rejects,
// and which paths ownedLivePhotoFile takes as the app's own.
package vip.jinshengyuan.imgcompress.livephoto

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LivePhotoRulesTest {
	private val context = RuntimeEnvironment.getApplication()

	private fun box(name: String, body: ByteArray) = ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(name.toByteArray()).put(body).array()

	private fun app1(xmp: String): ByteArray {
		val payload = ("http://ns.adobe.com/xap/1.0/\u0000" + xmp).toByteArray(Charsets.ISO_8859_1)
		return byteArrayOf(0xFF.toByte(), 0xE1.toByte()) + ByteBuffer.allocate(2).putShort((payload.size + 2).toShort()).array() + payload
	}

	private val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
	private val mp4 = box("ftyp", "isom\u0000\u0000\u0000\u0000isom".toByteArray()) + box("mdat", ByteArray(100))

	/** A JPEG whose first segment after the start marker is an XMP APP1 with the given text. */
	private fun jpeg(xmp: String) = photo.copyOf(2) + app1(xmp) + photo.copyOfRange(2, photo.size)

	private fun probe(bytes: ByteArray): MotionPhotoPayload? {
		val file = File(context.filesDir, "probe.bin").apply { writeBytes(bytes) }
		return FileInputStream(file).channel.use { MotionPhotoProbe.read(it) }
	}

	@Test
	fun probeFindsAppendedVideoAndRejectsOthers() {
		val n = mp4.size
		// Motion Photo directory attribute form.
		val image = jpeg("""<Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$n" Item:Padding="0"/>""")
		assertEquals(MotionPhotoPayload(image.size.toLong(), image.size.toLong(), n.toLong(), "mp4"), probe(image + mp4))
		// A Length that points at no media box is skipped for the MicroVideoOffset element form; quicktime gives mov.
		val second = jpeg("""<Item Item:Mime="video/quicktime" Item:Semantic="MotionPhoto" Item:Length="40"/><GCamera:MicroVideoOffset>$n</GCamera:MicroVideoOffset>""")
		assertEquals(MotionPhotoPayload(second.size.toLong(), second.size.toLong(), n.toLong(), "mov"), probe(second + mp4))
		// A plain JPEG with a video appended but no metadata naming it.
		assertNull(probe(photo + mp4))
		// The metadata names a video longer than what is left of the file.
		assertNull(probe(image + mp4.copyOf(n / 2)))
		// An APP1 segment whose length runs past the end of the file.
		assertNull(probe(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte(), 0x7F, 0) + ByteArray(40)))
		// Neither JPEG nor HEIF, and a file too short to hold anything.
		assertNull(probe("GIF89a".toByteArray() + image + mp4))
		assertNull(probe(photo.copyOf(20)))
	}

	@Test
	fun probeCutsHeifMpvdBox() {
		val n = mp4.size
		val heif = box("ftyp", "heic\u0000\u0000\u0000\u0000mif1heic".toByteArray()) +
			box("meta", """<rdf:li><Container:Item Item:Semantic="MotionPhoto" Item:Length="$n"/></rdf:li>""".toByteArray()) +
			box("mdat", ByteArray(64) { 7 })
		// The video sits in an mpvd box, whose 8-byte header is not part of the image.
		val file = heif + box("mpvd", mp4)
		assertEquals(MotionPhotoPayload(heif.size.toLong(), heif.size + 8L, n.toLong(), "mp4"), probe(file))
	}

	@Test
	fun ownedFileMustLieInsideAppDirs() {
		val data = File(context.applicationInfo.dataDir)
		val external = context.getExternalFilesDir(null)!!
		fun owned(path: String) = ownedLivePhotoFile(path, data, external, context.externalCacheDir)
		assertEquals(File(context.filesDir, "a/x.zip").canonicalFile, owned(context.filesDir.path + "/a/../a/x.zip"))
		assertEquals(File(external.parentFile, "cache/y.zip").canonicalFile, owned(external.parentFile!!.path + "/cache/y.zip"))
		for (path in listOf(
			context.filesDir.path + "/../../../etc/passwd",
			data.path + "-evil/x.zip",
			data.path,
		)) assertThrows(path, IllegalArgumentException::class.java) { owned(path) }
	}
}
