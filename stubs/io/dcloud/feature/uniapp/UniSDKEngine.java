package io.dcloud.feature.uniapp;

import com.taobao.weex.common.WXException;

import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app engine, which no registry serves: it keeps each component class under
 * its tag and creates the component that a page's tag names.
 */
public class UniSDKEngine {
    private static final Map<String, Class<? extends UniComponent>> components = new HashMap<>();

    public static void registerComponent(String type, Class<? extends UniComponent> clazz) throws WXException {
        components.put(type, clazz);
    }

    public static UniComponent<?> createComponent(String type, UniSDKInstance instance) throws ReflectiveOperationException {
        return components.get(type)
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, null);
    }
}
