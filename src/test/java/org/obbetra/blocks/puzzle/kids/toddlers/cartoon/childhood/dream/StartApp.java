/*
 * Runs one screen of the app under Robolectric with native graphics and reports what it shows, for
 * use as a manual check rather than an assertion.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, as a phone's launcher would: the activity that the manifest marks
 * MAIN/LAUNCHER, or the one named by -Dactivity. Prints the texts on its screen and writes a
 * screenshot to target/screen-NAME.png. Run: mvn test -Dtest=StartApp [-Dactivity=CLASS]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity");
        // Without the property, the package manager's launch intent is used. A name containing a
        // dot is taken as a full class name; otherwise it is placed under the ".activity"
        // subpackage of the BuildConfig package, so "HomeActivity" becomes that package plus
        // ".activity.HomeActivity".
        Intent intent = name == null
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(),
                        name.contains(".") ? name : BuildConfig.class.getPackage().getName() + ".activity." + name);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible before
        // anything is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the image loader's and the network's threads post their results.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 100 ms give about three seconds of real time; each idle runs
            // whatever has been posted to the main looper by then.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + type.getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        // Null when no dialog has been shown, which the check below allows for.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture matches what the screen
        // drew.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screen-" + type.getSimpleName() + ".png");
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. Buttons are TextView subclasses, so their labels are
     * printed too, while hidden or empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
