/*
 * Reports progress percentages on the main thread and drops any report whose callback would run
 * after the shared token is set.
 */
package vip.milkidc.imgcompress.inpaint

import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 在主线程上报进度；取消后不再回调。
 */
class InpaintProgress(
    private val token: AtomicBoolean,
    private val callback: (Int) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())

    val isCancelled: Boolean
        get() = token.get()

    fun report(percent: Int) {
        main.post {
            // The token is checked when the posted task runs, not when it is posted.
            if (!token.get()) callback(percent)
        }
    }
}
