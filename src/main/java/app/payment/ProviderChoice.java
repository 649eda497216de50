/*
 * Immutable pair of a provider list and a flag, both in final fields that are never reassigned
 * after construction.
 */
package app.payment;

import java.util.List;

// The payment providers offered, and whether the backend listed them explicitly.
public final class ProviderChoice {
    public final List<String> providers;
    public final boolean explicit;

    public ProviderChoice(List<String> providers, boolean explicit) {
        this.providers = providers;
        this.explicit = explicit;
    }
}
