/*
 * Starts a bare context with the refresh and Tina auto-configurations plus one annotated bean, and
 * expects a field type or first method parameter other than String or Map to fail startup with
 * ListenerSubscribeException as root cause.
 */
package com.zendenix.tina.starter;

import com.zendenix.tina.starter.annotation.TinaListener;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.autoconfigure.RefreshAutoConfiguration;

import static org.assertj.core.api.Assertions.assertThat;

class TinaListenerRegistrationTest {

    /**
     * Each run builds a fresh context from this runner plus the one bean it adds.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RefreshAutoConfiguration.class, TinaAutoConfiguration.class));

    @Test
    void fieldOfOtherTypeFailsTheBean() {
        runner.withBean(IntegerField.class).run(context ->
                assertThat(context).getFailure().rootCause().isInstanceOf(ListenerSubscribeException.class));
    }

    @Test
    void methodWithOtherFirstParameterFailsTheBean() {
        runner.withBean(IntegerMethod.class).run(context ->
                assertThat(context).getFailure().rootCause().isInstanceOf(ListenerSubscribeException.class));
    }

    static class IntegerField {
        /**
         * Integer is neither String nor Map, so registering this bean must fail.
         */
        @TinaListener(group = "demo", key = "count", tag = "dev")
        private Integer count;
    }

    static class IntegerMethod {
        @TinaListener(group = "demo", key = "count", tag = "dev")
        void onCount(Integer count) {
        }
    }
}
