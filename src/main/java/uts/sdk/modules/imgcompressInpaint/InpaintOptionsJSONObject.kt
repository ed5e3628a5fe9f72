/*
 * Receives the same fields from JS as a JSON object, which generateInpaintByJs copies into
 * InpaintOptions. Reading a lateinit field that was never set throws.
 */
package uts.sdk.modules.imgcompressInpaint

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InpaintOptionsJSONObject() : UTSJSONObject() {
    open lateinit var inputPath: String
    open lateinit var maskPath: String
    open lateinit var outputPath: String
    open lateinit var prompt: String
    open lateinit var seed: Number
    open lateinit var steps: Number
    open var progress: UTSCallback? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
}
