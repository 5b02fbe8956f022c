/*
 * Runs a single-threaded selector loop that accepts TCP clients and dispatches readiness events to
 * the NonBlockingSocketHandler attached to each key. listen binds the server socket, then blocks
 * in the loop on the calling thread until stop clears the run flag and wakes the selector, after
 * which the channels still registered and the selector are closed. Subclasses supply a handler per
 * accepted client through onNewClient, can register outbound handlers with handleSocket, and can
 * count received bytes in onDataTransmitted.
 */
package com.koushikdutta.nio;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

import junit.framework.Assert;

public class NonBlockingServer {
    private static final String LOGTAG = "Tether";

    Selector mSelector;
    public Selector getSelector() {
        return mSelector;
    }
    ServerSocketChannel mServer;
    /**
     * volatile so a stop called from another thread is seen by the loop on its next pass.
     */
    volatile boolean mRun = false;
    /**
     * Subclasses return the handler for the accepted channel; the loop attaches it to the new key
     * and stores that key in it.
     */
    protected NonBlockingSocketHandler onNewClient(SocketChannel sc) throws IOException {
        return null;
    }
    /**
     * Registers an outbound handler's channel with this selector, attaches the handler so the loop
     * can find it, and gives the handler its key; returns null when the channel is already closed.
     */
    protected SelectionKey handleSocket(NonBlockingSocketHandler handler) {
        SelectionKey key;
        try {
            ChannelWrapper sc = handler.getChannel();
            key = sc.register(mSelector, SelectionKey.OP_WRITE);
            key.attach(handler);
            handler.mKey = key;
        }
        catch (ClosedChannelException ex) {
            ex.printStackTrace();
            key = null;
        }
        return key;
    }

    public void wakeup() {
        try {
            mSelector.wakeup();
        }
        catch (Exception e) {
        }
    }

    public void stop() {
        mRun = false;
        // The wakeup makes a blocked select return so the loop sees the cleared flag; client
        // channels are closed at the end of listen.
        mSelector.wakeup();
        try {
            mServer.close();
        }
        catch (IOException e) {
        }
        mServer = null;
    }
    
    /**
     * Called after each readable event with the byte count onReadable summed, which never includes
     * an end of stream.
     */
    protected void onDataTransmitted(int transmitted) {
        
    }
    
    public void listen(InetAddress host, int port) {
        try {
            mRun = true;
            mServer = ServerSocketChannel.open();
            mServer.configureBlocking(false);
            InetSocketAddress isa = new InetSocketAddress(host, port);
            mServer.socket().bind(isa);
            mSelector = SelectorProvider.provider().openSelector();
            mServer.register(mSelector, SelectionKey.OP_ACCEPT);
        }
        catch (ClosedSelectorException ce) {
        }
        catch (IOException e) {
            // Nothing to serve when the socket cannot be bound, for example when the port is in use.
            e.printStackTrace();
            try {
                if (mServer != null)
                    mServer.close();
            }
            catch (IOException ex) {
            }
            return;
        }
            
        // Go into select loop
        while (mRun) {
            try {
                // Blocks until a key is ready or wakeup is called.
                mSelector.select();
                Set<SelectionKey> readyKeys = mSelector.selectedKeys();
                Iterator<SelectionKey> i = readyKeys.iterator();
                while (i.hasNext()) {
                    SelectionKey key = i.next();
                    if (key.isAcceptable()) {
                        // Accept the new connection
                        ServerSocketChannel nextReady =
                                (ServerSocketChannel) key.channel();
                        SocketChannel sc = nextReady.accept();
                        if (sc != null) {
                            sc.configureBlocking(false);
                            NonBlockingSocketHandler handler = onNewClient(sc);
                            // Client sockets start interested only in reading; a handler adds
                            // OP_WRITE itself when a write cannot finish.
                            SelectionKey ckey = sc.register(mSelector, SelectionKey.OP_READ);
                            ckey.attach(handler);
                            handler.mKey = ckey;
                        }
                    } else if (key.isReadable()) {
                        NonBlockingSocketHandler handler = (NonBlockingSocketHandler)key.attachment();
                        int transmitted = handler.onReadable();
                        onDataTransmitted(transmitted);
                    }
                    else if (key.isWritable()) {
                        NonBlockingSocketHandler handler = (NonBlockingSocketHandler)key.attachment();
                        handler.onDataWritable();
                    }
                    else if (key.isConnectable()) {
                        NonBlockingSocketHandler handler = (NonBlockingSocketHandler)key.attachment();

                        SocketChannel sc = (SocketChannel) key.channel();
                        // Interest moves to reading before finishing the connect, so the channel
                        // is not reported as connectable again.
                        key.interestOps(SelectionKey.OP_READ);
                        try {
                            sc.finishConnect();
                            if (handler != null) {
                                // send what was queued while the connect was pending
                                handler.write(null);
                                handler.onConnected();
                            }
                        }
                        catch (Exception e) {
                            // A failed connect drops the key and the channel before the handler is
                            // told.
                            key.cancel();
                            sc.close();
                            handler.onConnectFailed();
                        }
                    }
                    else {
                        Log.i(LOGTAG, "wtf");
                        Assert.fail();
                    }
                }
                // The selector does not remove handled keys from this set, so clearing it keeps
                // them from being dispatched again after the next select.
                readyKeys.clear();
            }
            catch (Exception e) {
                Log.i(LOGTAG, "exception?");
                e.printStackTrace();
            }
        }
        
        // Closes the channel of every key still registered, which ends all client connections.
        for (SelectionKey key: mSelector.keys()) {
            try {
                key.channel().close();
            }
            catch (IOException e) {
            }
        }
        try {
            mSelector.close();
        }
        catch (IOException e) {}
        mSelector = null;
    }
}
