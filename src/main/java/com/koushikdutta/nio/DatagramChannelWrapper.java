/*
 * Adapts a DatagramChannel to ChannelWrapper by forwarding calls, switching it to non-blocking
 * mode when built through from. register must run before connect, because connect uses the handler
 * attached to the stored key to flush queued writes and report the connection.
 */
package com.koushikdutta.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class DatagramChannelWrapper implements ChannelWrapper {
    public static DatagramChannelWrapper from(DatagramChannel channel) throws IOException {
        channel.configureBlocking(false);
        return new DatagramChannelWrapper(channel);
    }
    private DatagramChannelWrapper(DatagramChannel channel) {
        mChannel = channel;
    }
    
    DatagramChannel mChannel;
    SelectionKey mKey;
    
    @Override
    public int read(ByteBuffer bb) throws IOException {
        return mChannel.read(bb);
    }

    @Override
    public void close() throws IOException {
        mChannel.close();
    }

    @Override
    public boolean isOpen() {
        return mChannel.isOpen();
    }

    @Override
    public boolean isConnected() {
        return mChannel.isConnected();
    }

    @Override
    public int write(ByteBuffer bb) throws IOException {
        return mChannel.write(bb);
    }

    @Override
    public SelectionKey register(Selector sel, int ops)
    throws ClosedChannelException {
        // Keeps the key so connect can reach the handler the server attaches to it.
        return mKey = mChannel.register(sel, SelectionKey.OP_READ);
    }

    @Override
    public void connect(SocketAddress remote) throws IOException {
        mChannel.connect(remote);
        NonBlockingSocketHandler handler = (NonBlockingSocketHandler)mKey.attachment();
        // A datagram connect needs no connect event, so writes queued beforehand are sent here.
        handler.write(null);
        handler.onConnected();
    }

    @Override
    public boolean isChunked() {
        // Each read returns one datagram, so ByteBufferList gives every read a fresh buffer and
        // onReadable reads once per event.
        return true;
    }
}
