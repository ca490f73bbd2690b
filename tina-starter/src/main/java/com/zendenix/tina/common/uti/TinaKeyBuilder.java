/*
 * Joins the three parts with colons, so demo, greeting and dev give demo:greeting:dev.
 */
package com.zendenix.tina.common.uti;

/**
 * 由group、key和tag构建唯一的key
 */
public final class TinaKeyBuilder {

    private TinaKeyBuilder() {
    }

    public static String build(String group, String key, String tag) {
        return group + ":" + key + ":" + tag;
    }
}
