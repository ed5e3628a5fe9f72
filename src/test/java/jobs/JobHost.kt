// Shared setup of the *JobTest classes: a Robolectric page activity as the UTS host, a device with
// room for the image jobs, callbacks that record what comes back, and bitmaps made on the spot.
package jobs

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until done() holds (within timeoutMillis), for work posted from other threads. */
fun waitFor(timeoutMillis: Long = 120_000, done: () -> Boolean) {
	val end = System.currentTimeMillis() + timeoutMillis
	while (!done() && System.currentTimeMillis() < end) {
		shadowOf(Looper.getMainLooper()).idle()
		Thread.sleep(10)
	}
	assertTrue("timed out", done())
}

@RunWith(RobolectricTestRunner::class)
abstract class JobHost {
	lateinit var activity: Activity

	@Before
	fun host() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.hostActivity = activity
		UTSAndroid.hostContext = activity.applicationContext
		val manager = activity.applicationContext.getSystemService(ActivityManager::class.java)
		shadowOf(manager).setMemoryClass(512)
		shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 8L shl 30; totalMem = 12L shl 30 })
	}

	/** A JavaScript function: keeps each call's arguments. */
	class Calls : UTSCallback() {
		val args = CopyOnWriteArrayList<List<Any?>>()
		override fun invoke(vararg args: Any?): Any? = null.also { this.args.add(args.toList()) }
		val first get() = args.firstOrNull()?.firstOrNull()
	}

	/** A uni-app JS callback: keeps each result. */
	class Results : UniJSCallback {
		val data = CopyOnWriteArrayList<Any?>()
		override fun invoke(data: Any?) { this.data.add(data) }
		override fun invokeAndKeepAlive(data: Any?) { this.data.add(data) }
	}

	fun file(name: String) = File(activity.filesDir, name).apply { parentFile!!.mkdirs() }

	fun png(name: String, width: Int, height: Int, draw: (Canvas) -> Unit): File {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		draw(Canvas(bitmap))
		return file(name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
	}

	fun decode(path: String): Bitmap = BitmapFactory.decodeFile(path.removePrefix("file://"))!!
}
