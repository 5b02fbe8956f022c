/*
 * Tests the non-blocking server end to end. Each test starts a Server subclass whose listen loop
 * runs on its own thread, talks to it through blocking java.net sockets on the test thread, and
 * waits on blocking queues that the loop thread fills. start must come first in each test, and the
 * After method stops and joins the loop. The last tests also drive outgoing TCP and UDP channels
 * registered with the same server.
 */
package com.koushikdutta.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test drives a NonBlockingServer subclass listening on 127.0.0.1 on a thread of the
 * test, with real sockets as peers.
 */
@RunWith(RobolectricTestRunner.class)
public class NonBlockingServerTest {
    static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    /**
     * Timeout unit: 20 seconds for queue polls, 20 * 1000 ms for joins and socket timeouts, and 20
     * * 100 tries of 10 ms, again 20 seconds, while start waits for the selector.
     */
    static final int WAIT = 20;

    interface Clients {
        NonBlockingSocketHandler make(SocketChannel sc) throws IOException;
    }

    /**
     * Records every handler it creates and every count passed to onDataTransmitted in blocking
     * queues, because they are filled on the loop thread and read on the test thread with poll
     * timeouts.
     */
    static class Server extends NonBlockingServer {
        Clients clients;
        BlockingQueue<NonBlockingSocketHandler> handlers = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> transmitted = new LinkedBlockingQueue<>();
        @Override
        protected NonBlockingSocketHandler onNewClient(SocketChannel sc) throws IOException {
            NonBlockingSocketHandler handler = clients.make(sc);
            handlers.add(handler);
            return handler;
        }
        @Override
        protected void onDataTransmitted(int count) {
            transmitted.add(count);
        }
    }

    Server server = new Server();
    Thread loop;
    int port;

    void start(Clients clients) throws Exception {
        // Set before the thread starts, since onNewClient reads it on the loop thread.
        server.clients = clients;
        port = freePort();
        loop = new Thread(() -> server.listen(LOCALHOST, port));
        loop.start();
        // The loop counts as ready once getSelector is non-null; after 2000 tries start returns
        // anyway and the test's own timeouts report the failure.
        for (int i = 0; server.getSelector() == null && i < WAIT * 100; i++)
            Thread.sleep(10);
    }

