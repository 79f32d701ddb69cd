/*
 * Base for business-event callback services. Subclasses implement doService and may override the
 * empty event code and the highest-precedence order.
 */
package com.alvovia.service;

import org.springframework.core.Ordered;

/**
 * 当作为业务事件回掉服务被使用时，需要实现当前抽象类
 */
public abstract class AsBusinessEventService<T> implements Ordered {


    public String getEventCode() {
        return "";
    }

    public abstract void doService(T t);

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
