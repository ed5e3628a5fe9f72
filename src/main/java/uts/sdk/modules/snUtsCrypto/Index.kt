/*
 * Computes lowercase hex digests (MD5, SHA-1, SHA-256) of strings and files, and reads the app's
 * signing-certificate fingerprints. Each hash is handed to a callback instead of being returned.
 * String hashes and the MD5 file hash run on the caller's thread. SHA-1 and SHA-256 file hashes
 * are queued on an IO pool and report back on the UI thread. The ByJs functions forward to the
 * plain ones, wrapping the UTSCallback in a Kotlin lambda, and every file path goes through
 * getPath first.
 */
package uts.sdk.modules.snUtsCrypto

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.ThreadUtils
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File

fun getPath(path: String): String {
    if(path.startsWith("file://")){
        return path.substring(7)
    }else if(!path.startsWith("/storage")) {
        return UTSAndroid.getResourcePath(path)
    }else{
        return path
    }
}
fun getAppSignatureSHA1(): String {
    // Only the first entry of the signature list is returned; the SHA-256 and MD5 variants below
    // do the same.
    return AppUtils.getAppSignaturesSHA1()[0]
}
fun getAppSignatureSHA256(): String {
    return AppUtils.getAppSignaturesSHA256()[0]
}
fun getAppSignatureMD5(): String {
    return AppUtils.getAppSignaturesMD5()[0]
}
fun encryptMD5String(str: String,cb: (rs:String) -> Unit): Unit {
    cb(EncryptUtils.encryptMD5ToString(str).toLowerCase())
}
fun encryptSHA1ToString(str: String,cb: (rs:String) -> Unit): Unit {
    cb(EncryptUtils.encryptSHA1ToString(str).toLowerCase())
}
fun encryptSHA256ToString(str: String,cb: (rs:String) -> Unit): Unit {
    cb(EncryptUtils.encryptSHA256ToString(str).toLowerCase())
}
/**
 * Unlike the SHA-1 and SHA-256 file hashes, this one reads and hashes the file on the calling
 * thread before the callback runs.
 */
fun encryptMD5File(path: String,cb: (rs:String) -> Unit): Unit {
    cb(EncryptUtils.encryptMD5File2String(File(getPath(path))).toLowerCase())
}
fun encryptSHA1File(path: String,cb: (rs:String) -> Unit): Unit {
    ThreadUtils.executeByIo(SHA1FileRunnable(path,cb))
}
fun encryptSHA256File(path: String,cb: (rs:String) -> Unit): Unit {
    ThreadUtils.executeByIo(SHA256FileRunnable(path,cb))
}
fun changeFileMd5(path: String,cb: (rs:String) -> Unit): Unit {
    val filePath = getPath(path)
    // Append one byte to the file so that its MD5 changes
    FileIOUtils.writeFileFromBytesByStream(filePath,"a".toByteArray(),true,null)
    // The callback receives the MD5 taken after the append, and each call grows the file by one
    // more byte.
    cb(EncryptUtils.encryptMD5File2String(File(filePath)).toLowerCase())
}

fun getAppSignatureSHA1ByJs(): String {
    return getAppSignatureSHA1()
}

fun getAppSignatureSHA256ByJs(): String {
    return getAppSignatureSHA256()
}

fun getAppSignatureMD5ByJs(): String {
    return getAppSignatureMD5()
}

/**
 * The ByJs wrappers pass the single result string to cb.invoke, so the script side gets the same
 * value as the Kotlin lambda.
 */
fun encryptMD5StringByJs(str: String,cb: UTSCallback): Unit {
    encryptMD5String(str){
        cb.invoke(it)
    }
}
fun encryptSHA1ToStringByJs(str: String,cb: UTSCallback): Unit {
    encryptSHA1ToString(str){
        cb.invoke(it)
    }
}
fun encryptSHA256ToStringByJs(str: String,cb: UTSCallback): Unit {
    encryptSHA256ToString(str){
        cb.invoke(it)
    }
}
fun encryptMD5FileByJs(path: String,cb: UTSCallback): Unit {
    encryptMD5File(path){
        cb.invoke(it)
    }
}
fun encryptSHA1FileByJs(path: String,cb: UTSCallback): Unit {
    encryptSHA1File(path){
        cb.invoke(it)
    }
}
fun encryptSHA256FileByJs(path: String,cb: UTSCallback): Unit {
    encryptSHA256File(path){
        cb.invoke(it)
    }
}
fun changeFileMd5ByJs(path: String,cb: UTSCallback): Unit {
    changeFileMd5(path){
        cb.invoke(it)
    }
}
