/*
 * Finds a video appended to the end of a JPEG or HEIF image. read checks the size and magic bytes,
 * then gathers metadata text: the APP1 segments for JPEG, or the first 4 MiB otherwise. It takes
 * trailer sizes from MotionPhoto Length attributes and MicroVideoOffset values, and accepts the
 * first one that points at a plausible ISO media box. readAt does every positioned read.
 */
package vip.jinshengyuan.imgcompress.livephoto

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets

internal object MotionPhotoProbe {
  /**
   * Caps both the scanned metadata bytes and how far the JPEG segment walk goes.
   */
  private const val MAX_HEADER = 4 * 1024 * 1024
  /**
   * Group 1 catches the attribute form ="N" and group 2 the element form >N<, each with an
   * optional namespace prefix.
   */
  private val microVideoOffset = Regex(
    """(?:[A-Za-z_][\w.-]*:)?MicroVideoOffset\s*(?:=\s*["'](\d+)["']|>\s*(\d+)\s*<)"""
  )
  private val motionItem = Regex(
    """<[^>]+(?:[A-Za-z_][\w.-]*:)?Semantic\s*=\s*["']MotionPhoto["'][^>]*>"""
  )
  private val itemLength = Regex(
    """(?:[A-Za-z_][\w.-]*:)?Length\s*=\s*["'](\d+)["']"""
  )

  fun read(channel: FileChannel): MotionPhotoPayload? {
    val total = channel.size()
    if (total < 24 || total > 512L * 1024 * 1024) return null

    val head = readAt(channel, 0, 16)
    // FF D8 is the JPEG start-of-image marker. For HEIF, "ftyp" sits at bytes 4..7 with the brand
    // at 8..11.
    val jpeg = head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte()
    val heif = String(head, 4, 4, StandardCharsets.US_ASCII) == "ftyp" &&
      String(head, 8, 4, StandardCharsets.US_ASCII) in setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1")
    if (!jpeg && !heif) return null

    val metadata = if (jpeg) jpegMetadata(channel, total)
      else readAt(channel, 0, minOf(total, MAX_HEADER.toLong()).toInt())
    // ISO-8859-1 maps every byte to exactly one char, so binary data decodes without errors.
    val text = String(metadata, StandardCharsets.ISO_8859_1)
    // The set keeps insertion order, so Length candidates are tried before offset candidates, and
    // duplicates collapse.
    val candidates = buildSet {
      motionItem.findAll(text).forEach { item ->
        itemLength.find(item.value)?.groupValues?.get(1)?.toLongOrNull()?.let { add(it) }
      }
      microVideoOffset.findAll(text).forEach { match ->
        (match.groupValues[1].ifEmpty { match.groupValues[2] }).toLongOrNull()?.let { add(it) }
      }
    }

    for (videoLength in candidates.distinct()) {
      // Candidates count back from the end of the file. For example, with a total of 5,000,000 and
      // a candidate of 1,200,000, the box header is read at byte 3,800,000.
      val videoStart = total - videoLength
      if (videoLength < 12 || videoStart < 2) continue
      val box = readAt(channel, videoStart, 12)
      val name = String(box, 4, 4, StandardCharsets.US_ASCII)
      // Box size is the big-endian value of the first four bytes
      val size = box.take(4).fold(0L) { value, byte -> (value shl 8) or byte.toLong().and(0xFF) }
      // A size of 1 means a 64-bit size follows, which is accepted as is. Any other size must be
      // between 8 and videoLength.
      if (name !in setOf("ftyp", "moov", "wide") || size != 1L && (size < 8 || size > videoLength)) {
        continue
      }
      // For HEIF, if "mpvd" fills the 4 bytes just before that position, 8 bytes are subtracted.
      val imageLength = if (heif && videoStart >= 8 &&
        String(readAt(channel, videoStart - 4, 4), StandardCharsets.US_ASCII) == "mpvd"
      ) videoStart - 8 else videoStart
      if (imageLength < 16) continue
      return MotionPhotoPayload(
        imageLength,
        videoStart,
        videoLength,
        if (text.contains("video/quicktime")) "mov" else "mp4"
      )
    }
    return null
  }

  private fun jpegMetadata(channel: FileChannel, total: Long): ByteArray {
    val result = ByteArrayOutputStream()
    // Starts after the 2-byte start-of-image marker.
    var offset = 2L
    while (offset + 4 <= total && offset < MAX_HEADER) {
      val marker = readAt(channel, offset, 2)
      if (marker[0] != 0xFF.toByte()) break
      val code = marker[1].toInt().and(0xFF)
      // A 0xFF fill byte is skipped one byte at a time.
      if (code == 0xFF) { offset++; continue }
      // End-of-image or start-of-scan ends the metadata.
      if (code == 0xD9 || code == 0xDA) break
      // These markers stand alone and have no length field.
      if (code == 0x01 || code in 0xD0..0xD8) { offset += 2; continue }
      // The big-endian length counts its own two bytes, so the segment spans length + 2 bytes from
      // the marker.
      val length = ByteBuffer.wrap(readAt(channel, offset + 2, 2)).short.toInt().and(0xFFFF)
      if (length < 2 || offset + length + 2L > total) break
      if (code == 0xE1) {
        if (result.size() + length - 2 > MAX_HEADER) break
        result.write(readAt(channel, offset + 4, length - 2))
        // A newline separates the payloads of consecutive segments.
        result.write('\n'.code)
      }
      offset += length + 2L
    }
    return result.toByteArray()
  }

  private fun readAt(channel: FileChannel, position: Long, length: Int): ByteArray {
    val buffer = ByteBuffer.allocate(length)
    var current = position
    while (buffer.hasRemaining()) {
      val count = channel.read(buffer, current)
      // check throws when a read returns -1 at end of file or returns 0, so a short file aborts
      // the probe.
      check(count > 0)
      current += count
    }
    return buffer.array()
  }
}
