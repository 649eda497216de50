package lifecycle.store;

import androidx.lifecycle.ViewModel;

import collection.SparseObjectArray;

public class ClearableViewModel extends ViewModel {
    public final SparseObjectArray storage = new SparseObjectArray();

    /**
     * An empty store skips the throw; the loop does nothing and size is reset to 0.
     */
    @Override
    public final void onCleared() {
        SparseObjectArray array = this.storage;
        int count = array.size;
        if (count > 0) {
            // No stored entry can pass the cast, so a non-empty store always fails here.
            array.valueAt(0).getClass();
            throw new ClassCastException();
        }
        Object[] values = array.values;
        for (int index = 0; index < count; index++) {
            values[index] = null;
        }
        array.size = 0;
    }
}
