/*
 * Describes one file for deduplication. URI, name, size, MIME type, display path and modification
 * time must be present, and the preview URI is optional.
 */
package uts.sdk.modules.jsyFileDeduplicator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DedupeFile(
    @JsonNotNull
    open var uri: String,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var mimeType: String,
    @JsonNotNull
    open var displayPath: String,
    @JsonNotNull
    open var modifiedAt: Number,
    open var previewUri: String? = null
) : UTSObject()
