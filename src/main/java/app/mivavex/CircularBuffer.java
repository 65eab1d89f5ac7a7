/*
 * One set of fields backs two structures: a power-of-two ring of objects that grows by doubling
 * and is trimmed from either end, and an append-only list of int pairs. In the ring, tail is the
 * oldest occupied slot, head is the next free one, and mask is capacity minus one. Head equal to
 * tail reads as size 0, so the ring has to be grown by the time head meets tail. In the pair list,
 * mask counts pairs, and the array doubles whenever it is full.
 */
package app.mivavex;

import java.util.Arrays;

// Kind 0 is a circular buffer of objects; as a prefetch registry "elements" holds
// int pairs of (position, distance) and "mask" counts the pairs.
public final class CircularBuffer {
    public final int kind;
    public Object elements;
    public int head;
    public int mask;
    public int tail;
    public int delay;

    public CircularBuffer(int kind) {
        this.kind = kind;
    }

    public void addPositionAndDistance(int layoutPos, int pixelDistance) {
        if (layoutPos < 0) {
            throw new IllegalArgumentException("Layout positions must be non-negative");
        }
        if (pixelDistance < 0) {
            throw new IllegalArgumentException("Pixel distance must be non-negative");
        }
        // Each pair takes two ints, so the next free slot is twice the pair count. For example,
        // with 2 pairs stored, size is 4 and the four-slot array is full, so it grows to 8.
        int size = this.mask * 2;
        int[] current = (int[]) this.elements;
        if (current == null) {
            int[] initial = new int[4];
            this.elements = initial;
            Arrays.fill(initial, -1);
        } else if (size >= current.length) {
            // The array is full here, so pair count times four doubles the length. Slots past the
            // copied data start at 0, not -1.
            int[] grown = new int[this.mask * 4];
            System.arraycopy(current, 0, grown, 0, current.length);
            this.elements = grown;
        }
        int[] positions = (int[]) this.elements;
        positions[size] = layoutPos;
        positions[size + 1] = pixelDistance;
        this.mask++;
    }

    /**
     * Unrolls the ring into an array twice as large. Slots from tail to the end come first, then
     * slots 0 up to tail, so the oldest element lands at index 0. Head is set to the old length,
     * counting every old slot as occupied. Example: length 4 and tail 3 give [e3, e0, e1, e2],
     * then head 4, tail 0 and mask 7.
     */
    public void grow() {
        Object[] oldElements = (Object[]) this.elements;
        int length = oldElements.length;
        int tail = this.tail;
        int tailLength = length - tail;
        int newCapacity = length << 1;
        // Shifting a length of 2^30 left gives a negative int, which is caught here.
        if (newCapacity < 0) {
            throw new RuntimeException("Max array capacity exceeded");
        }
        Object[] newElements = new Object[newCapacity];
        Object[] currentElements = (Object[]) this.elements;
        System.arraycopy(currentElements, tail, newElements, 0, tailLength);
        System.arraycopy((Object[]) this.elements, 0, newElements, tailLength, this.tail);
        this.elements = newElements;
        this.tail = 0;
        this.head = length;
        this.mask = newCapacity - 1;
    }

    /**
     * Drops the n newest elements by nulling the slots just below head, then wrapping to the array
     * end if head reaches 0 first. Example: length 8, head 2, n 3 clears slots 1 and 0, then slot
     * 7, leaving head at 7.
     */
    public void removeFromHead(int n) {
        if (n <= 0) {
            return;
        }
        if (n > size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int head = this.head;
        int newHead = 0;
        if (n < head) {
            newHead = head - n;
        }
        for (int index = newHead; index < this.head; index++) {
            ((Object[]) this.elements)[index] = null;
        }
        int remaining = n - (this.head - newHead);
        this.head -= this.head - newHead;
        // The rest wraps around to the end of the array
        if (remaining > 0) {
            this.head = ((Object[]) this.elements).length;
            int wrapStart = this.head - remaining;
            for (int index = wrapStart; index < this.head; index++) {
                ((Object[]) this.elements)[index] = null;
            }
            this.head = wrapStart;
        }
    }

    /**
     * Drops the n oldest elements, clearing from tail toward the array end, then from index 0.
     * Example: length 8, tail 6, n 3 clears slots 6 and 7, masks tail to 0, then clears slot 0 and
     * sets tail to 1.
     */
    public void removeFromTail(int n) {
        if (n <= 0) {
            return;
        }
        if (n > size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int end = ((Object[]) this.elements).length;
        int tail = this.tail;
        if (n < end - tail) {
            end = tail + n;
        }
        for (int index = tail; index < end; index++) {
            ((Object[]) this.elements)[index] = null;
        }
        int removed = end - this.tail;
        int remaining = n - removed;
        // If the clear reached the array end, tail + removed equals the length, and the mask wraps
        // it to 0.
        this.tail = (this.tail + removed) & this.mask;
        // The rest wraps around to the start of the array
        if (remaining > 0) {
            for (int index = 0; index < remaining; index++) {
                ((Object[]) this.elements)[index] = null;
            }
            this.tail = remaining;
        }
    }

    /**
     * The bitwise and turns a wrapped, negative difference into the right count. For example, head
     * 1 and tail 6 with mask 7 give -5 & 7 = 3.
     */
    public int size() {
        return (this.head - this.tail) & this.mask;
    }

    @Override
    public String toString() {
        // Only the ring kind has a custom string. Its size field reports the array length, not the
        // element count.
        switch (kind) {
            case 0:
                return "CustomCircularBuffer(size=" + ((Object[]) this.elements).length + ", head=" + this.head + ", tail=" + this.tail + ")";
            default:
                return super.toString();
        }
    }
}
