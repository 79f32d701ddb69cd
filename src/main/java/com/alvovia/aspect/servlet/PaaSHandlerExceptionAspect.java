/*
 * Resolves exceptions thrown by Spring MVC handlers by asking the HandlerResolveException beans,
 * lowest getOrder first, and returning the first non-null map as a FastJSON view. When no bean
 * produces a map, the default Spring resolution runs instead. If resolution itself throws, the
 * failure is logged at warn level and null is returned.
 */
package com.alvovia.aspect.servlet;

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

public class PaaSHandlerExceptionAspect extends DefaultHandlerExceptionResolver {

    private ApplicationContext applicationContext;

    public PaaSHandlerExceptionAspect(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    @Nullable
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, @Nullable Object handler, Exception ex) {
        try {
            // The beans are looked up again on each exception rather than cached in a field.
            Map<String, HandlerResolveException> handlerResolveExceptionsMap = applicationContext.getBeansOfType(HandlerResolveException.class);
            List<HandlerResolveException> handlerResolveExceptions = new ArrayList<>(handlerResolveExceptionsMap.values());
            if (!CollectionUtils.isEmpty(handlerResolveExceptions)) {
                // Lower order values are tried first, so beans with orders 5 and 1 run as 1, then
                // 5. The sort is stable, so equal orders keep the map's iteration order.
                handlerResolveExceptions = handlerResolveExceptions.stream().sorted(Comparator.comparing(Ordered::getOrder)).collect(Collectors.toList());
                for (HandlerResolveException handlerResolveException : handlerResolveExceptions) {
                    // isInstance also matches subclasses of the returned class.
                    if (handlerResolveException.supportException(handler).isInstance(ex)) {
                        Map<String, ?> map = handlerResolveException.doResolveException(ex);
                        // A null map lets the next bean in order try, rather than ending the
                        // search.
                        if (null != map) {
                            return new ModelAndView(new FastJsonJsonView(), map);
                        }
                    }
                }
            }
            // Reached when there are no beans, none matched, or every match returned null.
            return super.doResolveException(request, response, handler, ex);
        } catch (Exception handlerEx) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failure while trying to resolve exception [" + ex.getClass().getName() + "]", handlerEx);
            }
            // A null result tells Spring MVC this resolver did not handle the exception.
            return null;
        }
    }
}
