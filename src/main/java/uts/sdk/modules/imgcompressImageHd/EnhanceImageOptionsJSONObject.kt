package uts.sdk.modules.imgcompressImageHd

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 图片超分参数。
 */
open class EnhanceImageOptionsJSONObject : UTSJSONObject() {
	/**
	 * 原图绝对路径。
	 */
	lateinit var inputPath: String
/**
   * 模型id。
   */
	lateinit var model: String
/**
   * 放大倍数。
   */
	lateinit var scale: Number
/**
   * 输出格式。
   */
	lateinit var format: String
/**
   * 处理进度回调。
   */
	var progress: UTSCallback? = null
/**
   * 成功回调，返回结果文件路径。
   */
	var success: UTSCallback? = null
/**
   * 失败回调，返回错误信息。
   */
	var fail: UTSCallback? = null
}
