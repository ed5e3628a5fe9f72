/*
 * Hashes a file's contents with SHA-256 as a background IO task. On success, it posts the
 * lowercase hex digest to the UI thread through RsRunnable.
 */
package uts.sdk.modules.snUtsCrypto

import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.ThreadUtils
import io.dcloud.uts.toLowerCase
import java.io.File

open class SHA256FileRunnable(path: String,cb: (rs:String) -> Unit) :  ThreadUtils.SimpleTask<String>() {
    open override fun doInBackground(): String {
        // The whole file is read into one byte array before it is hashed.
        return EncryptUtils.encryptSHA256ToString(FileIOUtils.readFile2BytesByStream(File(getPath(path)))).toLowerCase()
    }

    override fun onSuccess(rs: String): Unit {
        ThreadUtils.runOnUiThread(RsRunnable(rs,callBack))
    }
    var path: String = ""
    var callBack: (rs:String) -> Unit
    init{
        this.path = path
        this.callBack = cb
    }
}
