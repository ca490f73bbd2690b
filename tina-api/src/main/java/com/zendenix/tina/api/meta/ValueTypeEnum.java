/*
 * Lists the formats a configuration value can carry, each with a name and a description; getEnum
 * maps a name back to a constant.
 */
package com.zendenix.tina.api.meta;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 值类型
 */
@Getter
@AllArgsConstructor
public enum ValueTypeEnum {
    /**
     * 默认类型
     */
    DEFAULT("STRING", "默认类型为字符串"),
    /**
     * 字符串类型
     */
    STRING("STRING", "字符串类型"),
    /**
     * json格式
     */
    JSON("JSON", "json格式"),
    /**
     * 使用yml格式
     */
    YML("YML", "yaml格式"),
    /**
     * 使用property格式
     */
    PROPERTY("PROPERTY", "property配置类型"),
    /**
     * groovy格式
     */
    GROOVY("GROOVY", "groovy脚本"),

    /**
     * Lua格式
     */
    LUA("LUA", "lua脚本"),

    ;

    /**
     * DEFAULT and STRING share the name "STRING", so this field alone does not identify a
     * constant.
     */
    private String name;
    private String desc;

    /**
     * Matching is exact and case-sensitive: an unknown name such as "json" returns DEFAULT instead
     * of failing, while null throws NullPointerException.
     */
    public static ValueTypeEnum getEnum(String valueName) {
        switch (valueName){
            // Returns STRING, never DEFAULT, although both carry this name.
            case "STRING":
                return ValueTypeEnum.STRING;
            case "JSON":
                return ValueTypeEnum.JSON;
            case "YML":
                return ValueTypeEnum.YML;
            case "PROPERTY":
                return ValueTypeEnum.PROPERTY;
            case "GROOVY":
                return ValueTypeEnum.GROOVY;
            case "LUA":
                return ValueTypeEnum.LUA;
            default:
                return ValueTypeEnum.DEFAULT;
        }
    }
}
