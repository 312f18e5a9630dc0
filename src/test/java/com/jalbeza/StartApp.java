/*
 * Boots the app inside Robolectric as a launcher would and reports what its first screen shows.
 * The launcher activity is looked up from the package's own intent filters and then driven through
 * its lifecycle. The decor view is laid out at a fixed 1080 by 1920 size and drawn into a bitmap
 * that is saved as a PNG. The toolbar texts and the HTML last handed to the verse WebView are then
 * printed, with the markup stripped down to plain lines.
 */
package com.jalbeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, in Robolectric (the app's host here): the manifest's
 * launcher activity is resolved and started, the main screen is drawn into a PNG and what it shows
 * is printed. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity; the call throws if the manifest declares no launcher
        // activity for this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, and the intent carries the
        // resolved component just as a launcher's would.
        Activity activity = Robolectric.buildActivity(launcher, launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // Runs tasks the activity posted to the main thread during startup so the screen is filled
        // before it is drawn.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to the full bitmap size, whatever the views would ask
        // for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path can be overridden with the "screenshot" system property.
        String file = System.getProperty("screenshot", "target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        // The shadow keeps the last loadDataWithBaseURL call, whose data is the verse page's HTML.
        String html = shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
        System.out.println("screenshot: " + file);
        System.out.println("title: " + toolbar.getTitle() + "  subtitle: " + toolbar.getSubtitle());
        // Drops style and script blocks, turns each paragraph end into a line break, removes the
        // remaining tags and restores apostrophes, so "<p>In the beginning</p>" prints as "In the
        // beginning".
        System.out.println(html.replaceAll("(?s)<(style|script)>.*?</\\1>", "").replaceAll("</p>", "\n").replaceAll("<[^>]+>", "").replace("&#39;", "'").trim());
    }
}
