/*
 * An immutable value pairing a horizontal and a vertical border index. Its known flag is true only
 * when neither index is -1. The hash is computed once in the constructor, and equality compares
 * the flag and both indices.
 */
package app.mivavex;

import java.util.Objects;

public final class BorderObject {
    public final boolean known;
    public final int horizontalBorderIndex;
    public final int verticalBorderIndex;
    public final int hash;

    public BorderObject(int horizontalBorderIndex, int verticalBorderIndex) {
        this.horizontalBorderIndex = horizontalBorderIndex;
        this.verticalBorderIndex = verticalBorderIndex;
        // An index of -1 marks an unknown border
        this.known = horizontalBorderIndex != -1 && verticalBorderIndex != -1;
        // The hash can be cached because every field is final. Known is derived from the indices,
        // so hashing it adds no distinction between instances.
        this.hash = Objects.hash(known, horizontalBorderIndex, verticalBorderIndex);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match rather than instanceof.
        if (obj == null || BorderObject.class != obj.getClass()) {
            return false;
        }
        BorderObject other = (BorderObject) obj;
        return this.known == other.known && this.horizontalBorderIndex == other.horizontalBorderIndex
                && this.verticalBorderIndex == other.verticalBorderIndex;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final String toString() {
        return "BorderObject{isKnown=" + known + ", horizontalBorderIndex=" + horizontalBorderIndex + ", verticalBorderIndex=" + verticalBorderIndex + "}";
    }
}
