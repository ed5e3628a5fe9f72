/*
 * Perceptual-hash result for one file: status code, message, URI, fingerprint, width, height and
 * duration are required. Size and preview URI may be null.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PerceptualHashResult(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var msg: String,
    @JsonNotNull
    open var uri: String,
    @JsonNotNull
    open var fingerprint: String,
    @JsonNotNull
    open var width: Number,
    @JsonNotNull
    open var height: Number,
    @JsonNotNull
    open var duration: Number,
    open var size: Number? = null,
    open var previewUri: String? = null
) : UTSObject()
