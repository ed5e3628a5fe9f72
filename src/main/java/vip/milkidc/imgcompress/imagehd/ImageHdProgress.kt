package vip.milkidc.imgcompress.imagehd

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class ImageHdProgress(
    private val stopped: AtomicBoolean,
    private val callback: (Int) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    val isCancelled: Boolean get() = stopped.get()

    fun report(percent: Int) {
        main.post { if (!stopped.get()) callback(percent) }
    }
}
