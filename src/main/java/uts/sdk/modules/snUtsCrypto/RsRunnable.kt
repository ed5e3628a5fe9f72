package uts.sdk.modules.snUtsCrypto

/**
 * Holds a result string and a callback, and invokes that callback with the result when run.
 */
open class RsRunnable(rs: String,cb: (rs:String) -> Unit) : Runnable {
    override fun run() {
        callBack(rs)
    }
    var rs: String
    var callBack: (rs:String) -> Unit
    init {
        this.rs = rs
        this.callBack = cb
    }
}
