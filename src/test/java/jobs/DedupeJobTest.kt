// Jobs D1-D6 of jsyFileDeduplicator through its ByJs exports, answered by the system's stand-ins.
package jobs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import example.SystemParts
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.jcodec.api.awt.AWTSequenceEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.jsyFileDeduplicator.*
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest

/** A JobHost with the documents and media providers of the system, and the system pickers' answers. */
abstract class PickerHost : JobHost() {
	/**
	 * Folder for the media provider's files; its path is set as the system property media.dir
	 * before SystemParts.register runs, so it is in place when the providers are registered.
	 */
	lateinit var media: File

	@Before
	fun system() {
		media = File(activity.cacheDir, "media").apply { mkdirs() }
		System.setProperty("media.dir", media.path)
		// Result listeners and the listenerRegistered flag are cleared together, so a listener
		// left over from an earlier test cannot answer this test's requests.
		UTSAndroid.offAppActivityResult()
		listenerRegistered = false
		SystemParts.register(activity.application)
	}

	/**
	 * The document id is the file's absolute path under the SystemParts.DOCUMENTS authority, so
	 * each file gets one fixed uri that the pickers and the modules both use.
	 */
	fun doc(file: File): Uri = DocumentsContract.buildDocumentUri(SystemParts.DOCUMENTS, file.absolutePath)

	/** The activity started for a result with this request code, answered with the reply; gives its intent. */
	fun answer(request: Int, reply: Intent?, result: Int = Activity.RESULT_OK): Intent {
		// The module may post its startActivityForResult to the main looper, so the looper is
		// drained before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle()
		// Takes the oldest activity started for a result off the shadow's queue, so each answer
		// call consumes exactly one request.
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals(request, started.requestCode)
		// The result is dispatched only after the request code has been checked, so a reply cannot
		// reach a listener waiting on a different request.
		UTSAndroid.dispatchActivityResult(request, result, reply)
		return started.intent
	}

	/**
	 * Answers the way a multi-select picker does: the first file goes in data and every file goes
	 * in clipData. For example, picked(photo, text) gives data = photo and clip items photo and
	 * text.
	 */
	fun picked(vararg files: File) = Intent().setData(doc(files[0])).apply {
		clipData = ClipData.newRawUri(null, doc(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(doc(it))) } }
	}
}

class DedupeJobTest : PickerHost() {
	private val photo by lazy { png("dd/photo.png", 40, 30) { it.drawRGB(200, 40, 40) } }
	private val text by lazy { file("dd/notes.txt").apply { writeText("notes") } }

	/**
	 * Module answers arrive on other threads, so this pumps the looper until the first call comes
	 * in, then returns that call's first argument.
	 */
	private fun result(calls: Calls): Any? {
		waitFor { calls.args.isNotEmpty() }
		return calls.first
	}

