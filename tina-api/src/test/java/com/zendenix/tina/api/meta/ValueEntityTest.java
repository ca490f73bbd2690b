/*
 * Pins down how ValueEntity.build turns a stored record, or a type and text, into a typed value,
 * and how ValueTypeEnum.getEnum falls back to DEFAULT for unknown names.
 */
package com.zendenix.tina.api.meta;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ValueEntityTest {

    @Test
    void buildsFromRecordColumns() {
        ValueEntity entity = ValueEntity.build(Map.of("val_type", "JSON", "conf_value", "{}"));
        assertEquals(ValueTypeEnum.JSON, entity.getValueType());
        assertEquals("{}", entity.getData());
    }

    @Test
    void nullOrEmptyRecordGivesNullAndMissingColumnsFallBack() {
        // Null and empty records give no entity, while a record lacking val_type and conf_value
        // still gives one.
        assertNull(ValueEntity.build(null));
        assertNull(ValueEntity.build(Map.of()));
        ValueEntity entity = ValueEntity.build(Map.of("conf_key", "k"));
        assertEquals(ValueTypeEnum.DEFAULT, entity.getValueType());
        // The missing value becomes the text null, not a null reference.
        assertEquals("null", entity.getData());
    }

    @Test
    void buildsFromTypeAndValue() {
        ValueEntity entity = ValueEntity.build("YML", "a: 1");
        assertEquals(ValueTypeEnum.YML, entity.getValueType());
        assertEquals("a: 1", entity.getData());
    }

    @Test
    void getEnumKeepsStringAndFallsBackToDefault() {
        assertEquals(ValueTypeEnum.STRING, ValueTypeEnum.getEnum("STRING"));
        assertEquals(ValueTypeEnum.LUA, ValueTypeEnum.getEnum("LUA"));
        assertEquals(ValueTypeEnum.DEFAULT, ValueTypeEnum.getEnum("XML"));
    }
}
