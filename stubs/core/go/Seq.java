// Stand-in for go.Seq of the Xray core binding (AndroidLibXrayLite's gomobile runtime): no registry serves it.
// The real class hands the Android context to the Go runtime; here there is no Go runtime, so it only keeps it.
package go;

import android.content.Context;

public abstract class Seq {
    public static volatile Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
