/*
 * Immutable pair of an IPv4 address string and its prefix length, stored without validation.
 */
package app.billing;

/**
 * An IPv4 route that XrayVpnService adds: the address and its prefix length.
 */
public final class Ipv4Route {
  public final String address;

  public final int prefixLength;

  public Ipv4Route(String address, int prefixLength) {
    this.address = address;
    this.prefixLength = prefixLength;
  }
}
