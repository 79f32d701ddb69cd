/*
 * Starts one servlet application whose context class bootstraps MainModule as the main module and
 * BizModule beneath it, then checks the module from outside over HTTP and from inside through the
 * root context. @BeforeAll fills the shared static app and port that each test reads, and
 * @AfterAll closes the context after all tests. Output capture lets tests search the console for
 * the request and bootstrap log lines.
 */
package com.alvovia.it.bootstrap;

import com.alvovia.content.PaaSServletWebServerApplicationContext;
import com.alvovia.event.BusinessEventPushService;
import com.alvovia.it.Http;
import com.alvovia.it.modules.biz.BizModule;
import com.alvovia.it.modules.main.MainModule;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Spring MVC application run with PaaSServletWebServerApplicationContext that bootstraps a main
 * module and a business module under it.
 */
@ExtendWith(OutputCaptureExtension.class)
class ModuleBootstrapTest {

    private static ConfigurableApplicationContext app;

    private static int port;

    @BeforeAll
    static void start() {
        // Port 0 lets the server pick a free port, and biz.extra.enabled=false set on the root is
        // what the Extra check in the event test depends on.
        app = new SpringApplicationBuilder(App.class).web(WebApplicationType.SERVLET)
                .contextClass(PaaSServletWebServerApplicationContext.class)
                .properties("server.port=0", "spring.cloud.gateway.enabled=false",
                        "spring.startup.bootstrap.enable=true", "biz.extra.enabled=false",
                        "spring.startup.bootstrap.main-classes=" + MainModule.class.getName(),
                        "spring.startup.bootstrap.classes=" + BizModule.class.getName()).run();
        port = app.getEnvironment().getProperty("local.server.port", Integer.class);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @Test
    void moduleControllerIsServedByTheRootServerWithTheMainModulesBeans(CapturedOutput output) {
        // The module controller's text comes from the StringBuilder bean that MainModule defines,
        // and its thrown exception comes back as a JSON error body carrying 500.
        assertEquals("\"hello from main\"", Http.get(port, "/biz/hello").body);
        assertEquals("{\"message\":\"Internal Server Error\",\"status\":500}", Http.get(port, "/biz/throw").body);
        assertTrue(output.getOut().contains(">>>>>> > Begin RequestURL: http://localhost:" + port + "/biz/hello"));
    }

    @Test
    void rootLooksUpModuleBeansAndModulesReceiveEvents() {
        BizModule.BizController controller = (BizModule.BizController) app.getBean("bizModule.BizController");
        // Passing true pushes synchronously, so the module's listener has already recorded the
        // payload before the assertion runs.
        app.getBean(BusinessEventPushService.class).pushMessage("module.event", (Object) "p", true);
        assertEquals(Collections.singletonList("p"), controller.events);
        // Left out only when the root's property reaches the module's scan.
        assertFalse(app.containsBean("bizModule.Extra"));
    }

    @Test
    void bootstrapIsLogged(CapturedOutput output) {
        assertTrue(output.getOut().contains("Root Context Refreshed"));
        // formatType shortens the package com.alvovia.it.modules.biz to c.a.i.m.b in the mapping
        // block.
        assertTrue(output.getOut().contains("\tc.a.i.m.b.BizController:\n\t"));
        assertTrue(output.getOut().contains("{GET /biz/hello}: hello()"));
    }

    @SpringBootApplication
    public static class App {
    }
}
