/*
 * Empty subclass; all behavior comes from the imported Weixin payment callback base class.
 */
package ralrenor.imgcompress.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
