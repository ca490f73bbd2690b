/*
 * Boots the example with scheduling on, which the five-second field log needs; the Tina starter
 * comes in through auto-configuration.
 */
package com.zendenix.tina.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 使用Tina starter的示例应用
 */
@EnableScheduling
@SpringBootApplication
public class TinaExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(TinaExampleApplication.class, args);
    }
}
