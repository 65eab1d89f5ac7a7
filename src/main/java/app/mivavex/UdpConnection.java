/*
 * Holds the state of the UDP link to the device. That state is the peer address and reply port
 * learned from its announcements, the local port counter for sends, the receive timeout, the time
 * of the last announcement, and flags for a running receive loop and a connected device. The
 * static service sends every broadcast here and must be set before these methods run.
 */
package app.mivavex;

import android.content.Intent;
import android.os.AsyncTask;

import com.zallaria.androidambiapp.common.AmbiAppService;

import java.net.InetAddress;

public final class UdpConnection {
    public static AmbiAppService service;

    public volatile boolean running;
    public volatile boolean connected;
    public InetAddress address;
    public int port;
    public int timeout;
    public int sendPort;
    public long lastReceiveTime;

    /**
     * Forgets the peer, so sends are skipped until the next announcement, and restarts the timeout
     * clock. The not-connected broadcast goes out only on a change from connected.
     */
    public static void resetConnection(UdpConnection connection) {
        connection.address = null;
        connection.port = 0;
        connection.lastReceiveTime = System.currentTimeMillis();
        if (connection.connected) {
            connection.connected = false;
            Intent intent = new Intent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
            service.sendBroadcast(intent);
        }
    }

    public final void startReceiving() {
        // A baud rate of 0 selects UDP instead of the serial connection
        if (MivavexController.baudRate == 0) {
            if (!running) {
                // A new receive task starts only when none is marked running.
                new UdpReceiveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            return;
        }
        connected = false;
        Intent intent = new Intent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
        service.sendBroadcast(intent);
    }

    public final void stopReceiving() {
        // Clearing running ends the receive loop once its current receive returns or times out.
        running = false;
        connected = false;
        Intent intent = new Intent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
        service.sendBroadcast(intent);
    }
}
