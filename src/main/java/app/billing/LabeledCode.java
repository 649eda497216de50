package app.billing;

/**
 * Immutable pair of a display label and an integer code.
 * XrayVpnService keeps a route in it: the address and its prefix length.
 */
public final class LabeledCode {
  public final String label;

  public final int code;

  public LabeledCode(String label, int code) {
    this.label = label;
    this.code = code;
  }
}
