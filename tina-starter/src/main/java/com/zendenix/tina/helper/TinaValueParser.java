/*
 * Picks a parser by the entity's value type and wraps each parse failure, checked or unchecked, in
 * a TinaException naming that type.
 */
package com.zendenix.tina.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendenix.tina.api.meta.ValueEntity;
import com.zendenix.tina.common.exception.TinaException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;

/**
 * 配置值解析器：JSON、YML和PROPERTY类型的值解析为Map
 */
public final class TinaValueParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TinaValueParser() {
    }

    /**
     * @return 解析后的Map，其他类型没有Map形式，返回null
     * @throws TinaException 值的格式错误
     */
    public static Map<String, Object> parse(ValueEntity valueEntity) {
        String data = valueEntity.getData();
        try {
            switch (valueEntity.getValueType()) {
                case JSON:
                    // Numbers keep their JSON types, so pool 5 stays an Integer, as the test
                    // expects.
                    return MAPPER.readValue(data, new TypeReference<Map<String, Object>>() { });
                case YML:
                    // The result is cast to Map on return: a YML text that is a list or scalar
                    // throws ClassCastException, which becomes a TinaException, and an empty text
                    // gives null.
                    return new Yaml().load(data);
                case PROPERTY:
                    Properties properties = new Properties();
                    properties.load(new StringReader(data));
                    Map<String, Object> map = new HashMap<>();
                    // Every value stays text, so pool=5 gives "5".
                    properties.stringPropertyNames().forEach(name -> map.put(name, properties.getProperty(name)));
                    return map;
                default:
                    return null;
            }
        } catch (IOException | RuntimeException e) {
            throw new TinaException("Tina配置值解析失败，类型" + valueEntity.getValueType() + "：" + e.getMessage(), e);
        }
    }
}
