/*
 * Servlet exception resolver that first offers the exception to every HandlerResolveException bean
 * in the context. It tries them in ascending getOrder order and uses the first non-null map, which
 * is rendered through a FastJson JSON view. When none answers, the default Spring MVC resolution
 * runs, and any failure during this is logged at warn and returns null.
 */
package com.alvovia.aspect;

import com.alibaba.fastjson.support.spring.FastJsonJsonView;
import com.alvovia.service.HandlerResolveException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.lang.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * 基于 DefaultHandlerExceptionResolver 新增的异常处理，用于调整 响应内容
 **/
public class PaaSHandlerExceptionAspect extends DefaultHandlerExceptionResolver {

    private ApplicationContext applicationContext;

    public PaaSHandlerExceptionAspect(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    @Nullable
    protected ModelAndView doResolveException(
            HttpServletRequest request, HttpServletResponse response, @Nullable Object handler, Exception ex) {

        try {
            // Beans are looked up on each resolve call, so handlers registered after startup are
            // included.
            Map<String, HandlerResolveException> handlerResolveExceptionsMap =
                    applicationContext.getBeansOfType(HandlerResolveException.class);
            List<HandlerResolveException> handlerResolveExceptions = new ArrayList<>(handlerResolveExceptionsMap.values());
            if (!CollectionUtils.isEmpty(handlerResolveExceptions)) {
                // Lower order values come first, so a handler with order 1 is tried before one
                // with order 10.
                handlerResolveExceptions = handlerResolveExceptions.stream()
                        .sorted(Comparator.comparing(Ordered::getOrder))
                        .collect(Collectors.toList());

                for (HandlerResolveException handlerResolveException : handlerResolveExceptions) {
                    // supportException returns the exception class that the handler accepts for
                    // this controller, and isInstance also matches subclasses.
                    if (handlerResolveException.supportException(handler).isInstance(ex)) {
                        Map<String, ?> map = handlerResolveException.doResolveException(ex);
                        // A null map means the handler declines, and the loop moves on to the next
                        // one.
                        if (null != map) {
                            return new ModelAndView(new FastJsonJsonView(), map);
                        }
                    }
                }
            }
            return super.doResolveException(request, response, handler, ex);

        } catch (Exception handlerEx) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failure while trying to resolve exception [" + ex.getClass().getName() + "]", handlerEx);
            }
            // Null tells Spring this resolver did not handle the exception, so later resolvers in
            // the chain can try.
            return null;
        }

    }

}
