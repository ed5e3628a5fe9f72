/*
 * Byte lengths, offset and file extension of an embedded video.
 */
package vip.jinshengyuan.imgcompress.livephoto

data class MotionPhotoPayload(
  val imageLength: Long,
  val videoStart: Long,
  val videoLength: Long,
  val videoExtension: String
)
