/*
 * Starts the app from its launcher under Robolectric with native graphics and reports what its
 * first window shows. The one method starts the server from StandInServer, installs the manifest's
 * content providers, and builds and sets up RootActivityImpl. It then pumps the main looper until
 * the activity reports its resources ready or the rounds run out. Next it prints the fragment
 * classes and every visible non-empty text, draws the decor view into a bitmap and writes that
 * bitmap as a PNG. The finally block stops the server whatever fails.
 */
package jp.gartador.yuzen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start command (not a test; surefire runs it only when named): starts the app from its launcher
 * under Robolectric against the stand-in server, prints the texts that the window shows and writes
 * a picture of it to target/start.png.
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, so it is already listening for whatever the
        // activity asks during setup.
        StandInServer server = StandInServer.startForTests();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Robolectric does not create manifest content providers, so they are created here
            // before the activity starts.
            jp.gartador.yuzen.fragment.ContentScreens.installProviders(context);
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
            // Up to 1200 rounds with a 25 ms sleep each, about 30 s in all, so background threads
            // can post between idles. Unlike ContentScreens.waitFor, running out of rounds is not
            // an error: the window is printed as it stands.
            for (int i = 0; i < 1200 && !activity.isResourceReady; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // One more idle, so work posted in the last round, or when readiness arrived, runs
            // before the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            View window = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                System.out.println("  screen: " + f.getClass().getSimpleName());
            }
            printTexts(window);
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either side
            // is zero.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture of the window: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not shown (isShown is false when
     * it or any ancestor is not visible) is skipped with its whole subtree. Any TextView subclass
     * with text is printed, buttons and edit fields included.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
