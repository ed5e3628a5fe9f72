/*
 * JSON-object counterpart of DetectTextDirectionOptions; detectTextDirectionByJs copies these
 * fields into the typed class.
 */
package uts.sdk.modules.imgcompressTextDirection

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DetectTextDirectionOptionsJSONObject : UTSJSONObject() {
    lateinit var inputPath: String
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
}