	@Test
	fun pickFilesListsPickedFiles() {
		val all = Calls()
		pickFilesByJs(all)
		// A plain pick opens ACTION_OPEN_DOCUMENT, and both picked files are reported in the
		// picker's order. The size 5 is the length of "notes".
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(REQUEST_PICK_FILES, picked(photo, text)).action)
		val files = (result(all) as PickFilesResult).files
		assertEquals(listOf("photo.png" to photo.length(), "notes.txt" to 5L), files.map { it.name to it.size.toLong() })
		assertEquals(listOf("image/png", "text/plain"), files.map { it.mimeType })
		val images = Calls()
		// With type "image" the picker is ACTION_PICK_IMAGES. The reply still carries both files,
		// yet only the photo's uri comes back.
		pickFilesByTypeByJs("image", images)
		assertEquals(MediaStore.ACTION_PICK_IMAGES, answer(REQUEST_PICK_FILES, picked(photo, text)).action)
		assertEquals(listOf(doc(photo).toString()), (result(images) as PickFilesResult).files.map { it.uri })
	}

	@Test
	fun pickFolderListsItsFiles() {
		// The files are written out of order. The listing still comes back as a.txt and then
		// sub/b.txt, with paths relative to the picked folder and sizes 1 and 2.
		file("tree/sub/b.txt").writeText("bb")
		file("tree/a.txt").writeText("a")
		val calls = Calls()
		pickFolderByJs(calls)
		answer(REQUEST_PICK_FOLDER, Intent().setData(DocumentsContract.buildTreeDocumentUri(SystemParts.DOCUMENTS, file("tree").path)))
		val listed = result(calls) as PickFilesResult
		// Code 1 marks success here, as in the other results this class checks.
		assertEquals(1, listed.code)
		assertEquals(listOf("a.txt" to 1L, "sub/b.txt" to 2L), listed.files.map { it.displayPath to it.size.toLong() })
	}

	@Test
	fun hashesOfPickedFiles() {
		// The result is compared with a SHA-256 of the whole array, written as lowercase two-digit
		// hex, so every byte of the file must be read.
		val bytes = ByteArray(3_000_000) { (it % 251).toByte() }
		val data = file("dd/data.bin").apply { writeBytes(bytes) }
		val sha = Calls()
		hashFileByJs(doc(data).toString(), sha)
		assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
			(result(sha) as HashFileResult).fingerprint)
		val perceptual = Calls()
		hashPerceptualFileByJs(doc(photo).toString(), "image", perceptual)
		val image = result(perceptual) as PerceptualHashResult
		// For an image, the perceptual result reports the photo's own size, 40 by 30, and a
		// fingerprint of 64 characters, each one '0' or '1'.
		assertEquals(listOf(1, 40, 30), listOf(image.code, image.width, image.height).map { it.toInt() })
		assertTrue(image.fingerprint, image.fingerprint.matches(Regex("[01]{64}")))
	}

	/** A two-second H.264 clip at ten frames a second, each frame drawn in white on black by draw. */
	private fun clip(name: String, draw: (Int, Graphics2D) -> Unit) = file("dd/$name").also { out ->
		val encoder = AWTSequenceEncoder.createSequenceEncoder(out, 10)
		// Each frame is a fresh 64x48 image, so it starts all black. At 10 frames a second, 20
		// frames make 2000 ms, which is the duration asserted below.
		for (index in 0 until 20) encoder.encodeImage(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { draw(index, createGraphics()) })
		encoder.finish()
	}

	@Test
	fun hashesVideoFrames() {
		fun hash(video: File) = Calls().let { hashPerceptualFileByJs(doc(video).toString(), "video", it); result(it) as PerceptualHashResult }
		// The bar moves 3 px right on each frame, from x 0 to x 57 over the 20 frames.
		val moving = { index: Int, graphics: Graphics2D -> graphics.fillRect(index * 3, 10, 12, 24) }
		val first = hash(clip("a.mp4", moving))
		assertEquals(listOf(1, 64, 48, 2000), listOf(first.code, first.width, first.height, first.duration).map { it.toInt() })
		// A video fingerprint is 192 bit characters, against 64 for a still image.
		assertTrue(first.fingerprint, first.fingerprint.matches(Regex("[01]{192}")))
		// The same drawing encoded again must give the same fingerprint, so the video hash depends
		// only on the frames.
		assertEquals(first.fingerprint, hash(clip("b.mp4", moving)).fingerprint)
		assertNotEquals(first.fingerprint, hash(clip("c.mp4") { index, graphics -> graphics.fillOval(20, index * 2, 30, 20) }).fingerprint)
		// Sixty-four bytes counting up from 0 cannot be read as a video, so the module answers
		// code -1 rather than failing the call.
		assertEquals(-1, hash(file("dd/broken.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }).code.toInt())
	}

	@Test
	fun deleteFilesAsksConsentForOthersMedia() {
		val gallery = File(media, "DCIM/old.jpg").apply { parentFile!!.mkdirs(); writeText("old") }
		// Registered again after the gallery file is written, so the query below finds a row for
		// it.
		SystemParts.register(activity.application)
		val row = activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), null, null, null)!!
			.use { it.moveToFirst(); MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getString(0)).build() }
		val calls = Calls()
		// Mixes a document the app can delete itself with a media row that needs the user's
		// consent.
		deleteFilesByJs(UTSArray<String>().apply { add(doc(text).toString()); add(row.toString()) }, calls)
		// Once the consent request is started, the app's own document is already gone and the
		// gallery file is still there.
		waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
		assertFalse(text.exists())
		assertTrue(gallery.exists())
		val request = shadowOf(activity).nextStartedActivityForResult
		assertEquals(SystemParts.DELETE_REQUEST, request.intent.action)
		// The value from SystemParts.consent is passed as the result code, with no data, to stand
		// in for the user granting the delete.
		UTSAndroid.dispatchActivityResult(request.requestCode, SystemParts.consent(activity.application, request.intent, true), null)
		val deleted = result(calls) as DeleteFilesResult
		// Both uris are reported in the order they were given, the consented one included.
		assertEquals(listOf(doc(text).toString(), row.toString()), deleted.deletedUris.toList())
		assertEquals(1, deleted.code.toInt())
		assertFalse(gallery.exists())
	}

	@Test
	fun releaseSelectionDropsPendingPick() {
		val calls = Calls()
		pickFilesByJs(calls)
		// Releasing the selection before the picker answers means the later reply, even after the
		// looper drains, never reaches the callback.
		releaseSelectionByJs()
		answer(REQUEST_PICK_FILES, picked(text))
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(calls.args.isEmpty())
	}
}
