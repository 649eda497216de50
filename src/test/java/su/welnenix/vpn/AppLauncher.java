package su.welnenix.vpn;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start here (README): the backend stand-in, then WelnenixVpnApp and MainActivity in Robolectric as
 * the host would start them. Prints the main screen's visible texts and saves it to target/main-screen.png.
 * Its name does not end in Test, so a plain `mvn test` leaves it out.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView plan = activity.findViewById(R.id.subscription_text);
        Screen.waitFor(() -> activity.splashOverlay.getVisibility() != 0 && plan.getText().length() > 0);
        System.out.println("Main screen:");
        for (String text : Screen.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        Screen.savePng(activity.getWindow().getDecorView(), "target/main-screen.png");
        System.out.println("Screenshot: target/main-screen.png");
    }
}
