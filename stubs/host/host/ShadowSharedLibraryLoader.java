// Stand-in for com.wireguard.android.util.SharedLibraryLoader's native-library loading: GoBackend's constructor
// loads the native "wg-go" library, which no desktop JVM can load (UnsatisfiedLinkError). This shadow makes
// loadSharedLibrary a no-op so the real GoBackend can be built; its native calls are never reached in the Xray
// path (GoBackend.setState(DOWN) returns DOWN, setState(UP, null) throws TUNNEL_MISSING_CONFIG).
// Register it with @Config(shadows = ShadowSharedLibraryLoader.class,
// instrumentedPackages = "com.wireguard.android.util").
package host;

import android.content.Context;

import com.wireguard.android.util.SharedLibraryLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SharedLibraryLoader.class)
public class ShadowSharedLibraryLoader {
    @Implementation
    public static void loadSharedLibrary(Context context, String libName) {
    }
}
