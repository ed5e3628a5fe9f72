// Stand-in for the device's video decoder behind android.media.MediaMetadataRetriever, which
// Robolectric lacks (its own shadow knows only what a test registers). The video is read through the
// context's content resolver and handed to JCodec, which reads MP4 and decodes H.264. Only the members
// that the project calls. Named in robolectric.properties, so the tests and the example host both run with it.
package robolectric

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.scale.AWTUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer

@Implements(MediaMetadataRetriever::class)
class ShadowVideoRetriever {
	private var grab: FrameGrab? = null

	/** Opens the video; a uri that cannot be read, or bytes that hold no video track, are refused as on a device. */
	@Implementation
	fun setDataSource(context: Context, uri: Uri) {
		val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
			?: throw IllegalArgumentException("cannot open $uri")
		grab = try {
			FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(bytes)))
		} catch (e: Exception) {
			throw RuntimeException("setDataSource failed: " + e.message, e)
		}
	}

	/** The duration in milliseconds and the frame's width and height; null for any other key or no video. */
	@Implementation
	fun extractMetadata(keyCode: Int): String? {
		val meta = grab?.videoTrack?.meta ?: return null
		val size = meta.videoCodecMeta?.size
		return when (keyCode) {
			MediaMetadataRetriever.METADATA_KEY_DURATION -> (meta.totalDuration * 1000).toLong().toString()
			MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> size?.width?.toString()
			MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> size?.height?.toString()
			else -> null
		}
	}

	/** The frame shown at timeUs (the first for a negative time); null where no frame can be read. */
	@Implementation
	fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = try {
		val image = AWTUtil.toBufferedImage(grab!!.seekToSecondPrecise(maxOf(timeUs, 0) / 1e6).nativeFrame)
		val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
		Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
	} catch (e: Exception) {
		null
	}

	@Implementation
	fun getFrameAtTime(): Bitmap? = getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

	@Implementation
	fun release() {
		grab = null
	}
}
