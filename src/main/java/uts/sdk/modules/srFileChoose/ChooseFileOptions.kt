package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSObject

/**
 * 选择文件参数
 */
open class ChooseFileOptions (
  public open var success: ((res: ChooseFileResult) -> Unit)? = null,

  public open var fail: ((err: ChooseFileFail) -> Unit)? = null,

  public open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
