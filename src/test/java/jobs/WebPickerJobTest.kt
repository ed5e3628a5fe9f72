// Job W1 of jsySupportFilePicker: a page at https://picker.example picks two images and receives
// their metadata and then their bytes as Base64 chunks; backing out while the copy runs gives the
// page the pick alone, with no cancel.
package jobs

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.sdk.modules.jsySupportFilePicker.SupportWebPicker
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class WebPickerJobTest : PickerHost() {
	/** The page: keeps the scripts run in it; its token is what the injected script was given. */
	class Page(context: Context) : WebView(context) {
		val scripts = CopyOnWriteArrayList<Pair<String, ValueCallback<String>?>>()
		init { loadUrl("https://picker.example/") }
		override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script to callback }
	}

	private lateinit var page: Page
	private lateinit var token: String

	/** Installs on the page, picks with these options and answers the document picker with the files; gives the registration and the picker activity. */
	private fun startPick(options: String, vararg files: File): Pair<String, ActivityController<SupportWebPicker.PickerActivity>> {
		page = Page(activity)
		activity.setContentView(page)
		val registration = SupportWebPicker.install(activity, "function(token){}")
		waitFor { page.scripts.isNotEmpty() }
		page.scripts[0].second!!.onReceiveValue("\"\"")
		token = Regex("""\("([-0-9a-f]{36})"\);$""").find(page.scripts.last().first)!!.groupValues[1]
		assertTrue(SupportWebPicker.pick(token, options))
		waitFor { shadowOf(activity).peekNextStartedActivity() != null }
		val controller = Robolectric.buildActivity(SupportWebPicker.PickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
		val picker = shadowOf(controller.get())
		picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, picked(*files))
		return registration to controller
	}

	@Test
	fun pageReceivesPickedImages() {
		val first = png("web/a.png", 300, 200) { it.drawRGB(10, 200, 30) }
		val second = png("web/b.png", 20, 20) { it.drawRGB(0, 0, 255) }
		val registration = startPick("""{"id":"w1pick01","multiple":true}""", first, second).first
		// The page answers each chunk, as its script does.
		val chunks = ArrayList<String>()
		waitFor {
			page.scripts.filter { it.first.contains("__jsySupportPickerChunk") && it.first !in chunks }.forEach { (script, callback) ->
				chunks += script; callback!!.onReceiveValue("null")
			}
			chunks.lastOrNull()?.endsWith(",true);") == true && chunks.last().contains("(\"w1pick01\",1,")
		}
		val result = page.scripts.single { it.first.contains("__jsySupportPickerResult(") }.first
		assertTrue(result, result.contains("""("w1pick01",{"status":"ok","files":[{"name":"a.png","type":"image\/png","size":${first.length()}},""" +
			"""{"name":"b.png","type":"image\/png","size":${second.length()}}]});"""))
		for ((index, file) in listOf(first, second).withIndex()) {
			val data = chunks.map { Regex("""\("w1pick01",(\d+),\d+,"([^"]*)",""").find(it)!!.groupValues }
				.filter { it[1] == "$index" }.joinToString("") { String(Base64.decode(it[2], Base64.DEFAULT), Charsets.ISO_8859_1) }
			assertArrayEquals(file.readBytes(), data.toByteArray(Charsets.ISO_8859_1))
		}
		SupportWebPicker.release(token, """{"id":"w1pick01"}""")
		SupportWebPicker.uninstall(registration)
		waitFor { page.scripts.last().first.contains("__jsySupportPickerDispose") }
	}

	@Test
	fun backingOutWhileCopyingGivesThePickAlone() {
		val image = png("web/c.png", 30, 30) { it.drawRGB(200, 0, 0) }
		val (registration, controller) = startPick("""{"id":"w1pick02"}""", image)
		controller.pause().stop().destroy()
		waitFor { page.scripts.any { it.first.contains("__jsySupportPickerChunk") } }
		page.scripts.single { it.first.contains("__jsySupportPickerChunk") }.second!!.onReceiveValue("null")
		val results = page.scripts.map { it.first }.filter { it.contains("__jsySupportPickerResult(") }
		assertEquals(1, results.size)
		assertTrue(results[0], results[0].contains("""("w1pick02",{"status":"ok","files":[{"name":"c.png","""))
		SupportWebPicker.release(token, """{"id":"w1pick02"}""")
		SupportWebPicker.uninstall(registration)
		waitFor { page.scripts.last().first.contains("__jsySupportPickerDispose") }
	}
}
