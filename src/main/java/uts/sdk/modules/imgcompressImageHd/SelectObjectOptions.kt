/*
 * Holds the parameters for a point selection. The source path and the point's x and y are
 * required. The progress, success and failure callbacks are optional and null by default.
 */
package uts.sdk.modules.imgcompressImageHd

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SelectObjectOptions (
  /**
   * 原图绝对路径。
   */
  @JsonNotNull
  var inputPath: String,
  /**
   * 点选X坐标。
   */
  @JsonNotNull
  var x: Number,
  /**
   * 点选Y坐标。
   */
  @JsonNotNull
  var y: Number,
  /**
   * 处理进度回调。
   */
  var progress: ((progress: Number) -> Unit)? = null,
  /**
   * 成功回调，返回结果文件路径。
   */
  var success: ((path: String) -> Unit)? = null,
  /**
   * 失败回调，返回错误信息。
   */
  var fail: ((message: String) -> Unit)? = null,
) : UTSObject()
