/*
 * Binds the settings under the app prefix: a flag on changing the status returned for errors, true
 * by default, and a maximum HTTP content length that defaults to 20*1024 = 20480.
 */
package com.alvovia.bean.props;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "app")
public class AppProperties {

    /** 是否变更异常返回码 */
    @Getter
    @Setter
    private Boolean modifyResponseStatus = true;

    /** http请求与响应最大内容长度，默认20*1024 */
    @Getter
    @Setter
    private Integer httpContentLength = 20*1024;

}
