/*
 * Opens one activity of the app inside Robolectric, lets it settle, then reports what it shows. It
 * builds a launcher intent, resolves the activity class from the intent's component and drives the
 * activity through setup. RobolectricHost then takes over timing so that the bound audio services
 * answer and started intents reach onStartCommand. Afterwards it walks the view tree, printing
 * visible texts, and renders the decor view into a 720x1280 PNG. Its only inputs are the
 * app.start.screen and app.start.screenshot properties set by AppStart.
 */
package com.mivorio.dev516013.app727475.start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mivorio.dev516013.app727475.AudioCacheService;
import com.mivorio.dev516013.app727475.AudioService;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start's run inside Robolectric (see AppStart); not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartRun {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host is built before the activity, so bindService calls made during setup already
        // find the AudioService and AudioCacheService binders.
        RobolectricHost host = new RobolectricHost(RuntimeEnvironment.getApplication(),
                AudioService.class, AudioCacheService.class);
        String screen = System.getProperty("app.start.screen", "");
        // With a screen name, the component is the package name, a dot and that name; for example,
        // Main in package p becomes p.Main, and Class.forName throws if no such class exists.
        Intent intent = screen.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(context, context.getPackageName() + "." + screen));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through creation, start and resume and makes it visible, so
        // its view tree exists before the host runs.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Two seconds pass in 100 ms steps of idled main looper plus real sleep, so background
        // threads and posted work can finish before the screen is read.
        host.run(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + cls.getSimpleName() + " (" + activity.getTitle() + ")");
        printTexts(root);
        // Measuring and laying out again at exactly 720x1280 px, which is the qualifier's 360x640
        // dp at xhdpi (2x), makes the bitmap below match the view pixel for pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("app.start.screenshot");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Walks depth-first in child order; a view that is not VISIBLE hides its whole subtree, and
     * TextViews with empty text, including subclasses such as Button, print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
