package collection;

/**
 * The storage of androidx.collection.SparseArrayCompat (values and live size) as
 * ClearableViewModel reads it; SparseArrayCompat keeps these fields synthetic, so Java cannot
 * reach them.
 */
public final class SparseObjectArray {
    public Object[] values = new Object[0];
    public int size;

    public Object valueAt(int index) {
        return this.values[index];
    }
}
