/*
 * Holds the loosely typed options for a live-photo restore call: required origin and image
 * strings, optional video and cover time, and four optional callbacks.
 */
package uts.sdk.modules.imgcompressLivePhoto

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RestoreLivePhotoOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading origin or image before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var origin: String
    lateinit var image: String
    var video: String? = null
    var coverTime: Number? = null
    var hideSaveButton: UTSCallback? = null
    var fail: UTSCallback? = null
    var success: UTSCallback? = null
    var showSaveButton: UTSCallback? = null
}
