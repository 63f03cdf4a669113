/*
 * Runs in a fixed order: the server comes up, its URL is stored, the launcher activity is built,
 * and the main looper is idled for a while so background replies land. The visible texts are then
 * printed, the window is drawn at 480×800 and written as a PNG, and the server is stopped. Nothing
 * is asserted, so the run passes unless a step throws.
 */
package com.solrinix.genstockadjustment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import erpstub.ErpServer;

/**
 * The start, not a test: Robolectric is the phone. Starts the ERP server stand-in on this
 * machine, points the app's connection setting at it, launches the manifest's launcher activity,
 * prints the texts it shows and saves target/StartApp.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ErpServer server = ErpServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // Written with commit() before the activity starts, so the app's first read sees this
        // server; the preferences file is named by the application id.
        context.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE).edit().putString("SERVER_URL", server.url()).commit();
        // The launcher is looked up from the manifest rather than named here, so the screen is
        // whichever activity the app starts with.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume before it is read.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // 50 rounds of idling plus a 20 ms sleep give about a second of wall time, so work on
        // other threads can post back to the main looper before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("ERP server stand-in at " + server.url());
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        View root = screen.getWindow().getDecorView();
        print(root);
        // The decor view is measured and laid out at exactly 480 by 800 pixels first, because a
        // view that has not been laid out has zero size and would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/StartApp.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/StartApp.png");
        server.stop();
    }

    /**
     * Walks the tree depth first and prints each visible TextView's text, or the hint in brackets
     * when the text is empty. Buttons and EditTexts are TextViews, so they print too. A view that
     * is not VISIBLE is skipped together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
