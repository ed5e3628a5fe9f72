// Jobs K1-K2 (WebViewToImageModule) and V1-V3 (ShotView) through their @UniJSMethod calls.
package jobs

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.brinetix.view_shot.ShotView
import com.kj.kjwebviewtoimage.WebViewToImageModule
import com.taobao.weex.ui.view.listview.adapter.ListBaseViewHolder
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.weex_scroller.view.DCBounceScrollerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SnapshotJobTest : JobHost() {
	/**
	 * A page's web view as uni-app makes it, its route in mPageTitle. Robolectric's web view has no
	 * engine, so this one gives the size, zoom and content height that a loaded page has.
	 */
	class PageWebView(context: Context, @JvmField val mPageTitle: String, url: String, color: Int) : WebView(context) {
		/**
		 * Loading a url gives the shadow a page url for search to report; the background colour is
		 * what a snapshot should show.
		 */
		init {
			loadUrl(url)
			background = ColorDrawable(color)
		}
		/**
		 * Takes exactly the size that the parent's spec offers, so each page measures at its
		 * LayoutParams size of 120 by 80.
		 */
		override fun onMeasure(width: Int, height: Int) = setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height))
		/**
		 * Sets its bounds directly from the layout pass.
		 */
		override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) { left = l; top = t; right = r; bottom = b }
		/**
		 * A content height of 45 at scale 2 gives 90 device pixels, so a full-page shot is 120 by
		 * 90 and not the view's 80.
		 */
		override fun getContentHeight() = 45
		@Deprecated("zoom") override fun getScale() = 2f
	}

	private fun pages(): List<PageWebView> {
		// The first route carries a "[1]" suffix, and the second view is the service page, which a
		// page search can leave out.
		val views = listOf(
			PageWebView(activity, "pages/index/index[1]", "https://app/index.html", Color.RED),
			PageWebView(activity, "service", "file:///__uniappservice.html", Color.GREEN),
			PageWebView(activity, "pages/other/other", "https://app/other.html", Color.BLUE),
		)
		activity.setContentView(LinearLayout(activity).apply {
			orientation = LinearLayout.VERTICAL
			views.forEach { addView(it, LinearLayout.LayoutParams(120, 80)) }
		})
		// Lets the layout pass give every page its bounds before any capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
		return views
	}

	/**
	 * The module reaches the activity through mUniSDKInstance, so each module built here gets one
	 * made from the test activity.
	 */
	private fun module() = WebViewToImageModule().apply { mUniSDKInstance = UniSDKInstance(activity) }

	/** Waits for the module's answer: a 120x90 PNG of the page, of the page's colour. */
	private fun assertPageShot(results: Results, color: Int) {
		waitFor { results.data.isNotEmpty() }
		val ret = results.data[0] as JSONObject
		assertEquals(ret.toString(), true, ret["result"])
		val png = decode(ret.getString("filePath"))
		assertEquals(120, png.width)
		assertEquals(90, png.height)
		// The point (60, 40) lies inside the page whichever height is captured.
		assertEquals(color, png.getPixel(60, 40))
	}

	@Test
	fun takeSnapshotOfPagePath() {
		pages()
		val results = Results()
		val dir = file("snap").path
		// The request names "pages/index/index", and the red page's route adds "[1]" to it; the
		// red shot shows the two are matched.
		module().takeSnapshot(JSONObject().fluentPut("path", dir).fluentPut("pagePath", "pages/index/index"), results)
		assertPageShot(results, Color.RED)
	}

	@Test
	fun searchThenTakeSnapshotV2() {
		val views = pages()
		val module = module()
		val found = Results()
		// Leaving out "__uniappservice" drops the service page. The other two come back tagged 1
		// and 2, and tag 2 is the other.html page.
		module.search(JSONObject().fluentPut("noKeywords", JSONArray().fluentAdd("__uniappservice")), found)
		val list = (found.data.single() as JSONObject).getJSONArray("result")
		assertEquals(listOf(1, 2), list.map { (it as JSONObject).getIntValue("tag") })
		assertEquals("https://app/other.html", list.getJSONObject(1).getString("url"))
		val results = Results()
		module.takeSnapshotV2(JSONObject().fluentPut("path", file("snap2").path).fluentPut("tag", 2), results)
		// The page answers the height query in CSS pixels; at scale 2 that is 90 device pixels.
		assertEquals("document.body.scrollHeight", shadowOf(views[2]).lastEvaluatedJavascript)
		shadowOf(views[2]).lastEvaluatedJavascriptCallback.onReceiveValue("45")
		assertPageShot(results, Color.BLUE)
		// A page without a body answers null: the caller is told it failed.
		val failed = Results()
		module.takeSnapshotV2(JSONObject().fluentPut("path", file("snap2").path).fluentPut("tag", 2), failed)
		// A "null" answer makes the module report result false instead of taking a shot.
		shadowOf(views[2]).lastEvaluatedJavascriptCallback.onReceiveValue("null")
		assertEquals(false, (failed.data.single() as JSONObject)["result"])
	}

	private fun shotView(width: Int, height: Int, child: View, params: ViewGroup.LayoutParams): ShotView {
		// The ShotView's host view is filled and laid out by hand; there is no page to lay it out.
		val shot = ShotView(UniSDKInstance(activity), null, AbsComponentData())
		val host = shot.hostView
		host.addView(child, params)
		// Exact specs fix the host at the given size, whatever size the child asks for.
		host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
		host.layout(0, 0, width, height)
		return shot
	}

	private fun colored(color: Int, height: Int) = View(activity).apply { setBackgroundColor(color); minimumHeight = height }

	@Test
	fun shotWritesViewToPath() {
		// The host is 40x30 and the child fills only the left 20 px, so the right half is left
		// empty.
		val shot = shotView(40, 30, colored(Color.GREEN, 0), FrameLayout.LayoutParams(20, 30))
		val results = Results()
		shot.shot(JSONObject().fluentPut("path", "_doc/shots/v1.png"), results)
		val ret = results.data.single() as JSONObject
		assertEquals(true, ret["success"])
		assertEquals("file://" + file("doc/shots/v1.png").path, ret["img"])
		val png = decode(ret.getString("img"))
		assertEquals(40, png.width)
		assertEquals(30, png.height)
		assertEquals(Color.GREEN, png.getPixel(10, 15))
		// The part with no child stays fully transparent, at pixel value 0.
		assertEquals(0, png.getPixel(30, 15))
	}

	@Test
	fun listViewShotRendersEveryItem() {
		val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
		val bounce = BounceRecyclerView(activity)
		bounce.innerView.setAdapter(object : RecyclerViewBaseAdapter() {
			override fun getItemCount() = colors.size
			// Each item is at least 20 px high, so three items take 60 px, more than the 25 px
			// host.
			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListBaseViewHolder(View(activity).apply { minimumHeight = 20 })
			override fun onBindViewHolder(holder: ListBaseViewHolder, position: Int) = holder.view.setBackgroundColor(colors[position])
		})
		val shot = shotView(30, 25, bounce, FrameLayout.LayoutParams(30, 25))
		val results = Results()
		// With base64 set, img holds the PNG's bytes as Base64 and not a path.
		shot.listViewShot(JSONObject().fluentPut("base64", true), results)
		val ret = results.data.single() as JSONObject
		assertEquals(true, ret["success"])
		val bytes = Base64.decode(ret.getString("img"), Base64.DEFAULT)
		val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
		assertEquals(30, png.width)
		// The shot covers all three items at 20 px each, not just the 25 visible pixels. Rows 10,
		// 30 and 50 fall in the middle of each item.
		assertEquals(60, png.height)
		assertEquals(colors, listOf(10, 30, 50).map { png.getPixel(15, it) })
	}

	@Test
	fun emptyListOrScrollerAnswersFailure() {
		val list = BounceRecyclerView(activity)
		list.innerView.setAdapter(object : RecyclerViewBaseAdapter() {
			override fun getItemCount() = 0
			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ListBaseViewHolder(View(activity))
			override fun onBindViewHolder(holder: ListBaseViewHolder, position: Int) {}
		})
		val listResults = Results()
		shotView(30, 25, list, FrameLayout.LayoutParams(30, 25)).listViewShot(JSONObject(), listResults)
		// An adapter with no items makes the list shot answer success false.
		assertEquals(false, (listResults.data.single() as JSONObject)["success"])
		val scrollResults = Results()
		// A scroller with no content view added fails in the same way.
		shotView(30, 25, DCBounceScrollerView(activity), FrameLayout.LayoutParams(30, 25)).scrollViewShot(JSONObject(), scrollResults)
		assertEquals(false, (scrollResults.data.single() as JSONObject)["success"])
	}

	@Test
	fun scrollViewShotRendersWholeContent() {
		val scroller = DCBounceScrollerView(activity)
		// Two children of 100 px make the content 200 px high, inside an 80 px viewport.
		scroller.innerView.addView(LinearLayout(activity).apply {
			orientation = LinearLayout.VERTICAL
			addView(colored(Color.RED, 0), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
			addView(colored(Color.BLUE, 0), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
		})
		val shot = shotView(50, 80, scroller, FrameLayout.LayoutParams(50, 80))
		val results = Results()
		shot.scrollViewShot(JSONObject(), results)
		val ret = results.data.single() as JSONObject
		assertEquals(true, ret["success"])
		val png = decode(ret.getString("img"))
		assertEquals(50, png.width)
		// The whole content is captured: 200 = 2 * 100, with red in the top half and blue in the
		// bottom half.
		assertEquals(200, png.height)
		assertEquals(Color.RED, png.getPixel(25, 50))
		assertEquals(Color.BLUE, png.getPixel(25, 150))
	}
}
