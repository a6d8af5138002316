/*
 * Launches the app's launcher screen as a device would, then saves a picture of it and prints its
 * visible texts. Setup comes first so the activity finds what it reaches for: StandInServer,
 * one-minute media info and the bound screen services. The launcher is then resolved from the
 * package manager and built through setup. ServiceHost.settle runs queued main-thread work and
 * started services before the decor view is drawn. Native graphics and the w360dp-h640dp qualifier
 * give real pixels on a phone-sized screen.
 */
package com.mivorio.dev761171.app872583;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app: starts the stand-in server and the services the screens
 * bind, builds the manifest's launcher activity, runs what it starts, writes
 * target/start.png of its screen and prints the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        ServiceHost.mediaHoldsAMinute();
        ServiceHost.hostScreenServices();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whichever
        // activity the manifest marks as launcher, and that same intent is handed to the activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ServiceHost.settle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + ", screen written to target/start.png");
        printTexts(root);
    }

    /**
     * Walks the tree depth first, printing non-empty TextView texts in child order.
     */
    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group prunes
        // its whole subtree.
        if (!view.isShown()) {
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
