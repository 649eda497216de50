// Stand-in for libv2ray.Libv2ray of the Xray core binding (AndroidLibXrayLite): no registry serves it.
// initCoreEnv records the asset directory and key; newCoreController makes a core that reports to the handler.
package libv2ray;

public abstract class Libv2ray {
    public static volatile String assetPath;
    public static volatile String xudpBaseKey;

    public static void initCoreEnv(String path, String key) {
        assetPath = path;
        xudpBaseKey = key;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
