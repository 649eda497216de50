/*
 * Shared helpers for driving Robolectric's paused main looper and reading the view tree. waitFor
 * and settle advance the looper clock in 50 ms steps and also sleep in real time, so the app's
 * worker threads can post their results. texts and find walk the tree depth first and look only at
 * shown views, and savePng renders a laid-out view to a PNG file.
 */
package su.welnenix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the launcher do with the app's screen: wait on it, read it, draw it. */
final class Screen {
    private Screen() {
    }

    /**
     * Runs the main looper (and its delayed posts) while the app's worker threads answer, until done; it returns
     * as soon as done holds, so no posted step can undo it before the caller acts.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 600 rounds of 50 ms looper time plus 25 ms real sleep. The wait
        // therefore fails after 30 s of app clock, which is at least 15 s of real time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 600) {
                throw new AssertionError("the app did not get there in time");
            }
            // idleFor moves the looper clock forward, so delayed posts such as periodic checks
            // come due without real waiting. The sleep gives worker threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** Lets posted and delayed work run for the given time of the app's clock. */
    static void settle(long millis) throws InterruptedException {
        // Steps in 50 ms, so millis is rounded up to the next step (120 runs three steps, 150 ms)
        // and 0 runs nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The texts of every shown TextView (buttons included), in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first shown view whose text is exactly this. */
    static TextView find(View root, String text) {
        // Only a TextView counts; children of a hidden group are still visited, but isShown also
        // checks ancestors, so none of them match.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void savePng(View view, String path) throws Exception {
        // The view must already be measured and laid out, because createBitmap needs a nonzero
        // width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
