/*
 * Stores one fixed model file that arrives as Base64 chunks written in order to a `.part` file,
 * then verifies it and moves it into place. `append` grows the partial file, `commit` hashes it
 * and renames it, and `state` reports progress and readiness as JSON. All three are synchronized
 * on the object, so a commit never hashes a file that is still being written. Readiness depends on
 * a `.ready` marker that records the hash, size and modification time; if the file changes
 * afterwards, the marker no longer matches.
 */
package vip.milkidc.imgcompress.inpaint

import android.content.Context
import android.os.StatFs
import android.system.Os
import android.util.Base64

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * 模型文件分块写入 `.part`，SHA-256 校验通过后改名为正式文件，并写入 `.ready` 标记
 * （sha:大小:修改时间）。
 */
object InpaintStore {
    private const val name = "sd15-inpaint-q4.gguf"
    fun directory(context: Context) =
        File(context.filesDir, "estate-inpaint/sd15-inpaint-q4-v1").also { it.mkdirs() }
    fun model(context: Context) = File(directory(context), name)
    @JvmStatic @Synchronized
    fun state(context: Context): String {
        val file = model(context)
        val marker = File(file.path + ".ready")
        // The marker is read as exactly three colon-separated fields: hash, length and
        // last-modified time.
        val meta = if (marker.isFile) marker.readText().split(':') else emptyList()
        // The hash is reported only if the marker's length and time still match the file on disk;
        // otherwise `sha256` is empty.
        val ready = file.isFile && meta.size == 3 &&
            meta[1] == file.length().toString() && meta[2] == file.lastModified().toString()
        // A missing `.part` file reports a length of 0, so a fresh download starts at offset 0.
        return JSONObject().put("files", JSONArray().put(JSONObject().put("name", name)
            .put("bytes", file.length()).put("sha256", if (ready) meta[0] else "")
            .put("partialBytes", File(file.path + ".part").length())))
            .put("availableBytes", StatFs(directory(context).path).availableBytes).toString()
    }
    @JvmStatic @Synchronized
    fun append(context: Context, filename: String, offset: Long, encoded: String) = try {
        require(filename == name && offset in 0..2_000_000_000L)
        val part = File(model(context).path + ".part")
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        // The offset must equal the current `.part` length, so chunks have to arrive in order. For
        // example, after a first chunk of 1,048,576 bytes at offset 0, the next chunk must use
        // offset 1,048,576. A repeated or skipped chunk is rejected.
        require(bytes.isNotEmpty() && bytes.size <= 1_048_576 && part.length() == offset)
        // The sync forces the chunk to disk before the method returns true.
        RandomAccessFile(part, "rw").use { output -> output.seek(offset); output.write(bytes); output.fd.sync() }
        true
    } catch (_: Exception) { false }
    @JvmStatic @Synchronized
    fun commit(context: Context, filename: String, size: Long, sha: String) = try {
        require(filename == name && size in 1..2_000_000_000L && sha.matches(Regex("[a-f0-9]{64}")))
        val target = model(context)
        val part = File(target.path + ".part")
        require(part.isFile && part.length() == size)
        val digest = MessageDigest.getInstance("SHA-256")
        part.inputStream().use { input -> val buffer = ByteArray(256 * 1024); var read = input.read(buffer)
            while (read > 0) { digest.update(buffer, 0, read); read = input.read(buffer) } }
        // Each byte is masked to an unsigned value before formatting, so a byte of -1 becomes "ff"
        // and the result matches the required lowercase 64-character form.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (actual != sha) {
            // After a mismatch the partial file is removed, so the next upload has to start again
            // at offset 0.
            part.delete()
            false
        } else {
            Os.rename(part.path, target.path)
            val tmp = File(target.path + ".ready.tmp")
            // The marker stores the modification time of the renamed target, which is the value
            // `state` later compares against.
            tmp.writeText("$sha:$size:${target.lastModified()}")
            // Writing to a temporary file and then renaming it means `state` never reads a
            // half-written marker.
            Os.rename(tmp.path, target.path + ".ready")
            true
        }
    } catch (_: Exception) { false }
}
