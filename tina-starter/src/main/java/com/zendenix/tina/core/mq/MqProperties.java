package com.zendenix.tina.core.mq;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MQ的配置，前缀为tina.mq
 */
@Data
@ConfigurationProperties(prefix = "tina.mq")
public class MqProperties {

    /**
     * RocketMQ name server的地址
     */
    private String serverUrl = "127.0.0.1:9876";
}
