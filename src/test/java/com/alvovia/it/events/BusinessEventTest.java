/*
 * Runs one servlet application with two annotated listeners and an AsBusinessEventService bound to
 * events, and checks handler order, threading, payload type matching and overriding through
 * BusinessEventPushService. Every handler appends to the static calls list, which @BeforeEach
 * empties so each test sees only its own push. The context and push service are shared statics
 * created once in @BeforeAll.
 */
package com.alvovia.it.events;

import com.alvovia.event.BusinessEventPushService;
import com.alvovia.event.annotations.BusinessEventListener;
import com.alvovia.service.AsBusinessEventService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Business events in an application with the starter: an annotated listener and an
 * AsBusinessEventService for one event code.
 */
@ExtendWith(OutputCaptureExtension.class)
class BusinessEventTest {

    /**
     * A CopyOnWriteArrayList, because asynchronous pushes add from the event executor's threads
     * while the test thread reads.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    private static ConfigurableApplicationContext app;

    private static BusinessEventPushService pushService;

    @BeforeAll
    static void start() {
        // The name-prefix property gives event executor threads the evt- prefix that
        // pushRunsOnTheEventExecutor looks for.
        app = new SpringApplicationBuilder(App.class).web(WebApplicationType.SERVLET)
                .properties("server.port=0", "spring.cloud.gateway.enabled=false", "app.event-executor.name-prefix=evt-").run();
        pushService = app.getBean(BusinessEventPushService.class);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @BeforeEach
    void clear() {
        calls.clear();
    }

    @Test
    void startupLogListsTheHandlers(CapturedOutput output) {
        // The service is listed first with order -2147483648, which is Integer.MIN_VALUE, and the
        // listener follows with its order 2, because formatEvents sorts each payload type's
        // handlers by getOrdered ascending.
        assertTrue(output.getOut().contains("order.created:\n\t\tjava.lang.String:"
                + "\n\t\t\tc.a.i.e.OrderService: doService(java.lang.String) : {-2147483648}"
                + "\n\t\t\tc.a.i.e.OrderListener: onCreated(java.lang.String) : {2}"));
    }

    @Test
    void syncPushRunsEveryHandlerInOrderOnTheCaller() {
        // Passing true makes the push synchronous, so both handlers have run when it returns, and
        // the listener's recorded thread name must equal the caller's.
        pushService.pushMessage("order.created", (Object) "hello", true);
        // The service throws, and the listener still runs.
        assertEquals(Arrays.asList("service:hello", "listener:hello:" + Thread.currentThread().getName()), calls);
    }

    @Test
    void payloadOfAnotherTypeRunsNoHandler() {
        // Both handlers take a String, so an Integer payload matches none of them.
        pushService.pushMessage("order.created", (Object) 42, true);
        assertEquals(0, calls.size());
    }

    @Test
    void pushRunsOnTheEventExecutor() throws InterruptedException {
        // Without the flag the push goes to the executor, so the loop polls up to 50 times at 100
        // ms, about five seconds, until both handlers have recorded.
        pushService.pushMessage("order.created", "async");
        for (int i = 0; i < 50 && calls.size() < 2; i++) {
            Thread.sleep(100);
        }
        // Index 1 is the listener, since the service with the lower order is recorded first.
        assertTrue(calls.get(1).startsWith("listener:async:evt-"), calls.toString());
    }

    @Test
    void anOverriddenListenerMethodRunsOnce() {
        // PaidListener overrides BaseListener's annotated onPaid, and only the overriding body
        // runs, once.
        pushService.pushMessage("order.paid", (Object) "p1", true);
        assertEquals(Collections.singletonList("paid:p1"), calls);
    }

    public static class BaseListener {
        @BusinessEventListener("order.paid")
        public void onPaid(String payload) {
            calls.add("base:" + payload);
        }
    }

    public static class PaidListener extends BaseListener {
        @Override
        public void onPaid(String payload) {
            calls.add("paid:" + payload);
        }
    }

    public static class OrderListener {
        @BusinessEventListener(value = "order.created", order = 2)
        public void onCreated(String payload) {
            calls.add("listener:" + payload + ":" + Thread.currentThread().getName());
        }
    }

    public static class OrderService extends AsBusinessEventService<String> {
        @Override
        public String getEventCode() {
            // Binds this service to the same event code as OrderListener.
            return "order.created";
        }

        @Override
        public void doService(String payload) {
            calls.add("service:" + payload);
            throw new IllegalStateException("service failure");
        }
    }

    @SpringBootApplication
    public static class App {

        @Bean
        public OrderListener orderListener() {
            return new OrderListener();
        }

        @Bean
        public PaidListener paidListener() {
            return new PaidListener();
        }

        @Bean
        public OrderService orderService() {
            return new OrderService();
        }
    }
}
