package fragment.extras;

import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Starts with every entry of CreationExtras.Empty's values copied in at construction.
 */
public final class DefaultExtrasBundle extends CreationExtras {
    public DefaultExtrasBundle() {
        super();
        getExtras$lifecycle_viewmodel().putAll(CreationExtras.Empty.INSTANCE.getExtras$lifecycle_viewmodel());
    }

    @Override
    public <T> T get(CreationExtras.Key<T> key) {
        return (T) getExtras$lifecycle_viewmodel().get(key);
    }
}
