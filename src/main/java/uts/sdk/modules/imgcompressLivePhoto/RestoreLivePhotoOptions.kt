package uts.sdk.modules.imgcompressLivePhoto

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 拼合动态照片参数
 */
open class RestoreLivePhotoOptions (
	@JsonNotNull
	var image: String,
	var video: String? = null,
	@JsonNotNull
	var origin: String,
	/**
	 * 封面时间点
	 */
	var coverTime: Number? = null,
	/**
	 * 显示“保存”按钮回调
	 */
	var showSaveButton: (() -> Unit)? = null,
	/**
	 * 隐藏“保存”按钮回调
	 */
	var hideSaveButton: (() -> Unit)? = null,
	var success: (() -> Unit)? = null,
	var fail: ((err: String) -> Unit)? = null
) : UTSObject()
