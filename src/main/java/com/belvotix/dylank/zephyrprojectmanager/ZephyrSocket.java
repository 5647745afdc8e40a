package com.belvotix.dylank.zephyrprojectmanager;

import android.util.Log;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

public class ZephyrSocket {
    /**
     * One static socket shared by the whole app; it stays null until initializeSockets succeeds.
     */
    private static Socket socket;

    //Create the realtime socket
    public void initializeSockets(){
        try {
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            opts.timeout = -1;
            // opts is built but not passed to IO.socket, so its reconnection and timeout values
            // have no effect.
            socket = IO.socket("https://realtime-host.example");
        } catch (URISyntaxException e) {
            Log.i("ZEPHYR:", "Die");
        }
    }

    public static Socket getSocket(){
        return socket;
    }

    public static void setSocket(Socket socket){
        ZephyrSocket.socket = socket;
    }
}
