/*
 * Drives ByteBufferList, the handler's pending read and handleSocket directly, without a running
 * server. Buffers are put into mBuffers and mPendingData by hand, and the handler is built on a
 * null channel, so every step runs on the test thread.
 */
package com.koushikdutta.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ByteBufferList's reads and fills, the pending read, handleSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static String take(ByteBuffer bb, int count) {
        byte[] bytes = new byte[count];
        bb.get(bytes);
        return new String(bytes);
    }

    /**
     * Puts one wrapped buffer per string straight into mBuffers, bypassing writeFromSocket.
     */
    static ByteBufferList list(String... parts) {
        ByteBufferList list = new ByteBufferList();
        for (String part: parts)
            list.mBuffers.add(ByteBuffer.wrap(part.getBytes()));
        return list;
    }

    @Test
    public void readReturnsHeadOrGathersInOrder() {
        ByteBufferList list = list("ab", "cde", "fg");
        ByteBuffer head = list.mBuffers.get(0);
        ByteBuffer leftover = list.mBuffers.get(1);
        // read(1) hands back the head itself, unconsumed, because "ab" already holds the byte;
        // read(4) has to gather "ab" and "cd" into one buffer, leaving "e" in the second.
        assertSame(head, list.read(1));
        assertEquals("abcd", take(list.read(4), 4));
        // the drained gathered buffer is dropped, the leftover "e" comes next
        assertSame(leftover, list.read(1));
        assertEquals("efg", take(list.read(3), 3));
        assertEquals(0, list.getAvailable());
    }

    @Test
    public void writeFromSocketFillsTailThenAllocates() throws Exception {
        ByteBufferList list = new ByteBufferList();
        byte[] bytes = new byte[3000];
        // Each byte holds its index modulo 256, so misordered bytes fail the final comparison.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)i;
        assertEquals(100, list.writeFromSocket(Channels.newChannel(new ByteArrayInputStream(bytes, 0, 100))));
        ReadableByteChannel rest = Channels.newChannel(new ByteArrayInputStream(bytes, 100, 2900));
        // 100 + 1948 = 2048: the second call fills the first buffer to 2048 bytes and stops, and
        // only the third call adds a second buffer for the last 952.
        assertEquals(1948, list.writeFromSocket(rest));
        assertEquals(1, list.size());
        assertEquals(952, list.writeFromSocket(rest));
        assertEquals(2, list.size());
        assertEquals(ByteBuffer.wrap(bytes), list.read(3000));

        rest.close();
        // A closed channel reads as -1.
        assertEquals(-1, list.writeFromSocket(rest));
    }

    @Test
    public void pendingReadWaitsForDataAndCallbackProgress() {
        List<String> delivered = new ArrayList<>();
        // A null channel is enough, since these reads are served only from mPendingData.
        NonBlockingSocketHandler handler = new NonBlockingSocketHandler((ChannelWrapper)null) {
            @Override
            public void onDataAvailable(ByteBuffer byteBuffer) {
                delivered.add("data");
            }
        };
        handler.mPendingData = list("abc");
        NonBlockingReadCallback record = bb -> delivered.add("read");
        handler.read(4, record);
        // Three bytes cannot satisfy a 4-byte read, and while that read is pending the data does
        // not go to onDataAvailable either.
        handler.handleAllPendingData();
        assertEquals(0, delivered.size());
        // Queuing a second read while one is pending fails an assertion.
        assertThrows(AssertionFailedError.class, () -> handler.read(1, record));

        // a callback that consumes nothing and waits again must not be called forever
        handler.mPendingRead = null;
        // This callback re-queues itself without consuming; handleAllPendingData calls it once and
        // stops, leaving all 3 bytes.
        handler.read(1, new NonBlockingReadCallback() {
            @Override
            public void onDataAvailable(ByteBuffer bb) {
                delivered.add("peek");
                handler.read(1, this);
            }
        });
        handler.handleAllPendingData();
        assertEquals(List.of("peek"), delivered);
        assertEquals(3, handler.mPendingData.getAvailable());
    }

    @Test
    public void handleSocketRefusesClosedChannel() throws Exception {
        NonBlockingServer server = new NonBlockingServer();
        server.mSelector = Selector.open();
        // The selector is opened by hand because listen never runs; a closed channel makes
        // handleSocket return null.
        NonBlockingSocketHandler handler = new NonBlockingSocketHandler(SocketChannel.open());
        handler.getChannel().close();
        assertNull(server.handleSocket(handler));
        server.mSelector.close();
    }
}
