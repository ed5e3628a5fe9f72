/*
 * Runs text-direction detection on an image through TextDirectionNative and reports through the
 * options' callbacks. The JS entry point wraps its UTSCallback fields in typed lambdas and
 * delegates to the typed function.
 */
package uts.sdk.modules.imgcompressTextDirection

import io.dcloud.uts.UTSAndroid

import vip.milkidc.imgcompress.textdirection.TextDirectionNative

fun detectTextDirection(options: DetectTextDirectionOptions) {
    // The !! throws NullPointerException when no app context exists, so neither callback runs.
    val context = UTSAndroid.getAppContext()!!
    TextDirectionNative.detect(context, options.inputPath) { resultPath, errorMessage ->
        if (resultPath != null) {
            options.success?.invoke(resultPath)
        } else {
            // A null error message is replaced by a fixed default text, so fail always receives a
            // string.
            options.fail?.invoke(errorMessage ?: "文字方向识别失败，请重试")
        }
    }
}

fun detectTextDirectionByJs(options: DetectTextDirectionOptionsJSONObject) {
    detectTextDirection(
        DetectTextDirectionOptions(
            inputPath = options.inputPath,
            success = { resultPath ->
                options.success?.invoke(resultPath)
            },
            fail = { errorMessage ->
                options.fail?.invoke(errorMessage)
            }
        )
    )
}
