package com.alvovia.bean.props;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds properties under the "app.event-executor" prefix: the pool that runs business events
 * pushed without sync.
 */
@Configuration
@ConfigurationProperties(prefix = "app.event-executor")
public class EventExecutorProperties {

    /** 核心线程数 */
    @Getter
    @Setter
    private Integer corePoolSize = 1;

    /** 最大线程数 */
    @Getter
    @Setter
    private Integer maximumPoolSize = 10;

    /** 空闲线程存活时间，单位秒 */
    @Getter
    @Setter
    private Long keepAliveTime = 60L;

    /** 线程名前缀 */
    @Getter
    @Setter
    private String namePrefix = "business-event-";

}