    @After
    public void stop() throws Exception {
        // Only a loop that is still running is stopped, and the join is bounded so a loop that
        // never ends cannot hang the suite.
        if (loop != null && loop.isAlive()) {
            server.stop();
            loop.join(WAIT * 1000);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, LOCALHOST)) {
            return probe.getLocalPort();
        }
    }

    Socket client() throws IOException {
        Socket socket = new Socket(LOCALHOST, port);
        // Blocking reads on the test thread fail after 20 seconds instead of hanging.
        socket.setSoTimeout(WAIT * 1000);
        return socket;
    }

    static byte[] readFully(Socket socket, int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    static byte[] bytes(ByteBuffer bb, int count) {
        byte[] bytes = new byte[count];
        bb.get(bytes);
        return bytes;
    }

    static NonBlockingSocketHandler echo(SocketChannel sc) throws IOException {
        return new NonBlockingSocketHandler(sc) {
            @Override
            public void onDataAvailable(ByteBuffer byteBuffer) {
                write(byteBuffer);
            }
        };
    }

    @Test
    public void servesSeveralClientsUntilStopped() throws Exception {
        start(NonBlockingServerTest::echo);
        Socket first = client();
        Socket second = client();
        first.getOutputStream().write("first".getBytes());
        second.getOutputStream().write("second".getBytes());
        // The second reply is read first; each socket gets back only its own bytes, 6 and 5 of
        // them.
        assertEquals("second", new String(readFully(second, 6)));
        assertEquals("first", new String(readFully(first, 5)));
        NonBlockingSocketHandler a = server.handlers.poll(WAIT, TimeUnit.SECONDS);
        NonBlockingSocketHandler b = server.handlers.poll(WAIT, TimeUnit.SECONDS);
        assertNotSame(a, b);
        // Each handler is the attachment of its own selection key, which
        // SocketChannelWrapper.connect relies on when it casts the attachment.
        assertTrue(a.mKey.attachment() == a && b.mKey.attachment() == b);

        Selector selector = server.getSelector();
        // After stop the loop thread ends, the selector is closed and both clients read end of
        // stream, so stop also closes the accepted connections.
        server.stop();
        loop.join(WAIT * 1000);
        assertFalse(loop.isAlive());
        assertFalse(selector.isOpen());
        assertEquals(-1, first.getInputStream().read());
        assertEquals(-1, second.getInputStream().read());

        // a port that is taken ends listen at once
        try (ServerSocket taken = new ServerSocket(0, 0, LOCALHOST)) {
            Thread failed = new Thread(() -> new Server().listen(LOCALHOST, taken.getLocalPort()));
            failed.start();
            failed.join(WAIT * 1000);
            assertFalse(failed.isAlive());
        }
    }

    @Test
    public void deliversStreamThenClosed() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        BlockingQueue<byte[]> atClose = new LinkedBlockingQueue<>();
        start(sc -> new NonBlockingSocketHandler(sc) {
            @Override
            public void onDataAvailable(ByteBuffer byteBuffer) {
                // Appends straight from the backing array between position and limit, so this
                // handler needs array-backed buffers and leaves the position unchanged.
                received.write(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());
            }
            @Override
            public void onClosed() {
                atClose.add(received.toByteArray());
            }
        });
        byte[] sent = new byte[10000];
        new Random(1).nextBytes(sent);
        // Closing the socket after the write is what leads the server to call onClosed.
        try (Socket socket = client()) {
            socket.getOutputStream().write(sent);
        }
        // The snapshot taken in onClosed holds all 10000 bytes, so onClosed comes only after every
        // byte was delivered.
        assertArrayEquals(sent, atClose.poll(WAIT, TimeUnit.SECONDS));
        int total = 0;
        // The data may be reported in several counts; they are summed until they reach 10000 and
        // must not go past it.
        while (total < sent.length)
            total += server.transmitted.poll(WAIT, TimeUnit.SECONDS);
        assertEquals(sent.length, total);
    }

    @Test
    public void chainsFixedLengthReads() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        start(sc -> new NonBlockingSocketHandler(sc) {
            {
                // The first read is queued in the instance initializer, before the handler sees
                // any data.
                readMessage();
            }
            void readMessage() {
                // A 4-byte big-endian header gives the body length. The body read is queued from
                // the header callback, and readMessage re-arms from the body callback, so the
                // reads form an endless chain.
                read(4, header -> {
                    int length = header.getInt();
                    read(length, body -> {
                        messages.add(new String(bytes(body, length)));
                        readMessage();
                    });
                });
            }
        });
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(framed);
        for (String message: new String[] { "hello", "fixed-length world" }) {
            // Each frame is a 4-byte length followed by ASCII bytes: 4 + 5 and 4 + 18, 31 bytes in
            // all.
            out.writeInt(message.length());
            out.writeBytes(message);
        }
        Socket socket = client();
        // With Nagle off and a 5 ms pause, the 31 bytes go out as ten 3-byte writes and one 1-byte
        // write, so headers tend to arrive split, e.g. 00 00 00 and then 05 'h' 'e'.
        socket.setTcpNoDelay(true);
        byte[] bytes = framed.toByteArray();
        for (int i = 0; i < bytes.length; i += 3) {
            socket.getOutputStream().write(bytes, i, Math.min(3, bytes.length - i));
            Thread.sleep(5);
        }
        assertEquals("hello", messages.poll(WAIT, TimeUnit.SECONDS));
        assertEquals("fixed-length world", messages.poll(WAIT, TimeUnit.SECONDS));
    }

    @Test
    public void sendsLargePayloadInOrderToSlowReader() throws Exception {
        // 12 << 20 is 12582912 bytes, so third is 4194304 and the last part, length - 2 * third,
        // is also 4194304.
        byte[] payload = new byte[12 << 20];
        new Random(2).nextBytes(payload);
        int third = payload.length / 3;
        // more than the socket buffers hold, so most of it waits until the reader starts
        CountDownLatch queued = new CountDownLatch(1);
        start(sc -> new NonBlockingSocketHandler(sc) {
            @Override
            public void onDataAvailable(ByteBuffer byteBuffer) {
                // Each third goes out through a different write path (write, writeBytes and the
                // output stream), and the reader must see them in that order.
                write(ByteBuffer.wrap(payload, 0, third));
                writeBytes(payload, third, third);
                try {
                    getOutputStream().write(payload, 2 * third, payload.length - 2 * third);
                }
                catch (IOException e) {
                    throw new AssertionError(e);
                }
                // Counting down only after all three calls have returned shows that they queue the
                // data rather than block the loop while the reader is idle.
                queued.countDown();
            }
        });
        Socket socket = new Socket();
        // The small 4096-byte receive buffer is set before connect so it applies from the start of
        // the connection.
        socket.setReceiveBufferSize(4096);
        socket.connect(new InetSocketAddress(LOCALHOST, port));
        socket.setSoTimeout(WAIT * 1000);
        socket.getOutputStream().write('!');
        assertTrue(queued.await(WAIT, TimeUnit.SECONDS));
        assertArrayEquals(payload, readFully(socket, payload.length));
    }

    /**
     * Shared by every Recorder in a test; each event is a tag or the text of the data received.
     */
    BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Records what happens to an outgoing connection. */
    class Recorder extends NonBlockingSocketHandler {
        Recorder(SocketChannel channel) throws IOException {
            super(channel);
        }
        Recorder(DatagramChannel channel) throws IOException {
            super(channel);
        }
        @Override
        public void onConnected() {
            events.add("connected");
        }
        @Override
        public void onConnectFailed() {
            events.add("failed");
        }
        @Override
        public void onDataAvailable(ByteBuffer byteBuffer) {
            events.add(new String(bytes(byteBuffer, byteBuffer.remaining())));
        }
    }

    @Test
    public void connectsOutOverTcp() throws Exception {
        start(NonBlockingServerTest::echo);
        try (ServerSocket peer = new ServerSocket(0, 0, LOCALHOST)) {
            peer.setSoTimeout(WAIT * 1000);
            NonBlockingSocketHandler out = new Recorder(SocketChannel.open());
            // written before the connect completes, so it waits in the queue
            out.writeBytes("early".getBytes());
            // handleSocket comes before connect because SocketChannelWrapper.connect uses the
            // selection key that registering stores.
            server.handleSocket(out);
            out.getChannel().connect(peer.getLocalSocketAddress());
            server.wakeup();
            Socket accepted = peer.accept();
            accepted.setSoTimeout(WAIT * 1000);
            // The 5 bytes queued before the connect reach the peer once it completes.
            assertEquals("early", new String(readFully(accepted, 5)));
            assertEquals("connected", events.poll(WAIT, TimeUnit.SECONDS));
            accepted.getOutputStream().write("reply".getBytes());
            assertEquals("reply", events.poll(WAIT, TimeUnit.SECONDS));
        }

        NonBlockingSocketHandler refused = new Recorder(SocketChannel.open());
        server.handleSocket(refused);
        // freePort closes its probe, so nothing listens on that port and the connect is refused;
        // the handler gets onConnectFailed and its channel ends up closed.
        refused.getChannel().connect(new InetSocketAddress(LOCALHOST, freePort()));
        server.wakeup();
        assertEquals("failed", events.poll(WAIT, TimeUnit.SECONDS));
        assertFalse(refused.getChannel().isOpen());
    }

    @Test
    public void exchangesDatagrams() throws Exception {
        start(NonBlockingServerTest::echo);
        try (DatagramSocket peer = new DatagramSocket(0, LOCALHOST)) {
            peer.setSoTimeout(WAIT * 1000);
            NonBlockingSocketHandler udp = new Recorder(DatagramChannel.open());
            server.handleSocket(udp);
            udp.getChannel().connect(peer.getLocalSocketAddress());
            server.wakeup();
            // No timeout here: the datagram connect reports connected on this thread before
            // connect returns.
            assertEquals("connected", events.poll());
            udp.writeBytes("ping".getBytes());
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            peer.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
            peer.send(new DatagramPacket("one".getBytes(), 3, packet.getSocketAddress()));
            peer.send(new DatagramPacket("two".getBytes(), 3, packet.getSocketAddress()));
            // one datagram a read, so the two arrive apart
            assertEquals("one", events.poll(WAIT, TimeUnit.SECONDS));
            assertEquals("two", events.poll(WAIT, TimeUnit.SECONDS));
            // a read gathers whole datagrams, also one that comes when a buffer is nearly full
            udp.read(2000, head -> {
                bytes(head, 2000);
                udp.read(90, rest -> events.add("rest " + rest.remaining()));
            });
            // The 1990 bytes alone cannot satisfy the 2000-byte read; with the 100-byte datagram
            // there are 2090, of which the callback takes 2000, leaving exactly 90 for the nested
            // read.
            peer.send(new DatagramPacket(new byte[1990], 1990, packet.getSocketAddress()));
            peer.send(new DatagramPacket(new byte[100], 100, packet.getSocketAddress()));
            assertEquals("rest 90", events.poll(WAIT, TimeUnit.SECONDS));
        }
    }

    @Test
    public void closeEndsPeerStream() throws Exception {
        start(sc -> new NonBlockingSocketHandler(sc) {
            @Override
            public void onDataAvailable(ByteBuffer byteBuffer) {
                // Closing on the first data ends the client's stream and cancels the handler's
                // selection key.
                close();
            }
        });
        Socket socket = client();
        socket.getOutputStream().write('x');
        assertEquals(-1, socket.getInputStream().read());
        assertFalse(server.handlers.poll(WAIT, TimeUnit.SECONDS).mKey.isValid());
    }
}
