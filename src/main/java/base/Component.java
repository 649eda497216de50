package base;

/**
 * An interface VpnHelper implements. No member of it is called, so it declares none.
 */
public interface Component {
}
