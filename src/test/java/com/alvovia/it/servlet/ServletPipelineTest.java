/*
 * Starts two servlet applications from one App class: app with the defaults, and unmodified with
 * response status rewriting and mapping logging turned off through command-line arguments. Tests
 * send real requests to app, compare exact response bodies and search captured output for the
 * request log lines, covering query, form, JSON and multipart bodies, error handling, validation,
 * BasicRequest binding and how null or error responses are rewritten. Both contexts are shared
 * statics built once and closed after all tests.
 */
package com.alvovia.it.servlet;

import com.alibaba.fastjson.JSON;
import com.alvovia.aspect.BasicRequest;
import com.alvovia.aspect.CurrentRequest;
import com.alvovia.bean.BasicResponse;
import com.alvovia.bean.vo.ResponseVO;
import com.alvovia.it.Http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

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
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Spring MVC application with the starter, on Tomcat: the request pipeline, the controller
 * hooks, the exception resolution, the JSON converter and the request mapping log.
 */
@ExtendWith(OutputCaptureExtension.class)
class ServletPipelineTest {

    private static ConfigurableApplicationContext app;

    private static ConfigurableApplicationContext unmodified;

    private static int port;

    @BeforeAll
    static void start() {
        app = run();
        // The flags come as command-line arguments, so they apply to this context only.
        unmodified = run("--app.modify-response-status=false", "--app.log-request-mapping=false");
        port = app.getEnvironment().getProperty("local.server.port", Integer.class);
    }

    private static ConfigurableApplicationContext run(String... args) {
        // Each call builds a fresh context on its own free port from the same App, with the
        // gateway off.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.SERVLET)
                .properties("server.port=0", "spring.cloud.gateway.enabled=false").run(args);
    }

    @AfterAll
    static void stop() {
        app.close();
        unmodified.close();
    }

    @Test
    void getRequestIsOnTheThreadAndLogged(CapturedOutput output) {
        // The + in the query decodes to a space, and CurrentRequest exposes both that parameter
        // and the X-Token header.
        Http response = Http.get(port, "/x?name=a+b", headers -> headers.set("X-Token", "t1"));
        assertEquals("\"a b|t1\"", response.body);
        assertTrue(output.getOut().contains(">>>>>> > Begin RequestURL: http://localhost:" + port + "/x?name=a b"));
        assertTrue(output.getOut().contains("------ > Request Method: GET"));
        assertTrue(output.getOut().contains("< ------ Response(200|OK) Data: \"a b|t1\""));
        assertTrue(output.getOut().contains("< <<<<<< End RequestURL: http://localhost:" + port + "/x?name=a b"));
        // Decoded line breaks stay escaped, so they start no log line of their own.
        Http.get(port, "/x?name=a%0d%0aforged");
        // The decoded %0d%0a is logged escaped as %0D%0A, so no output line starts with the forged
        // text.
        assertTrue(output.getOut().contains(">>>>>> > Begin RequestURL: http://localhost:" + port + "/x?name=a%0D%0Aforged"));
        assertFalse(output.getOut().contains("\nforged"));
    }

    @Test
    void jsonBodyIsKeptRawAndItsPropertiesAnswerExtValue() {
        String json = "{\"k\":\"v\",\"n\":1}";
        // CurrentRequest.getBody still holds the raw JSON after @RequestBody has read it, and a
        // fresh BasicRequest answers getExtValue with the body's k property; the expected text is
        // the handler's string serialised with fastjson.
        assertEquals(JSON.toJSONString(json + "|v"), Http.post(port, "/json", MediaType.APPLICATION_JSON, json).body);
    }

    @Test
    void formFieldsStayVisibleAndTheFormBodyIsLogged(CapturedOutput output) {
        // Both the servlet parameter and CurrentRequest decode f=x+y to x y, and the form body is
        // logged as sent.
        assertEquals("\"x y|x y\"", Http.post(port, "/form", MediaType.APPLICATION_FORM_URLENCODED, "f=x+y&g=1").body);
        assertTrue(output.getOut().contains("------ > Request Data: f=x+y&g=1"));
    }

