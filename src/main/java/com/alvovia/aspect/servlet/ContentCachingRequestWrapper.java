package com.alvovia.aspect.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.MediaType;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.WebUtils;

/**
 * Reads the whole request body once, so it can be logged and then read again downstream. The
 * container no longer parses a form body whose stream was read, so the fields of a form POST are
 * parsed here and joined to the query parameters. A multipart body is not read: its parts and fields
 * stay with the container.
 */
public class ContentCachingRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Null until readInputStream runs, which must happen before the wrapper is passed on.
     */
    private byte[] body;

    private Map<String, String[]> parameters;

    public ContentCachingRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * Fills body and parameters; every read method of this wrapper depends on it having run.
     */
    public void readInputStream() throws IOException {
        // A multipart body is left to the container, which parses its parts and fields; nothing is cached.
        boolean multipart = StringUtils.startsWithIgnoreCase(getContentType(), "multipart/");
        body = multipart ? new byte[0] : StreamUtils.copyToByteArray(super.getInputStream());
        // Taken before the form fields are added, so a field that repeats a query name comes after
        // the query values.
        parameters = new LinkedHashMap<>(super.getParameterMap());
        if ("POST".equals(getMethod()) && null != getContentType()
                && MediaType.APPLICATION_FORM_URLENCODED.includes(MediaType.parseMediaType(getContentType()))) {
            String encoding = null != getCharacterEncoding() ? getCharacterEncoding() : WebUtils.DEFAULT_CHARACTER_ENCODING;
            // For a=1&b&&a=x%20y this adds "1" and "x y" to a and "" to b; empty tokens are
            // dropped and tokens are trimmed. The default encoding is ISO-8859-1.
            for (String pair : StringUtils.tokenizeToStringArray(new String(body, encoding), "&")) {
                int index = pair.indexOf('=');
                String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), encoding);
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), encoding);
                parameters.put(name, ObjectUtils.addObjectToArray(parameters.get(name), value));
            }
        }
    }

    public byte[] getContentAsByteArray() {
        return body;
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream over the cached bytes on each call, so the body can be read again.
        return new PaaSServletInputStream(body);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Same encoding fallback as the form parsing.
        String encoding = null != getCharacterEncoding() ? getCharacterEncoding() : WebUtils.DEFAULT_CHARACTER_ENCODING;
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // Only the first value, as the servlet API does.
        return null == values ? null : values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A read-only view, so callers cannot change the joined parameters.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }
}
