/*
 * Registers @TinaListener fields and methods as beans are initialised and then starts the Tina
 * client when the context is refreshed. Post-processing checks each annotated member's type and
 * hands it to TinaListenerManager together with its group, key and tag. On ContextRefreshedEvent
 * it initialises TinaHelper with the remote TinaApi and the MQ consumer config, then lets the
 * manager hook its handlers and load initial field values.
 */
package com.zendenix.tina.starter;

import com.zendenix.tina.api.TinaApi;
import com.zendenix.tina.core.mq.MqConsumerConfig;
import com.zendenix.tina.helper.TinaHelper;
import com.zendenix.tina.starter.annotation.TinaListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;

import org.apache.dubbo.config.annotation.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * 动态配置监听器处理器
 *
 */
@Component
public class TinaListenerProcessor implements BeanPostProcessor, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(TinaListenerProcessor.class);

    @Autowired
    private TinaListenerManager tinaListenerManager;

    /**
     * Dubbo reference to the TinaApi service published with version "1.0.0".
     */
    @Reference(version = "1.0.0")
    private TinaApi tinaApi;
    @Autowired
    private MqConsumerConfig mqConsumerConfig;

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        // Only members declared on the bean's runtime class are scanned; inherited fields and
        // methods are not.
        for (Field field : bean.getClass().getDeclaredFields()) {
            TinaListener tinaListener = field.getDeclaredAnnotation(TinaListener.class);
            if(null != tinaListener){
                resolveSubscribe(bean, field, tinaListener);
            }
        }

        for (Method method : bean.getClass().getDeclaredMethods()) {
            TinaListener tinaListener = method.getDeclaredAnnotation(TinaListener.class);
            if(null != tinaListener){
                resolveSubscribe(bean, method, tinaListener);
            }
        }
        // The bean is returned unchanged; registration is the only side effect.
        return bean;
    }

    /**
     * 解析tina监听
     *
     * @param bean          类对象
     * @param target         方法和成员变量
     * @param tinaListener 监听的信息
     */
    private void resolveSubscribe(Object bean, Object target, TinaListener tinaListener){
        // The annotation's group, key and tag together form the key the manager dispatches on.
        String group = tinaListener.group();
        String key = tinaListener.key();
        String tag = tinaListener.tag();

        // 属性还是方法
        if (target instanceof Field) {
            Field field = (Field) target;
            Class<?> fieldClass = field.getType();
            // isAssignableFrom also accepts Map subtypes such as HashMap as field types, alongside
            // String.
            if(String.class.isAssignableFrom(fieldClass) || Map.class.isAssignableFrom(fieldClass)){
                tinaListenerManager.addFieldListener(group, key, tag, bean, field);
            } else {
                String errMsg = "Tina配置监听器订阅失败，类{}的属性{}的类型只可为String或者Map类型";
                log.error(errMsg, bean.getClass().getSimpleName(), fieldClass.getName());
                // The exception propagates out of bean post-processing, so creating the bean
                // fails.
                throw new ListenerSubscribeException(errMsg);
            }
        } else if(target instanceof Method){
            Method method = (Method) target;
            // 校验第一个参数的类型
            Parameter[] parameters = method.getParameters();
            // Methods with no parameters are skipped without registration or error.
            if(null != parameters && parameters.length >= 1){
                // 第一个参数需为String或Map类型
                Class firstParamType = parameters[0].getType();
                // Only the first parameter is checked; String maps to raw data and any Map type to
                // the parsed map.
                if(String.class.isAssignableFrom(firstParamType)){
                    tinaListenerManager.addMethodListener(group, key, tag, bean, method, String.class);
                } else if(Map.class.isAssignableFrom(firstParamType)){
                    tinaListenerManager.addMethodListener(group, key, tag, bean, method, Map.class);
                } else {
                    String errMsg = "Tina配置监听器订阅失败，函数{}的第一个参数应该为String或者Map类型";
                    log.error(errMsg, method.getName());
                    throw new ListenerSubscribeException(errMsg);
                }
            }
        }
    }

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        // Runs on every ContextRefreshedEvent received, repeating both steps; TinaHelper must be
        // initialised before the manager uses it.
        TinaHelper.init(tinaApi, mqConsumerConfig);

        tinaListenerManager.init();
    }
}
