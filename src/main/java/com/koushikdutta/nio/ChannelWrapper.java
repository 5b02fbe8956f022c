/*
 * Common view of a stream or datagram channel for the selector loop: reads fill a ByteBufferList,
 * writes drain a handler's queue, and isChunked says whether each read is one whole datagram.
 */
package com.koushikdutta.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public interface ChannelWrapper extends ReadableByteChannel {
    boolean isConnected();
    int write(ByteBuffer bb) throws IOException;
    SelectionKey register(Selector sel, int ops) throws ClosedChannelException;
    void connect(SocketAddress remote) throws IOException;
    boolean isChunked();
}
