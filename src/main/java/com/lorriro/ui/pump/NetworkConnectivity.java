package com.lorriro.ui.pump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Raw socket link to the machine. connectSocket must succeed before any command is sent, because
 * the streams are only set there.
 */
public class NetworkConnectivity {

    private final String TAG = "NetworkConnectivity";
    private PrintStream ps;
    public Socket socket = null;
    /**
     * Milliseconds to wait for the connection.
     */
    private int connectionTimeOut = 5000;
    /**
     * Each read waits at most 600 ms. executeCommand depends on this to end when the machine stops
     * replying.
     */
    private int readTimeOut = 600;
    private OutputStream outSocket = null;
    private InputStream inputStream = null;

    public NetworkConnectivity() {
    }

    /**Connecting to the machine via socket.*/
    public boolean connectSocket() {
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress("10.10.100.254", 8899);
            socket.connect(socketAddress, connectionTimeOut);
            socket.setSoTimeout(readTimeOut);
            outSocket = socket.getOutputStream();
            inputStream = socket.getInputStream();
            ps = new PrintStream(outSocket);
            return true;
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) { }
            return false;
        }
    }

    /**Sends the "pq" command to the machine, then closes the connection.*/
    public void init() {
        try {
            ps.print("pq");
        } catch (Exception e) {
        } finally {
            close();
        }
    }

    /**Sends the "rs" command to the machine, then closes the connection.*/
    public void stop() {
        try {
            // PrintStream does not throw IOException. Write errors pass silently here.
            ps.print("rs");
        } catch (Exception e) {
        } finally {
            close();
        }
    }

    /**Sends a command and collects the reply until the stream ends or the read times out.*/
    public String executeCommand(String command) {
        String response = "";
        try {
            ps.print(command);
            int i;
            while ((i = inputStream.read()) != -1) {
                response += (char) i;
            }
        } catch (IOException e) {
        }
        return response;
    }

    /**Closing connection between machine and the socket.*/
    public void close() {
        // Failures while closing are ignored.
        try {
            if (socket != null) {
                ps.close();
                outSocket.close();
                inputStream.close();
                socket.close();
            }
        } catch (Exception e) {
        }
    }
}
