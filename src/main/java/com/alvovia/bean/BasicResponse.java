package com.alvovia.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * Status and message of a response body, written as {"message":..,"status":..}.
 */
public class BasicResponse {

    /** 状态码 */
    @Getter
    @Setter
    private int status;

    /** 状态描述 */
    @Getter
    @Setter
    private String message;

}
