// Rules of the three model stores (depth, point, inpaint): chunks only at the current end of the
// partial file, commit only with the right size and SHA-256, and a state that tells an installed file.
package vip.milkidc.imgcompress.imagehd

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.milkidc.imgcompress.inpaint.InpaintStore
import java.io.File
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ModelStoreRulesTest {
	private val context = RuntimeEnvironment.getApplication()

	private class Store(
		val name: String,
		val append: (Context, String, Long, String) -> Boolean,
		val commit: (Context, String, Long, String) -> Boolean,
		val state: (Context) -> String,
		val file: (Context) -> File,
	)

	private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
	private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

	@Test
	fun chunksAndCommitAreChecked() {
		val stores = listOf(
			Store("dav2-small.bin", DepthModelStore::append, DepthModelStore::commit, DepthModelStore::state) { File(DepthModelStore.directory(it), "dav2-small.bin") },
			Store("magictouch.param", PointModelStore::append, PointModelStore::commit, PointModelStore::state) { File(PointModelStore.directory(it), "magictouch.param") },
			Store("sd15-inpaint-q4.gguf", InpaintStore::append, InpaintStore::commit, InpaintStore::state, InpaintStore::model),
		)
		val bytes = ByteArray(3000) { (it * 31).toByte() }
		val head = b64(bytes.copyOf(1000))
		val tail = b64(bytes.copyOfRange(1000, 3000))
		for (store in stores) {
			fun entry() = JSONObject(store.state(context)).getJSONArray("files").let { files ->
				(0 until files.length()).map { files.getJSONObject(it) }.single { it.getString("name") == store.name }
			}
			assertFalse(store.name, store.append(context, "other.bin", 0, head))
			assertTrue(store.append(context, store.name, 0, head))
			// A repeated chunk and a skipped one are both refused.
			assertFalse(store.append(context, store.name, 0, head))
			assertFalse(store.append(context, store.name, 2000, tail))
			assertTrue(store.append(context, store.name, 1000, tail))
			assertEquals(3000, entry().getInt("partialBytes"))
			// A wrong size keeps the partial file; a malformed hash is refused outright.
			assertFalse(store.commit(context, store.name, 2999, sha(bytes)))
			assertFalse(store.commit(context, store.name, 3000, sha(bytes).uppercase()))
			assertEquals(3000, entry().getInt("partialBytes"))
			assertTrue(store.commit(context, store.name, 3000, sha(bytes)))
			assertEquals(sha(bytes), entry().getString("sha256"))
			assertEquals(3000, entry().getInt("bytes"))
			assertEquals(0, entry().getInt("partialBytes"))
			// A wrong SHA-256 throws the upload away and leaves the installed file as it was.
			assertTrue(store.append(context, store.name, 0, tail))
			assertFalse(store.commit(context, store.name, 2000, sha(bytes)))
			assertEquals(0, entry().getInt("partialBytes"))
			assertEquals(sha(bytes), entry().getString("sha256"))
			// A file changed after its commit no longer counts as installed.
			store.file(context).appendBytes(byteArrayOf(1))
			assertEquals("", entry().getString("sha256"))
		}
	}
}
