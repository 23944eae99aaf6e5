/*
 * Covers natReqLoginAuth and natAppBoxIsSupport, which walk pkgList in order and skip packages
 * that are not installed or have no activity for their login URI. natReqLoginAuth starts the first
 * package that resolves and replies only later, when AuthActivity is started with that app's
 * result in its data extra. AuthActivity finishes at once and passes a parseable result to the
 * page a single time.
 */
package com.syrenex.app.ui.view.web;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.ui.auth.AuthActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginAuthTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs pkg; with a login page, its activity handles xyxlogin://pkg/loginAuth. */
    private void install(String pkg, boolean loginPage) {
        Fixtures.install(pkg);
        if (loginPage) {
            // The filter matches VIEW intents with the login scheme and this package as the
            // authority, so only the package's own login URI resolves.
            ComponentName login = new ComponentName(pkg, pkg + ".LoginActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(login);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("xyxlogin");
            filter.addDataAuthority(pkg, null);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(login, filter);
        }
    }

    private static void authResult(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class).putExtra("data", data);
        // AuthActivity must already be finishing after setup, whatever the data.
        assertTrue(Robolectric.buildActivity(AuthActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void theFirstLaunchedAppGetsTheLoginAndItsAuthResultReachesThePageOnce() throws Exception {
        install("com.box.off", false);
        install("com.box.on", true);
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natReqLoginAuth", "{\"pkgList\":[\"com.none\",\"com.box.off\",\"com.box.on\"],\"data\":\"a b&c\"}");
        // Launching the login app sends no immediate reply; the reply comes with the auth result.
        assertNull(page.reply());
        // com.box.off is installed but has no login activity, so com.box.on is launched, and the
        // data a b&c is percent-encoded to a%20b%26c.
        assertEquals("xyxlogin://com.box.on/loginAuth?data=a%20b%26c&gamePkg=cn.xyouxi.cysh&fromType=apph5&isTest=0",
                shadowOf(app).getNextStartedActivity().getDataString());

        authResult("{\"status\":1,\"authInfo\":\"tok\",\"errMsg\":\"\"}");
        JSONObject reply = new JSONObject(page.reply());
        assertEquals(1, reply.getInt("status"));
        assertEquals("tok", reply.getString("authInfo"));
        page.bridge.callHandler("mark", "", null);
        authResult("{\"status\":1,\"authInfo\":\"again\"}");
        authResult("not json");
        // After mark, a second valid result and a result that is not JSON both leave the page
        // without a reply.
        assertNull(page.reply());
    }

    @Test
    public void noInstalledAppRepliesZeroAndNoLaunchedAppMinusThree() throws Exception {
        install("com.box.off", false);
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natReqLoginAuth", "{\"pkgList\":[\"com.none\"]}");
        assertEquals(0, new JSONObject(page.reply()).getInt("status"));
        page.call("natReqLoginAuth", "{\"pkgList\":[\"com.none\",\"com.box.off\"]}");
        // Status 0 means none of the packages is installed; -3 means some are installed but none
        // can be launched for login.
        assertEquals(-3, new JSONObject(page.reply()).getInt("status"));
    }

    @Test
    public void appBoxIsSupportedByTheFirstAppWhoseLoginUriResolves() throws Exception {
        install("com.box.off", false);
        install("com.box.on", true);
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natAppBoxIsSupport", "{\"pkgList\":[\"com.box.off\",\"com.box.on\"]}");
        assertEquals("{\"status\":1}", page.reply());
        page.call("natAppBoxIsSupport", "{\"pkgList\":[\"com.none\",\"com.box.off\"]}");
        // An installed app without a resolving login activity gives -2, and no installed app gives
        // 0.
        assertEquals("{\"status\":-2}", page.reply());
        page.call("natAppBoxIsSupport", "{\"pkgList\":[\"com.none\"]}");
        assertEquals("{\"status\":0}", page.reply());
    }
}
