// The example host: plays the uni-app host's part under Robolectric with this app's manifest.
// example/run writes its arguments to a file and starts this class through surefire; see README.
package example

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration
import kotlin.reflect.KType
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.kotlinFunction

/**
 * Runs as one Robolectric test: run() reads the call list, builds the page activity and its web
 * views, then makes each call and pumps the main looper through settle(), which answers permission
 * requests, dialogs and started activities through answer().
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
	/** The page activity that uni-app would show; it hands results and permission answers to UTSAndroid. */
	class PageActivity : Activity() {
		/**
		 * Results that answer() delivers with receiveResult arrive here and go on to UTSAndroid,
		 * which passes them to the module that started the activity.
		 */
		public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
			super.onActivityResult(requestCode, resultCode, data)
			UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
		}

		/**
		 * answer() calls this directly after granting or denying, so UTSAndroid gets the same
		 * arrays it would get from the system dialog.
		 */
		override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
			UTSAndroid.dispatchPermissionResult(requestCode, permissions, grantResults)
	}

	/** A page web view: its page path (read by reflection as uni-app's own web view holds it) and a tiny page script engine. */
	class PageWebView(context: Context, private val mPageTitle: String, address: String) : WebView(context) {
		/**
		 * The last quoted argument seen at the end of a script, kept as a JSON string with its
		 * quotes; it starts as the empty JSON string.
		 */
		private var token = "\"\""

		init {
			loadUrl(address)
		}

		/** The page as its engine would paint it: a colour from its path, and the path as text. */
		override fun draw(canvas: android.graphics.Canvas) {
			// The hue comes from the low 8 bits of the path's hash scaled to 0–360; for example, a
			// low byte of 128 gives 180°, so each page keeps the same colour in every capture.
			canvas.drawColor(Color.HSVToColor(floatArrayOf((mPageTitle.hashCode() and 0xff) * 360f / 256, 0.6f, 0.9f)))
			canvas.drawText(mPageTitle, 20f, 60f, android.graphics.Paint().apply { textSize = 40f })
		}

		/**
		 * With scale 1, a content height of 1200 makes the page three times the 400 px height that
		 * onMeasure gives.
		 */
		override fun getContentHeight() = 1200

		@Deprecated("as WebView") override fun getScale() = 1f

		/**
		 * Always 720×400, whatever the specs are, which matches the layout params that run() gives
		 * each page.
		 */
		override fun onMeasure(widthSpec: Int, heightSpec: Int) = setMeasuredDimension(720, 400)

		/** Robolectric's WebView keeps no frame; the page's box is set as View would. */
		override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
			for ((name, value) in listOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom)) {
				View::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(this, value)
			}
		}

		/**
		 * The two queries answered with fixed values are returned as evaluateJavascript returns
		 * results, as JSON text; any other script is logged and answered with "null".
		 */
		override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
			val value = when {
				script == "document.body.scrollHeight" -> "1200"
				script.startsWith("window.__jsySupportPickerToken") -> token
				else -> {
					println("[page $mPageTitle] " + script.take(300) + if (script.length > 300) "…" else "")
					// For a script ending in `)("ab12");`, token becomes "ab12" with its quotes
					// kept; a script that does not end this way leaves the token unchanged.
					Regex("\\)\\((\"[^\"]*\")\\);$").find(script)?.let { token = it.groupValues[1] }
					"null"
				}
			}
			// The callback runs before evaluateJavascript returns, not later on the looper.
			callback?.onReceiveValue(value)
		}

		/**
		 * Strips the JSON quotes, so the initial value gives an empty token.
		 */
		fun token() = token.trim('"')
	}

	private val app = RuntimeEnvironment.getApplication()
	private lateinit var page: PageActivity
	private val activities = ArrayList<Activity>()
	/**
	 * The last permission request answered for each activity, compared by identity, so that a
	 * request still reported by the shadow on later passes is not answered again.
	 */
	private val handledPermissions = HashMap<Activity, Any>()
	/**
	 * The dialog already answered; getLatestAlertDialog keeps returning it after it has been
	 * handled.
	 */
	private var handledDialog: Any? = null
	/**
	 * One module per target name, created on first use and reused by later calls.
	 */
	private val modules = HashMap<String, com.kj.kjwebviewtoimage.WebViewToImageModule>()
	/**
	 * Absolute paths from --pick; systemPicker answers every picker request with them.
	 */
	private var picks = listOf<String>()
	/**
	 * Set by --deny; it refuses permission requests and delete requests alike.
	 */
	private var deny = false
	/**
	 * Milliseconds that each settle() may run; the default is 180 s.
	 */
	private val timeout = (System.getProperty("example.timeout") ?: "180").toLong() * 1000

	@Test
	fun run() {
		// {data} stands for the app's data folder; folders of paths under it are made, as the page's file API would.
		val data = app.applicationInfo.dataDir
		// The file holds NUL-terminated words, so "a\0b\0" splits into a, b and an empty last
		// piece, which dropLast removes.
		val words = File(System.getProperty("example.args")).readText().split('\u0000').dropLast(1).map { word ->
			Regex("\\{data}(/[^\"]*)/[^/\"]+").findAll(word).forEach { File(data + it.groupValues[1]).mkdirs() }
			word.replace("{data}", data)
		}
		// Relative --pick paths are resolved against this folder.
		val cwd = File(System.getProperty("example.cwd") ?: ".")
		val calls = ArrayList<MutableList<String>>()
		val pages = ArrayList<String>()
		val pickList = ArrayList<String>()
		var option = ""
		// For example, `M.f {"a":1} --now M.cancel` gives the calls [--then, M.f, {"a":1}] and
		// [--now, M.cancel]. --pick takes every following word until --then or --now, while --page
		// takes one word.
		for (word in words) {
			when {
				word == "--deny" -> deny = true
				word == "--then" || word == "--now" -> calls.add(mutableListOf(word)).also { option = "" }
				word == "--pick" || word == "--page" -> option = word
				option == "--pick" -> pickList.add(File(word).let { if (it.isAbsolute) it else File(cwd, word) }.absolutePath)
				option == "--page" -> pages.add(word).also { option = "" }
				// A bare word with no call open starts a --then call.
				calls.isEmpty() -> calls.add(mutableListOf("--then", word))
				else -> calls.last().add(word)
			}
		}
		picks = pickList
		setUpSystem()
		page = Robolectric.buildActivity(PageActivity::class.java).setup().get()
		activities.add(page)
		// UTS modules use the page as host activity until it is cleared after the last call.
		UTSAndroid.hostActivity = page
		val root = LinearLayout(page).apply { orientation = LinearLayout.VERTICAL }
		page.setContentView(root)
		// pickFromPage finds this page later by its picker.example address.
		if (calls.any { it[1].startsWith("SupportWebPicker.") }) pages.add("pages/picker/picker=https://picker.example/")
		if (pages.isEmpty()) pages.add("pages/index/index")
		for (entry in pages) {
			val path = entry.substringBefore('=')
			val address = if (entry.contains('=')) entry.substringAfter('=') else "https://page.example/$path"
			root.addView(PageWebView(page, path, address), LinearLayout.LayoutParams(720, 400))
		}
		// The views are measured and laid out directly at 720 px wide before any call runs.
		layOut(root)
		settle()
		// A call after --now starts while the one before is still running (e.g. a cancel).
		for ((index, call) in calls.withIndex()) {
			println("[host] call " + call.drop(1).joinToString(" "))
			try {
				// call[0] is the mode word, call[1] the name and the rest are the ARGs.
				call(call[1], call.drop(2), root)
			} catch (e: Throwable) {
				// Reflective invokes wrap the thrown exception, so its cause is printed when there
				// is one.
				println("[host] exception: " + (e.cause ?: e))
				(e.cause ?: e).printStackTrace(System.out)
			}
			// When the next call is --now, settling is skipped; so [--then A][--now B] starts B
			// while A's work is still pending, and settles only after B.
			if (calls.getOrNull(index + 1)?.get(0) != "--now") settle()
		}
		UTSAndroid.hostActivity = null
	}

	/** The device parts that Robolectric lacks: real memory and disk figures, a signing certificate, the document and media providers. */
	private fun setUpSystem() {
		// This runs before the page activity is built, so utilcodex and UTSAndroid already hold
		// the application.
		com.blankj.utilcode.util.Utils.init(app)
		UTSAndroid.hostContext = app
		val manager = app.getSystemService(ActivityManager::class.java)
		// A line such as "MemTotal: 16000 kB" gives the key MemTotal and 16000×1024 bytes; a value
		// that does not parse counts as 0.
		val meminfo = File("/proc/meminfo").readLines().associate { line ->
			line.substringBefore(':') to (line.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L) * 1024
		}
		shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
			totalMem = meminfo["MemTotal"] ?: 0
			availMem = meminfo["MemAvailable"] ?: 0
			// The threshold is 5% of the total, and memory counts as low when less than that is
			// available.
			threshold = totalMem / 20
			lowMemory = availMem < threshold
		})
		// The memory class is the JVM's maximum heap in MB; for example, a 4 GiB heap gives 4096.
		shadowOf(manager).setMemoryClass((Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt())
		val data = app.applicationInfo.dataDir
		val disk = java.nio.file.Files.getFileStore(File(data).apply { mkdirs() }.toPath())
		// Block counts are clamped to Int.MAX_VALUE because registerStats takes ints.
		val blocks = { bytes: Long -> (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
		// The stats are registered for the data folder, so StatFs on that path reports the host's
		// real disk.
		ShadowStatFs.registerStats(data, blocks(disk.totalSpace), blocks(disk.unallocatedSpace), blocks(disk.usableSpace))
		// The certificate is optional; when the file exists, it is set both as the deprecated
		// signatures and as signingInfo.
		System.getProperty("example.cert")?.let { File(it) }?.takeIf { it.exists() }?.let { file ->
			val signatures = arrayOf(Signature(file.readBytes()))
			val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
			@Suppress("DEPRECATION")
			info.signatures = signatures
			info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
		}
		SystemParts.register(app)
	}

	private fun call(name: String, args: List<String>, root: ViewGroup) {
		// The name splits at its first dot, and a name without a dot gives an empty member.
		val target = name.substringBefore('.')
		val member = name.substringAfter('.', "")
		when (target) {
			"WebViewToImageModule" -> {
				val module = modules.getOrPut(target) { com.kj.kjwebviewtoimage.WebViewToImageModule().also { it.mUniSDKInstance = UniSDKInstance(page) } }
				// The member must take (JSONObject, UniJSCallback): the first ARG becomes the
				// options, and the callback prints under the member's name.
				module.javaClass.getMethod(member, JSONObject::class.java, UniJSCallback::class.java).invoke(module, options(args), printer(member))
			}
			"ShotView" -> {
				// Each call makes a new ShotView, whose host view is added to the root and laid
				// out again, so the content has a size before the shot method runs.
				val shot = com.brinetix.view_shot.ShotView(UniSDKInstance(page), null, AbsComponentData())
				val host = shot.hostView
				host.addView(component(member), FrameLayout.LayoutParams(720, 600))
				root.addView(host, LinearLayout.LayoutParams(720, 600))
				layOut(root)
				shot.javaClass.getMethod(member, JSONObject::class.java, UniJSCallback::class.java).invoke(shot, options(args), printer(member))
			}
			"SupportWebPicker" -> pickFromPage(root, args)
			"ImageUtil" -> imageUtil(member, args)
			"WXEntryActivity", "WXPayEntryActivity" -> {
				val intent = Intent(app, Class.forName("ralrenor.imgcompress.wxapi.$target"))
				// Number values become int extras, and every other value becomes a string extra.
				options(args).forEach { (key, value) -> if (value is Number) intent.putExtra(key, value.toInt()) else intent.putExtra(key, value.toString()) }
				// The activity is run through setup, and its result code and extras are then read
				// from its shadow.
				val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
				val result = shadowOf(activity).resultIntent
				println("[host] $target result ${shadowOf(activity).resultCode}: " +
					io.dcloud.uts.JSON.stringify(result?.extras?.keySet()?.associateWith { result.extras!!.get(it) }))
			}
			else -> {
				val index = Class.forName("uts.sdk.modules.$target.IndexKt")
				// The first method named <member>ByJs in uts.sdk.modules.<target>.IndexKt.
				val method = index.methods.first { it.name == member + "ByJs" }
				val function = method.kotlinFunction!!
				val queue = ArrayList(args)
				// Parameters are filled in order: a UTSCallback gets a printer named after the
				// parameter, and each other parameter takes the next ARG; once the ARGs run out,
				// parse and convert give null.
				val values = function.parameters.map { parameter ->
					if (parameter.type.jvmErasure == UTSCallback::class) callbackPrinter(parameter.name!!)
					else convert(parse(queue.removeFirstOrNull()), parameter.type, parameter.name!!)
				}
				// A static call with a null receiver; the result is printed only for methods that
				// are not void.
				val result = method.invoke(null, *values.toTypedArray())
				if (method.returnType != Void.TYPE) println("[host] $member returned " + io.dcloud.uts.JSON.stringify(result))
			}
		}
	}

	/** The page's content for ShotView: rows for shot, a Weex list for listViewShot, a scroller for scrollViewShot. */
	private fun component(method: String): View {
		// The rows alternate white and yellow and are at least 120 px high.
		fun row(index: Int) = TextView(page).apply {
			text = "row $index"
			textSize = 20f
			setBackgroundColor(if (index % 2 == 0) Color.WHITE else Color.rgb(255, 200, 0))
			setTextColor(Color.BLACK)
			minHeight = 120
		}
		// The list and scroller get 12 rows (1440 px), taller than the 600 px host, while the
		// plain layout gets 4 rows (480 px).
		return when (method) {
			"listViewShot" -> com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView(page).also { list ->
				list.innerView.setAdapter(object : com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter() {
					override fun getItemCount() = 12
					override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
						com.taobao.weex.ui.view.listview.adapter.ListBaseViewHolder(row(0))
					override fun onBindViewHolder(holder: com.taobao.weex.ui.view.listview.adapter.ListBaseViewHolder, position: Int) {
						(holder.view as TextView).apply { text = "row $position"; setBackgroundColor(if (position % 2 == 0) Color.WHITE else Color.rgb(255, 200, 0)) }
					}
				})
			}
			"scrollViewShot" -> io.dcloud.feature.weex_scroller.view.DCBounceScrollerView(page).also { scroller ->
				scroller.innerView.addView(LinearLayout(page).apply {
					orientation = LinearLayout.VERTICAL
					for (index in 0 until 12) addView(row(index), LinearLayout.LayoutParams(720, 120))
				})
			}
			else -> LinearLayout(page).apply {
				orientation = LinearLayout.VERTICAL
				for (index in 0 until 4) addView(row(index), LinearLayout.LayoutParams(720, 120))
			}
		}
	}

	/** The web picker's page: install, pick with the given id, release, uninstall, as the page's script would. */
	private fun pickFromPage(root: ViewGroup, args: List<String>) {
		val picker = uts.sdk.modules.jsySupportFilePicker.SupportWebPicker::class.java
		// first() throws when no page has the picker address; run() adds that page whenever a
		// SupportWebPicker call is listed.
		val view = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<PageWebView>().first { it.url?.contains("picker.example") == true }
		val options = args.firstOrNull() ?: "{\"id\":\"examplepick1\",\"multiple\":true}"
		val script = args.getOrNull(1) ?: "function(token){window.__jsySupportPickerToken=token}"
		// The registration string returned here is what uninstall takes at the end.
		val registration = picker.getMethod("install", Activity::class.java, String::class.java).invoke(null, page, script) as String
		println("[host] install returned $registration")
		// Settling between steps lets any page script from the previous step run, so view.token()
		// is current before the next step reads it.
		settle()
		println("[host] pick returned " + picker.getMethod("pick", String::class.java, String::class.java).invoke(null, view.token(), options))
		settle()
		picker.getMethod("release", String::class.java, String::class.java).invoke(null, view.token(), options)
		settle()
		picker.getMethod("uninstall", String::class.java).invoke(null, registration)
	}

	/** ImageUtil's static helpers: a Bitmap argument is an image file, a byte[] one a file's bytes, an Activity the page. */
	private fun imageUtil(member: String, args: List<String>) {
		// Takes the first method that reflection lists with this name.
		val method = com.ixlevan.project.screenshot.utils.ImageUtil::class.java.methods.first { it.name == member }
		val queue = ArrayList(args)
		// An Activity parameter takes the page and uses no ARG; every other parameter uses one
		// ARG, and removeFirst throws when none is left.
		val values = method.parameterTypes.map { type ->
			when (type) {
				Activity::class.java -> page
				Bitmap::class.java -> BitmapFactory.decodeFile(queue.removeFirst())
				ByteArray::class.java -> File(queue.removeFirst()).readBytes()
				Int::class.java -> queue.removeFirst().toInt()
				else -> queue.removeFirst()
			}
		}
		val result = method.invoke(null, *values.toTypedArray())
		println("[host] $member returned " + when (result) {
			is Bitmap -> "Bitmap ${result.width}x${result.height} centre #%08x".format(result.getPixel(result.width / 2, result.height / 2))
			// For a void method, the image files named in the ARGs are described, since such
			// methods leave their result in files.
			null -> if (method.returnType == Void.TYPE) "nothing".also { describe(args.joinToString(",")) } else "null"
			else -> shorten(result.toString())
		})
	}

	/** An ARG as JSON; an empty ARG, or one that is not JSON, is plain text. */
	private fun parse(text: String?): Any? =
		if (text.isNullOrEmpty()) text else try { com.alibaba.fastjson2.JSON.parse(text) } catch (e: Exception) { text }

	/**
	 * The first ARG parsed as a JSON object; with no ARG, an empty object.
	 */
	private fun options(args: List<String>): JSONObject = args.firstOrNull()?.let { JSONObject.parseObject(it) } ?: JSONObject()

	/** A JSON value as the parameter's type; option objects get every callback field as a printing callback. */
	private fun convert(value: Any?, type: KType, name: String): Any? {
		val kind = type.jvmErasure
		return when {
			kind == UTSCallback::class -> callbackPrinter(name)
			value == null -> null
			kind == String::class -> value.toString()
			// Decimals that parse as BigDecimal become Double, while other numbers are passed on
			// as they are.
			kind == Number::class -> if (value is java.math.BigDecimal) value.toDouble() else value
			// The value must be a List; its items are copied into a new UTSArray.
			kind.isSubclassOf(UTSArray::class) -> UTSArray<Any?>().apply { addAll(value as List<*>) }
			// Made with its no-argument constructor; each mutable property takes the JSON field of
			// the same name, converted recursively. Absent fields keep their defaults, except
			// callback properties, which always get a printer; for example, {} gives
			// ChooseFileOptionsJSONObject three printing callbacks.
			kind.isSubclassOf(UTSJSONObject::class) -> kind.createInstance().also { options ->
				for (property in kind.memberProperties.filterIsInstance<KMutableProperty1<Any, Any?>>()) {
					val field = (value as kotlin.collections.Map<*, *>)[property.name]
					if (field != null || property.returnType.jvmErasure == UTSCallback::class) property.set(options, convert(field, property.returnType, property.name))
				}
			}
			else -> value
		}
	}

	/**
	 * Prints each call with every argument as JSON and returns null.
	 */
	private fun callbackPrinter(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			report(name, args.joinToString(", ") { io.dcloud.uts.JSON.stringify(it) ?: "null" })
			return null
		}
	}

	private fun printer(name: String) = object : UniJSCallback {
		override fun invoke(data: Any?) = report(name, io.dcloud.uts.JSON.stringify(data) ?: "null")
		// Keep-alive calls print in the same way, so repeated progress callbacks all show.
		override fun invokeAndKeepAlive(data: Any?) = invoke(data)
	}

	/** Prints a callback, and what each image file that it names holds, since the app's files go with the run. */
	private fun report(name: String, values: String) {
		println("[callback] $name(" + shorten(values) + ")")
		describe(values)
	}

	private fun describe(values: String) {
		for (path in Regex("(/|file://)[^\"\\\\,]+").findAll(values).map { it.value.removePrefix("file://") }.filter { File(it).isFile }) {
			val image = BitmapFactory.decodeFile(path) ?: continue
			// x and y of 0, 1 and 2 give the near edge, the middle and the far edge; for example,
			// a width of 101 gives columns 0, 50 and 100.
			val pixel = { x: Int, y: Int -> "#%08x".format(image.getPixel(x * (image.width - 1) / 2, y * (image.height - 1) / 2)) }
			println("[host] $path: ${image.width}x${image.height} image, corner ${pixel(0, 0)}, centre ${pixel(1, 1)}, far corner ${pixel(2, 2)}")
		}
	}

	/** Long values such as Base64 images are cut for the terminal. */
	private fun shorten(text: String) = if (text.length <= 400) text else text.take(400) + "… (${text.length} chars)"

	private fun layOut(view: View) {
		// The width is exactly 720, and the height is unspecified, so the children's full height
		// decides it.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
		view.layout(0, 0, 720, view.measuredHeight)
	}

	/** Runs the page until the work has finished: the main looper follows real time and the host answers what the user would. */
	private fun settle() {
		val looper = shadowOf(Looper.getMainLooper())
		val end = System.currentTimeMillis() + timeout
		var quiet = 0
		while (System.currentTimeMillis() < end) {
			// Each round advances the looper by 50 ms, answers pending requests, then sleeps 50 ms
			// in real time.
			looper.idleFor(Duration.ofMillis(50))
			val acted = answer()
			// Ten quiet rounds in a row, about 1 s, end the wait; an answer, queued looper work,
			// pending UTS tasks or busy project threads reset the count.
			if (acted || !looper.isIdle || UTSAndroid.pendingTasks() > 0 || working()) quiet = 0 else quiet++
			if (quiet >= 10) return
			Thread.sleep(50)
		}
		println("[host] time limit reached")
	}

	/** Whether another thread is running the project's code (its own executors and threads). */
	private fun working() = Thread.getAllStackTraces().any { (thread, stack) ->
		thread !== Thread.currentThread() && stack.any { frame -> projectCode.any { frame.className.startsWith(it) } }
	}

	/**
	 * These are package prefixes; io.dcloud. also matches the UTS runtime's own threads.
	 */
	private val projectCode = listOf("uts.", "vip.", "com.kj.", "com.brinetix.", "com.ixlevan.", "ralrenor.", "com.google.mlkit.", "io.dcloud.")

	/** Plays the user and the system: permission requests, started activities and system pickers. */
	private fun answer(): Boolean {
		var acted = false
		// Finished activities are dropped first, so no requests are read from them.
		activities.removeAll { it.isFinishing || it.isDestroyed }
		// The loop walks a copy, because the permission callback may start or finish activities.
		for (activity in ArrayList(activities)) {
			val shadow = shadowOf(activity)
			shadow.lastRequestedPermission?.takeIf { handledPermissions[activity] !== it }?.let { request ->
				handledPermissions[activity] = request
				val permissions = request.requestedPermissions
				// The grant or denial is recorded in the app before the callback, so permission
				// checks made inside it see the answer.
				if (deny) shadowOf(app).denyPermissions(*permissions) else shadowOf(app).grantPermissions(*permissions)
				println("[host] permission request ${permissions.joinToString()}: " + if (deny) "denied" else "granted")
				activity.onRequestPermissionsResult(request.requestCode, permissions,
					IntArray(permissions.size) { if (deny) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })
				acted = true
			}
		}
		val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
		// As a user would, the host waits while the title still says the list is loading (ends in "…").
		if (dialog != null && dialog.isShowing && dialog !== handledDialog && Looper.getMainLooper().queue.isIdle && !working() &&
			shadowOf(dialog).title?.endsWith("…") != true) {
			// A list dialog of the app's own: the user ticks every listed item and confirms.
			handledDialog = dialog
			// A depth-first search that returns the first ListView under the view.
			fun find(view: View): android.widget.ListView? = view as? android.widget.ListView
				?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
			find(dialog.window!!.decorView)?.let { list ->
				println("[host] dialog lists " + (0 until list.adapter.count).map { list.adapter.getItem(it) })
				// Each item is clicked once, which ticks every item of a multi-choice list.
				for (index in 0 until list.adapter.count) list.performItemClick(null, index, index.toLong())
			}
			// Any positive button is pressed, and the dialog counts as answered even without a
			// list.
			dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.performClick()
			return true
		}
		// Only the newest activity's started intents are read, one per pass.
		val requester = activities.lastOrNull() ?: return acted
		val shadow = shadowOf(requester)
		val forResult = shadow.peekNextStartedActivityForResult()
		val started = shadow.nextStartedActivity ?: return acted
		// The for-result entry is consumed too when it is the same intent, so both queues stay in
		// step.
		if (forResult != null && forResult.intent === started) shadow.nextStartedActivityForResult
		// The system's permission dialog is answered above, from the permission request itself.
		if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return acted
		val component = started.component
		// Activities of the app itself are built and tracked, so their own permission requests and
		// starts are answered on later passes.
		if (component != null && component.packageName == app.packageName) {
			println("[host] start ${component.shortClassName}")
			@Suppress("UNCHECKED_CAST")
			activities.add(Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, started).setup().get())
		} else if (started.action == SystemParts.DELETE_REQUEST) {
			// consent deletes only when the user approves, and returns the result code the
			// requester gets.
			val resultCode = SystemParts.consent(app, started, !deny)
			println("[host] delete request: " + if (resultCode == Activity.RESULT_OK) "approved" else "refused")
			shadow.receiveResult(started, resultCode, null)
		} else {
			val reply = systemPicker(started)
			println("[host] ${started.action}: " + (reply?.let { it.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: it.data } ?: "cancelled"))
			// A null reply is delivered as a cancel.
			shadow.receiveResult(started, if (reply == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, reply)
		}
		return true
	}

	/** The system pickers' answer: the --pick paths as documents of the documents provider, or none (cancel). */
	private fun systemPicker(request: Intent): Intent? {
		// Without --pick, every picker request is cancelled.
		if (picks.isEmpty()) return null
		val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
		if (request.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
			// A folder request gets the first pick as the tree's document id.
			return Intent().setData(DocumentsContract.buildTreeDocumentUri(SystemParts.DOCUMENTS, picks[0])).addFlags(flags)
		}
		// The absolute paths themselves serve as document ids.
		val uris = picks.map { DocumentsContract.buildDocumentUri(SystemParts.DOCUMENTS, it) }
		// Several files are returned when EXTRA_ALLOW_MULTIPLE is set, or when the photo picker
		// allows more than one.
		val multiple = request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ||
			(request.action == MediaStore.ACTION_PICK_IMAGES && request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1) > 1)
		val reply = Intent().setData(uris[0]).addFlags(flags)
		if (multiple) {
			// The clip holds every URI, while the data holds only the first.
			reply.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
		}
		return reply
	}
}
