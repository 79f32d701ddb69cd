package com.alvovia.aspect;

import com.alvovia.bean.props.AppProperties;
import com.alvovia.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Logs each WebFlux request and the response sent to the client, as PaaSServletFilter does for
 * servlet requests. Errors are answered by the error handler, which leaves its body on the exchange.
 */
public class PaaSReactiveFilter implements WebFilter {

    /**
     * Logs under the RequestAspect category, as the servlet filter does.
     */
    private final Logger logger = LoggerFactory.getLogger(RequestAspect.class);

    /**
     * The attribute under which the error handler and the gateway filter leave the response body.
     */
    private static final String RESPONSE_BODY = "com.alvovia.aspect.RequestAspect.responseBody";

    @Autowired
    private AppProperties appProperties;

    /**
     * The whole request body is read into memory before the chain runs; a request without a body
     * goes on with an empty array.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        // Computed once, so the begin and end lines show the same URL.
        String requestUrl = requestUrl(request.getURI());
        logger.info(">>>>>> > Begin RequestURL: " + requestUrl);
        logger.info("------ > Request Method: " + request.getMethodValue());

        // The response line is logged when the response is committed, by this filter's chain or
        // by the error handler after it.
        response.beforeCommit(() -> Mono.fromRunnable(() -> {
            // A response left without a status is logged as 200.
            HttpStatus status = null != response.getStatusCode() ? response.getStatusCode() : HttpStatus.OK;
            // Null when nothing was written, and logBytes is then passed null.
            String body = exchange.getAttribute(RESPONSE_BODY);
            MediaType contentType = response.getHeaders().getContentType();
            logger.info("< ------ Response(" + status.value() + "|" + status.getReasonPhrase() + ") Data: "
                    + LogUtil.logBytes(null == body ? null : body.getBytes(StandardCharsets.UTF_8),
                    appProperties.getHttpContentLength(), null == contentType ? null : contentType.toString()));
            logger.info("< <<<<<< End RequestURL: " + requestUrl);
        }));

        // Joins what the chain writes into one array, keeps it as text for the commit log and
        // writes the same bytes on.
        ServerHttpResponse responseDecorator = new ServerHttpResponseDecorator(response) {
            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
                return readBytes(body).flatMap(bytes -> {
                    exchange.getAttributes().put(RESPONSE_BODY, new String(bytes, StandardCharsets.UTF_8));
                    // A new buffer wraps the copied bytes, since readBytes has already released
                    // the joined one.
                    return super.writeWith(Mono.just(bufferFactory().wrap(bytes)));
                });
            }
        };

        return readBytes(request.getBody()).flatMap(bytes -> {
            MediaType contentType = request.getHeaders().getContentType();
            logger.info("------ > Request Data: " + LogUtil.logBytes(bytes, appProperties.getHttpContentLength(),
                    null == contentType ? null : contentType.toString()));
            // The body was read here, so downstream reads a copy of it.
            ServerHttpRequest requestDecorator = new ServerHttpRequestDecorator(request) {
                @Override
                public Flux<DataBuffer> getBody() {
                    // Each subscription gets a fresh buffer over the same bytes, so the body can
                    // be read more than once; an empty body stays an empty Flux rather than one
                    // zero-length buffer.
                    return bytes.length == 0 ? Flux.empty() : Flux.defer(() -> Flux.just(response.bufferFactory().wrap(bytes)));
                }
            };
            // Both decorators apply to the rest of the chain and to the error handler.
            return chain.filter(exchange.mutate().request(requestDecorator).response(responseDecorator).build());
        });
    }

    /**
     * Joins all buffers into one, copies it out and releases it. An empty body gives a zero-length
     * array rather than an empty Mono, so the flatMap after it still runs.
     */
    private static Mono<byte[]> readBytes(Publisher<? extends DataBuffer> body) {
        return DataBufferUtils.join(body).map(buffer -> {
            byte[] bytes = new byte[buffer.readableByteCount()];
            buffer.read(bytes);
            DataBufferUtils.release(buffer);
            return bytes;
        }).defaultIfEmpty(new byte[0]);
    }

    /**
     * The query string is URL-decoded only for the logged URL, with its line breaks escaped, as in
     * the servlet filter.
     */
    private static String requestUrl(URI uri) {
        String requestUrl = uri.toString();
        String query = uri.getRawQuery();
        if (StringUtils.isEmpty(query)) {
            return requestUrl;
        }
        try {
            // For /p?q=a%20b the log shows /p?q=a b; a decoded line break is written back as %0D
            // or %0A so it cannot split the log line.
            return requestUrl.substring(0, requestUrl.indexOf('?') + 1) + URLDecoder.decode(query, "UTF-8").replace("\r", "%0D").replace("\n", "%0A");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception.
            return requestUrl;
        }
    }
}
