/*
 * Holds one row of a users page in three final fields set once in the constructor;
 * UserPageRenderer reads them to build one card.
 */
package app.billing;

// One user of the admin list: device name, last config request address and when it was seen
// (both null when unknown).
public final class UserEntry {
    public final String name;
    public final String ip;
    public final Long observedAt;

    public UserEntry(String name, String ip, Long observedAt) {
        this.name = name;
        this.ip = ip;
        this.observedAt = observedAt;
    }
}
