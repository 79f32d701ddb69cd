/*
 * Publishes business events. Every overload ends in the four-argument form, which hands the
 * message to BusinessEventDispatcher either inline or on the injected executor.
 */
package com.alvovia.event;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

public class BusinessEventPushService {

    @Resource
    private BusinessEventDispatcher businessEventDispatcher;

    @Resource
    private ExecutorService businessEventExecutorService;

    public void pushMessage(String eventCode, String eventMessageType, Object eventMessage) {
        // Defaults to asynchronous delivery.
        this.pushMessage(eventCode, eventMessageType, eventMessage, false);
    }

    public void pushMessage(String eventCode, String eventMessageType, Object eventMessage, Boolean sync) {
        // sync=true runs the handlers inline, while false hands the work to the executor. A null
        // value throws on unboxing.
        if (sync) {
            businessEventDispatcher.doDispatch(eventCode, eventMessageType, eventMessage);
        } else {
            businessEventExecutorService.execute(() -> businessEventDispatcher.doDispatch(eventCode, eventMessageType, eventMessage));
        }
    }

    public void pushMessage(String eventCode, Object eventMessage) {
        this.pushMessage(eventCode, eventMessage, false);
    }

    public void pushMessage(String eventCode, Object eventMessage, Boolean sync) {
        // The message type is the runtime class name. For example, a String message goes to
        // handlers keyed "java.lang.String". A null message throws here.
        this.pushMessage(eventCode, eventMessage.getClass().getTypeName(), eventMessage, sync);
    }
}
