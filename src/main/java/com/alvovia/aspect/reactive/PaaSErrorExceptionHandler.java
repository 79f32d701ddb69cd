/*
 * Reactive error handler that turns each error into a body built from a BasicResponse and passed
 * through ModifyRspBodyService. getErrorAttributes reads the exception stored on the exchange and
 * fills the response object from it: a ResponseStatusException keeps its own status and message,
 * and any other exception becomes 503. It then rewrites the JSON, stores the resulting string on
 * the exchange under RESPONSE_BODY, and returns it parsed into a map with the BasicResponse added
 * under RESPONSE_VO_KEY. getHttpStatus takes that object back out of the map before the body is
 * rendered and chooses the HTTP status.
 */
package com.alvovia.aspect.reactive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alvovia.aspect.RequestAspect;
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

public class PaaSErrorExceptionHandler extends DefaultErrorWebExceptionHandler {
    private final static Logger logger = LoggerFactory.getLogger(RequestAspect.class);

    /**
     * Same attribute key as RequestGatewayFilter's RESPONSE_BODY, so both store the final body
     * string on the exchange under one name.
     */
    private final static String RESPONSE_BODY = "com.alvovia.aspect.RequestAspect.responseBody";

    /**
     * Read below only for the Call Service log lines, which are skipped when the attribute is
     * absent.
     */
    private final static String GATEWAY_REQUEST_URL_ATTR = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRequestUrl";

    private final static String RESPONSE_VO_KEY = "com.alvovia.aspect.reactive.PaaSErrorExceptionHandler.RESPONSE.VO";

    @Autowired
    private AppProperties appProperties;

    @Autowired
    private ModifyRspBodyService modifyRspBodyService;

    public PaaSErrorExceptionHandler(ErrorAttributes errorAttributes, ResourceProperties resourceProperties, ErrorProperties errorProperties, ApplicationContext applicationContext) {
        super(errorAttributes, resourceProperties, errorProperties, applicationContext);
    }

    @Override
    protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
        // Every request reaching this handler, whatever its path or media type, is routed to
        // renderErrorResponse.
        return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse);
    }

    @Override
    protected Map<String, Object> getErrorAttributes(ServerRequest request, boolean includeStackTrace) {
        ServerWebExchange exchange = request.exchange();
        URI requestUrl = exchange.getAttribute(GATEWAY_REQUEST_URL_ATTR);
        BasicResponse vo = new BasicResponse();
        // The exception is read from an exchange attribute by name; when it is absent the vo is
        // used as constructed and goes through the common path below.
        Exception exception = exchange.getAttribute("org.springframework.boot.web.reactive.error.DefaultErrorAttributes.ERROR");
        if(null != exception) {
            if(exception instanceof ResponseStatusException) {
                vo.setStatus(((ResponseStatusException)exception).getStatus().value());
                vo.setMessage(exception.getMessage());
            } else {
                vo.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
                vo.setMessage(HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase());
                // StringUtils.isEmpty takes an Object, so a null URI skips these log lines and any
                // non-null URI is logged.
                if(!StringUtils.isEmpty(requestUrl)) {
                    logger.info("------ > Call Service | Request Url: " + requestUrl);
                    logger.info("------ > Call Service | Response Status: " + null);
                    logger.info("------ > Call Service | Response Content: " + exception.getMessage());
                }
                logger.error(exception.getMessage(), exception);

                byte[] rtnBytes = modifyRspBodyService.handleRspBody(vo.getStatus(), JSON.toJSONBytes(vo));
                String rtnValue = new String(rtnBytes, StandardCharsets.UTF_8);

                exchange.getAttributes().put(RESPONSE_BODY, rtnValue);
                // The rewritten bytes must decode to a JSON object, because the renderer receives
                // them as this map.
                Map<String, Object> map = JSON.parseObject(rtnValue, new TypeReference<Map<String, Object>>(){});

                // The vo travels inside the attributes map so that getHttpStatus, which receives
                // only this map, can read its status.
                map.put(RESPONSE_VO_KEY, vo);
                return map;
            }
        }

        // Reached for a ResponseStatusException and when no exception was stored; unlike the
        // branch above, the log records the vo's status and the rewritten body rather than the
        // exception message.
        byte[] rtnBytes = modifyRspBodyService.handleRspBody(vo.getStatus(), JSON.toJSONBytes(vo));
        String rtnValue = new String(rtnBytes, StandardCharsets.UTF_8);

        if(!StringUtils.isEmpty(requestUrl)) {
            logger.info("------ > Call Service | Request Url: " + requestUrl);
            logger.info("------ > Call Service | Response Status: " + vo.getStatus());
            logger.info("------ > Call Service | Response Content: " + rtnValue);
        }

        exchange.getAttributes().put(RESPONSE_BODY, rtnValue);

        Map<String, Object> map = JSON.parseObject(rtnValue, new TypeReference<Map<String, Object>>(){});
        map.put(RESPONSE_VO_KEY, vo);
        return map;
    }

    @Override
    protected int getHttpStatus(Map<String, Object> errorAttributes) {
        // The entry is removed before the map is rendered, so the BasicResponse object itself does
        // not appear in the written body.
        BasicResponse response = (BasicResponse)errorAttributes.get(RESPONSE_VO_KEY);

        if(null != response){
            errorAttributes.remove(RESPONSE_VO_KEY);
        }

        // For example, a ResponseStatusException carrying 404 gives 404 when modifyResponseStatus
        // is false and 200 when it is true; a map without the vo gives 200 either way.
        return null != response && !appProperties.getModifyResponseStatus()
                ? response.getStatus()
                : HttpStatus.OK.value();
    }
}
