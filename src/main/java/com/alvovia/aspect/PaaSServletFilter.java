/*
 * Servlet filter that logs each HTTP request and response and buffers both bodies. It wraps the
 * request in a caching wrapper, reads the body up front, and publishes the parameters and body
 * bytes to BasicRequest's thread-locals before the chain runs. The response is also wrapped so
 * downstream output is captured. After the chain finishes, or after any Throwable is turned into a
 * 500, the captured body is passed through ModifyRspBodyService and the result is written to the
 * real response's output stream. The parameter and body thread-locals are then removed in the
 * finally block.
 */
package com.alvovia.aspect;

import com.alvovia.aspect.servlet.ContentCachingRequestWrapper;
import com.alvovia.aspect.servlet.ContentCachingResponseWrapper;
import com.alvovia.bean.props.AppProperties;
import com.alvovia.service.ModifyRspBodyService;
import com.alvovia.util.LogUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public class PaaSServletFilter implements Filter {
    /**
     * The logger is named after RequestAspect, so these lines share that logger's name and level
     * settings.
     */
    private final Logger logger = LoggerFactory.getLogger(RequestAspect.class);

    @Autowired
    private ModifyRspBodyService modifyRspBodyService;

    @Autowired
    private AppProperties appProperties;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ServletRequest chainRequest = request;
        ServletResponse chainResponse = response;

        if(request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            String requestUrl = httpRequest.getRequestURL().toString();
            String queryString = httpRequest.getQueryString();
            // The query string is URL-decoded only for the logged URL; the request itself is
            // untouched. Decoded line breaks are logged escaped, so they cannot start a log line,
            // and a query string that does not decode is logged as it came.
            if(!StringUtils.isEmpty(queryString)) {
                try {
                    queryString = URLDecoder.decode(queryString, "UTF-8").replace("\r", "%0D").replace("\n", "%0A");
                } catch (IllegalArgumentException e) {
                    // a stray or malformed escape: the raw query string is kept
                }
                requestUrl += "?" + queryString;
            }

            String method = httpRequest.getMethod();
            logger.info(">>>>>> > Begin RequestURL: " + requestUrl);
            logger.info("------ > Request Method: " + method);

            ContentCachingRequestWrapper requestWrapper = new ContentCachingRequestWrapper(httpRequest);
            // The body is read into the wrapper here, before the chain runs, so
            // getContentAsByteArray below already has the bytes for logging and for BasicRequest.
            requestWrapper.readInputStream();

            Enumeration<String> parameterNames = requestWrapper.getParameterNames();
            // Each parameter keeps only its first value, because getParameter returns the first of
            // several; for ?a=1&a=2 the map holds a -> "1".
            Map<String, String> parameterMap = new HashMap<>();
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                parameterMap.put(name, requestWrapper.getParameter(name));
            }
            BasicRequest.setRequestParams(parameterMap);

            chainRequest = requestWrapper;
            byte[] reqBytes = requestWrapper.getContentAsByteArray();
            logger.info("------ > Request Data: "+ LogUtil.logBytes(reqBytes, appProperties.getHttpContentLength(), httpRequest.getContentType()));
            // Thread-local values set here are removed once the response is written.
            BasicRequest.requestBody.set(reqBytes);

            if(response instanceof  HttpServletResponse){
                HttpServletResponse httpResponse = (HttpServletResponse)response;
                ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(httpResponse, appProperties.getModifyResponseStatus());

                chainResponse = responseWrapper;

                try {
                    chain.doFilter(chainRequest, chainResponse);
                } catch (Throwable ex) {
                    logger.error(ex.getMessage(), ex);
                    // Any failure in the chain, Errors included, is logged and recorded as a 500
                    // on the wrapper rather than rethrown, so the finally block still builds and
                    // writes a response.
                    responseWrapper.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value());
                } finally {
                    byte[] rspBytes = responseWrapper.getContentAsByteArray();
                    // The status handed to handleRspBody is the one recorded on the wrapper;
                    // HttpStatus.valueOf throws IllegalArgumentException for a code with no enum
                    // constant, such as 299.
                    HttpStatus rspStatus = HttpStatus.valueOf(responseWrapper.getErrorStatus());
                    byte[] rtnValue = modifyRspBodyService.handleRspBody(rspStatus.value(), rspBytes);

                    // The status that is logged is read again from the underlying response, not
                    // from the wrapper, so it can differ from the one given to handleRspBody.
                    rspStatus = HttpStatus.valueOf(httpResponse.getStatus());
                    if(null != rtnValue){
                        httpResponse.getOutputStream().write(rtnValue);
                    } else {
                        // When the service returns null, an empty array is written and logged, so
                        // the client receives an empty body.
                        rtnValue = "".getBytes();
                        httpResponse.getOutputStream().write("".getBytes());
                    }
                    logger.info("< ------ Response(" + rspStatus.value() + "|" + rspStatus.getReasonPhrase() +") Data: "+ LogUtil.logBytes(rtnValue, appProperties.getHttpContentLength(), httpResponse.getContentType()));
                    logger.info("< <<<<<< End RequestURL: " + requestUrl);
                    // Only the parameter and body slots are removed; this filter never sets the
                    // headers slot.
                    BasicRequest.requestParams.remove();
                    BasicRequest.clearBody();
                }
            }

        } else {
            // Requests that are not HTTP pass through with no wrapping, logging or thread-local
            // setup.
            chain.doFilter(chainRequest, chainResponse);
        }
    }
}
