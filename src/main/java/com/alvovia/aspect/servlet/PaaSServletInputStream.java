/*
 * Serves a fixed byte array as a servlet request body through a read-only ByteBuffer whose
 * position tracks how much has been read. The stream is ready while bytes remain and finished once
 * the last one is read.
 */
package com.alvovia.aspect.servlet;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class PaaSServletInputStream extends ServletInputStream {

    private final ByteBuffer byteBuffer;

    public PaaSServletInputStream(byte[] bytes) {
        this.byteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }

    @Override
    public boolean isFinished() {
        return !byteBuffer.hasRemaining();
    }

    @Override
    public boolean isReady() {
        return byteBuffer.hasRemaining();
    }

    @Override
    public void setReadListener(ReadListener listener) {

    }

    @Override
    public int read() throws IOException {
        if (isFinished()) {
            return -1;
        }
        // The mask maps a signed byte into 0 to 255, so a 0xFF byte is returned as 255 and not as
        // the -1 end marker.
        return byteBuffer.get() & 0xFF;
    }
}
