/*
 * Holds the inputs for generateInpaint. The paths, prompt, seed and step count are marked
 * non-null, and the progress, result-path and error callbacks are optional.
 */
package uts.sdk.modules.imgcompressInpaint

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InpaintOptions(
    @JsonNotNull open var inputPath: String,
    @JsonNotNull open var maskPath: String,
    @JsonNotNull open var outputPath: String,
    @JsonNotNull open var prompt: String,
    @JsonNotNull open var seed: Number,
    @JsonNotNull open var steps: Number,
    open var progress: ((progress: Number) -> Unit)? = null,
    open var success: ((outputPath: String) -> Unit)? = null,
    open var fail: ((errorMessage: String) -> Unit)? = null
) : UTSObject()
