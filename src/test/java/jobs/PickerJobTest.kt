// Jobs that go through the system pickers and the media store (L1-L4, F1, D1-D6), answered here
// as the user and the system would, over the documents and media provider stand-ins.
package jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import example.SystemParts
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.imgcompressLivePhoto.LivePhotoItem
import uts.sdk.modules.imgcompressLivePhoto.PickLivePhotosOptionsJSONObject
import uts.sdk.modules.imgcompressLivePhoto.RestoreLivePhotoOptionsJSONObject
import uts.sdk.modules.imgcompressLivePhoto.pickLivePhotosByJs
import uts.sdk.modules.imgcompressLivePhoto.restoreLivePhotoByJs
import uts.sdk.modules.jsyFileDeduplicator.DeleteFilesResult
import uts.sdk.modules.jsyFileDeduplicator.HashFileResult
import uts.sdk.modules.jsyFileDeduplicator.PerceptualHashResult
import uts.sdk.modules.jsyFileDeduplicator.PickFilesResult
import uts.sdk.modules.srFileChoose.ChooseFileOptionsJSONObject
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

class PickerJobTest : JobHost() {
	private val media by lazy { File(activity.cacheDir, "media") }

	@Before
	fun system() {
		System.setProperty("media.dir", media.path)
		File(media, "DCIM/old.jpg").apply { parentFile!!.mkdirs() }.writeBytes(jpeg())
		SystemParts.register(activity.application)
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
	}

