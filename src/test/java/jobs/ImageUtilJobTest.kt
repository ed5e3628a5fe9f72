// Job U1: the ImageUtil helpers over bitmaps, Base64, files and the activity window.
package jobs

import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import com.ixlevan.project.screenshot.utils.ImageUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ImageUtilJobTest : JobHost() {
	@Test
	fun imageHelpers() {
		val source = ImageUtil.getBitmap(png("util/in.png", 12, 7) { it.drawColor(Color.MAGENTA) }.path)
		assertEquals(12, source.width)
		val copy = ImageUtil.base64ToBitmap(ImageUtil.bitmapToBase64(source))
		assertEquals(7, copy.height)
		assertEquals(Color.MAGENTA, copy.getPixel(5, 3))

		// nv21ToBitmap is left out: Robolectric 4.18.1 has no YuvImage.compressToJpeg (it gives false
		// and no bytes), so the helper returns null here whatever it does on a device.

		val saved = file("util/out/shot.png")
		saved.parentFile!!.delete() // saveFile makes the folder
		ImageUtil.saveFile(copy, saved.path)
		assertEquals(Color.MAGENTA, decode(saved.path).getPixel(0, 0))

		activity.setContentView(View(activity).apply { setBackgroundColor(Color.CYAN) })
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
		val screen = ImageUtil.takeScreenShot(activity)
		val frameRect = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
		@Suppress("DEPRECATION")
		val display = activity.windowManager.defaultDisplay
		assertEquals(display.width, screen.width)
		@Suppress("DEPRECATION")
		assertEquals(display.height - frameRect.top, screen.height)
		assertEquals(Color.CYAN, screen.getPixel(screen.width / 2, screen.height / 2))
	}
}
