/*
 * Drives the app under Robolectric and only prints: it starts GuideServer, creates the manifest's
 * content providers, then builds the chosen activity. Each step hands the activity to
 * Screens.settle, whose returned intent names the next screen. show prints a view tree's texts
 * through printTexts and draws it to a PNG. Up to five dialog rounds per screen press a button
 * found by findButton or cancel the top dialog, with settle called again after each. A step ends
 * early when an intent appears or no dialog is showing, and the walk stops at an intent with no
 * component or after the follow limit.
 */
package com.velbevik;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.velbevik.view.start.Screens;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric is this app's host. Starts the manifest's launcher activity (or -Dactivity=class, with
 * string extras -Dextras=k=v,...), runs its looper, follows the screens it opens (-Dfollow=N, default 3), prints
 * the texts each screen and dialog shows and writes PNGs to target/screens/. The local stand-in for the app's
 * servers (stubs/server) runs first. No assertions: the start, not a test.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("== stand-in server: " + server.GuideServer.start());
        // As Android does before the first activity: the manifest's content providers (Facebook's init provider).
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Providers are created before any activity, as at app launch; a provider class missing
        // from the classpath makes Class.forName throw and stops the run.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        String name = System.getProperty("activity", "com.velbevik.view.GuideContainerSplashScreenActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String extras = System.getProperty("extras", "");
        // Each comma-separated pair splits at its first '=', so a=b=c gives key a and value b=c;
        // pieces with no '=' or a leading '=', the empty default included, are skipped.
        for (String kv : extras.split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        int follow = Integer.getInteger("follow", 3);
        File dir = new File("target/screens");
        dir.mkdirs();
        // step runs from 0 to follow, so the default 3 allows up to four screens; the loop ends
        // early once there is no next intent.
        for (int step = 0; intent != null && step <= follow; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives the activity through creation to a resumed, visible state before
            // anything is captured.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            String label = step + "-" + type.getSimpleName();
            intent = Screens.settle(activity);
            System.out.println("== screen " + label);
            show(activity.getWindow().getDecorView().getRootView(), new File(dir, label + ".png"));
            int n = 0;
            // n keeps counting across rounds, so each captured dialog gets its own PNG file name.
            for (int round = 0; round < 5; round++) {
                Dialog top = null;
                // The loop walks a copy of the shown dialogs, and top ends as the last showing one
                // in that list.
                for (Dialog dialog : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
                    if (dialog.isShowing()) {
                        System.out.println("== dialog " + label + "-" + n);
                        show(dialog.getWindow().getDecorView(), new File(dir, label + "-dialog" + n++ + ".png"));
                        top = dialog;
                    }
                }
                // Stops once the screen has moved on to another intent or no dialog is showing.
                if (intent != null || top == null) break;
                // As a person would: a button named in -Dpress (default Continue), else the back key.
                Button button = findButton(top.getWindow().getDecorView(), System.getProperty("press", "Continue"));
                if (button != null) {
                    System.out.println("== press " + button.getText());
                    button.performClick();
                } else {
                    System.out.println("== back (cancels the dialog)");
                    top.cancel();
                }
                intent = Screens.settle(activity);
            }
            // An intent without a component can't be built as an activity here, so it is printed
            // and the walk ends.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("== leaves the app: " + intent);
                intent = null;
            }
        }
    }

    private static void show(View root, File png) throws Exception {
        printTexts(root);
        // Texts print even for a view that has not been laid out; a zero width or height skips the
        // PNG, since a bitmap of that size can't be created.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   png: " + png);
    }

    private static Button findButton(View view, String names) {
        // An INVISIBLE or GONE view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Labels must equal the button's text exactly, case included.
        if (view instanceof Button && java.util.Arrays.asList(names.split(",")).contains(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), names);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and contents print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
