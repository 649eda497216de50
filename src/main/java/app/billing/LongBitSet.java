/*
 * Holds a chain of 64-bit words where index i lands in node i / 64, reached by recursing with
 * index - 64. insertBit shifts bits up and carries the top bit into the next node. removeBit
 * shifts down and pulls the next node's bit 0 into bit 63. getBit, setBit, insertBit and removeBit
 * create missing nodes through ensureNext, even when only reading.
 */
package app.billing;

// A bitset backed by a single long, chained to a next bitset for the bits beyond 63; supports get, set, clear, insert, remove and count.
public final class LongBitSet {
    /**
     * level is read only by toString. The no-argument constructor, used for chained nodes, sets 2.
     */
    public final int level; public long bits;
    public Object next;
    public LongBitSet(Object next, long initialWord, int level) { this.level = level; this.next = next; this.bits = initialWord; }
    public LongBitSet(){ this.level = 2; this.bits = 0; }
    /**
     * Past the end of the chain nothing is created, since a missing bit is already clear.
     */
    public void clearBit(int index) { if (index >= 64) { LongBitSet n = (LongBitSet) next; if (n != null) n.clearBit(index - 64); return; } bits &= ~(1L << index); }
    /**
     * The index >= 64 check avoids 1L << 64, which Java treats as 1L << 0. For example, index 70
     * with two nodes counts every bit here plus bits 0–5 of the next node.
     */
    public int countBitsBelow(int index) { LongBitSet n = (LongBitSet) next; if (n == null) { return index >= 64 ? Long.bitCount(bits) : Long.bitCount(bits & ((1L << index) - 1)); } if (index < 64) return Long.bitCount(bits & ((1L << index) - 1)); return Long.bitCount(bits) + n.countBitsBelow(index - 64); }
    public void ensureNext() { if ((LongBitSet) next == null) next = new LongBitSet(); }
    public boolean getBit(int index) { if (index >= 64) { ensureNext(); return ((LongBitSet) next).getBit(index - 64); } return (bits & (1L << index)) != 0L; }
    /**
     * For example, index 2 with bits 1011: lowerMask 11 keeps the low part, 1000 shifts to 10000,
     * giving 10011, and then bit 2 is set or cleared.
     */
    public void insertBit(int index, boolean set) { if (index >= 64) { ensureNext(); ((LongBitSet) next).insertBit(index - 64, set); } else { boolean last = (bits & 0x8000000000000000L) != 0; long lowerMask = (1L << index) - 1; bits = (bits & ~lowerMask) << 1 | (bits & lowerMask); if (set) setBit(index); else clearBit(index); if (last || (LongBitSet) next != null) { ensureNext(); ((LongBitSet) next).insertBit(0, last); } } }
    /**
     * The bit is cleared before rotating, so the zero it leaves lands at index - 1 or, for index
     * 0, at bit 63, leaving no stray bit.
     */
    public boolean removeBit(int index) { if (index >= 64) { ensureNext(); return ((LongBitSet) next).removeBit(index - 64); } long oldBit = bits & (1L << index); bits &= ~(1L << index); long lowerMask = (1L << index) - 1; bits = bits & lowerMask | Long.rotateRight(bits & ~lowerMask, 1); LongBitSet n = (LongBitSet) next; if (n != null) { if (n.getBit(0)) setBit(63); n.removeBit(0); } return oldBit != 0L; }
    public void clearAll() { bits = 0; LongBitSet n = (LongBitSet) next; if (n != null) n.clearAll(); }
public void setBit(int index) { if (index >= 64) { ensureNext(); ((LongBitSet) next).setBit(index - 64); } else { bits |= 1L << index; } }
    /**
     * Later words print first, joined by "xx". toBinaryString drops leading zeros, so the parts
     * vary in width.
     */
    @Override public String toString() { switch (level) { case 2: if ((LongBitSet) next == null) return Long.toBinaryString(bits); return ((LongBitSet) next).toString() + "xx" + Long.toBinaryString(bits);
        default: return super.toString();
        }
    }
}
