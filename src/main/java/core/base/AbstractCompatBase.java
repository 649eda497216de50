/*
 * An abstract subclass of VpnHelper that adds no members of its own.
 */
package core.base;

import R.VpnHelper;

public abstract class AbstractCompatBase extends VpnHelper {
}
