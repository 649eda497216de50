package fragment.extras;

import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Starts with every entry of EmptyExtras.INSTANCE's values copied in at construction.
 */
public final class DefaultExtrasBundle extends CreationExtras {
    public DefaultExtrasBundle() {
        super();
        CreationExtras initialExtras = CreationExtras.Empty.INSTANCE;
        getExtras$lifecycle_viewmodel().putAll(initialExtras.getExtras$lifecycle_viewmodel());
    }

    @Override
    public <T> T get(CreationExtras.Key<T> key) {
        return (T) getExtras$lifecycle_viewmodel().get(key);
    }
}
