/*
 * Sends one datagram with the given payload to the address and port learned by the receive task.
 * It does nothing when no peer is known or the payload is empty. Each send opens a new socket on a
 * local port taken from the connection's counter and closes it afterwards. Errors are printed, and
 * the task still finishes normally.
 */
package app.mivavex;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpSendTask extends AsyncTask {
    public final UdpConnection connection;
    public final byte[] data;

    public UdpSendTask(UdpConnection connection, byte[] payload) {
        this.connection = connection;
        this.data = payload;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        if (connection.address == null || connection.port <= 0) {
            return null;
        }
        if (data.length > 0) {
            DatagramSocket datagramSocket = null;
            try {
                try {
                    // Each send binds the next local port, wrapping back to 10000 after 20000
                    int lastPort = connection.sendPort;
                    // Example: sendPort 19999 binds port 20000, and the next send sees 20000 and
                    // starts over at 10000.
                    if (lastPort < 20000) {
                        int nextPort = lastPort + 1;
                        connection.sendPort = nextPort;
                        datagramSocket = new DatagramSocket(nextPort);
                    } else {
                        connection.sendPort = 10000;
                        datagramSocket = new DatagramSocket(connection.sendPort);
                    }
                    DatagramPacket datagramPacket = new DatagramPacket(data, data.length, connection.address, connection.port);
                    datagramSocket.setBroadcast(false);
                    datagramSocket.send(datagramPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The finally block closes the socket on both the success path and the error path.
                return null;
            } finally {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
