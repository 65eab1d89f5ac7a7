package app.mivavex.usbids;

/**
 * Looks up a USB vendor and product id pair in a table of {vendorId, productId} rows.
 */
public final class UsbIds {
    /**
     * A linear scan. An empty table gives false; a row with fewer than two entries throws.
     */
    public static boolean contains(int[][] ids, int vendorId, int productId) {
        for (int[] pair : ids) {
            if (pair[0] == vendorId && pair[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
