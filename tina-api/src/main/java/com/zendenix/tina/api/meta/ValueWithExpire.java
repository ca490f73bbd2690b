/*
 * Pairs a configuration value with its next expiry time and a flag saying whether the caller must
 * reload it.
 */
package com.zendenix.tina.api.meta;

import lombok.Builder;
import lombok.Data;

import java.io.Serializable;

@Data
@Builder(builderClassName = "ValueWithExpireBuilder")
public class ValueWithExpire implements Serializable {

    /**
     * 下一次过期时间
     */
    private Long nextExpireTime;

    /**
     * 数据内容
     */
    private ValueEntity value;

    /**
     * 是否需要重新加载
     */
    private Boolean needReload;
}
