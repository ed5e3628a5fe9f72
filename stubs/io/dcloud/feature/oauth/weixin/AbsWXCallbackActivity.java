// Stand-in for uni-app's WeChat sign-in callback activity (io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity): no WeChat service; it passes on what it was started with.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent got = getIntent();
        Intent result = new Intent();
        if (got != null && got.getExtras() != null) {
            result.putExtras(got.getExtras());
        }
        Log.i("WXCallback", "sign-in callback: " + got);
        setResult(RESULT_OK, result);
        finish();
    }
}
