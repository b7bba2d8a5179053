package de.robv.android.xposed;

import java.util.HashMap;
import java.util.Map;

/** Test double of a hooking framework's method cache, which CameraPreviewView looks through. */
public class XposedHelpers {
    /**
     * The name must stay methodCache, because the test reaches it by reflection.
     */
    private static final Map<String, Object> methodCache = new HashMap<>();
}
