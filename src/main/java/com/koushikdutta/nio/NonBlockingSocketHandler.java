/*
 * Buffers outgoing and incoming data for one non-blocking channel driven by NonBlockingServer.
 * Writes queue in mPendingWrites and drain while the channel is connected and takes bytes, with
 * the key's interest widened to OP_WRITE while a buffer is only partly sent. Incoming bytes
 * collect in a ByteBufferList; a pending read set by read is served first once enough bytes are
 * buffered, otherwise whole buffers go to onDataAvailable. mKey must be set by the server before a
 * write on a connected channel or any read.
 */
package com.koushikdutta.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import junit.framework.Assert;

public class NonBlockingSocketHandler {
    private static final String LOGTAG = "Tether";
    private ChannelWrapper mChannel;
    public ChannelWrapper getChannel() {
        return mChannel;
    }
    SelectionKey mKey;
    LinkedList<ByteBuffer> mPendingWrites = new LinkedList<ByteBuffer>();
    public void onConnected() {   
    }
    public void onClosed() {
    }
    public void onDataWritable() {
        write(null);
    }
    public void writeBytes(byte[] bytes) {
        write(ByteBuffer.wrap(bytes));
    }
    public void writeBytes(byte[] bytes, int offset, int count) {
        write(ByteBuffer.wrap(bytes, offset, count));
    }
    /**
     * Passing null only flushes the queue. Interest is reset to reading first, so OP_WRITE stays
     * on only while a buffer is left partly written; buffers go out in queue order, and nothing is
     * sent before the channel connects.
     */
    public void write(ByteBuffer add) {
        try {
            if (add != null)
                mPendingWrites.add(add);
            if (!mChannel.isConnected())
                return;
            mKey.interestOps(SelectionKey.OP_READ);
            while (mPendingWrites.size() > 0) {
                ByteBuffer bb = mPendingWrites.peek();
                mChannel.write(bb);
                if (bb.position() < bb.limit()) {
                    // not fully written, wait until the channel is writable again
                    mKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    break;
                }
                mPendingWrites.remove();
            }
        }
        catch (IOException ex) {
            // The connection is broken, for example reset by the peer: end it as at end of stream.
            ex.printStackTrace();
            close();
            onClosed();
        }
    }
    
    boolean hasPendingWrites() {
        return mPendingWrites.size() > 0;
    }

    public NonBlockingSocketHandler(SocketChannel channel) throws IOException {
        this(SocketChannelWrapper.from(channel));
    }
    public NonBlockingSocketHandler(DatagramChannel channel) throws IOException {
        this(DatagramChannelWrapper.from(channel));
    }
    public NonBlockingSocketHandler(ChannelWrapper channel) {
        mChannel = channel;
    }

    /**
     * Copies the bytes because the queued buffer wraps the array and is sent later, so a caller
     * reusing its array would otherwise change queued data.
     */
    private OutputStream mStream = new OutputStream() {
        @Override
        public void write(int oneByte) throws IOException {
            writeBytes(new byte[] { (byte)oneByte });
        }
        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            byte[] bytes = new byte[count];
            System.arraycopy(buffer, offset, bytes, 0, count);
            writeBytes(bytes);
        }
    };
    
    public OutputStream getOutputStream() {
        return mStream;
    }
    
    NonBlockingReadCallback mPendingRead;
    int mPendingReadLength;
    /**
     * Only one pending read may exist at a time; a callback can call read again to ask for the
     * next block.
     */
    public void read(int count, NonBlockingReadCallback callback) {
        Assert.assertNull(mPendingRead);
        mPendingReadLength = count;
        mPendingRead = callback;
    }
    
    ByteBufferList mPendingData = new ByteBufferList();

    public void onDataAvailable(ByteBuffer byteBuffer) {
    }

    private boolean handlePendingData() {
        // satisfy the pending read once enough data is buffered
        if (mPendingRead != null && mPendingReadLength <= mPendingData.getAvailable()) {
            // The returned buffer holds at least the asked count and may hold more; bytes the
            // callback does not take stay in the list.
            ByteBuffer bb = mPendingData.read(mPendingReadLength);
            NonBlockingReadCallback pendingRead = mPendingRead;
            mPendingRead = null;
            pendingRead.onDataAvailable(bb);
            return true;
        }
        return false;
    }
    
    void handleAllPendingData() {
        while (true) {
            int available = mPendingData.getAvailable();
            if (available <= 0)
                break;
            if (mPendingRead != null) {
                if (!handlePendingData())
                    return;
                // Stops when the callback took no bytes, which would otherwise repeat on the same
                // data; a read of 4 with 3 bytes buffered instead returns at handlePendingData and
                // waits for the next onReadable.
                if (available == mPendingData.getAvailable())
                    return;
            }
            else {
                // Without a pending read, each buffered ByteBuffer is handed over whole and
                // dropped from the list.
                onDataAvailable(mPendingData.remove());
            }
        }
    }

    int onReadable() {
        Assert.assertTrue(mKey.isReadable());
        int transmitted = 0;
        
        boolean chunked = mChannel.isChunked();
        
        boolean isEOF = false;
        while (true) {
            int read = mPendingData.writeFromSocket(mChannel);
            if (read < 0) {
                // End of stream closes the channel, but buffered data is still delivered before
                // onClosed.
                close();
                isEOF = true;
            }
            else {
                transmitted += read;
            }

            // Stream channels keep reading until a read returns no bytes; a chunked channel reads
            // one datagram per event.
            if (read <= 0 || chunked)
                break;
        }

        handleAllPendingData();

        if (isEOF)
            onClosed();
        
        return transmitted;        
    }


    public void close() {
        mKey.cancel();
        try {
            mChannel.close();
        }
        catch (IOException e) {
        }
    }

    public void onConnectFailed() {
    }
}
