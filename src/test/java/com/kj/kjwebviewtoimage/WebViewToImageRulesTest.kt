// Rule of takeSnapshot: the web view whose page path (mPageTitle without its [...] parts) equals
// pagePath is the one captured, cut at maxHeight; a web view without a page path is passed over;
// no match is an error.
package com.kj.kjwebviewtoimage

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.webkit.WebView
import android.widget.LinearLayout
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebViewToImageRulesTest {
	/**
	 * A page web view as uni-app has it: the page path sits in mPageTitle; the content is 30 px high.
	 * Its frame is set by hand, as WebView hands layout to its (here missing) engine.
	 */
	@Suppress("unused")
	class PageView(context: Context, private val mPageTitle: String, width: Int) : WebView(context) {
		init { right = width; bottom = 30 }
		override fun getContentHeight() = 30
		override fun getScale() = 1f
	}

	private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	private val module = WebViewToImageModule().apply { mUniSDKInstance = UniSDKInstance(activity) }

	private fun snap(pagePath: String, maxHeight: Int = 0): JSONObject {
		val results = LinkedBlockingQueue<Any>()
		val callback = object : UniJSCallback {
			override fun invoke(data: Any?) { results.add(data!!) }
			override fun invokeAndKeepAlive(data: Any?) { results.add(data!!) }
		}
		val options = JSONObject().fluentPut("path", File(activity.filesDir, "shots").path).fluentPut("pagePath", pagePath)
		module.takeSnapshot(if (maxHeight > 0) options.fluentPut("maxHeight", maxHeight) else options, callback)
		return results.poll(30, TimeUnit.SECONDS) as JSONObject
	}

	private fun size(result: JSONObject): Pair<Int, Int> {
		assertEquals(result.toString(), true, result["result"])
		return BitmapFactory.decodeFile(result.getString("filePath")).let { it.width to it.height }
	}

	@Test
	fun snapshotTakesThePageWhosePathMatches() {
		activity.setContentView(LinearLayout(activity).apply {
			addView(WebView(activity))
			addView(PageView(activity, "pages/a/a[1]", 40))
			addView(PageView(activity, "pages/b/b[2][tab]", 50))
		})
		assertEquals(50 to 30, size(snap("pages/b/b")))
		assertEquals(40 to 20, size(snap("pages/a/a", 20)))
		val none = snap("pages/c/c")
		assertEquals(false, none["result"])
		assertTrue(none.containsKey("error"))
	}
}
