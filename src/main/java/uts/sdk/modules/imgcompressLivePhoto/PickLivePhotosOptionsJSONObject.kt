/*
 * Holds loosely typed pick options from uni-app, with callbacks as UTSCallback; pickLivePhotosByJs
 * converts them into PickLivePhotosOptions.
 */
package uts.sdk.modules.imgcompressLivePhoto

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * uni-app 可调用的 JSON 选项
 */
open class PickLivePhotosOptionsJSONObject : UTSJSONObject() {
	var onlyLivePhotos: Boolean? = null
	var selectionLimit: Number? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
