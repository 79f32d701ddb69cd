package com.alvovia.aspect.servlet;

import com.alibaba.fastjson.JSON;
import com.alvovia.service.ModifyRspBodyService;

import java.nio.charset.StandardCharsets;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Applies to every controller response; bodies are rewritten only when null or when the servlet
 * status is not 200.
 */
@ControllerAdvice
public class ResponseBodyAspect implements ResponseBodyAdvice<Object> {

    private ModifyRspBodyService modifyRspBodyService;

    public void setModifyRspBodyService(ModifyRspBodyService modifyRspBodyService) {
        this.modifyRspBodyService = modifyRspBodyService;
    }

    @Override
    public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter, MediaType mediaType, Class<? extends HttpMessageConverter<?>> converterType, ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        Object rsp = body;
        // The status is read through a cast, so a null body with a response that is not a
        // ServletServerHttpResponse would throw ClassCastException here.
        if (body == null || serverHttpResponse instanceof ServletServerHttpResponse && (((ServletServerHttpResponse) serverHttpResponse).getServletResponse().getStatus() != HttpStatus.OK.value())) {
            int status = ((ServletServerHttpResponse) serverHttpResponse).getServletResponse().getStatus();
            // Byte array bodies are passed through as-is; other bodies are serialized to JSON
            // bytes first, and a null body stays null for the service to answer. The rewritten
            // bytes are handed on in the form the chosen converter writes.
            if (body instanceof byte[]) {
                rsp = forConverter(converterType, modifyRspBodyService.handleRspBody(status, (byte[]) body));
            } else {
                rsp = forConverter(converterType, modifyRspBodyService.handleRspBody(status, null == body ? null : JSON.toJSONBytes(body)));
            }

            // After rewriting, the HTTP status is forced to 200, so the original status survives
            // only in what handleRspBody writes.
            serverHttpResponse.setStatusCode(HttpStatus.OK);

        }
        return rsp;
    }

    /**
     * The bytes as such for a byte array converter, as text for a string converter, and parsed for
     * the JSON converter, which would write bytes as a base64 string.
     */
    public static Object forConverter(Class<? extends HttpMessageConverter<?>> converterType, byte[] bytes) {
        if (ByteArrayHttpMessageConverter.class.isAssignableFrom(converterType)) {
            return bytes;
        }
        return StringHttpMessageConverter.class.isAssignableFrom(converterType) ? new String(bytes, StandardCharsets.UTF_8) : JSON.parse(bytes);
    }
}
