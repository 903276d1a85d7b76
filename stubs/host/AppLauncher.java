// Stand-in for the Android device that hosts the app: starts the panel stand-in (stubs/panel) and
// launches the app's launcher activity under Robolectric, starting each activity the app asks for
// as the system would. It then prints the texts on the screen it reaches and writes a PNG of that
// window to target/screen.png. README: `mvn -B -q test-compile exec:exec@start`.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landetra.atlas.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import panel.PanelServer;

public class AppLauncher {

    public static void main(String[] args) throws Exception {
        PanelServer panel = null;
        try {
            panel = new PanelServer("localhost", 25461, Paths.get("stubs/panel/panel-data.tsv"), PanelServer.DEFAULT_AUTH);
        } catch (BindException e) {
            System.out.println("A panel is already running on port 25461");
        }
        Result result = new JUnitCore().run(Request.method(Device.class, "launch"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        if (panel != null)
            panel.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {

        @Test
        public void launch() throws Exception {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next;
            while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null)
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Lets the app's network answers arrive.
            for (int i = 0; i < 30; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to target/screen.png");
        }

        private static void printTexts(View view) {
            if (view instanceof TextView && view.isShown()) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
