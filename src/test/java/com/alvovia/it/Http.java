package com.alvovia.it;

import java.net.URI;
import java.util.function.Consumer;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * A real HTTP call to an application on this machine: its status and body as text. A GET path is
 * sent as written, escapes included.
 */
public final class Http {

    public final int status;

    public final String body;

    private Http(ClientResponse response) {
        // rawStatusCode also keeps codes outside HttpStatus.
        this.status = response.rawStatusCode();
        // A response with no body gives "" rather than null.
        this.body = response.bodyToMono(String.class).defaultIfEmpty("").block();
    }

    public static Http get(int port, String path, Consumer<HttpHeaders> headers) {
        // URI.create keeps the path out of uri(String) template handling, so percent escapes reach
        // the server as written.
        return new Http(WebClient.create().get().uri(URI.create("http://localhost:" + port + path)).headers(headers).exchange().block());
    }

    public static Http get(int port, String path) {
        return get(port, path, headers -> { });
    }

    public static Http post(int port, String path, MediaType contentType, Object body) {
        // The POST path goes through uri(String) as a URI template.
        return new Http(WebClient.create().method(HttpMethod.POST).uri("http://localhost:" + port + path)
                .contentType(contentType).bodyValue(body).exchange().block());
    }
}
