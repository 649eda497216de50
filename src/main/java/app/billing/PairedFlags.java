package app.billing;

public final class PairedFlags {

    public boolean action;

    public boolean cancellation;

    /**
     * Clears both flags at once, back to their initial false state.
     */
    public final void reset() {
        this.action = false;
        this.cancellation = false;
    }
}
