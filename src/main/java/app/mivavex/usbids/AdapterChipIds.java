package app.mivavex.usbids;

/**
 * Prolific PL2303 USB-serial adapters, as {vendorId, productId}.
 */
public final class AdapterChipIds {
    /**
     * Each row needs two entries, vendor first, for UsbIds.contains.
     */
    public static final int[][] ids = {{0x067B, 0x2303}, {0x067B, 0x23A3}};
}
