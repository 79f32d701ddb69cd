/*
 * Checks that LogUtil.logBytes shows a body as text cut to a length limit, as a byte count for
 * binary content types, and as an empty string when there is no body.
 */
package com.alvovia.util;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogUtilTest {

    /**
     * Nine UTF-8 bytes, so every count below reads 9.
     */
    private static final byte[] BODY = "{\"k\":\"v\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    void textIsCutToTheMaximumLength() {
        assertEquals("{\"k\":\"v\"}", LogUtil.logBytes(BODY, 20, "application/json"));
        // Limit 4 keeps the four characters {"k" and appends the full size; a null type counts as
        // text.
        assertEquals("{\"k\"...(9 bytes)", LogUtil.logBytes(BODY, 4, null));
    }

    @Test
    void binaryBodiesAreLoggedByTheirSize() {
        assertEquals("[9 bytes]", LogUtil.logBytes(BODY, 20, "multipart/form-data; boundary=x"));
        // Upper-case type still matches as binary.
        assertEquals("[9 bytes]", LogUtil.logBytes(BODY, 20, "IMAGE/png"));
        // Only the type part, as the gateway filter passes it: not known to be binary.
        assertEquals("{\"k\":\"v\"}", LogUtil.logBytes(BODY, 20, "application"));
    }

    @Test
    void noBodyIsLoggedEmpty() {
        assertEquals("", LogUtil.logBytes(null, 20, null));
    }
}
