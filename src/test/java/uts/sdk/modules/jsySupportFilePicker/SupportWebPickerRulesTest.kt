// Rules of SupportWebPicker: only pages of https://picker.example get a token, a pick needs a
// well-formed id and no pick in flight, and images over 2 MB are refused.
package uts.sdk.modules.jsySupportFilePicker

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import jobs.waitFor
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SupportWebPickerRulesTest {
	/** Serves files of the files dir as images; a size query parameter is the declared size. */
	class Images : ContentProvider() {
		override fun onCreate() = true
		override fun getType(uri: Uri) = "image/png"
		override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
			MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, uri.getQueryParameter("size")?.toLong())) }
		override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
			ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
		override fun insert(uri: Uri, values: ContentValues?): Uri? = null
		override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
		override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
	}

	/** A web view that keeps every script run in it. */
	class Page(context: Context, url: String) : WebView(context) {
		val scripts = CopyOnWriteArrayList<Pair<String, ValueCallback<String>?>>()
		init { loadUrl(url) }
		override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script to callback }
		fun last(part: String) = scripts.lastOrNull { it.first.contains(part) }
	}

	private lateinit var activity: Activity
	private lateinit var page: Page

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	/** Installs the picker over the page and the others; gives the registration and the page's token. */
	private fun install(vararg others: View): Pair<String, String> {
		activity.setContentView(LinearLayout(activity).apply { addView(page); others.forEach { addView(it) } })
		val registration = SupportWebPicker.install(activity, "function(t){}")
		idle()
		page.scripts.single().second!!.onReceiveValue("\"\"")
		return registration to Regex("""\("([-0-9a-f]{36})"\);$""").find(page.scripts.last().first)!!.groupValues[1]
	}

	private fun started(token: String, id: String): Intent? {
		SupportWebPicker.pick(token, """{"id":"$id"}""")
		idle()
		return shadowOf(activity).nextStartedActivity
	}

	private fun opens(token: String, id: String) = started(token, id) != null

	@Before
	fun host() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		page = Page(activity, "https://picker.example/page")
	}

	@Test
	fun trustIdsAndOnePickAtATime() {
		val others = listOf("http://picker.example/", "https://picker.example.evil.test/", "https://picker.example:8443/").map { Page(activity, it) }
		val (registration, token) = install(*others.toTypedArray())
		others.forEach { assertEquals(it.url, 0, it.scripts.size) }
		// At the next scan a page that still holds its token is not injected again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
		page.scripts.last().second!!.onReceiveValue("\"$token\"")
		assertEquals("window.__jsySupportPickerToken || ''", page.scripts.last().first)
		assertFalse(opens(token, "ABC12345"))
		assertFalse(opens("no-token", "a1b2c3d4"))
		page.visibility = View.INVISIBLE
		assertFalse(opens(token, "a1b2c3d4"))
		page.visibility = View.VISIBLE
		assertTrue(opens(token, "a1b2c3d4"))
		// A release with another id keeps the pick in flight; the matching id ends it.
		assertFalse(opens(token, "b1b2c3d4"))
		SupportWebPicker.release(token, """{"id":"zzzzzzzz"}""")
		assertFalse(opens(token, "b1b2c3d4"))
		SupportWebPicker.release(token, """{"id":"a1b2c3d4"}""")
		assertTrue(opens(token, "b1b2c3d4"))
		SupportWebPicker.release(token, """{"id":"b1b2c3d4"}""")
		// A page that navigated away is no longer served; uninstall disposes the page's hooks.
		page.loadUrl("https://evil.example/")
		assertFalse(opens(token, "c1b2c3d4"))
		page.loadUrl("https://picker.example/page")
		SupportWebPicker.uninstall(registration)
		idle()
		assertTrue(page.scripts.last().first.contains("__jsySupportPickerDispose"))
		assertFalse(opens(token, "d1b2c3d4"))
	}

	@Test
	fun imagesOver2MbAreRefused() {
		Robolectric.setupContentProvider(Images::class.java, "rules.images")
		File(activity.filesDir, "big.png").writeBytes(ByteArray(2_000_001))
		File(activity.filesDir, "small.png").writeBytes(ByteArray(10) { 1 })
		val (registration, token) = install()
		/** Picks uri in a new PickerActivity; gives the result script the page gets. */
		fun pick(id: String, uri: String): String {
			val picker = Robolectric.buildActivity(SupportWebPicker.PickerActivity::class.java, started(token, id)).setup().get()
			shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
			waitFor(30_000) { page.last("__jsySupportPickerResult(\"$id\"") != null }
			return page.last("__jsySupportPickerResult")!!.first
		}
		val tooLarge = """{"status":"error","message":"图片大小不能超过2MB"}"""
		// Refused by the declared size, and by the bytes read when no size is declared.
		assertTrue(pick("a0000001", "content://rules.images/small.png?size=2000001").contains(tooLarge))
		SupportWebPicker.release(token, """{"id":"a0000001"}""")
		assertTrue(pick("a0000002", "content://rules.images/big.png").contains(tooLarge))
		SupportWebPicker.release(token, """{"id":"a0000002"}""")
		// A declared 2,000,000 bytes passes; the page gets the file, then its bytes as one last chunk.
		val ok = pick("a0000003", "content://rules.images/small.png?size=2000000")
		assertTrue(ok, ok.contains("""{"status":"ok","files":[{"name":"small.png","type":"image\/png","size":10}]}"""))
		waitFor(30_000) { page.last("__jsySupportPickerChunk") != null }
		val chunk = page.last("__jsySupportPickerChunk")!!
		assertTrue(chunk.first, chunk.first.endsWith("""("a0000003",0,0,"AQEBAQEBAQEBAQ==",true);"""))
		chunk.second!!.onReceiveValue("null")
		SupportWebPicker.uninstall(registration)
	}
}
