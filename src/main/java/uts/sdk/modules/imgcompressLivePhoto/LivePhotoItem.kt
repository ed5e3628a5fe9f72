package uts.sdk.modules.imgcompressLivePhoto

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 动态照片对：静态图路径与可选的配对视频路径
 */
open class LivePhotoItem (
	@JsonNotNull
	var name: String,
	@JsonNotNull
	var image: String,
	var video: String? = null
) : UTSObject()
