/*
 * Routes business events to the handlers staged by BusinessEventInitialize and by the
 * listener-annotation post-processor. initBusinessEvent must run after staging. It copies the
 * staged wrappers into a static map keyed by event code and then by parameter type name, and
 * empties the staging map. doDispatch looks up the handlers for a code and message type, runs them
 * in ascending order, and logs the incoming event with one line per handler.
 */
package com.alvovia.event;

import com.alvovia.service.AsBusinessEventService;
import com.alvovia.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class BusinessEventDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEventDispatcher.class);

    /**
     * Maps event code to a map from first-parameter type name to wrappers. It is static, so every
     * dispatcher instance shares it.
     */
    private static final Map<String, MultiValueMap<String, BusinessEventBeanWrapper>> businessEventCodeMap = new HashMap<>();

    public static void initBusinessEvent() {
        MultiValueMap<String, BusinessEventBeanWrapper> beanWrapperMultiValueMap = BusinessEventInitialize.beanWrapperMultiValueMap;
        Set<String> eventCodes = beanWrapperMultiValueMap.keySet();
        if (!CollectionUtils.isEmpty(eventCodes)) {
            for (String eventCode : eventCodes) {
                List<BusinessEventBeanWrapper> beanWrappers = beanWrapperMultiValueMap.get(eventCode);
                if(!CollectionUtils.isEmpty(beanWrappers)) {
                    MultiValueMap<String, BusinessEventBeanWrapper> eventBeanWrapperMultiValueMap = new LinkedMultiValueMap<>();
                    for (BusinessEventBeanWrapper beanWrapper : beanWrappers) {
                        eventBeanWrapperMultiValueMap.add(beanWrapper.getParamsType(), beanWrapper);
                    }
                    // Replaces any earlier map for this code, so a later call that stages the same
                    // code drops the handlers from earlier calls.
                    businessEventCodeMap.put(eventCode, eventBeanWrapperMultiValueMap);
                }
            }
        }
        // Clearing means the next call moves only what was staged since this one. Wrappers staged
        // after this call stay unrouted until it runs again.
        BusinessEventInitialize.beanWrapperMultiValueMap.clear();
        logger.info("\n\t" + LogUtil.formatEvents(businessEventCodeMap));
    }

    public void doDispatch(String eventCode, String eventMessageType, Object eventMessage) {

        StringBuilder sb = new StringBuilder();
        sb.append("---------- 收到消息事件，事件码：")
                .append(eventCode)
                .append(" 消息类型：")
                .append(eventMessageType)
                .append(" 消息：")
                .append(eventMessage);

        MultiValueMap<String, BusinessEventBeanWrapper> beanWrapperMultiValueMap = businessEventCodeMap.get(eventCode);
        if (null != beanWrapperMultiValueMap) {
            // Matching is by exact string. A handler whose first parameter is List<String> is
            // keyed "java.util.List<java.lang.String>", and a runtime class name such as
            // "java.util.ArrayList" never equals that.
            List<BusinessEventBeanWrapper> businessEventServiceList = beanWrapperMultiValueMap.get(eventMessageType);
            if (!CollectionUtils.isEmpty(businessEventServiceList)) {
                // The sort is stable, so handlers with equal order keep their staging order, and
                // order 1 runs before order 5.
                businessEventServiceList = businessEventServiceList.stream()
                        .sorted(Comparator.comparing(BusinessEventBeanWrapper::getOrdered))
                        .collect(Collectors.toList());
                String execLog = businessEventServiceList.stream().map(beanWrapper -> {
                    try {
                        Object bean = beanWrapper.getBean();
                        // AsBusinessEventService beans are called through the interface. The other
                        // wrappers come from annotated methods and are invoked reflectively, with
                        // the message as the only argument.
                        if (bean instanceof AsBusinessEventService) {
                            ((AsBusinessEventService) bean).doService(eventMessage);
                        } else {
                            Method method = beanWrapper.getMethod();
                            method.invoke(bean, eventMessage);
                        }
                    } catch (Exception e) {
                        // A failure is logged and the stream goes on: the handler still gets its
                        // log line and later handlers still run. For reflective calls, the
                        // handler's own exception is logged rather than its wrapper.
                        if (e instanceof InvocationTargetException) {
                            Throwable targetException = ((InvocationTargetException) e).getTargetException();
                            if (null != targetException) {
                                logger.error(targetException.getMessage(), targetException);
                            }
                        } else {
                            logger.error(e.getMessage(), e);
                        }
                    } catch (Throwable e) {
                        // Errors, which are not Exceptions, are caught here, and the handler's log
                        // line is returned the same way.
                        Class<?> userType = beanWrapper.getUserType();
                        // The package is shortened to initials, so com.alvovia.demo.Foo becomes
                        // "c.a.d.Foo".
                        String formattedType = Arrays.stream(ClassUtils.getPackageName(userType).split("\\."))
                                .map(p -> p.substring(0, 1))
                                .collect(Collectors.joining(".", "", "." + userType.getSimpleName()));
                        int order = beanWrapper.getOrdered();
                        return formattedType + ": " + beanWrapper.getMethod().getName() + "(" + beanWrapper.getParamsType() + ") : {"+ order + "}";
                    }
                    Class<?> userType = beanWrapper.getUserType();
                    String formattedType = Arrays.stream(ClassUtils.getPackageName(userType).split("\\."))
                            .map(p -> p.substring(0, 1))
                            .collect(Collectors.joining(".", "", "." + userType.getSimpleName()));
                    int order = beanWrapper.getOrdered();
                    return formattedType + ": " + beanWrapper.getMethod().getName() + "(" + beanWrapper.getParamsType() + ") : {"+ order + "}";
                }).collect(Collectors.joining("\n\t"));
                if (!StringUtils.isEmpty(execLog)) {
                        sb.append("\n\t").append(execLog);
                }
            }
        }
        // Logged even when no handler ran, for example an unknown code or an unmatched type; in
        // that case only the event header appears.
        logger.info("\n\t" + sb.toString());
    }

}
