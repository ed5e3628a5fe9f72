// Stand-in for uni-app's container component (io.dcloud.feature.uniapp.ui.component.UniVContainer).
package io.dcloud.feature.uniapp.ui.component;

import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/** Parent, type, laziness and component data are accepted for the callers' signatures and not used. */
public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer<T> {
    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, String type, boolean isLazy, AbsComponentData data) {
        super(instance);
    }

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, boolean isLazy, AbsComponentData data) {
        super(instance);
    }

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        super(instance);
    }
}
