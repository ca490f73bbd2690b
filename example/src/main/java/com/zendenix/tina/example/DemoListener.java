/*
 * Binds the demo/dev greeting and db values two ways, into fields and into method calls, and logs
 * the fields every five seconds so that changes can be watched.
 */
package com.zendenix.tina.example;

import com.zendenix.tina.starter.annotation.TinaListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 监听demo/dev下的greeting和db配置
 */
@Component
public class DemoListener {

    private static final Logger log = LoggerFactory.getLogger(DemoListener.class);

    /**
     * The example test expects this field to become null once the value is deleted.
     */
    @TinaListener(group = "demo", key = "greeting", tag = "dev")
    private String greeting;

    /**
     * The test expects the value parsed into keys here, for both YML and JSON values.
     */
    @TinaListener(group = "demo", key = "db", tag = "dev")
    private Map<String, Object> db;

    @TinaListener(group = "demo", key = "greeting", tag = "dev")
    public void onGreeting(String value) {
        log.info("method greeting <- {}", value);
    }

    @TinaListener(group = "demo", key = "db", tag = "dev")
    public void onDb(Map<String, Object> value) {
        log.info("method db <- {}", value);
    }

    @Scheduled(fixedDelay = 5000)
    public void show() {
        log.info("fields: greeting={}, db={}", greeting, db);
    }
}
