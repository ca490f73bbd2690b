/*
 * Holds one configuration value as a type tag plus its text, built either from a record map or
 * from a type name and a value string.
 */
package com.zendenix.tina.api.meta;

import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
@Builder(builderClassName = "ValueEntityBuilder")
public class ValueEntity implements Serializable {

    private ValueTypeEnum valueType;
    private String data;

    public static ValueEntity build(Map<String, Object> record) {
        if (null != record && !record.isEmpty()) {
            // A missing key becomes the string "null", so a record without val_type gets DEFAULT
            // and one without conf_value gets data "null".
            return ValueEntity.builder().valueType(ValueTypeEnum.getEnum(String.valueOf(record.get("val_type"))))
                .data(String.valueOf(record.get("conf_value"))).build();
        }
        return null;
    }

    /**
     * valType must not be null, because getEnum switches on it and a switch on a null String
     * throws NullPointerException.
     */
    public static ValueEntity build(String valType, String value) {
        return ValueEntity.builder().valueType(ValueTypeEnum.getEnum(valType)).data(String.valueOf(value)).build();
    }
}
