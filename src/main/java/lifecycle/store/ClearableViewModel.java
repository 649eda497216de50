package lifecycle.store;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;

public class ClearableViewModel extends ViewModel {
    public final SparseArrayCompat<Object> storage = new SparseArrayCompat<>();

    /**
     * An empty store skips the throw and is cleared.
     */
    @Override
    public final void onCleared() {
        int count = storage.size();
        if (count > 0) {
            // No stored entry can pass the cast, so a non-empty store always fails here.
            storage.valueAt(0).getClass();
            throw new ClassCastException();
        }
        storage.clear();
    }
}
