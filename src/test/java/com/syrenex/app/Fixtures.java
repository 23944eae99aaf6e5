/*
 * Static helpers for Robolectric tests that act on the shadowed application and package manager.
 * Some reach private framework state through ReflectionHelpers, namely the activity's
 * pending-request flag and FileProvider's root cache, and so depend on those field names. await
 * drives the main looper between checks, so work that other threads post to the main thread gets
 * run while it polls.
 */
package com.syrenex.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers playing the user's and the device's part: permission answers, the app's signing
 * certificate, waiting for other threads, reading encoded reports.
 */
public final class Fixtures {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Fixtures() {
    }

    /** Answers the activity's last permission request; a grant is also held. */
    public static void answerPermissions(Activity activity, boolean grant) {
        // Expects the activity to have made a permission request already.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer; mixed answers are not possible.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The grant is recorded before the callback runs, so code that checks the permission
            // inside onRequestPermissionsResult already sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // as Activity.dispatchRequestPermissionsResult does, so the next request is not refused
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the work the callback posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Installs an app with this package name and a launcher activity pkg.Main. */
    public static void install(String pkg) {
        // Installs with no label and no flags.
        install(pkg, null, 0);
    }

    /** Installs an app as install(pkg) does, with this label and these ApplicationInfo flags. */
    public static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // The launcher activity is named after the package, so "a.b" gives "a.b.Main".
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a MAIN/LAUNCHER filter, a launch-intent lookup for pkg resolves to this activity.
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Empties FileProvider's static cache of roots, which would keep an earlier test's folders. */
    public static void forgetFileProviderRoots() {
        // The map is cleared, not replaced, so later lookups rebuild the roots from the current
        // test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Gives the app a signing certificate with these bytes (hex), as an installed APK has. */
    public static void signApp(String certHex) {
        // The SigningInfo is built by reflection and its signatures are set through its shadow.
        SigningInfo info = ReflectionHelpers.callConstructor(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(certHex)});
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Changes the package info the shadow keeps for the app's own package, so later lookups of
        // it return this signingInfo.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signingInfo = info;
    }

    /** The salted id of that certificate: MD5 (upper hex) of its MD5 as "AA:BB:..." + salt. */
    public static String lkId(String certHex, String salt) throws Exception {
        StringBuilder sb = new StringBuilder();
        // First digest: MD5 of the certificate bytes, which Signature parses from the hex text.
        for (byte b : MessageDigest.getInstance("MD5").digest(new Signature(certHex).toByteArray())) {
            // A colon goes before every byte but the first, so bytes 0xAB and 0x01 give "AB:01".
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        StringBuilder id = new StringBuilder();
        // Second digest: MD5 of the colon text followed by the salt, as UTF-8, written as 32
        // upper-case hex characters without separators.
        for (byte b : MessageDigest.getInstance("MD5").digest((sb + salt).getBytes("UTF-8"))) {
            id.append(String.format("%02X", b));
        }
        return id.toString();
    }

    /** Runs the main looper until done gives a value other than null or false (at most 10 s). */
    public static <T> T await(Callable<T> done) throws Exception {
        // 1000 rounds of 10 ms sleep bound the wait to about 10 s, plus the time the looper and
        // the callable take.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            T value = done.call();
            // Any value that is neither null nor FALSE ends the wait, so a callable can return the
            // object it waits for and the caller gets it back.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Sleeping in real time lets other threads make progress before the looper is idled
            // again.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The JSON inside an encoded report: URL-encoded (or plain) Base64 of its UTF-8 text. */
    public static JSONObject report(String data) throws Exception {
        // Decodes in reverse order of encoding: URL decoding, then Base64 DEFAULT, then the UTF-8
        // text parsed as a JSON object.
        return new JSONObject(new String(Base64.decode(URLDecoder.decode(data, "UTF-8"), Base64.DEFAULT), "UTF-8"));
    }
}
