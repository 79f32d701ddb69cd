/*
 * The default response-body rewriter: it returns a non-null body with status 200 unchanged and
 * replaces any other body with a serialised BasicResponse. It sorts last.
 */
package com.alvovia.service.impl;

import com.alibaba.fastjson.JSON;
import com.alvovia.bean.BasicResponse;
import com.alvovia.service.ModifyRspBodyService;

import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;

public class DefaultModifyRspBodyServiceImpl implements ModifyRspBodyService {

    @Override
    public byte[] handleRspBody(int status, byte[] bodyJSON) {
        byte[] rspObj = bodyJSON;
        // For example, status 404 with a body becomes a BasicResponse with 404 and "Not Found",
        // and a null body with any status gets "Response Body Is Empty".
        if (!(null != bodyJSON && status == HttpStatus.OK.value())) {
            BasicResponse basicResponse = new BasicResponse();
            basicResponse.setStatus(status);
            basicResponse.setMessage(null == bodyJSON ? "Response Body Is Empty" : HttpStatus.valueOf(status).getReasonPhrase());
            rspObj = JSON.toJSONBytes(basicResponse);
        }
        return rspObj;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