    @Test
    void multipartFilesAndFieldsReachTheHandler(CapturedOutput output) {
        MultipartBodyBuilder parts = new MultipartBodyBuilder();
        // A 60-byte file part with a file name plus a plain text field; the handler echoes name,
        // size and field.
        parts.part("file", new ByteArrayResource(new byte[60])).filename("some.bin");
        parts.part("note", "hi");
        // Only the begin and end log lines are checked for the multipart request.
        assertEquals("\"some.bin:60:hi\"", Http.post(port, "/upload", MediaType.MULTIPART_FORM_DATA, parts.build()).body);
        assertTrue(output.getOut().contains(">>>>>> > Begin RequestURL: http://localhost:" + port + "/upload"));
        assertTrue(output.getOut().contains("< <<<<<< End RequestURL: http://localhost:" + port + "/upload"));
    }

    @Test
    void errorsAreAnsweredWithJson() {
        Http notFound = Http.get(port, "/missing");
        // With status rewriting on, errors answer 200 and carry the real status in the JSON body:
        // 404 for an unknown path, 500 for a thrown exception.
        assertEquals(200, notFound.status);
        assertEquals("{\"message\":\"Not Found\",\"status\":404}", notFound.body);
        Http failure = Http.get(port, "/throw");
        assertEquals(200, failure.status);
        assertEquals("{\"message\":\"Internal Server Error\",\"status\":500}", failure.body);
    }

    @Test
    void errorStatusReachesTheClientWhenNotModified() {
        Http notFound = Http.get(unmodified.getEnvironment().getProperty("local.server.port", Integer.class), "/missing");
        // On unmodified the HTTP status is the real 404, with the same JSON body.
        assertEquals(404, notFound.status);
        assertEquals("{\"message\":\"Not Found\",\"status\":404}", notFound.body);
    }

    @Test
    void invalidBodyGivesTheFieldMessages() {
        Http response = Http.post(port, "/valid", MediaType.APPLICATION_JSON, "{\"name\":\" \"}");
        // A blank name fails @NotBlank, and the constraint's message is returned in data with
        // status 400.
        assertEquals("{\"data\":[\"name is blank\"],\"message\":\"Bad Request\",\"status\":400}", response.body);
    }

    @Test
    void basicRequestParameterIsReadFromTheJsonBody() {
        // A BasicRequest subclass bound without @RequestBody is still filled from the JSON body:
        // name into its field, and extra, which has no field, through getExtValue. A GET with no
        // body leaves both null.
        assertEquals("\"n1|e1\"", Http.post(port, "/bound", MediaType.APPLICATION_JSON, "{\"name\":\"n1\",\"extra\":\"e1\"}").body);
        assertEquals("\"null|null\"", Http.get(port, "/bound").body);
    }

    @Test
    void basicResponseFromAControllerIsWrittenAsJson() {
        // VoController is a plain @Controller with no @ResponseBody, yet its ResponseVO is written
        // as JSON with the status, message and data it set.
        assertEquals("{\"data\":\"d\",\"message\":\"m\",\"status\":201}", Http.get(port, "/vo").body);
    }

