/*
 * Jackson writes and reads it through the Lombok accessors, so JSON fields are named groupCode,
 * confKey and so on.
 */
package com.zendenix.tina.api.meta;

import lombok.Data;

/**
 * 配置变更记录，作为变更消息的内容（JSON）
 */
@Data
public class TinaConfig {

    private String groupCode;
    private String confKey;
    private String tag;
    private String valType;
    private String confValue;
}
