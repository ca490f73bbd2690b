/*
 * Read at runtime by reflection on fields or methods; group, key and tag have no defaults, so each
 * use must give all three.
 */
package com.zendenix.tina.starter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 监听group、key和tag对应的配置：属性为String或Map类型，方法的第一个参数为String或Map类型
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface TinaListener {

    String group();

    String key();

    String tag();
}
