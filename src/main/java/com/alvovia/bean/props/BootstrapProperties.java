/*
 * Binds two class lists under spring.startup.bootstrap, which PaaSBootStrapper reads. mainClasses
 * become chained parent contexts and classes become business contexts, and either list may be left
 * unset (null).
 */
package com.alvovia.bean.props;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring.startup.bootstrap")
public class BootstrapProperties {

    /** 主启动注册类 */
    @Getter
    @Setter
    private List<Class<?>> mainClasses;

    /** 启动注册类 */
    @Getter
    @Setter
    private List<Class<?>> classes;

}
