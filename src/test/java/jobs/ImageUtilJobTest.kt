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
		// A 12x7 magenta image, so the width and height checks tell the two sides apart.
		val source = ImageUtil.getBitmap(png("util/in.png", 12, 7) { it.drawColor(Color.MAGENTA) }.path)
		assertEquals(12, source.width)
		// Bitmap to Base64 and back must keep the size and the colour.
		val copy = ImageUtil.base64ToBitmap(ImageUtil.bitmapToBase64(source))
		assertEquals(7, copy.height)
		assertEquals(Color.MAGENTA, copy.getPixel(5, 3))

		// An NV21 frame of one colour (Y 150, V 180, U 90) comes back as that colour, JPEG aside.
		val frame = ByteArray(16 * 8 * 3 / 2) { (if (it < 16 * 8) 150 else if (it % 2 == 0) 180 else 90).toByte() }
		val yuv = ImageUtil.nv21ToBitmap(frame, 16, 8)
		assertEquals(listOf(16, 8), listOf(yuv.width, yuv.height))
		val pixel = yuv.getPixel(8, 4)
		for ((channel, expected) in listOf(Color.red(pixel) to 223, Color.green(pixel) to 126, Color.blue(pixel) to 83)) {
			assertEquals(expected.toFloat(), channel.toFloat(), 6f)
		}

		val saved = file("util/out/shot.png")
		saved.parentFile!!.delete() // saveFile makes the folder
		ImageUtil.saveFile(copy, saved.path)
		assertEquals(Color.MAGENTA, decode(saved.path).getPixel(0, 0))

		activity.setContentView(View(activity).apply { setBackgroundColor(Color.CYAN) })
		// Lets the new content view be measured and drawn before the window is captured.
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
