// Stand-in for the device side of android.net.VpnService.Builder: under Robolectric addAddress/addRoute/
// addDnsServer throw NoSuchMethodError, addDisallowedApplication throws a NullPointerException and establish()
// returns null. This shadow records what the builder received (readable by a test: latest(), then the lists)
// and returns the real builder (@RealObject), so XrayVpnService runs its own code. addDisallowedApplication
// rejects a package the package manager does not know, as the device does (NameNotFoundException).
// establish() returns a ParcelFileDescriptor on a temporary file opened read-write in place of the tun
// interface (no packets flow through it); on Java 17 this needs --add-opens java.base/java.io=ALL-UNNAMED.
// Register it with @Config(shadows = ShadowVpnServiceBuilder.class).
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records builder calls without the argument checks of VpnService.Builder: the real addAddress,
 * addRoute and addDnsServer throw IllegalArgumentException for a malformed address or out-of-range
 * prefix length, while this stub accepts any string and number.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder latest;

    @RealObject
    private VpnService.Builder realBuilder;

    /** "address/prefix" in the order added. */
    public final List<String> addresses = new ArrayList<>();
    /** "address/prefix" in the order added. */
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /** The descriptor establish() returned, or null before it ran. */
    public ParcelFileDescriptor established;

    /** The builder that most recently had establish() called, or null. */
    public static ShadowVpnServiceBuilder latest() {
        return latest;
    }

    @Resetter
    public static void reset() {
        latest = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        // Unlike VpnService.Builder, which throws UnsupportedOperationException once
        // addAllowedApplication has been called, this stub never checks for that.
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("vpn-tun", ".fd");
            tun.deleteOnExit();
            established = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException("tun stand-in file could not be opened", e);
        }
        latest = this;
        return established;
    }
}
