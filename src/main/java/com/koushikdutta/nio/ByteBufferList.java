package com.koushikdutta.nio;

import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Queue of byte buffers filled from a channel; each buffer's readable bytes lie between its
 * position and limit.
 */
public class ByteBufferList {
    private static final String LOGTAG = "Tether";
    
    LinkedList<ByteBuffer> mBuffers = new LinkedList<ByteBuffer>();
    
    public int getAvailable() {
        int ret = 0;
        for (ByteBuffer bb: mBuffers) {
            ret += bb.remaining();
        }
        return ret;
    }
    
    /**
     * Returns a buffer at the head of the list with at least count bytes remaining, and leaves it
     * in the list. The caller consumes data by advancing its position. When the first buffer is
     * large enough it is returned as is and may hold more than count bytes.
     */
    public ByteBuffer read(int count) {
        Assert.assertTrue(count <= getAvailable());

        ByteBuffer first = mBuffers.peek();
        // Drop drained buffers at the front so the size check below sees real data.
        while (first.position() == first.limit()) {
            mBuffers.remove();
            first = mBuffers.peek();
        }
        
        ByteBuffer ret;
        
        if (first.remaining() < count) {
            // gather the requested bytes from several buffers into one
            byte[] bytes = new byte[count];
            int offset = 0;
            ByteBuffer bb = null;
            while (offset < count) {
                bb = mBuffers.remove();
                int read = Math.min(count - offset, bb.remaining());
                bb.get(bytes, offset, read);
                offset += read;
            }
            Assert.assertNotNull(bb);
            // The last source buffer may be only partly read; put it back so its leftover bytes
            // come next.
            if (bb.position() < bb.limit()) {
                mBuffers.add(0, bb);
            }

            ret = ByteBuffer.wrap(bytes);
            // Goes in front of the leftover buffer to keep the byte order.
            mBuffers.add(0, ret);
        }
        else {
            ret = first;
        }
        
        return ret;
    }
    
    /**
     * Reuses the last buffer while it has space past its limit, except for a chunked channel: a
     * datagram read into less space than it needs loses the rest, so each gets a new buffer. A
     * new buffer gets limit 0 so it reads as empty until filled.
     */
    private ByteBuffer tail(int alloc, boolean chunked) {
        ByteBuffer bb = null;
        if (mBuffers.size() > 0 && !chunked) {
            bb = mBuffers.get(mBuffers.size() - 1);
            if (bb.limit() == bb.capacity())
                bb = null;
        }
        
        if (bb == null) {
            bb = ByteBuffer.allocate(alloc);
            bb.limit(0);
            mBuffers.add(bb);
        }
        return bb;
    }

    public int writeFromSocket(ReadableByteChannel socket) {
        int read;
        try {
            ByteBuffer bb = tail(2048, socket instanceof ChannelWrapper && ((ChannelWrapper)socket).isChunked());
            int position = bb.position();
            // read into the free space after the current limit
            bb.position(bb.limit());
            bb.limit(bb.capacity());
            read = socket.read(bb);
            bb.limit(bb.position());
            bb.position(position);
        }
        catch (Exception e) {
            // Any failure is reported as -1, the same as end of stream.
            read = -1;
        }
        return read;
    }

    public ByteBuffer remove() {
        return mBuffers.remove();
    }

    public int size() {
        return mBuffers.size();
    }
}
