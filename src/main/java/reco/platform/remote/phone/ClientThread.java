/*
 * Reads a socket on its own thread and forwards each text line, unparsed, to a RemoteHandler as a
 * REMOTE_RECEIVE_DATA message, so all parsing runs on the handler's thread. The socket and its
 * reader are closed together when the stream ends or a read fails.
 */
package reco.platform.remote.phone;

import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import reco.platform.remote.RemoteProtocol;

/**
 * 读取TV经此Socket发来的每行消息（requestId|message），交给 RemoteHandler；流结束时关闭Socket
 */
public class ClientThread implements Runnable {

    private Socket socket;
    private RemoteHandler handler;

    public ClientThread(Socket socket, RemoteHandler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Binding the field into the resource list makes the socket close on every exit, including
        // after an IOException.
        try (Socket s = socket;
             BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), RemoteProtocol.DATA_CHARSET))) {
            for (String line; (line = br.readLine()) != null; ) {
                // Each line becomes its own message with the line as obj, so lines reach the
                // handler in the order they were read.
                Message msg = handler.obtainMessage(RemoteHandler.REMOTE_RECEIVE_DATA);
                msg.obj = line;
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
