package com.alvovia.it.reactive;

import com.alvovia.content.PaaSReactiveWebServerApplicationContext;
import com.alvovia.it.Http;
import com.alvovia.it.modules.reactive.ReactiveModule;

import java.util.Collections;
import java.util.Map;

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
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two WebFlux applications with the starter, on Reactor Netty: an upstream that keeps error
 * statuses, and a gateway to it that also bootstraps a business module.
 */
@ExtendWith(OutputCaptureExtension.class)
class ReactiveTest {

    private static ConfigurableApplicationContext upstream;

    private static ConfigurableApplicationContext gateway;

    private static int upstreamPort;

    private static int port;

    @BeforeAll
    static void start() {
        // app.modify-response-status=false keeps the real error statuses, and
        // app.log-request-mapping=false leaves out the paas-request-aspect bean, as the later
        // tests check.
        upstream = new SpringApplicationBuilder(App.class).web(WebApplicationType.REACTIVE)
                .properties("server.port=0", "app.modify-response-status=false", "app.log-request-mapping=false").run();
        upstreamPort = upstream.getEnvironment().getProperty("local.server.port", Integer.class);
        gateway = new SpringApplicationBuilder(App.class).web(WebApplicationType.REACTIVE)
                .contextClass(PaaSReactiveWebServerApplicationContext.class)
                .properties("server.port=0", "spring.cloud.gateway.enabled=true",
                        "spring.cloud.gateway.routes[0].id=upstream",
                        "spring.cloud.gateway.routes[0].uri=http://localhost:" + upstreamPort,
                        "spring.cloud.gateway.routes[0].predicates[0]=Path=/api/**",
                        "spring.cloud.gateway.routes[0].filters[0]=StripPrefix=1",
                        "spring.startup.bootstrap.enable=true",
                        "spring.startup.bootstrap.classes=" + ReactiveModule.class.getName()).run();
        port = gateway.getEnvironment().getProperty("local.server.port", Integer.class);
    }

    @AfterAll
    static void stop() {
        gateway.close();
        upstream.close();
    }

    @Test
    void jsonIsReadAndWrittenAndLogged(CapturedOutput output) {
        String json = "{\"k\":\"v\",\"n\":[1,2]}";
        // The JSON comes back unchanged through the Map body, and the Flux of two maps is written
        // as one JSON array; response log lines carry the status code and reason, here 200|OK.
        assertEquals(json, Http.post(port, "/echo", MediaType.APPLICATION_JSON, json).body);
        assertEquals("[{\"n\":1},{\"n\":2}]", Http.get(port, "/flux").body);
        assertTrue(output.getOut().contains(">>>>>> > Begin RequestURL: http://localhost:" + port + "/echo"));
        assertTrue(output.getOut().contains("------ > Request Data: " + json));
        assertTrue(output.getOut().contains("< ------ Response(200|OK) Data: " + json));
        assertTrue(output.getOut().contains("< ------ Response(200|OK) Data: [{\"n\":1},{\"n\":2}]"));
    }

    @Test
    void errorsAreAnsweredWithJson() {
        Http notFound = Http.get(port, "/missing");
        // With status rewriting on, the HTTP status is 200 and the real one, 404 here or 503 for a
        // thrown exception, is only in the JSON body.
        assertEquals(200, notFound.status);
        assertEquals("{\"message\":\"Not Found\",\"status\":404}", notFound.body);
        Http failure = Http.get(port, "/throw");
        assertEquals(200, failure.status);
        assertEquals("{\"message\":\"Service Unavailable\",\"status\":503}", failure.body);
    }

    @Test
    void errorStatusReachesTheClientWhenNotModified() {
        // On the upstream, where rewriting is off, the same paths give the real status codes.
        assertEquals(404, Http.get(upstreamPort, "/missing").status);
        assertEquals(503, Http.get(upstreamPort, "/throw").status);
    }

    @Test
    void gatewayReplaysTheBodyAndAnswersUpstreamErrorsWith503(CapturedOutput output) {
        String json = "{\"k\":\"v\"}";
        // A POST through the gateway still delivers its body upstream and returns the echo.
        Http echoed = Http.post(port, "/api/echo", MediaType.APPLICATION_JSON, json);
        assertEquals(200, echoed.status);
        assertEquals(json, echoed.body);
        Http missing = Http.get(port, "/api/missing");
        assertEquals(200, missing.status);
        // The upstream 404 reaches the client as 200 with a 503 body, while the gateway logs the
        // upstream URL after StripPrefix and the 404 it got.
        assertEquals("{\"message\":\"Service Unavailable\",\"status\":503}", missing.body);
        assertTrue(output.getOut().contains("------ > Call Service | Request Url: http://localhost:" + upstreamPort + "/missing"));
        assertTrue(output.getOut().contains("------ > Call Service | Response Status: 404 NOT_FOUND"));
        // An upstream answer with no body, here a 204, is rewritten too.
        Http none = Http.get(port, "/api/none");
        assertEquals(200, none.status);
        assertEquals("{\"message\":\"Service Unavailable\",\"status\":503}", none.body);
    }

    @Test
    void mappingsAreLoggedOnceUnlessSwitchedOff(CapturedOutput output) {
        // Only the gateway logs mappings, so the /flux line appears exactly once although both
        // applications share App.
        assertEquals(1, StringUtils.countOccurrencesOf(output.getOut(), "\t{GET /flux}: flux()\n"));
        assertFalse(upstream.containsBean("paas-request-aspect"));
    }

    @Test
    void moduleIsServedByTheRootServer(CapturedOutput output) {
        assertEquals("module", Http.get(port, "/module/hello").body);
        // The module's service is reached from the gateway context by its prefixed name, and its
        // class is exactly ReactiveModuleService, not a subclass.
        assertSame(ReactiveModule.ReactiveModuleService.class, gateway.getBean("reactiveModule.ReactiveModuleService").getClass());
        assertTrue(output.getOut().contains("Root Context Refreshed"));
        // The module's block in the mapping log, its package shortened to c.a.i.m.r by formatType.
        assertTrue(output.getOut().contains("\tc.a.i.m.r.ReactiveModule:\n\t{GET /module/hello}: hello()"));
    }

    @SpringBootApplication
    @RestController
    public static class App {

        /**
         * Echoes the parsed map; the test compares text, so keys must come back in the order they
         * were sent.
         */
        @PostMapping("/echo")
        public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
            return body;
        }

        @GetMapping("/flux")
        public Flux<Map<String, Integer>> flux() {
            return Flux.just(Collections.singletonMap("n", 1), Collections.singletonMap("n", 2));
        }

        /**
         * An empty Mono with 204, called through the gateway to show that a bodiless upstream
         * answer is rewritten.
         */
        @GetMapping("/none")
        @ResponseStatus(HttpStatus.NO_CONTENT)
        public Mono<Void> none() {
            return Mono.empty();
        }

        @GetMapping("/throw")
        public String fail() {
            // Answered as 503 in these reactive applications, against 500 in the servlet ones.
            throw new IllegalStateException("handler failure");
        }
    }
}
