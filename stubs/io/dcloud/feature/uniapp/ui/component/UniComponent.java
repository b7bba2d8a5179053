package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app engine's native component base, which no registry serves: the engine
 * makes the component's host view through initComponentHostView and ends it with destroy.
 */
public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData componentData) {
        this(instance, parent, componentData);
    }

    protected abstract T initComponentHostView(Context context);

    public T createView() {
        return initComponentHostView(getContext());
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void destroy() {
    }
}
