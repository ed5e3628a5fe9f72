// Stand-in for the device's YUV to JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which
// Robolectric lacks (it gives false and no bytes). The NV21 bytes inside the rectangle become RGB and
// the JDK's ImageIO writes the JPEG at the given quality. Only what ImageUtil.nv21ToBitmap calls; the
// constructor stays the framework's own. Named in robolectric.properties, so the tests and the example
// host both run with it.
package robolectric

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

@Implements(YuvImage::class)
class ShadowYuvImage {
	@RealObject
	private lateinit var image: YuvImage

	/** NV21: a full-size Y plane, then V and U interleaved for each 2x2 block (JFIF's YCbCr to RGB). */
	@Implementation
	fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
		if (image.yuvFormat != ImageFormat.NV21) return false
		val data = image.yuvData
		val width = image.width
		val rgb = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
		for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
			val luma = data[y * width + x].toInt() and 255
			val chroma = width * image.height + (y / 2) * width + (x / 2) * 2
			val v = (data[chroma].toInt() and 255) - 128
			val u = (data[chroma + 1].toInt() and 255) - 128
			val channel = { value: Double -> value.toInt().coerceIn(0, 255) }
			rgb.setRGB(x - rectangle.left, y - rectangle.top, channel(luma + 1.402 * v) shl 16 or
				(channel(luma - 0.344136 * u - 0.714136 * v) shl 8) or channel(luma + 1.772 * u))
		}
		val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
		val parameters = writer.defaultWriteParam.apply {
			compressionMode = ImageWriteParam.MODE_EXPLICIT
			compressionQuality = quality / 100f
		}
		ImageIO.createImageOutputStream(stream).use { output ->
			writer.output = output
			writer.write(null, IIOImage(rgb, null, null), parameters)
		}
		writer.dispose()
		return true
	}
}
