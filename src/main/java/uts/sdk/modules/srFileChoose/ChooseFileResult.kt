package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 成功返回的对象
 */
open class ChooseFileResult (
  public open var files: UTSArray<String>? = null,

  public open var size: Number? = null,

  public open var path: String? = null,

  public open var name: String? = null
) : UTSObject() {
}
