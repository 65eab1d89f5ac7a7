package android.support.v4.media.session;

/**
 * Looks up a USB vendor and product id pair in a table of {vendorId, productId} rows.
 */
public final class a_2 {
    public static boolean u(int[][] ids, int vendorId, int productId) {
        for (int[] pair : ids) {
            if (pair[0] == vendorId && pair[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
