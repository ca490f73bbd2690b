/*
 * Keeps the registry of listener callbacks and pushes configuration changes into them. The
 * processor registers handlers while beans initialise, and after context refresh init() hooks
 * update and delete handlers into TinaHelper and loads the first value into every field listener.
 * A change event reaches call(), which refreshes the Spring context for the "start" key and then
 * runs every handler stored under the group/key/tag key on a small pool. Method handlers pass the
 * value to a bean method, and field handlers write it into a bean field. Values are handed over as
 * raw String data or as a Map parsed by TinaValueParser.
 */
package com.zendenix.tina.starter;

import com.zendenix.tina.api.meta.ValueEntity;
import com.zendenix.tina.common.uti.TinaKeyBuilder;
import com.zendenix.tina.helper.TinaHelper;
import com.zendenix.tina.helper.TinaValueParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 监听回调的方法/入口管理器
 *
 */
@Component
class TinaListenerManager {

    private static final Logger log = LoggerFactory.getLogger(TinaListenerManager.class);

    /**
     * Used only to refresh the Spring context when the changed key is "start".
     */
    @Autowired
    private ContextRefresher contextRefresher;
    /**
     * 方法回调map，key由group、key和tag构建，value为：method处理器集合list
     */
    private Map<String, List<MethodHandler>> methodListenerMap = new HashMap<>(20);
    /**
     * 属性回调map，key由group、key和tag构建，value为：field处理器集合list
     */
    private Map<String, List<FieldHandler>> fieldListenerMap = new HashMap<>(20);
    /**
     * 回调的线程
     */
    private Executor executor = new ThreadPoolExecutor(5, 20,
            0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(30),
            new ThreadFactory() {
                // Starts at 1, so pool threads are named "[Tina-starter-call-thread-1]", "-2]" and
                // so on; it is atomic because threads can be created from whichever thread submits
                // a task.
                private AtomicInteger count = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "[Tina-starter-call-thread-" + count.getAndIncrement() + "]");
                }
            },
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Appends a handler for one bean field under the composite key; registering the same field
     * twice stores two handlers, and both run on each change.
     */
    void addFieldListener(String group, String key, String tag, Object instance, Field field) {
        // compute either adds to the existing list or creates a new one, so the map never holds an
        // empty list for a key.
        fieldListenerMap.compute(buildKey(group, key, tag), (k, v) -> {
            if (null != v) {
                v.add(new FieldHandler(group, key, tag).setTClass(instance.getClass()).setInstance(instance).setField(field));
                return v;
            } else {
                List<FieldHandler> fieldHandlerList = new ArrayList<>();
                fieldHandlerList.add(new FieldHandler(group, key, tag).setTClass(instance.getClass()).setInstance(instance).setField(field));
                return fieldHandlerList;
            }
        });
    }

    /**
     * Same as addFieldListener, but valueClass (String or Map) decides later whether the method
     * receives the raw data or the parsed map.
     */
    void addMethodListener(String group, String key, String tag, Object instance, Method method, Class valueClass) {
        methodListenerMap.compute(buildKey(group, key, tag), (k, v) -> {
            if (null != v) {
                v.add(new MethodHandler(group, key, tag).setTClass(instance.getClass()).setInstance(instance).setMethod(method).setValueClass(valueClass));
                return v;
            } else {
                List<MethodHandler> methodHandlerList = new ArrayList<>();
                methodHandlerList.add(new MethodHandler(group, key, tag).setTClass(instance.getClass()).setInstance(instance).setMethod(method).setValueClass(valueClass));
                return methodHandlerList;
            }
        });
    }

    /**
     * Both maps and fieldInit rely on this one key builder, so registration and dispatch only meet
     * when group, key and tag match exactly.
     */
    private String buildKey(String group, String key, String tag){
        return TinaKeyBuilder.build(group, key, tag);
    }

    /**
     * A null value means the configuration was deleted; handlers then set null or invoke with
     * null.
     */
    private void call(String group, String key, String tag, ValueEntity value) {
        // The refresh runs synchronously on the notifying thread, before any handler task is
        // queued.
        refreshStartConfig(key);

        String groupKey = buildKey(group, key, tag);
        if (methodListenerMap.containsKey(groupKey)) {
            // Tasks go to a pool of 5 core and 20 max threads with a 30-slot queue; threads 6 to
            // 20 are added only once 5 are busy and 30 tasks wait, and past that the caller runs
            // the task itself. The whole handler list for the key is one task.
            executor.execute(() -> methodListenerMap.get(groupKey).forEach(v -> v.accept(value)));
        }
        if (fieldListenerMap.containsKey(groupKey)) {
            // Field handlers are a separate task from method handlers, so there is no ordering
            // between the two for the same change.
            executor.execute(() -> fieldListenerMap.get(groupKey).forEach(v -> v.accept(value)));
        }
    }

    /**
     * Update and delete handling is set up before the first values are read; both steps call
     * TinaHelper, so TinaHelper.init must have run first.
     */
    void init(){
        // 注册回调函数
        registerHandler();
        // 处理属性成员初始化
        fieldInit();
    }

    /**
     * 上下文关闭时停止回调线程池
     */
    @PreDestroy
    void destroy() {
        ((ThreadPoolExecutor) executor).shutdown();
    }

    /**
     * 针对start配置做的动态处理
     *
     * @param key 配置的key
     */
    private void refreshStartConfig(String key){
        // Exact, case-sensitive match.
        if (key.equals("start")) {
            contextRefresher.refresh();
        }
    }

    private void registerHandler(){
        // Updates carry the value type and raw value, wrapped in a ValueEntity before dispatch.
        TinaHelper.addUpdateHandler(config -> {
            if(null != config){
                call(config.getGroupCode(), config.getConfKey(), config.getTag(), ValueEntity.build(config.getValType(), config.getConfValue()));
            }
        });

        // Deletes dispatch a null value, which clears fields and calls methods with null.
        TinaHelper.addDeleteHandler(config -> {
            if(null != config){
                call(config.getGroupCode(), config.getConfKey(), config.getTag(), null);
            }
        });
    }

    /**
     * 属性回调赋值时候的初始化
     */
    private void fieldInit() {
        log.info("属性初次初始化");
        // One task per key; each field handler gets the cached current value for its own group,
        // key and tag.
        fieldListenerMap.forEach((key, fieldHandlerList) -> executor.execute(() -> {
            if (!StringUtils.isEmpty(fieldHandlerList)) {
                fieldHandlerList.forEach(f -> f.accept(TinaHelper.getEntityValueWithCache(f.group, f.key, f.tag)));
            }
        }));
    }

    /**
     * Group, key and tag of a listener, compared by value on all three.
     */
    class ConfigMeta{

        public String group;
        public String key;
        public String tag;

        public ConfigMeta(final String group, final String key, final String tag) {
            this.group = group;
            this.key = key;
            this.tag = tag;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TinaListenerManager.ConfigMeta)) {
                return false;
            }
            final TinaListenerManager.ConfigMeta other = (TinaListenerManager.ConfigMeta) o;
            // canEqual lets a subclass refuse equality with a plain ConfigMeta, keeping equals
            // symmetric.
            if (!other.canEqual(this)) {
                return false;
            }
            final Object this$group = this.group;
            final Object other$group = other.group;
            if (this$group == null ? other$group != null : !this$group.equals(other$group)) {
                return false;
            }
            final Object this$key = this.key;
            final Object other$key = other.key;
            if (this$key == null ? other$key != null : !this$key.equals(other$key)) {
                return false;
            }
            final Object this$tag = this.tag;
            final Object other$tag = other.tag;
            if (this$tag == null ? other$tag != null : !this$tag.equals(other$tag)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof TinaListenerManager.ConfigMeta;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $group = this.group;
            // Each null part contributes 43; for all-null parts the result is
            // ((59+43)*59+43)*59+43 = 357604.
            result = result * PRIME + ($group == null ? 43 : $group.hashCode());
            final Object $key = this.key;
            result = result * PRIME + ($key == null ? 43 : $key.hashCode());
            final Object $tag = this.tag;
            result = result * PRIME + ($tag == null ? 43 : $tag.hashCode());
            return result;
        }
    }

    /**
     * Calls a bean method with the value; tClass is used only in the error log.
     */
    class MethodHandler extends ConfigMeta{

        private Class tClass;
        private Object instance;
        private Method method;
        private Class valueClass;

        MethodHandler(String group, String key, String tag) {
            super(group, key, tag);
        }

        void accept(ValueEntity valueEntity){
            try {
                // Lets private or package-private listener methods be invoked.
                method.setAccessible(true);
                if(null == valueEntity){
                    // The cast makes the varargs call pass one null argument instead of a null
                    // argument array.
                    method.invoke(instance, (Object) null);
                } else if(String.class.isAssignableFrom(valueClass)){
                    // The String branch passes the raw data; a valueClass that is neither String
                    // nor Map matches no branch and the method is not called.
                    method.invoke(instance, valueEntity.getData());
                } else if(Map.class.isAssignableFrom(valueClass)){
                    method.invoke(instance, TinaValueParser.parse(valueEntity));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                log.error("类{}回调方法{}失败：{}", tClass.getSimpleName(), method.getName(), e.getLocalizedMessage());
            }
        }

        public MethodHandler setTClass(final Class tClass) {
            this.tClass = tClass;
            return this;
        }

        public MethodHandler setInstance(final Object instance) {
            this.instance = instance;
            return this;
        }

        public MethodHandler setMethod(final Method method) {
            this.method = method;
            return this;
        }

        public MethodHandler setValueClass(final Class valueClass) {
            this.valueClass = valueClass;
            return this;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TinaListenerManager.MethodHandler)) {
                return false;
            }
            final TinaListenerManager.MethodHandler other = (TinaListenerManager.MethodHandler) o;
            if (!other.canEqual(this)) {
                return false;
            }
            // Group, key and tag are compared through ConfigMeta before this class's own fields.
            if (!super.equals(o)) {
                return false;
            }
            final Object this$tClass = this.tClass;
            final Object other$tClass = other.tClass;
            if (this$tClass == null ? other$tClass != null : !this$tClass.equals(other$tClass)) {
                return false;
            }
            final Object this$instance = this.instance;
            final Object other$instance = other.instance;
            if (this$instance == null ? other$instance != null : !this$instance.equals(other$instance)) {
                return false;
            }
            final Object this$method = this.method;
            final Object other$method = other.method;
            if (this$method == null ? other$method != null : !this$method.equals(other$method)) {
                return false;
            }
            final Object this$valueClass = this.valueClass;
            final Object other$valueClass = other.valueClass;
            if (this$valueClass == null ? other$valueClass != null : !this$valueClass.equals(other$valueClass)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof TinaListenerManager.MethodHandler;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            // Seeds with the ConfigMeta hash so equal objects keep equal hashes across both
            // levels.
            int result = super.hashCode();
            final Object $tClass = this.tClass;
            result = result * PRIME + ($tClass == null ? 43 : $tClass.hashCode());
            final Object $instance = this.instance;
            result = result * PRIME + ($instance == null ? 43 : $instance.hashCode());
            final Object $method = this.method;
            result = result * PRIME + ($method == null ? 43 : $method.hashCode());
            final Object $valueClass = this.valueClass;
            result = result * PRIME + ($valueClass == null ? 43 : $valueClass.hashCode());
            return result;
        }
    }

    /**
     * Writes the value straight into a bean field; the field's declared type, not a stored class,
     * picks the conversion.
     */
    class FieldHandler extends ConfigMeta{

        private Class tClass;
        private Object instance;
        private Field field;

        FieldHandler(String group, String key, String tag) {
            super(group, key, tag);
        }

        void accept(ValueEntity valueEntity){
            // Done before the try so access checks do not stop private fields being set.
            field.setAccessible(true);
            try {
                if(null == valueEntity){
                    field.set(instance, null);
                } else if(String.class.isAssignableFrom(field.getType())){
                    field.set(instance, valueEntity.getData());
                } else if(Map.class.isAssignableFrom(field.getType())){
                    field.set(instance, TinaValueParser.parse(valueEntity));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // Logged and swallowed so the other field handlers for the key continue.
                log.error("类{}回调属性{}失败：{}", tClass.getSimpleName(), field.getName(), e.getLocalizedMessage());
            }
        }

        public FieldHandler setTClass(final Class tClass) {
            this.tClass = tClass;
            return this;
        }

        public FieldHandler setInstance(final Object instance) {
            this.instance = instance;
            return this;
        }

        public FieldHandler setField(final Field field) {
            this.field = field;
            return this;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TinaListenerManager.FieldHandler)) {
                return false;
            }
            final TinaListenerManager.FieldHandler other = (TinaListenerManager.FieldHandler) o;
            if (!other.canEqual(this)) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            // Reads tClass through the getter, which returns the same field as direct access.
            final Object this$tClass = this.getTClass();
            final Object other$tClass = other.getTClass();
            if (this$tClass == null ? other$tClass != null : !this$tClass.equals(other$tClass)) {
                return false;
            }
            final Object this$instance = this.instance;
            final Object other$instance = other.instance;
            if (this$instance == null ? other$instance != null : !this$instance.equals(other$instance)) {
                return false;
            }
            final Object this$field = this.field;
            final Object other$field = other.field;
            if (this$field == null ? other$field != null : !this$field.equals(other$field)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof TinaListenerManager.FieldHandler;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            final Object $tClass = this.getTClass();
            result = result * PRIME + ($tClass == null ? 43 : $tClass.hashCode());
            final Object $instance = this.instance;
            result = result * PRIME + ($instance == null ? 43 : $instance.hashCode());
            final Object $field = this.field;
            result = result * PRIME + ($field == null ? 43 : $field.hashCode());
            return result;
        }

        public Class getTClass() {
            return this.tClass;
        }
    }

}
