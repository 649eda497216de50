/*
 * A nonzero sequence matches only when both the active and the pending sequence equal it, under
 * the instance lock.
 */
package app.billing;

public final class SequenceGuard {
    public long activeSequence;

    public long pendingSequence;

    public final synchronized boolean matchesSequence(long sequence) {
        return sequence != 0 && this.pendingSequence == sequence && this.activeSequence == sequence;
    }
}
