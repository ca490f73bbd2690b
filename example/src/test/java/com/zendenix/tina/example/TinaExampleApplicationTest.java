/*
 * Runs the config server and the example application in one JVM and checks, in @Order sequence,
 * that the starter is wired, that fields get the seeded values, that changes and deletions reach
 * fields and methods, and that setting key start refreshes the context. The tests share static
 * state and depend on that order. Every check polls with Awaitility because values arrive
 * asynchronously.
 */
package com.zendenix.tina.example;

import com.zendenix.tina.core.mq.MqConsumerConfig;
import com.zendenix.tina.server.TinaServer;
import com.zendenix.tina.starter.TinaAutoConfiguration;
import com.zendenix.tina.starter.TinaListenerProcessor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Starts the stand-in config server in this JVM, on ports of its own, then the example application.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TinaExampleApplicationTest {

    /**
     * Upper bound for each poll; a wait ends as soon as its condition holds.
     */
    private static final Duration WAIT = Duration.ofSeconds(40);
    /**
     * Counts refresh events after start-up; static so the listener lambda from start() and the
     * last test share it.
     */
    private static final AtomicInteger REFRESHES = new AtomicInteger();

    private static TinaServer server;
    private static ConfigurableApplicationContext context;
    private static DemoListener listener;

    @BeforeAll
    static void start() throws Exception {
        // Set before new TinaServer(), whose port fields read these properties when the instance
        // is built.
        System.setProperty("tina.namesrv.port", "19876");
        System.setProperty("tina.broker.port", "19911");
        System.setProperty("tina.dubbo.port", "20881");
        server = new TinaServer();
        server.start();
        server.set("demo", "greeting", "dev", "STRING", "hello");
        // The YML text is expected back as the map url/user in fieldsGetInitialValues.
        server.set("demo", "db", "dev", "YML", "url: jdbc:h2:mem:demo\nuser: sa");
        // Points the MQ consumer and the Dubbo reference for TinaApi at the ports above; the first
        // test reads the name server address back from MqConsumerConfig.
        context = SpringApplication.run(TinaExampleApplication.class, "--tina.mq.server-url=127.0.0.1:19876",
                "--dubbo.reference.com.zendenix.tina.api.TinaApi.url=dubbo://127.0.0.1:20881");
        // Added only after run returns, so refreshes during start-up are not counted.
        context.addApplicationListener((ApplicationListener<RefreshScopeRefreshedEvent>) event -> REFRESHES.incrementAndGet());
        listener = context.getBean(DemoListener.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop();
    }

    @Test
    @Order(1)
    void starterIsAutoConfigured() {
        assertThat(context.getBean(MqConsumerConfig.class).getNamesrvAddr()).isEqualTo("127.0.0.1:19876");
        assertThat(context.getBeansOfType(TinaAutoConfiguration.class)).hasSize(1);
        assertThat(context.getBeansOfType(TinaListenerProcessor.class)).hasSize(1);
    }

    @Test
    @Order(2)
    void fieldsGetInitialValues() {
        await().atMost(WAIT).until(() -> "hello".equals(field("greeting")));
        await().atMost(WAIT).until(() -> Map.of("url", "jdbc:h2:mem:demo", "user", "sa").equals(field("db")));
    }

    @Test
    @Order(3)
    void changesReachFieldsAndMethods(CapturedOutput output) throws Exception {
        server.set("demo", "greeting", "dev", "STRING", "hi there");
        // db switches from YML to JSON here, and the field must still hold a map.
        server.set("demo", "db", "dev", "JSON", "{\"url\":\"jdbc:x\"}");
        await().atMost(WAIT).until(() -> "hi there".equals(field("greeting")) && Map.of("url", "jdbc:x").equals(field("db")));
        await().atMost(WAIT).until(() -> output.getOut().contains("method greeting <- hi there")
                && output.getOut().contains("method db <- {url=jdbc:x}"));

        // A deletion carries no value, so both fields and both methods are expected to see null.
        server.del("demo", "greeting", "dev");
        server.del("demo", "db", "dev");
        await().atMost(WAIT).until(() -> field("greeting") == null && field("db") == null);
        await().atMost(WAIT).until(() -> output.getOut().contains("method greeting <- null")
                && output.getOut().contains("method db <- null"));
    }

    @Test
    @Order(4)
    void startKeyRefreshesTheContext() throws Exception {
        // DemoListener has nothing bound to key start; only a context refresh shows the change was
        // acted on.
        server.set("demo", "start", "dev", "STRING", "go");
        await().atMost(WAIT).until(() -> REFRESHES.get() > 0);
    }

    private static Object field(String name) {
        // Reads private fields by reflection, as DemoListener has no getters.
        return ReflectionTestUtils.getField(listener, name);
    }
}
