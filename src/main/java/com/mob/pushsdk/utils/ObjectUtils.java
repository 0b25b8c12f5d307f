/*
 * Treats a null map the same as an empty one.
 */
package com.mob.pushsdk.utils;

import java.util.Map;

public class ObjectUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
