/*
 * Result of hashing one file: a status code, a message, the file URI and its fingerprint, all
 * required.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HashFileResult(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var msg: String,
    @JsonNotNull
    open var uri: String,
    @JsonNotNull
    open var fingerprint: String
) : UTSObject()
