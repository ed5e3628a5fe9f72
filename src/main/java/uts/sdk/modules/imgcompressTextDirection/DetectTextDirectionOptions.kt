/*
 * Typed options for text-direction detection: a required input path, a success callback given the
 * result path, and a fail callback given a message.
 */
package uts.sdk.modules.imgcompressTextDirection

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DetectTextDirectionOptions(
    @JsonNotNull
    open var inputPath: String,
    open var success: ((resultPath: String) -> Unit)? = null,
    open var fail: ((errorMessage: String) -> Unit)? = null
) : UTSObject()
