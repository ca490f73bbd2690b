/*
 * Enables Dubbo, scans the starter package so the listener manager and processor become beans, and
 * binds MqProperties. It declares the MQ consumer settings that TinaHelper is initialised with.
 * The order value Integer.MIN_VALUE gives this auto-configuration the highest precedence.
 */
package com.zendenix.tina.starter;

import com.zendenix.tina.core.mq.MqConsumerConfig;
import com.zendenix.tina.core.mq.MqProperties;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Tina的配置类
 *
 */
@EnableDubbo
@Configuration
@ComponentScan(basePackages = "com.zendenix.tina.starter")
@AutoConfigureOrder(Integer.MIN_VALUE)
@EnableConfigurationProperties(MqProperties.class)
public class TinaAutoConfiguration {

    @Bean
    public MqConsumerConfig mqConsumerConfig(MqProperties mqProperties){
        // Topic and consumer group are fixed, only the name server address comes from the bound
        // properties, and the subscription expression is "*".
        return new MqConsumerConfig()
                .setTopic("tina_config")
                .setConsumerGroup("tina_consumer_group")
                .setNamesrvAddr(mqProperties.getServerUrl())
                .setSubExpression("*");
    }

}
