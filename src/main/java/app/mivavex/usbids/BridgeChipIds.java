package app.mivavex.usbids;

/**
 * Silicon Labs CP210x USB-serial bridges, as {vendorId, productId}.
 */
public final class BridgeChipIds {
    /**
     * Row order does not matter; contains scans until a match.
     */
    public static final int[][] ids = {{0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71}};
}
