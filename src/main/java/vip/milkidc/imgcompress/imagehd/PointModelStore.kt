package vip.milkidc.imgcompress.imagehd

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PointModelStore {
    private val names = listOf("magictouch.param", "magictouch.bin")

    @JvmStatic
    fun directory(context: Context): File =
        File(context.filesDir, "point-models/magictouch-512-fp16-v1").apply { mkdirs() }

    private fun file(context: Context, name: String): File {
        require(name in names)
        return File(directory(context), name)
    }

    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun state(context: Context): String {
        val files = JSONArray()
        names.forEach { name ->
            val target = file(context, name)
            // The ".ready" marker holds sha, size and modification time of the committed file.
            val marker = File(target.path + ".ready")
            val parts = if (marker.isFile) marker.readText().split(':') else emptyList()
            val ready = parts.size == 3 && parts[1] == target.length().toString() &&
                parts[2] == target.lastModified().toString()
            files.put(
                JSONObject()
                    .put("name", name)
                    .put("bytes", target.length())
                    .put("sha256", if (ready) parts[0] else "")
                    .put("partialBytes", File(target.path + ".part").length())
            )
        }
        return JSONObject().put("files", files).toString()
    }

    @JvmStatic
    fun append(context: Context, name: String, offset: Long, encoded: String): Boolean = try {
        val partial = File(file(context, name).path + ".part")
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        require(offset >= 0 && bytes.isNotEmpty() && bytes.size <= 1024 * 1024 && partial.length() == offset)
        RandomAccessFile(partial, "rw").use {
            it.seek(offset)
            it.write(bytes)
            it.fd.sync()
        }
        true
    } catch (_: Exception) {
        false
    }

    @JvmStatic
    fun commit(context: Context, name: String, size: Long, sha: String): Boolean = try {
        val target = file(context, name)
        val partial = File(target.path + ".part")
        require(size in 1..100_000_000 && sha.matches(Regex("[a-f0-9]{64}")) && partial.isFile && partial.length() == size)
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(partial).use { input ->
            val buffer = ByteArray(65536)
            var read = input.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        if (actual != sha) {
            partial.delete()
            return false
        }
        if (target.exists()) require(target.delete())
        require(partial.renameTo(target))
        File(target.path + ".ready").writeText("$sha:$size:${target.lastModified()}")
        true
    } catch (_: Exception) {
        false
    }
}
