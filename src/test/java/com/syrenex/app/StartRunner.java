/*
 * A JUnit class run from its own main under Robolectric that walks startup the way the system
 * would. It resolves the app's launch intent, builds that activity and follows the screen it
 * starts. It then grants the storage permissions, builds that screen and prints the visible view
 * tree, once before and once after the page's natHideWelcome call. It asserts nothing and fails
 * only when a step throws, for instance when the launcher starts no activity.
 */
package com.syrenex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.syrenex.app.jsbridge.TbsBridgeWebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher would and prints what the screen holds: the
 * Application, the manifest's launcher activity, the main screen it opens and the page it loads.
 * Not a test: run it with {@code mvn -q test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    public static void main(String[] args) {
        // JUnitCore honours @RunWith, so the Robolectric environment is set up as in a normal test
        // run.
        Result result = new JUnitCore().run(StartRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when nothing failed, so a calling script can tell the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Null when no activity carries a launcher filter, which makes the next line throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The launcher must start the next screen during setup, or next is null and the next line
        // throws.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher finished: " + launcher.isFinishing() + ", opens " + next.getComponent().getClassName());

        // The startup permissions, as the user grants them in the system's dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher's own intent is passed on, so the main screen sees its extras.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs the startup work posted to the main looper.
        ShadowLooper.idleMainLooper();
        System.out.println("\nScreen of " + main.getClass().getSimpleName() + ":");
        print(main.getWindow().getDecorView(), "  ");

        // The page tells the app it has loaded, as its script would.
        TbsBridgeWebView web = main.findViewById(cn.xyouxi.cysh.R.id.webView);
        web.handlePageCall("natHideWelcome", "{}", "");
        ShadowLooper.idleMainLooper();
        System.out.println("\nAfter the page's natHideWelcome:");
        print(main.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Only app resource ids are named; their top byte is 0x7f, as in 0x7f0a0012 >>> 24.
        // Framework ids and View.NO_ID, whose -1 shifts to 0xff, stay unnamed.
        if ((view.getId() >>> 24) == 0x7f) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // Empty text is left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof android.webkit.WebView) {
            // Shows the URL that loadUrl received in place of page content.
            line += " url=" + shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        // Children print depth first, each level indented two more spaces.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
