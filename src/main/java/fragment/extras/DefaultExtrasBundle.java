package fragment.extras;

/**
 * Starts with every entry of EmptyExtras.INSTANCE's values copied in at construction.
 */
public final class DefaultExtrasBundle extends ExtrasBundle {
    public DefaultExtrasBundle() {
        super();
        ExtrasBundle initialExtras = EmptyExtras.INSTANCE;
        this.values.putAll(initialExtras.values);
    }
}
