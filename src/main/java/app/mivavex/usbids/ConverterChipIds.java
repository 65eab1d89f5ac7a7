package app.mivavex.usbids;

/**
 * WCH CH34x USB-serial converters, as {vendorId, productId}.
 */
public final class ConverterChipIds {
    /**
     * Entries are compared as ints with the ids UsbDevice reports.
     */
    public static final int[][] ids = {{0x1A86, 0x7523}, {0x1A86, 0x5523}, {0x1A86, 0x55D4}};
}
