/*
 * Runs a TCP server on the loopback address that gives each accepted connection its own handler,
 * which writes every received buffer straight back to the sender.
 */
package com.koushikdutta.nio.example;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import com.koushikdutta.nio.NonBlockingServer;
import com.koushikdutta.nio.NonBlockingSocketHandler;

/**
 * Echo server: each client gets back what it sends. Usage: EchoServer PORT
 */
public class EchoServer extends NonBlockingServer {
    @Override
    protected NonBlockingSocketHandler onNewClient(SocketChannel sc) throws IOException {
        return new NonBlockingSocketHandler(sc) {
            @Override
            public void onDataAvailable(ByteBuffer byteBuffer) {
                write(byteBuffer);
            }
        };
    }

    public static void main(String[] args) throws IOException {
        // Throws ArrayIndexOutOfBoundsException when no argument is given and
        // NumberFormatException for a non-numeric one.
        int port = Integer.parseInt(args[0]);
        System.out.println("echo server on 127.0.0.1:" + port);
        new EchoServer().listen(InetAddress.getByName("127.0.0.1"), port);
    }
}
