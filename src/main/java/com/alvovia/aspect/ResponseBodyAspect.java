/*
 * Advice applied to every controller response body. When the body is null or the servlet status is
 * not 200, the body is rewritten by ModifyRspBodyService using that status, adapted to the chosen
 * converter, and the response status is forced to 200.
 */
package com.alvovia.aspect;

import com.alibaba.fastjson.JSON;
import com.alvovia.service.ModifyRspBodyService;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 此类用于修改 controller 返回结果内容，不能用于参数类型获取
 **/
@ControllerAdvice
public class ResponseBodyAspect implements ResponseBodyAdvice<Object> {

    /**
     * Set only through the setter below, which must run before any rewrite happens.
     */
    private ModifyRspBodyService modifyRspBodyService;

    public void setModifyRspBodyService(ModifyRspBodyService modifyRspBodyService) {
        this.modifyRspBodyService = modifyRspBodyService;
    }

    @Override
    public boolean supports(MethodParameter methodParameter,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every converter type, so string, byte and JSON bodies all pass through
        // beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter,
                                  MediaType mediaType, Class<? extends HttpMessageConverter<?>> converterType,
                                  ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {

        Object rsp = body;
        if (body == null
                || (serverHttpResponse instanceof ServletServerHttpResponse
                && ((ServletServerHttpResponse) serverHttpResponse).getServletResponse().getStatus()
                != HttpStatus.OK.value())) {
            // The original status is passed to the rewrite service, so a 500 response carries 500
            // inside its rewritten body.
            int status = ((ServletServerHttpResponse) serverHttpResponse)
                    .getServletResponse().getStatus();
            // Byte-array bodies are passed as is; anything else is serialized to JSON bytes first.
            // The rewritten bytes are handed on in the form the chosen converter writes.
            if (body instanceof byte[]) {
                rsp = com.alvovia.aspect.servlet.ResponseBodyAspect.forConverter(converterType, this.modifyRspBodyService.handleRspBody(status, (byte[]) body));

            } else {
                rsp = com.alvovia.aspect.servlet.ResponseBodyAspect.forConverter(converterType, this.modifyRspBodyService.handleRspBody(status, JSON.toJSONBytes(body)));

            }
            // The client always gets 200 for a rewritten body, and the real status travels only
            // inside the body.
            serverHttpResponse.setStatusCode(HttpStatus.OK);
        }
        // A non-null body with status 200 is returned unchanged.
        return rsp;
    }

}
