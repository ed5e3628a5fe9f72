/*
 * Result of deleting one file: a status code, a message and the file URI.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeleteFileResult(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var msg: String,
    @JsonNotNull
    open var uri: String
) : UTSObject()
