/*
 * Adds a request filter to every Spring Cloud Gateway route. This happens when
 * spring.cloud.gateway.enabled is present and not false, and DispatcherHandler is on the
 * classpath. A missing property leaves the filter out, and AppProperties is bound for it.
 */
package com.alvovia.autoconfigure;

import com.alvovia.aspect.reactive.RequestGatewayFilter;
import com.alvovia.bean.props.AppProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.DispatcherHandler;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "spring.cloud.gateway.enabled")
@ConditionalOnClass(DispatcherHandler.class)
@EnableConfigurationProperties(AppProperties.class)
public class PaaSGatewayAutoConfiguration {

    /**
     * A GlobalFilter runs on all routes without any per-route configuration.
     */
    @Bean
    public GlobalFilter globalFilter() {
        return new RequestGatewayFilter();
    }
}
