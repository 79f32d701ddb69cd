/*
 * Turns a validation failure on a handler argument into a 400 response map that lists each field
 * error's default message. It claims MethodArgumentNotValidException whatever handler is passed,
 * and it sorts last.
 */
package com.alvovia.service.impl;

import com.alibaba.fastjson.JSON;
import com.alvovia.bean.vo.ResponseVO;
import com.alvovia.service.HandlerResolveException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;

public class MethodArgumentNotValidExceptionResolveImpl implements HandlerResolveException<MethodArgumentNotValidException> {
    @Override
    public Class<MethodArgumentNotValidException> supportException(Object handler) {
        return MethodArgumentNotValidException.class;
    }

    @Override
    public Map<String, ?> doResolveException(MethodArgumentNotValidException ex) {
        BindingResult bindingResult = ex.getBindingResult();
        // If the binding result holds no errors, the method returns null instead of a map.
        if (bindingResult.hasErrors()) {
            ResponseVO<List<String>> resVO = new ResponseVO<>();
            List<String> errMsg = new ArrayList<>();
            resVO.setStatus(HttpStatus.BAD_REQUEST.value());
            resVO.setMessage(HttpStatus.BAD_REQUEST.getReasonPhrase());
            // Only field errors are collected, so object-level errors in the same binding result
            // are left out of the message list.
            List<FieldError> fieldErrors = bindingResult.getFieldErrors();
            fieldErrors.forEach(fer->{
                errMsg.add(fer.getDefaultMessage());
            });
            resVO.setData(errMsg);
            // The response object is converted to fastjson text and parsed back, which gives a
            // plain map whose keys follow its serialised property names.
            @SuppressWarnings("unchecked")
            Map<String, ?> result = JSON.parseObject(JSON.toJSONString(resVO), Map.class);
            return result;
        }
        return null;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
