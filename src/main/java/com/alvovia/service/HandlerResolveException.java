package com.alvovia.service;

import java.util.Map;

import org.springframework.core.Ordered;

/**
 * 异常处理请求时，业务逻辑返回报文结构生成接口
 * 需要实现该两个接口
 */
public interface HandlerResolveException<EX extends Exception> extends Ordered {

    /**
     * 返回该处理器处理的异常
     * @param handler       处理器方法
     * @return              异常的class
     */
    Class<EX> supportException(Object handler);

    /**
     * 处理异常
     * @param ex        异常实例
     * @return          返回结构
     */
    Map<String, ?> doResolveException(EX ex);
}
