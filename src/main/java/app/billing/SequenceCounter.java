/*
 * Issues increasing ids; isCurrent accepts only the latest id and also 0, which passes every
 * check.
 */
package app.billing;

public final class SequenceCounter {
    public long lastId;

    public boolean isCurrent(long sequence) {
        return sequence == 0 || sequence == this.lastId;
    }

    public long next() {
        long nextId = this.lastId + 1;
        this.lastId = nextId;
        return nextId;
    }
}
