/*
 * Holds the recommended server id and the ordered server list, and finds a server by a linear
 * search over that list.
 */
package catalog;

import java.util.List;

import app.billing.ServerEntry;

/**
 * The server catalog: the backend's recommended ("automatic") server id and the servers in the
 * order the backend listed them.
 */
public final class ServerCatalog {
    public final String recommendedId;
    public final List<ServerEntry> servers;

    public ServerCatalog(String recommendedId, List<ServerEntry> servers) {
        this.recommendedId = recommendedId;
        this.servers = servers;
    }

    /** Returns the server with this id, or null when the catalog has none. */
    public ServerEntry findServer(String id) {
        // A null id matches nothing, not even a server whose id is null.
        if (id == null) {
            return null;
        }
        for (ServerEntry server : servers) {
            // Null list elements are skipped. When ids repeat, the first match in list order wins.
            if (server != null && id.equals(server.id)) {
                return server;
            }
        }
        return null;
    }
}
