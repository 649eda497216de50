/*
 * Immutable catalog record for one server. It holds five final strings set once by the constructor
 * and stored as given, with no null or format checks.
 */
package app.billing;

// One server of the catalog; group is its diagnostics base URL ("" means the API base).
public final class ServerEntry {
    public final String id;
    public final String name;
    public final String location;
    public final String countryCode;
    public final String diagnosticsUrl;

    public ServerEntry(String id, String name, String location, String countryCode, String diagnosticsUrl) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.countryCode = countryCode;
        this.diagnosticsUrl = diagnosticsUrl;
    }
}
