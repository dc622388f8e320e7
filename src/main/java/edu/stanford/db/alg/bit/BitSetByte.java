package edu.stanford.db.alg.bit;

import edu.stanford.db.alg.join.HJUtil;

/**
 * Bit vector kept in a byte array; bit i is bit (i % 8) of byte i / 8, so the array can be stored
 * and the vector rebuilt from it. The array grows as bits are set past its end, and a bit past the
 * end reads as clear.
 */
public class BitSetByte {

    byte[] bytes;

    public BitSetByte() {
        this(0);
    }

    public BitSetByte(int bits) {
        this(new byte[(bits + 7) / 8]);
    }

    public BitSetByte(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean get(int i) {
        int pos = i >>> 3;
        return pos < bytes.length && (bytes[pos] & (1 << (i & 7))) != 0;
    }

    public void set(int i) {
        int pos = i >>> 3;
        if (pos >= bytes.length) {
            byte[] tmp = new byte[pos + 1];
            System.arraycopy(bytes, 0, tmp, 0, bytes.length);
            bytes = tmp;
        }
        bytes[pos] |= 1 << (i & 7);
    }

    public void clear(int i) {
        int pos = i >>> 3;
        if (pos < bytes.length)
            bytes[pos] &= ~(1 << (i & 7));
    }

    /**
     * The array itself, not a copy.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Number of bits the array holds.
     */
    public int length() {
        return bytes.length * 8;
    }

    /**
     * Ascending indexes of the set bits in start..end-1.
     */
    public int[] asIntSet(int start, int end) {
        int count = 0;
        for (int i = start; i < end; i++)
            if (get(i)) count++;
        int[] res = new int[count];
        count = 0;
        for (int i = start; i < end; i++)
            if (get(i)) res[count++] = i;
        return res;
    }

    /**
     * True if every bit set here in start..end-1 is set in other too.
     */
    public boolean isSubsetOf(BitSetByte other, int start, int end) {
        return HJUtil.isSubsetOf(this, other, start, end - start);
    }

    public boolean isSubsetOf(BitSetByte other) {
        return isSubsetOf(other, 0, length());
    }

    /**
     * The set bits, e.g. "{0, 2, 5}".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("{");
        for (int i = 0; i < length(); i++) {
            if (get(i)) {
                if (buf.length() > 1) buf.append(", ");
                buf.append(i);
            }
        }
        return buf.append('}').toString();
    }
}