    @Test
    void nullAndErrorStatusBodiesAreRewrittenAsJsonObjects() {
        // A null body becomes a message object with status 200; a 409 set on the response replaces
        // the map body, and so does a 409 on a String or byte[] handler even when the client
        // accepts only text/plain or octet-stream.
        assertEquals("{\"message\":\"Response Body Is Empty\",\"status\":200}", Http.get(port, "/null").body);
        assertEquals("{\"message\":\"Conflict\",\"status\":409}", Http.get(port, "/conflict").body);
        assertEquals("{\"message\":\"Conflict\",\"status\":409}", Http.get(port, "/conflict-text", headers -> headers.setAccept(Collections.singletonList(MediaType.TEXT_PLAIN))).body);
        assertEquals("{\"message\":\"Conflict\",\"status\":409}", Http.get(port, "/conflict-bytes", headers -> headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM))).body);
    }

    @Test
    void nullStringsAreWrittenEmpty() {
        // A new BasicResponse writes its null message as an empty string and its status as 0.
        assertEquals("{\"message\":\"\",\"status\":0}", Http.get(port, "/nulls").body);
    }

    @Test
    void mappingsAreLoggedOnceUnlessSwitchedOff(CapturedOutput output) {
        // Mappings are logged once, by app; unmodified is built from the same App but has the
        // logging off.
        assertEquals(1, StringUtils.countOccurrencesOf(output.getOut(), "\tc.a.i.s.App:\n\t"));
        assertEquals(1, StringUtils.countOccurrencesOf(output.getOut(), "\t{GET /x}: x()\n"));
        // With mapping logging off the paas-request-aspect bean is absent, and app, which sets no
        // spring.startup.bootstrap.enable, has no paasBootStrapper bean.
        assertFalse(unmodified.containsBean("paas-request-aspect"));
        assertFalse(app.containsBean("paasBootStrapper"));
    }

    public static class Named {
        @NotBlank(message = "name is blank")
        public String name;
    }

    /**
     * name binds to the field, while other properties are reached through getExtValue.
     */
    public static class NamedRequest extends BasicRequest {
        public String name;
    }

    @SpringBootApplication
    @RestController
    public static class App {

        @GetMapping("/x")
        public String x() {
            // The header is read as x-token while the test sends X-Token, so the lookup ignores
            // case.
            return CurrentRequest.getParameter("name") + "|" + CurrentRequest.getHeader("x-token");
        }

        @PostMapping("/json")
        public String json(@RequestBody Map<String, Object> body) {
            return new String(CurrentRequest.getBody(), StandardCharsets.UTF_8) + "|" + new BasicRequest().getExtValue("k");
        }

        @PostMapping("/form")
        public String form(HttpServletRequest request) {
            return request.getParameter("f") + "|" + CurrentRequest.getParameter("f");
        }

        @PostMapping("/upload")
        public String upload(@RequestParam("file") MultipartFile file, @RequestParam String note) throws IOException {
            return file.getOriginalFilename() + ":" + file.getBytes().length + ":" + note;
        }

        @GetMapping("/throw")
        public String fail() {
            throw new IllegalStateException("handler failure");
        }

        @PostMapping("/valid")
        public String valid(@Valid @RequestBody Named body) {
            return body.name;
        }

        @GetMapping("/bound")
        public String boundEmpty(NamedRequest request) {
            return request.name + "|" + request.getExtValue("extra");
        }

        @PostMapping("/bound")
        public String bound(@Valid NamedRequest request) {
            return request.name + "|" + request.getExtValue("extra");
        }

        @GetMapping("/null")
        public Map<String, Object> nothing() {
            return null;
        }

        @GetMapping("/conflict")
        public Map<String, Object> conflict(javax.servlet.http.HttpServletResponse response) {
            // Sets 409 directly on the servlet response while still returning a body.
            response.setStatus(409);
            return java.util.Collections.singletonMap("k", "v");
        }

        @GetMapping("/conflict-text")
        @ResponseStatus(HttpStatus.CONFLICT)
        public String conflictText() {
            return "text";
        }

        @GetMapping("/conflict-bytes")
        @ResponseStatus(HttpStatus.CONFLICT)
        public byte[] conflictBytes() {
            return "bytes".getBytes(StandardCharsets.UTF_8);
        }

        @GetMapping("/nulls")
        public BasicResponse nulls() {
            return new BasicResponse();
        }
    }

    @Controller
    public static class VoController {

        @GetMapping("/vo")
        public ResponseVO<String> vo() {
            ResponseVO<String> vo = new ResponseVO<>();
            vo.setStatus(201);
            vo.setMessage("m");
            vo.setData("d");
            return vo;
        }
    }
}
