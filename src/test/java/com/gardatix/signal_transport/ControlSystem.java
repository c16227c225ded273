/*
 * Loopback server for tests. The constructor binds and listens, accept takes the first connection,
 * then readLine and send exchange newline-ended US-ASCII lines over it. accept and reads wait at
 * most five seconds and then throw SocketTimeoutException, so a test that expects a line that
 * never comes fails instead of hanging.
 */
package com.gardatix.signal_transport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The control system in the tests: a server on 127.0.0.1 that speaks the iplink line protocol of
 * the stand-in and takes one connection.
 */
public class ControlSystem implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    public ControlSystem(int port) throws IOException {
        // Lets a fixed port be bound again right after an earlier run closed it, while old
        // connections linger in TIME_WAIT.
        server.setReuseAddress(true);
        // With port 0 the system picks a free port, which port then reports.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setSoTimeout(5000);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Takes the connection, unless it is taken already. */
    public void accept() throws IOException {
        // Later calls keep the first connection, so a ControlSystem shared across tests takes only
        // one.
        if (socket != null) {
            return;
        }
        socket = server.accept();
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
    }

    /**
     * accept must come first; before it in is null.
     */
    public String readLine() throws IOException {
        return in.readLine();
    }

    public void send(String line) throws IOException {
        // A single \n ends each line, and flush pushes it out at once.
        out.write(line + "\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // socket is still null when no connection was ever accepted.
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
