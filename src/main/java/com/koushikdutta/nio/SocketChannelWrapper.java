/*
 * Adapts a SocketChannel to the ChannelWrapper interface that the server works through, passing
 * reads, writes, close and state queries straight to the channel. register and connect share the
 * stored selection key, so register must come before connect. A connect that cannot finish at once
 * leaves only OP_CONNECT selected on that key.
 */
package com.koushikdutta.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketChannelWrapper implements ChannelWrapper {
    /**
     * Non-blocking mode is required before the channel can be registered with a selector.
     */
    public static SocketChannelWrapper from(SocketChannel channel) throws IOException {
        channel.configureBlocking(false);
        return new SocketChannelWrapper(channel);
    }
    private SocketChannelWrapper(SocketChannel channel) {
        mChannel = channel;
    }

    SocketChannel mChannel;
    SelectionKey mKey;

    @Override
    public int read(ByteBuffer bb) throws IOException {
        // In non-blocking mode this returns 0 when nothing is waiting and -1 once the peer has
        // closed its side.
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
        // May write fewer bytes than remain, even 0; the unwritten rest stays in bb past its new
        // position.
        return mChannel.write(bb);
    }

    @Override
    public SelectionKey register(Selector sel, int ops)
    throws ClosedChannelException {
        // The key is kept for connect.
        return mKey = mChannel.register(sel, ops);
    }

    @Override
    public void connect(SocketAddress remote) throws IOException {
        // A pending connect is finished by the server when the selector reports it connectable.
        // One that completes at once is told to the handler directly, as for datagrams. register
        // must have been called first, with the key attached to a NonBlockingSocketHandler.
        if (!mChannel.connect(remote)) {
            // Replaces the whole interest set, so reads and writes are not selected until the
            // connect is finished.
            mKey.interestOps(SelectionKey.OP_CONNECT);
            return;
        }
        NonBlockingSocketHandler handler = (NonBlockingSocketHandler)mKey.attachment();
        handler.write(null);
        handler.onConnected();
    }

    @Override
    public boolean isChunked() {
        // A stream is read until it has nothing more.
        return false;
    }
}
