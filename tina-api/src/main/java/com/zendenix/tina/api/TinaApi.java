package com.zendenix.tina.api;

import com.zendenix.tina.api.meta.ValueEntity;
import com.zendenix.tina.api.meta.ValueWithExpire;

import java.util.List;

/**
 * Config lookup. value and valueWithExpire fetch one key for a profile and may return null;
 * valueList loads a whole namespace in one call.
 */
public interface TinaApi {

    /**
     * 获取配置值（不过期）
     *
     * @param namespace namespace
     * @param key       key
     * @param profile   profile
     * @return 值，可以为空，则可能为key或者namespace不存在
     */
    ValueEntity value(String namespace, String key, String profile);

    /**
     * 获取配置值（过期）
     *
     * @param namespace namespace
     * @param key       key
     * @param profile   profile
     * @return 值，可以为空，则可能为key或者namespace不存在
     */
    ValueWithExpire valueWithExpire(String namespace, String key, String profile);

    /**
     * 获取namespace下的值,若效率，推荐使用{@link TinaApi#value}
     * <p>这里一次性将目录下的数据全部获取
     *
     * @param namespace namespace
     * @return namespace下的值
     */
    List<ValueEntity> valueList(String namespace);
}
