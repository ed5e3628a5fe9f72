// Stand-in for uni-app's scroll-view inner view (io.dcloud.feature.weex_scroller.view.DCWXScrollView).
package io.dcloud.feature.weex_scroller.view;

import android.content.Context;
import android.widget.ScrollView;

public class DCWXScrollView extends ScrollView {
    public DCWXScrollView(Context context) {
        super(context);
    }
}
