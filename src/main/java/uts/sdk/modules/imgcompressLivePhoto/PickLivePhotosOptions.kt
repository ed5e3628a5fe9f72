package uts.sdk.modules.imgcompressLivePhoto

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 选择动态照片参数
 */
open class PickLivePhotosOptions (
	/**
	 * 仅选择动态照片
	 */
	var onlyLivePhotos: Boolean? = null,
	/**
	 * 允许选择的最大数量，默认 1000
	 */
	var selectionLimit: Number? = null,
	/**
	 * 成功回调，返回 {name, image, video} 列表
	 */
	var success: ((paths: UTSArray<LivePhotoItem>) -> Unit)? = null,
	/**
	 * 失败回调
	 */
	var fail: ((err: String) -> Unit)? = null
) : UTSObject()
