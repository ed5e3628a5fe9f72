package uts.sdk.modules.imgcompressImageHd

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 点选抠图参数。
 */
open class SelectObjectOptionsJSONObject : UTSJSONObject() {
	/**
	 * 原图绝对路径。
	 */
	lateinit var inputPath: String
/**
   * 点选X坐标。
   */
	lateinit var x: Number
/**
   * 点选Y坐标。
   */
	lateinit var y: Number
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
