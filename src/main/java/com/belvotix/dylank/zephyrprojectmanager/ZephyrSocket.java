package com.belvotix.dylank.zephyrprojectmanager;

import android.util.Log;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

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
            // The "realtime_url" setting points the socket at another relay; by default it is the given host.
            String url = Settings.getString("realtime_url");
            socket = IO.socket(url.isEmpty() ? "https://realtime-host.example" : url, opts);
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
