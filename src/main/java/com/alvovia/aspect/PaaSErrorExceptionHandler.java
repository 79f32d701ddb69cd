/*
 * Renders every reactive error as JSON built from a BasicResponse, after ModifyRspBodyService
 * rewrites it. getErrorAttributes sets the status and message from the exception stored on the
 * exchange. It stores the rewritten body string on the exchange and returns it parsed as a map,
 * with the BasicResponse added under a private key. The parent's rendering then calls
 * getHttpStatus on that same map, which must remove the key before the map is written as the body.
 */
package com.alvovia.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alvovia.bean.BasicResponse;
import com.alvovia.bean.props.AppProperties;
import com.alvovia.service.ModifyRspBodyService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.reactive.error.DefaultErrorWebExceptionHandler;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

/**
 * 基于 DefaultErrorWebExceptionHandler 新增的异常处理，用于调整 响应内容 和 状态
 **/
public class PaaSErrorExceptionHandler extends DefaultErrorWebExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(RequestAspect.class);

    // 响应内容
    private static final String RESPONSE_BODY = "com.alvovia.aspect.RequestAspect.responseBody";

    // 请求 URL
    private static final String GATEWAY_REQUEST_URL_ATTR = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRequestUrl";

    /**
     * Map key for the BasicResponse, read and then removed by getHttpStatus so the object never
     * shows up in the JSON body.
     */
    private static final String RESPONSE_VO_KEY = "com.alvovia.aspect.PaaSErrorExceptionHandler.RESPONSE.VO";

    /**
     * Its modifyResponseStatus flag decides in getHttpStatus whether the client sees 200 or the
     * status held in the BasicResponse.
     */
    @Autowired
    private AppProperties appProperties;

    @Autowired
    private ModifyRspBodyService modifyRspBodyService;

    public PaaSErrorExceptionHandler(ErrorAttributes errorAttributes,
                                     ResourceProperties resourceProperties,
                                     ErrorProperties errorProperties,
                                     ApplicationContext applicationContext) {
        super(errorAttributes, resourceProperties, errorProperties, applicationContext);
    }

    @Override
    protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
        // Every request matches, so errors are always rendered as JSON and never as an HTML error
        // page.
        return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse);
    }

    @Override
    protected Map<String, Object> getErrorAttributes(ServerRequest request, boolean includeStackTrace) {
        ServerWebExchange exchange = request.exchange();

        //获取错误信息(正常响应不会到这里执行)
        URI requestUrl = exchange.getAttribute(GATEWAY_REQUEST_URL_ATTR);
        BasicResponse vo = new BasicResponse();

        // The key under which Spring Boot's DefaultErrorAttributes stores the exception being
        // handled.
        Exception exception = exchange.getAttribute("org.springframework.boot.web.reactive.error.DefaultErrorAttributes.ERROR");
        if (null != exception) {
            // A ResponseStatusException keeps its own status and message, so a 404 stays 404 in
            // the body, and this case falls through to the shared rewrite below.
            if (exception instanceof ResponseStatusException) {
                vo.setStatus(((ResponseStatusException) exception).getStatus().value());
                vo.setMessage(exception.getMessage());
            } else {
                // Any other exception becomes 503 with the reason phrase "Service Unavailable".
                vo.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
                vo.setMessage(HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase());
                // 记录error响应日志
                if (!StringUtils.isEmpty(requestUrl)) {
                    logger.info("------ > Call Service | Request Url: " + requestUrl);
                    logger.info("------ > Call Service | Response Status: " + null);
                    logger.info("------ > Call Service | Response Content: " + exception.getMessage());
                }
                logger.error(exception.getMessage(), exception);

                // The rewrite service gets the status plus the JSON bytes of the response object,
                // and its output is decoded as UTF-8.
                byte[] rtnBytes =
                        modifyRspBodyService.handleRspBody(vo.getStatus(), JSON.toJSONBytes(vo));

                String rtnValue = new String(rtnBytes, StandardCharsets.UTF_8);

                // The final body text is stored on the exchange under the RequestAspect attribute
                // name so that code reading that attribute sees what the client receives.
                exchange.getAttributes().put(RESPONSE_BODY, rtnValue);
                // Parsing back into a map lets the parent render it as JSON, and the object is
                // attached for getHttpStatus.
                Map<String, Object> map = JSON.parseObject(rtnValue, new TypeReference<Map<String, Object>>() {
                });
                map.put(RESPONSE_VO_KEY, vo);

                return map;

            }
        }

        //修改原始响应内容
        byte[] rtnBytes = modifyRspBodyService.handleRspBody(vo.getStatus(), JSON.toJSONBytes(vo));
        // Reached when there is no exception or when it is a ResponseStatusException; with no
        // exception the object keeps whatever defaults BasicResponse has.
        String rtnValue = new String(rtnBytes, StandardCharsets.UTF_8);
        // Logging happens only when the gateway request URL attribute is set, meaning the error
        // came from a routed call.
        if (!StringUtils.isEmpty(requestUrl)) {
            logger.info("------ > Call Service | Request Url: " + requestUrl);
            logger.info("------ > Call Service | Response Status: " + vo.getStatus());
            logger.info("------ > Call Service | Response Content: " + rtnValue);
        }
        exchange.getAttributes().put(RESPONSE_BODY, rtnValue);

        Map<String, Object> map = JSON.parseObject(rtnValue, new TypeReference<Map<String, Object>>() {
        });
        map.put(RESPONSE_VO_KEY, vo);
        return map;

    }

    @Override
    protected int getHttpStatus(Map<String, Object> errorAttributes) {
        BasicResponse response = (BasicResponse) errorAttributes.get(RESPONSE_VO_KEY);
        if (null != response) {
            // Removing the entry here keeps it out of the serialized body, because the same map is
            // rendered after this call.
            errorAttributes.remove(RESPONSE_VO_KEY);
        }
        // A missing object or an enabled modifyResponseStatus gives 200; otherwise, for example,
        // an unhandled exception yields 503.
        if (null == response || appProperties.getModifyResponseStatus()) {
            return HttpStatus.OK.value();
        }
        return response.getStatus();
    }

}
