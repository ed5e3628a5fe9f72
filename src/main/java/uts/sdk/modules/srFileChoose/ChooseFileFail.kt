package uts.sdk.modules.srFileChoose

/**
 * 失败回调参数
 */
public interface ChooseFileFail {
  /**
   * 错误代码
   */
  var errCode: Number
}
