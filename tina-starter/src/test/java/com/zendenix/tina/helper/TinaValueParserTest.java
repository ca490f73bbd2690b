/*
 * Checks the three map-producing types on the same content, the null result for other types, and
 * the wrapping of parse errors.
 */
package com.zendenix.tina.helper;

import com.zendenix.tina.api.meta.ValueEntity;
import com.zendenix.tina.common.exception.TinaException;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TinaValueParserTest {

    @Test
    void jsonYmlAndPropertyBecomeMaps() {
        // JSON and YML keep 5 as a number, while PROPERTY gives the text 5.
        assertEquals(Map.of("url", "jdbc:x", "pool", 5), TinaValueParser.parse(ValueEntity.build("JSON", "{\"url\":\"jdbc:x\",\"pool\":5}")));
        assertEquals(Map.of("url", "jdbc:x", "pool", 5), TinaValueParser.parse(ValueEntity.build("YML", "url: jdbc:x\npool: 5")));
        assertEquals(Map.of("url", "jdbc:x", "pool", "5"), TinaValueParser.parse(ValueEntity.build("PROPERTY", "url=jdbc:x\npool=5")));
    }

    @Test
    void otherTypesHaveNoMapForm() {
        // Even text that would parse as YML gives null when the type is STRING.
        assertNull(TinaValueParser.parse(ValueEntity.build("STRING", "a: 1")));
    }

    @Test
    void malformedValueThrows() {
        assertThrows(TinaException.class, () -> TinaValueParser.parse(ValueEntity.build("JSON", "{url")));
    }
}
