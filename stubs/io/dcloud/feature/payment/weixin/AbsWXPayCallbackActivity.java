// Stand-in for uni-app's WeChat Pay callback activity (io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity): no billing service; it always answers unpaid.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Returns the launch extras plus errCode -2 as a canceled result, then finishes.
 */
public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent got = getIntent();
        Intent result = new Intent();
        if (got != null && got.getExtras() != null) {
            result.putExtras(got.getExtras());
        }
        result.putExtra("errCode", -2).putExtra("errStr", "unpaid");
        Log.i("WXPayCallback", "pay callback: " + got + " -> unpaid");
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
