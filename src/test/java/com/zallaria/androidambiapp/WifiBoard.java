/*
 * Acts as the LED board over loopback. Tests build it once the app listens on 8888, call announce
 * until the link is up, read the app's frames with receive or frameWhere, and free both sockets
 * with close.
 */
package com.zallaria.androidambiapp;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.Predicate;

/** The LED board on WiFi: it announces itself to port 8888 from port P and takes frames on P - 1. */
public final class WifiBoard implements AutoCloseable {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    public DatagramSocket frames;
    public DatagramSocket announcer;

    public WifiBoard() throws Exception {
        // The frames socket takes any free port; if the port above it is taken, or past 65535,
        // that socket is closed and a new pair is tried.
        while (announcer == null) {
            frames = new DatagramSocket(0, LOOPBACK);
            try {
                announcer = new DatagramSocket(frames.getLocalPort() + 1, LOOPBACK);
            } catch (Exception portTaken) {
                frames.close();
            }
        }
        // receive fails after five seconds instead of blocking when the app sends nothing.
        frames.setSoTimeout(5000);
    }

    public void announce() throws Exception {
        announcer.send(new DatagramPacket("Ada_01".getBytes(), 6, LOOPBACK, 8888));
    }

    /** The next frame that the app sends. */
    public DatagramPacket receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        frames.receive(packet);
        return packet;
    }

    /** The first frame within five seconds that matches. */
    public byte[] frameWhere(Predicate<byte[]> wanted) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            DatagramPacket packet = receive();
            // The buffer holds 4096 bytes, so the frame is cut to the datagram's own length.
            byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
            if (wanted.test(frame)) {
                return frame;
            }
            // The deadline is checked only after a frame that does not match; if no frame comes at
            // all, the socket timeout ends the wait instead.
            assertTrue("no such frame came", System.currentTimeMillis() < deadline);
        }
    }

    @Override
    public void close() {
        announcer.close();
        frames.close();
    }
}
