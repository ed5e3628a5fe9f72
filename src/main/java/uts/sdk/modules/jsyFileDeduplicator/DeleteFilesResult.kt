/*
 * Result of deleting several files: a status code, a message, and the URIs deleted and not
 * deleted.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DeleteFilesResult(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var msg: String,
    @JsonNotNull
    open var deletedUris: UTSArray<String>,
    @JsonNotNull
    open var failedUris: UTSArray<String>
) : UTSObject()
