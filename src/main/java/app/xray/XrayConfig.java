/*
 * Holds three connection URIs and an int kind in final fields set once in the constructor; nothing
 * here checks or parses the URIs.
 */
package app.xray;

// The three connection links of /v1/config, in the order they are tried.
public final class XrayConfig {
    public final String vlessWsUri;
    public final String vlessRealityUri;
    public final String trojanUri;
    public final int kind;

    public XrayConfig(String vlessWsUri, String vlessRealityUri, String trojanUri, int kind) {
        this.vlessWsUri = vlessWsUri;
        this.vlessRealityUri = vlessRealityUri;
        this.trojanUri = trojanUri;
        this.kind = kind;
    }
}
