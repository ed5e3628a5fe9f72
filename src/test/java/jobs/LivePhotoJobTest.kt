// Jobs L1-L4 of imgcompressLivePhoto through its ByJs exports: restore, pick, export and import.
package jobs

import android.content.Intent
import android.provider.MediaStore
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import uts.sdk.modules.imgcompressLivePhoto.*
import vip.jinshengyuan.imgcompress.livephoto.MotionPhotoProbe
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

class LivePhotoJobTest : PickerHost() {
	/**
	 * A box is a 4-byte big-endian size, which counts the 8-byte header, then the 4-byte type,
	 * then the body. For example, box("mdat", 3000 bytes) is 3008 bytes long and starts with 3008.
	 */
	private fun box(name: String, body: ByteArray) = ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(name.toByteArray()).put(body).array()

	@Test
	fun restoreThenPickCutsTheVideoOut() {
		// An ftyp box and an mdat box are enough to make the bytes a file the restore accepts as
		// its video.
		val mp4 = box("ftyp", "isom\u0000\u0000\u0000\u0000isom".toByteArray()) + box("mdat", ByteArray(3000) { it.toByte() })
		val video = file("lp/clip.mp4").apply { writeBytes(mp4) }
		val image = png("lp/cover.png", 64, 48) { it.drawRGB(20, 120, 220) }
		val restored = Calls()
		restoreLivePhotoByJs(RestoreLivePhotoOptionsJSONObject().apply {
			// success and fail share one Calls. The empty argument list checked at args[0] is what
			// this test takes as success.
			origin = "test"; this.image = image.path; this.video = "file://" + video.path; success = restored; fail = restored
		})
		waitFor { restored.args.isNotEmpty() }
		assertEquals(listOf<Any?>(), restored.args[0])
		// The restored photo is saved as a JPEG row in the media store, and its _data column gives
		// the file.
		val saved = activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_data", "mime_type"), null, null, null)!!
			.use { it.moveToFirst(); assertEquals("image/jpeg", it.getString(1)); File(it.getString(0)) }
		val payload = FileInputStream(saved).channel.use { MotionPhotoProbe.read(it) }!!
		// The video is appended at the end of the JPEG. For example, with mp4 at 3031 bytes,
		// videoStart is the saved length minus 3031.
		assertEquals(saved.length() - mp4.size to mp4.size.toLong(), payload.videoStart to payload.videoLength)

		val picked = Calls()
		pickLivePhotosByJs(PickLivePhotosOptionsJSONObject().apply { success = picked; fail = picked })
		// The live photo pick uses request code 7420, answered here with the saved JPEG's document
		// uri.
		answer(7420, Intent().setData(doc(saved)))
		waitFor { picked.args.isNotEmpty() }
		@Suppress("UNCHECKED_CAST")
		val item = (picked.first as UTSArray<LivePhotoItem>).single()
		assertEquals(saved.name, item.name)
		assertArrayEquals(saved.readBytes(), File(item.image).readBytes())
		// Picking cuts the appended bytes back out, giving exactly the original mp4.
		assertArrayEquals(mp4, File(item.video!!).readBytes())
	}

	@Test
	fun archiveExportsAndImports() {
		val bytes = ByteArray(5000) { (it * 7).toByte() }
		val archive = file("lp/backup.zip").apply { writeBytes(bytes) }
		// The file that the CREATE_DOCUMENT reply points to; the export writes the archive's bytes
		// into it.
		val target = File(activity.cacheDir, "saved/backup.zip").apply { parentFile!!.mkdirs() }
		val exported = Calls()
		exportLivePhotoArchiveByJs(archive.path, exported, Calls())
		// Request 7422 suggests the source file's name as the document title.
		val request = answer(7422, Intent().setData(doc(target)))
		assertEquals(Intent.ACTION_CREATE_DOCUMENT to "backup.zip", request.action to request.getStringExtra(Intent.EXTRA_TITLE))
		waitFor { exported.args.isNotEmpty() }
		assertEquals(listOf<Any?>(), exported.args[0])
		assertArrayEquals(bytes, target.readBytes())

		val imported = Calls()
		importLivePhotoArchiveByJs("file://" + target.path, imported, Calls())
		waitFor { imported.args.isNotEmpty() }
		assertEquals(File(activity.filesDir, "livephoto/archive/backup.zip").path, imported.first)
		assertArrayEquals(bytes, File(imported.first as String).readBytes())
	}
}