	private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
	}.toByteArray()

	private fun document(file: File) = DocumentsContract.buildDocumentUri(SystemParts.DOCUMENTS, file.absolutePath)

	/** The user picks [uri] in the system picker the job started; returns that request. */
	private fun answer(uri: Uri?, code: Int = Activity.RESULT_OK): Intent {
		waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
		val started = shadowOf(activity).nextStartedActivityForResult
		UTSAndroid.dispatchActivityResult(started.requestCode, code, uri?.let { Intent().setData(it) })
		return started.intent
	}

	@Test
	fun livePhotoRestorePickExportImport() {
		val image = file("in/photo.jpg").apply { writeBytes(jpeg()) }
		val video = file("in/clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 16) + "ftypmp42".toByteArray() + ByteArray(4) + ByteArray(20) { it.toByte() }) }
		// L4: one motion photo in the gallery, whose embedded video MotionPhotoProbe finds.
		val restored = Calls()
		restoreLivePhotoByJs(RestoreLivePhotoOptionsJSONObject().apply {
			origin = "picked"; this.image = image.path; this.video = video.path; coverTime = 0.5; success = restored; fail = restored
		})
		waitFor { restored.args.isNotEmpty() }
		assertEquals(listOf<Any?>(), restored.args[0])
		val saved = File(media, "DCIM/LivePhoto").listFiles()!!.single()
		val payload = RandomAccessFile(saved, "r").use { vip.jinshengyuan.imgcompress.livephoto.MotionPhotoProbe.read(it.channel) }!!
		assertEquals(video.length(), payload.videoLength)
		// L1: the system photo picker (7420) returns it; the video is cut out into its own file.
		val picked = Calls()
		pickLivePhotosByJs(PickLivePhotosOptionsJSONObject().apply { selectionLimit = 2; success = picked; fail = picked })
		assertEquals(MediaStore.ACTION_PICK_IMAGES, answer(document(saved)).action)
		waitFor { picked.args.isNotEmpty() }
		val item = (picked.first as UTSArray<*>).single() as LivePhotoItem
		assertTrue(File(item.video!!).readBytes().contentEquals(video.readBytes()))
		// L2: the app's own file is saved where the user chose; L3: a file is read back into the app.
		val target = File(activity.cacheDir, "export/out.jpg").apply { parentFile!!.mkdirs() }
		val exported = Calls()
		uts.sdk.modules.imgcompressLivePhoto.exportLivePhotoArchiveByJs(item.image, exported, Calls())
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(document(target)).action)
		waitFor { exported.args.isNotEmpty() }
		assertTrue(target.readBytes().contentEquals(File(item.image).readBytes()))
		val imported = Calls()
		uts.sdk.modules.imgcompressLivePhoto.importLivePhotoArchiveByJs(Uri.fromFile(video).toString(), imported, Calls())
		waitFor { imported.args.isNotEmpty() }
		assertTrue(File(imported.first as String).readBytes().contentEquals(video.readBytes()))
	}

	@Test
	fun chooseFileReportsNameSizeAndUri() {
		val picked = png("choose/a.png", 4, 4) { it.drawColor(0xffff0000.toInt()) }
		val success = Calls()
		val complete = Calls()
		uts.sdk.modules.srFileChoose.chooseFileFromModuleByJs(ChooseFileOptionsJSONObject().apply { this.success = success; fail = success; this.complete = complete })
		assertEquals(Intent.ACTION_GET_CONTENT, answer(document(picked)).action)
		waitFor { complete.args.isNotEmpty() }
		val result = io.dcloud.uts.JSON.stringify(success.first)!!
		assertTrue(result, result.contains("\"name\":\"a.png\"") && result.contains("\"size\":${picked.length()}") && result.contains(document(picked).toString()))
	}

	@Test
	fun dedupePickHashDeleteRelease() {
		val folder = File(activity.cacheDir, "dupes")
		val first = File(folder, "a.png").apply { parentFile!!.mkdirs(); writeBytes(png("tmp.png", 32, 32) { it.drawColor(0xff00ff00.toInt()) }.readBytes()) }
		File(folder, "b.txt").writeText("text")
		// D1 pick files, D2 pick a folder.
		val files = Calls()
		uts.sdk.modules.jsyFileDeduplicator.pickFilesByJs(files)
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(document(first)).action)
		waitFor { files.args.isNotEmpty() }
		assertEquals("a.png", (files.first as PickFilesResult).files.single().name)
		val listed = Calls()
		uts.sdk.modules.jsyFileDeduplicator.pickFolderByJs(listed)
		answer(DocumentsContract.buildTreeDocumentUri(SystemParts.DOCUMENTS, folder.absolutePath))
		waitFor { listed.args.isNotEmpty() }
		assertEquals(setOf("a.png", "b.txt"), (listed.first as PickFilesResult).files.map { it.name }.toSet())
		// D3 SHA-256 and D4 perceptual hash of the picked file.
		val hashed = Calls()
		uts.sdk.modules.jsyFileDeduplicator.hashFileByJs(document(first).toString(), hashed)
		waitFor { hashed.args.isNotEmpty() }
		val sha = MessageDigest.getInstance("SHA-256").digest(first.readBytes()).joinToString("") { "%02x".format(it) }
		assertEquals(sha, (hashed.first as HashFileResult).fingerprint)
		val perceptual = Calls()
		uts.sdk.modules.jsyFileDeduplicator.hashPerceptualFileByJs(document(first).toString(), "image", perceptual)
		waitFor { perceptual.args.isNotEmpty() }
		assertEquals(64, (perceptual.first as PerceptualHashResult).fingerprint.length)
		// D5: a document goes at once; a gallery photo the app did not add goes after the user's consent.
		val deleted = Calls()
		val gallery = "content://media/external/images/media/1"
		uts.sdk.modules.jsyFileDeduplicator.deleteFilesByJs(UTSArray<String>().apply { add(document(first).toString()); add(gallery) }, deleted)
		waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
		val consent = shadowOf(activity).nextStartedActivityForResult
		assertEquals(SystemParts.DELETE_REQUEST, consent.intent.action)
		UTSAndroid.dispatchActivityResult(consent.requestCode, SystemParts.consent(activity.application, consent.intent, true), null)
		waitFor { deleted.args.isNotEmpty() }
		assertEquals(listOf(document(first).toString(), gallery), (deleted.first as DeleteFilesResult).deletedUris.toList())
		assertFalse(first.exists() || File(media, "DCIM/old.jpg").exists())
		// D6: the kept uri permissions are dropped.
		uts.sdk.modules.jsyFileDeduplicator.releaseSelectionByJs()
		waitFor { UTSAndroid.pendingTasks() == 0 }
		assertTrue(activity.contentResolver.persistedUriPermissions.isEmpty())
	}
}
