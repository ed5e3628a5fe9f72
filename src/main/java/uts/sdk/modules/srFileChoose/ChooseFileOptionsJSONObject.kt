/*
 * Holds the success, fail and complete callbacks of a file-choosing call as a JS-side object; each
 * is null until set.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 选择文件参数（JS 对象）
 */
open class ChooseFileOptionsJSONObject : UTSJSONObject() {
  public open var success: UTSCallback? = null

  public open var fail: UTSCallback? = null

  public open var complete: UTSCallback? = null
}
