/*
 * Immutable one-entry route list covering every IPv4 address.
 */
package app.billing;

import java.util.Collections;
import java.util.List;

public abstract class RouteDefaults {
  public static final List<String> defaultRoutes = Collections.singletonList("0.0.0.0/0");
}
