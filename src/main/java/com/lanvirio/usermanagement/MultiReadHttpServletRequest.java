/*
 * Reads the wrapped request's whole body into memory once, when the wrapper is built. Each later
 * call to getInputStream or getReader then serves a new stream over that same byte array, so
 * filters and the servlet can each read the body from its first byte.
 */
package com.lanvirio.usermanagement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Keeps the request body, so that it can be read here and read again by the filters and the
 * servlet after it.
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {
    /**
     * Filled once by the constructor and never changed; every stream returned below reads from it.
     */
    private final byte[] body;

    public MultiReadHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        // This drains the original stream, so after construction the body can be read only through
        // this wrapper.
        body = request.getInputStream().readAllBytes();
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream on each call, so each reader starts at byte zero however much earlier
        // readers consumed.
        ByteArrayInputStream input = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // True once every byte has been read, and at once for an empty body.
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The data is already in memory, so a read never blocks.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                // Returns -1 at the end of the body, as ByteArrayInputStream does.
                return input.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Falls back to UTF-8 when the request declares no encoding; an unknown encoding name
        // makes Charset.forName throw.
        Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(getCharacterEncoding());
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
