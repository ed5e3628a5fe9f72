/*
 * Exposes a local image inpainting engine to the app through availability and cancel calls,
 * model-state reads, chunked model writes with a size and hash commit, and a generate call with
 * progress and result callbacks. Each function forwards to InpaintNative or InpaintStore with the
 * application context and narrows Number arguments to Long or Int. The ByJs variants turn
 * UTSCallback and InpaintOptionsJSONObject into the lambdas and InpaintOptions that the plain
 * functions take.
 */
package uts.sdk.modules.imgcompressInpaint

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import java.io.IOException

import org.json.JSONException

import vip.milkidc.imgcompress.inpaint.InpaintNative
import vip.milkidc.imgcompress.inpaint.InpaintStore

fun isInpaintAvailable(): Boolean {
    return InpaintNative.available()
}

@Throws(IOException::class, JSONException::class)
fun getInpaintModelState(): String {
    // The !! requires UTSAndroid.appContext to be set; if it is null, a NullPointerException is
    // thrown before the store is called.
    return InpaintStore.state(UTSAndroid.appContext!!)
}

fun appendInpaintModelChunk(name: String, offset: Number, data: String): Boolean {
    return InpaintStore.append(UTSAndroid.appContext!!, name, offset.toLong(), data)
}

fun commitInpaintModel(name: String, size: Number, sha: String, complete: (ok: Boolean) -> Unit) {
    InpaintNative.commit(UTSAndroid.appContext!!, name, size.toLong(), sha, complete)
}

fun cancelInpaint() {
    InpaintNative.cancel()
}

fun generateInpaint(options: InpaintOptions) {
    InpaintNative.generate(
        UTSAndroid.appContext!!,
        options.inputPath,
        options.maskPath,
        options.outputPath,
        options.prompt,
        options.seed.toLong(),
        options.steps.toInt(),
        { progress: Number -> options.progress?.invoke(progress) },
        { outputPath, errorMessage ->
            if (outputPath != null) {
                // Reports the path the engine returned rather than options.outputPath, and a null
                // path counts as failure.
                options.success?.invoke(outputPath)
            } else {
                // When the engine gives no error message, fail receives this fixed text instead.
                options.fail?.invoke(errorMessage ?: "本地重绘未完成，请重试")
            }
        }
    )
}

fun isInpaintAvailableByJs(): Boolean = isInpaintAvailable()

@Throws(IOException::class, JSONException::class)
fun getInpaintModelStateByJs(): String = getInpaintModelState()

fun appendInpaintModelChunkByJs(name: String, offset: Number, data: String): Boolean {
    return appendInpaintModelChunk(name, offset, data)
}

@Suppress("UNCHECKED_CAST")
fun commitInpaintModelByJs(name: String, size: Number, sha: String, complete: UTSCallback) {
    // Reuse the wrapper cached on the callback so the same JS function maps to one Kotlin function
    if (complete.fnJS == null) {
        complete.fnJS = { ok: Boolean -> complete.invoke(ok) }
    }
    commitInpaintModel(name, size, sha, complete.fnJS as (ok: Boolean) -> Unit)
}

fun cancelInpaintByJs() {
    cancelInpaint()
}

fun generateInpaintByJs(options: InpaintOptionsJSONObject) {
    generateInpaint(InpaintOptions(
        inputPath = options.inputPath,
        maskPath = options.maskPath,
        outputPath = options.outputPath,
        prompt = options.prompt,
        seed = options.seed,
        steps = options.steps,
        progress = { progress: Number -> options.progress?.invoke(progress) },
        success = { outputPath: String -> options.success?.invoke(outputPath) },
        fail = { errorMessage: String -> options.fail?.invoke(errorMessage) }
    ))
}
