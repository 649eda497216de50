/*
 * Immutable holder pairing one page of user entries with the overall user count, as returned by
 * listUsers.
 */
package api;

import java.util.List;

import app.billing.UserEntry;

/** One page of the admin users list, with the total number of users. */
public final class UserPage {
    public final List<UserEntry> entries;
    public final int total;

    public UserPage(List<UserEntry> entries, int total) {
        this.entries = entries;
        this.total = total;
    }
}
