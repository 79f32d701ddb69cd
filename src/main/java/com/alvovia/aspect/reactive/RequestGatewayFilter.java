/*
 * Gateway global filter that buffers the request body and rewrites upstream responses. The request
 * body is read fully into a CachedBodyOutputMessage, and the chain then continues with a decorated
 * request that replays those bytes and a decorated response. When the upstream body is written,
 * the response decorator decodes it as a String and logs it. A non-200 response is replaced by a
 * 200 JSON body whose status field is 503. The final string is stored on the exchange under
 * RESPONSE_BODY and written with a recomputed Content-Length.
 */
package com.alvovia.aspect.reactive;

import com.alibaba.fastjson.JSON;
import com.alvovia.aspect.RequestAspect;
import com.alvovia.bean.props.AppProperties;
import com.alvovia.bean.vo.ResponseVO;
import com.alvovia.util.LogUtil;

import java.net.URI;
import java.util.List;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.factory.rewrite.CachedBodyOutputMessage;
import org.springframework.cloud.gateway.support.BodyInserterContext;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.reactive.function.BodyInserter;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class RequestGatewayFilter implements GlobalFilter, Ordered {
	private final static Logger logger = LoggerFactory.getLogger(RequestAspect.class);
	/**
	 * Returned by getOrder; lower values run earlier among the gateway's ordered filters.
	 */
	public static final int REQUEST_FILTER_ORDER = -2;

	/**
	 * Default readers, used to decode the upstream body to a String and the request body to
	 * byte[].
	 */
	private static final List<HttpMessageReader<?>> messageReaders = HandlerStrategies.withDefaults().messageReaders();

	private final static String RESPONSE_BODY = "com.alvovia.aspect.RequestAspect.responseBody";

	@Autowired
	private AppProperties appProperties;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpResponse response = exchange.getResponse();

		ServerHttpResponse mutateResponse = new ServerHttpResponseDecorator(response) {
			@Override
			public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
				// The upstream publisher and the delegate's current headers are wrapped in a
				// ClientResponse only to reuse its bodyToMono decoding; the status is the one
				// already set on this response.
				ClientResponse clientResponse = ClientResponse.create(this.getStatusCode(), messageReaders)
						.headers(clientHeaders -> clientHeaders.putAll(getDelegate().getHeaders()))
						.body(Flux.from(body))
						.build();

				// An empty upstream body is taken as "", so an empty error or 204 is rewritten too.
				Mono<String> modifiedBody = clientResponse.bodyToMono(String.class).defaultIfEmpty("").flatMap(originalBody -> {
					URI requestUrl = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
					logger.info("------ > Call Service | Request Url: " + requestUrl);
					logger.info("------ > Call Service | Response Status: " + getStatusCode());

					// Any status other than exactly 200 is replaced, other 2xx codes included; an
					// upstream 201 reaches the client as 200 with the 503 JSON body.
					if (!HttpStatus.OK.equals(this.getStatusCode())) {
						ResponseVO<Object> vo = new ResponseVO<>();

						// Status and content type are set on the original response before the body
						// is written, so the client sees 200 with application/json.
						response.setStatusCode(HttpStatus.OK);
						response.getHeaders().setContentType(MediaType.APPLICATION_JSON);

						vo.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
						vo.setMessage(HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase());

						// getContentType() was just set to JSON here; on the pass-through path the
						// String writer below has set it before this runs (text/plain when the
						// upstream sent none).
						logger.info("------ > Call Service | Response Content: " + LogUtil.logBytes(originalBody.getBytes(), appProperties.getHttpContentLength(), response.getHeaders().getContentType().getType()));

						String json = JSON.toJSONString(vo);
						// The replacement JSON, not the upstream body, is what gets stored and
						// returned here.
						exchange.getAttributes().put(RESPONSE_BODY, json);
						return Mono.just(json);
					}

					exchange.getAttributes().put(RESPONSE_BODY, originalBody);

					logger.info("------ > Call Service | Response Content: "+ LogUtil.logBytes(originalBody.getBytes(), appProperties.getHttpContentLength(), response.getHeaders().getContentType().getType()));
					return Mono.just(originalBody);
				});

				BodyInserter<Mono<String>, ReactiveHttpOutputMessage> bodyInserter = BodyInserters.fromPublisher(modifiedBody, String.class);
				CachedBodyOutputMessage outputMessage = new CachedBodyOutputMessage(exchange, exchange.getResponse().getHeaders());
				// Mono.defer delays reading outputMessage's body until the string has been fully
				// inserted into it.
				return bodyInserter.insert(outputMessage, new BodyInserterContext()).then(Mono.defer(() -> {
					Mono<DataBuffer> messageBody = DataBufferUtils.join(outputMessage.getBody());
					HttpHeaders headers = getDelegate().getHeaders();
					// Content-Length is set from the joined buffer unless the upstream used
					// Transfer-Encoding without a length; a rewritten 45-byte body is sent with
					// Content-Length: 45 even if the upstream declared another length.
					if (!headers.containsKey(HttpHeaders.TRANSFER_ENCODING) || headers.containsKey(HttpHeaders.CONTENT_LENGTH)) {
						messageBody = messageBody.doOnNext(data -> headers.setContentLength(data.readableByteCount()));
					}

					// The body is joined into one buffer first, so the whole response is held in
					// memory before it is written.
					return getDelegate().writeWith(messageBody);
				}));
			}
		};

		ServerRequest serverRequest = ServerRequest.create(exchange, messageReaders);
		// The bytes pass through unchanged; only the buffering into outputMessage matters here.
		Mono<byte[]> modifiedBody = serverRequest.bodyToMono(byte[].class).flatMap(Mono::just);
		BodyInserter<Mono<byte[]>, ReactiveHttpOutputMessage> bodyInserter = BodyInserters.fromPublisher(modifiedBody, byte[].class);

		HttpHeaders headers = new HttpHeaders();
		headers.putAll(exchange.getRequest().getHeaders());
		// Content-Length is dropped from the copied headers because the body is re-sent from the
		// cache; decorate chooses a length or chunked encoding from these headers.
		headers.remove(HttpHeaders.CONTENT_LENGTH);

		CachedBodyOutputMessage outputMessage = new CachedBodyOutputMessage(exchange, headers);
		// Downstream filters run only after the whole request body has been cached.
		return bodyInserter.insert(outputMessage, new BodyInserterContext()).then(Mono.defer(() -> {
			ServerHttpRequest decorator = decorate(exchange, headers, outputMessage);
			return chain.filter(exchange.mutate().request(decorator).response(mutateResponse).build());
		}));
	}

	private ServerHttpRequestDecorator decorate(ServerWebExchange exchange, HttpHeaders headers, CachedBodyOutputMessage outputMessage) {
		return new ServerHttpRequestDecorator(exchange.getRequest()) {
			@Override
			public HttpHeaders getHeaders() {
				// getContentLength returns -1 when no Content-Length is present, which selects
				// chunked encoding just as 0 does; with the header removed in filter, the
				// forwarded request normally carries Transfer-Encoding: chunked.
				long contentLength = headers.getContentLength();
				HttpHeaders httpHeaders = new HttpHeaders();
				// A fresh copy is built on each call, so the shared headers object is never
				// changed here.
				httpHeaders.putAll(headers);
				if (contentLength > 0L) {
					httpHeaders.setContentLength(contentLength);
				} else {
					httpHeaders.set(HttpHeaders.TRANSFER_ENCODING, "chunked");
				}

				return httpHeaders;
			}

			@Override
			public Flux<DataBuffer> getBody() {
				// The cached body is replayed instead of the original request stream, which was
				// already read in filter.
				return outputMessage.getBody();
			}
		};
	}

	@Override
	public int getOrder() {
		return REQUEST_FILTER_ORDER;
	}
}
