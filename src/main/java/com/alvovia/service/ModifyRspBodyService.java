/*
 * An ordered hook that rewrites a response body's bytes, given its HTTP status.
 */
package com.alvovia.service;

import org.springframework.core.Ordered;

public interface ModifyRspBodyService extends Ordered {
    byte[] handleRspBody(final int status, final byte[] bodyJSON);
}
