package com.alvovia.util;

import com.alvovia.event.BusinessEventBeanWrapper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.ClassUtils;
import org.springframework.util.MultiValueMap;

/**
 * Formats request and response bodies, request mappings and business event handlers for the log.
 */
public class LogUtil {

    /**
     * Content types whose bodies are logged by their size only.
     */
    private static final String[] BINARY_TYPES = {"multipart", "image", "audio", "video", "octet-stream"};

    private LogUtil() {
    }

    /**
     * The body as text, cut to maxLength bytes. The content type may be null or only its type part.
     */
    public static String logBytes(byte[] bytes, Integer maxLength, String contentType) {
        // A null body logs as an empty string. No content-type check and no length cut apply to
        // it.
        if (null == bytes) {
            return "";
        }
        // A null content type skips the binary check, so the body is logged as text.
        if (null != contentType) {
            String type = contentType.toLowerCase();
            // The match is a substring test on the lowercased type. "multipart/form-data",
            // "IMAGE/png" and "application/octet-stream" all log only their size.
            if (Arrays.stream(BINARY_TYPES).anyMatch(type::contains)) {
                return "[" + bytes.length + " bytes]";
            }
        }
        // maxLength counts bytes, not characters. A 10-byte body with maxLength 4 gives the first
        // 4 bytes and "...(10 bytes)". The cut can split a multi-byte UTF-8 character. A null
        // maxLength never cuts.
        if (null != maxLength && bytes.length > maxLength) {
            return new String(bytes, 0, maxLength, StandardCharsets.UTF_8) + "...(" + bytes.length + " bytes)";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * One block for a controller type: its shortened name, then a line per handler method with
     * its mapping, name and parameter types.
     */
    public static String formatMappings(Class<?> userType, Map<Method, String> methods) {
        // With an empty map the joining prefix is still written, so the type's header line appears
        // without handler lines.
        return methods.entrySet().stream()
                .map(e -> e.getValue() + ": " + e.getKey().getName() + Arrays.stream(e.getKey().getParameterTypes())
                        .map(Class::getSimpleName)
                        .collect(Collectors.joining(",", "(", ")")))
                .collect(Collectors.joining("\n\t", "\n\t" + formatType(userType) + ":\n\t", ""));
    }

    /**
     * Each event code, each payload type under it, and its handlers in the order they run.
     */
    public static String formatEvents(Map<String, MultiValueMap<String, BusinessEventBeanWrapper>> events) {
        // Handlers are sorted by getOrdered ascending. An order of Integer.MIN_VALUE lists before
        // 2.
        return events.entrySet().stream()
                .map(event -> event.getKey() + ":" + event.getValue().entrySet().stream()
                        .map(type -> "\n\t\t" + type.getKey() + ":" + type.getValue().stream()
                                .sorted(Comparator.comparing(BusinessEventBeanWrapper::getOrdered))
                                .map(beanWrapper -> "\n\t\t\t" + formatType(beanWrapper.getUserType()) + ": "
                                        + beanWrapper.getMethod().getName() + "(" + beanWrapper.getParamsType()
                                        + ") : {" + beanWrapper.getOrdered() + "}")
                                .collect(Collectors.joining()))
                        .collect(Collectors.joining()))
                .collect(Collectors.joining("\n\t", "Business Events:\n\t", ""));
    }

    /**
     * The type with its package shortened to initials, so com.alvovia.demo.Foo becomes c.a.d.Foo.
     */
    private static String formatType(Class<?> userType) {
        // Each package segment keeps only its first character.
        return Arrays.stream(ClassUtils.getPackageName(userType).split("\\."))
                .map(p -> p.substring(0, 1))
                .collect(Collectors.joining(".", "", "." + userType.getSimpleName()));
    }
}
