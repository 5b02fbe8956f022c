/*
 * Receives the bytes a handler's pending read asked for, once enough are buffered.
 */
package com.koushikdutta.nio;

import java.nio.ByteBuffer;

public interface NonBlockingReadCallback {
    void onDataAvailable(ByteBuffer bb);
}
