package base;

/**
 * The library supertype VpnHelper's merged library members were shrunk onto. No member of it is
 * called, so it declares none.
 */
public interface Component {
}
