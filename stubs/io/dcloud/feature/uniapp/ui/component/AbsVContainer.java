// Stand-in for uni-app's container component base (io.dcloud.feature.uniapp.ui.component.AbsVContainer).
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class AbsVContainer<T extends ViewGroup> {
    private final UniSDKInstance instance;
    private T hostView;

    protected AbsVContainer(UniSDKInstance instance) {
        this.instance = instance;
    }

    public abstract T initComponentHostView(Context context);

    /** Builds the host view through initComponentHostView on first call and keeps it. */
    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(instance.getContext());
        }
        return hostView;
    }

    public UniSDKInstance getInstance() {
        return instance;
    }
}
