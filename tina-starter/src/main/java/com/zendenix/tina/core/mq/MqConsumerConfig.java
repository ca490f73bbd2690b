/*
 * Consumer settings read by TinaHelper.init; the chained Lombok setters return this, allowing
 * one-expression setup.
 */
package com.zendenix.tina.core.mq;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 配置变更消息的消费者配置
 */
@Data
@Accessors(chain = true)
public class MqConsumerConfig {

    private String topic;
    private String consumerGroup;
    private String namesrvAddr;
    private String subExpression;
}
