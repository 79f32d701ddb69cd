/*
 * Read-only ServletInputStream over a byte array so a cached request body can be read again. read
 * returns each byte as 0 to 255, then -1 once every byte has been read.
 */
package com.alvovia.aspect;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * 基于字节数组的只读 ServletInputStream，用于重复读取请求内容
 */
public class PaaSServletInputStream extends ServletInputStream {

    private final ByteBuffer byteBuffer;

    public PaaSServletInputStream(byte[] bytes){
        byteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer();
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
        // Masking turns a stored byte such as 0xFF into 255 instead of -1, which would be taken as
        // end of stream.
        return byteBuffer.get() & 0xFF;
    }

}
