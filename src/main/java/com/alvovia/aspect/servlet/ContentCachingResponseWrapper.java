package com.alvovia.aspect.servlet;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

/**
 * Keeps what the chain writes, for the filter to write the final body. Errors are recorded rather
 * than sent, so the container shows no error page; the real response gets the status only when
 * modifyResponseStatus is false.
 */
public class ContentCachingResponseWrapper extends org.springframework.web.util.ContentCachingResponseWrapper {

    private final Boolean modifyResponseStatus;

    /**
     * Starts at 200, which getStatus answers until the chain sets a status.
     */
    private int errorStatus = HttpStatus.OK.value();

    public ContentCachingResponseWrapper(HttpServletResponse response, Boolean modifyResponseStatus) {
        super(response);
        this.modifyResponseStatus = modifyResponseStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    /**
     * Answers the recorded status even when the real response was not given it.
     */
    @Override
    public int getStatus() {
        return errorStatus;
    }

    @Override
    public void setStatus(int sc) {
        errorStatus = sc;
        // When modifyResponseStatus is true, the real response keeps its status.
        if (!modifyResponseStatus) {
            super.setStatus(sc);
        }
    }

    /**
     * Does not commit the response or call the container's sendError, so the filter can still
     * write the body.
     */
    @Override
    public void sendError(int sc) {
        setStatus(sc);
        // The filter answers the error with the JSON of ModifyRspBodyService.
        setContentType(MediaType.APPLICATION_JSON_VALUE);
    }

    @Override
    public void sendError(int sc, String msg) {
        // The message is dropped; the JSON body takes its place.
        sendError(sc);
    }

    /**
     * The filter writes a body of its own length, so the chain's Content-Length is not passed on.
     */
    @Override
    public void setHeader(String name, String value) {
        if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.addHeader(name, value);
        }
    }
}
