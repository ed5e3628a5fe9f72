/*
 * Holds the parameters for an image job. The source path, model id, scale factor and output format
 * are required. The progress, success and failure callbacks are optional and default to null.
 */
package uts.sdk.modules.imgcompressImageHd

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class EnhanceImageOptions (
  /**
   * 原图绝对路径。
   */
  @JsonNotNull
  var inputPath: String,
  /**
   * 模型id。
   */
  @JsonNotNull
  var model: String,
  /**
   * 放大倍数。
   */
  @JsonNotNull
  var scale: Number,
  /**
   * 输出格式。
   */
  @JsonNotNull
  var format: String,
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
