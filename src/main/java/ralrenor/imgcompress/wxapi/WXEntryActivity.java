/*
 * Empty subclass; all behavior comes from the imported Weixin OAuth callback base class.
 */
package ralrenor.imgcompress.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
