/*
 * Keeps one process-wide value cache and one broadcasting RocketMQ consumer that applies change
 * messages to it. init must run before getEntityValueWithCache, which needs the stored TinaApi on
 * a cache miss; handlers can be added at any time. Each message is parsed as a TinaConfig, the
 * cache entry for its group, key and tag is dropped or replaced, and then every handler of the
 * matching kind runs on the consumer's thread.
 */
package com.zendenix.tina.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendenix.tina.api.TinaApi;
import com.zendenix.tina.api.meta.TinaConfig;
import com.zendenix.tina.api.meta.ValueEntity;
import com.zendenix.tina.common.exception.TinaException;
import com.zendenix.tina.common.uti.TinaKeyBuilder;
import com.zendenix.tina.core.mq.MqConsumerConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置的查询（带缓存）和变更消息的接收
 */
public final class TinaHelper {

    private static final Logger log = LoggerFactory.getLogger(TinaHelper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * 配置缓存，key由group、key和tag构建
     */
    private static final Map<String, ValueEntity> CACHE = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let handlers be added while the consumer thread is iterating them.
     */
    private static final List<Consumer<TinaConfig>> UPDATE_HANDLERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TinaConfig>> DELETE_HANDLERS = new CopyOnWriteArrayList<>();

    /**
     * Set by init; while it is null, a cache miss throws NullPointerException inside
     * computeIfAbsent.
     */
    private static TinaApi tinaApi;
    private static DefaultMQPushConsumer consumer;

    private TinaHelper() {
    }

    /**
     * Keeps the api and starts the one broadcasting consumer of change messages. It consumes from
     * the time of init, so a change sent while the application starts is not lost.
     */
    public static synchronized void init(TinaApi api, MqConsumerConfig config) {
        // The api is replaced on every call, even when the consumer already runs and the rest is
        // skipped.
        tinaApi = api;
        if (null != consumer) {
            return;
        }
        DefaultMQPushConsumer pushConsumer = new DefaultMQPushConsumer(config.getConsumerGroup());
        pushConsumer.setNamesrvAddr(config.getNamesrvAddr());
        // Broadcasting, so each application instance receives every change instead of sharing them
        // within the consumer group.
        pushConsumer.setMessageModel(MessageModel.BROADCASTING);
        pushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP);
        // Where a consumer with no stored offset starts: the moment of init, in the time format
        // setConsumeTimestamp takes.
        pushConsumer.setConsumeTimestamp(UtilAll.timeMillisToHumanString3(System.currentTimeMillis()));
        pushConsumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            messages.forEach(TinaHelper::onMessage);
            // Reported as consumed even when a body could not be parsed.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        try {
            pushConsumer.subscribe(config.getTopic(), config.getSubExpression());
            pushConsumer.start();
        } catch (MQClientException e) {
            throw new TinaException("Tina配置变更消费者启动失败：" + e.getMessage(), e);
        }
        // Assigned only after start succeeds, so a failed start leaves it null and a later init
        // tries again.
        consumer = pushConsumer;
    }

    private static void onMessage(MessageExt message) {
        TinaConfig config;
        try {
            config = MAPPER.readValue(message.getBody(), TinaConfig.class);
        } catch (IOException e) {
            log.error("Tina配置变更消息{}无法解析：{}", message.getMsgId(), e.getMessage());
            // An unreadable body is logged and dropped; cache and handlers stay untouched.
            return;
        }
        String cacheKey = TinaKeyBuilder.build(config.getGroupCode(), config.getConfKey(), config.getTag());
        // Only tag DELETE removes; any other tag, including a missing one, counts as an update.
        if ("DELETE".equals(message.getTags())) {
            // Removed before the handlers run, so a handler reading through
            // getEntityValueWithCache queries the api anew.
            CACHE.remove(cacheKey);
            DELETE_HANDLERS.forEach(handler -> handler.accept(config));
        } else {
            // Built from the message itself, so an update needs no api call.
            CACHE.put(cacheKey, ValueEntity.build(config.getValType(), config.getConfValue()));
            UPDATE_HANDLERS.forEach(handler -> handler.accept(config));
        }
    }

    public static void addUpdateHandler(Consumer<TinaConfig> handler) {
        UPDATE_HANDLERS.add(handler);
    }

    public static void addDeleteHandler(Consumer<TinaConfig> handler) {
        DELETE_HANDLERS.add(handler);
    }

    /**
     * 查询配置值，先查缓存，未命中时调用{@link TinaApi#value}；空值不缓存
     */
    public static ValueEntity getEntityValueWithCache(String group, String key, String tag) {
        // For example demo, greeting and dev use key demo:greeting:dev; ConcurrentHashMap runs the
        // api call at most once per key even when misses happen at the same time.
        return CACHE.computeIfAbsent(TinaKeyBuilder.build(group, key, tag), k -> tinaApi.value(group, key, tag));
    }
}
