package com.alvovia.bean.vo;

import com.alvovia.bean.BasicResponse;

import lombok.Getter;
import lombok.Setter;

/**
 * A response body that carries data beside its status and message.
 */
public class ResponseVO<T> extends BasicResponse {

    /** 返回数据 */
    @Getter
    @Setter
    private T data;

}
