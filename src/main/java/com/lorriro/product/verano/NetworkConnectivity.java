/*
 * Wraps one TCP socket: connectSocket opens it and sets up the streams, executeCommand writes a
 * command and collects the reply, and init or stop write a fixed two-character message and then
 * close. A caller must connect first, and must connect again after init, stop or close, because
 * each of them closes the streams.
 */
package com.lorriro.product.verano;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkConnectivity
{

    private final String TAG = "NetworkConnectivity";
    public Socket socket = null;
    private int connectionTimeOut = 10000;
    private int readTimeOut = 900;
    private OutputStream outSocket = null;
    private InputStream inputStream = null;
    private PrintStream ps = null;
    
    public boolean connectSocket(String hostname, int port)
    {
        try {
            socket = new Socket();
            InetSocketAddress addr = new InetSocketAddress(hostname, port);
            // Connecting waits up to 10 seconds. The 900 ms read timeout set next is what ends
            // each reply in executeCommand. On failure the socket is closed and false is returned.
            socket.connect(addr,connectionTimeOut);
            socket.setSoTimeout(readTimeOut);
            outSocket = socket.getOutputStream();
            inputStream = socket.getInputStream();
            ps = new PrintStream(outSocket);
            return true;
        } catch(IOException e){
            Log.e(TAG, e.getMessage()+"");
            try { socket.close(); } catch(IOException ignored) { }
            return false;
        }
    }

    public void init()
    {
        try
        {
            ps.print("pq");
        }
        catch(Exception e)
        {
            Log.e(TAG, e+"");
        }
        finally
        {
            close();
        }
    }
    
    public void stop()
    {
        try
        {
            ps.print("rs");
        }
        catch(Exception e)
        {
            Log.e(TAG, e+"");
        }
        finally
        {
            close();
        }
    }
    
    public String executeCommand(String cmd)
    {
        String receivedMessage = "";
        int ch;
        try
        {
            ps.print(cmd);

            // Reading stops when the peer closes (read returns -1) or when no byte arrives for 900
            // ms, which throws SocketTimeoutException, an IOException caught below. A reply from a
            // peer that keeps the connection open therefore takes at least 900 ms. Each byte
            // becomes one char with no charset decoding.
            while((ch = inputStream.read()) != -1)
            {
                receivedMessage += (char)(ch);
            }
            Log.e("exit",ch+"");
        }
        catch(IOException e)
        {
            // a read timeout ends the reply; return what was received so far
        }
        return receivedMessage;
    }
    
    public void close()
    {
        try
        {
            // The streams close in order: print stream, output, input, then the socket. An
            // exception is logged and skips the closes after it.
            if(socket != null)
            {
                ps.close();
                outSocket.close();
                inputStream.close();
                socket.close();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e+"");
        }
    }
}
