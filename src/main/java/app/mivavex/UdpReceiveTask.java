/*
 * Background receive loop for the UDP link, kept going while the connection's running flag is set.
 * A matching datagram records the sender's address, the reply port and the time, and broadcasts
 * connected on the first match after being disconnected. A receive timeout forgets the peer only
 * once the last match is at least one timeout old. When the loop ends, the socket is closed and
 * onPostExecute resets the connection.
 */
package app.mivavex;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public final class UdpReceiveTask extends AsyncTask {
    public final UdpConnection connection;

    public UdpReceiveTask(UdpConnection connection) {
        this.connection = connection;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // DatagramPacket truncates longer datagrams to these ten bytes.
        byte[] buffer = new byte[10];
        DatagramPacket datagramPacket = new DatagramPacket(buffer, 10);
        connection.running = true;
        DatagramSocket datagramSocket = null;
        // Listen on port 8888 for the device's "Ada_" announcement; the reply goes to its port minus one
        while (connection.running) {
            // The timeout is re-read every round, so a changed value applies to the next receive.
            // With setSoTimeout, 0 means wait indefinitely.
            int timeout = connection.timeout;
            try {
                if (datagramSocket == null) {
                    datagramSocket = new DatagramSocket(8888);
                }
                datagramSocket.setSoTimeout(timeout);
                datagramSocket.receive(datagramPacket);
                // getLength gives the number of bytes actually received, so only those are
                // decoded.
                if (datagramPacket.getLength() > 0 && new String(buffer, 0, datagramPacket.getLength()).contains("Ada_")) {
                    connection.lastReceiveTime = System.currentTimeMillis();
                    connection.address = datagramPacket.getAddress();
                    connection.port = datagramPacket.getPort() - 1;
                    if (!connection.connected) {
                        connection.connected = true;
                        Intent intent = new Intent("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED");
                        UdpConnection.service.sendBroadcast(intent);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Example: with a timeout of 3000 and the last match 2000 ms ago, the peer is
                // kept.
                if (System.currentTimeMillis() - connection.lastReceiveTime >= timeout) {
                    UdpConnection.resetConnection(connection);
                }
            } catch (IOException e) {
                // A socket that could not be made is tried again after the listener's wait, not
                // at once
                if (datagramSocket == null) {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException interrupted) {
                    }
                }
            }
        }
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        // Runs on the main thread after the loop ends. It clears the peer and broadcasts not
        // connected if the link was connected.
        UdpConnection.resetConnection(connection);
        super.onPostExecute(result);
    }
}
