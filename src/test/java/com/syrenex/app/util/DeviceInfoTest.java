/*
 * Checks natGetDeviceInfo, which replies JSON with a result code and an encoded report in data
 * that Fixtures.report decodes. The OAID is fed through the system property OaidProvider.KEY_OAID,
 * and Build.VERSION.SDK_INT is changed by reflection to reach the older permission path. Both are
 * process-wide, so restore resets them after every test. The first test also compares the report
 * the start-up URL carries with a later reply.
 */
package com.syrenex.app.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import oaid.provider.OaidProvider;
import sdk.core.base.util.SpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @After
    public void restore() {
        // Clears the OAID property and sets SDK_INT back to 35 whatever it was, so later tests
        // start from the same state.
        System.clearProperty(OaidProvider.KEY_OAID);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static JSONObject reply(PageDriver<?> page, String data) throws Exception {
        page.call("natGetDeviceInfo", data);
        return new JSONObject(page.reply());
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void pageGetsTheOaidReportWithTheStartupLocalStrAndTheSaltedLkId() throws Exception {
        // Both preferences are stored before the screen starts so the start-up report is built
        // with them.
        SpUtil.getInstance().putBoolean("userHasAgreeProtocol", true);
        SpUtil.getInstance().putInt("oaidGetSdkType", 2);
        PageDriver<MainActivity> page = PageDriver.startMain();
        String url = page.loadedUrl();
        // The start-up report follows "?data=" in the loaded URL; adding 6, the length of that
        // marker, skips to the report itself.
        JSONObject startup = Fixtures.report(url.substring(url.indexOf("?data=") + 6));
        // With no OAID at start-up the status is -1, and no LkId is present.
        assertEquals(-1, startup.getInt("oaidStatus"));
        assertFalse(startup.has("LkId"));

        // Signing the app lets the reply carry an LkId, which must equal Fixtures.lkId computed
        // from the same signature and "xyx".
        Fixtures.signApp("0a0bf3");
        System.setProperty(OaidProvider.KEY_OAID, "A1B2");
        JSONObject reply = reply(page, "{\"key\":\"k\"}");
        assertEquals(1, reply.getInt("result"));
        JSONObject report = Fixtures.report(reply.getString("data"));
        assertEquals("A1B2", report.getJSONObject("OAIDInfo").getString("OAID"));
        // oaidFrom echoes the stored source type 2, and AndroidLocalStr matches the start-up
        // value, so it stays the same across calls.
        assertEquals(2, report.getJSONObject("OAIDInfo").getInt("oaidFrom"));
        assertEquals(1, report.getInt("oaidStatus"));
        assertEquals(startup.getString("AndroidLocalStr"), report.getString("AndroidLocalStr"));
        assertEquals(Fixtures.lkId("0a0bf3", "xyx"), report.getString("LkId"));
        assertFalse(report.getBoolean("emulator"));
    }

    @Test
    public void oaidAnswersMapToTheirCodesAndSourceType2RepliesAtOnce() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        System.setProperty(OaidProvider.KEY_OAID, "00000000-0");
        // This OAID value replies result -5 while the report's status is still 1.
        JSONObject zeros = reply(page, "{}");
        assertEquals(-5, zeros.getInt("result"));
        assertEquals(1, Fixtures.report(zeros.getString("data")).getInt("oaidStatus"));

        System.clearProperty(OaidProvider.KEY_OAID);
        // With no OAID property the reply is -3 and the report status is -1.
        JSONObject unsupported = reply(page, "{}");
        assertEquals(-3, unsupported.getInt("result"));
        assertEquals(-1, Fixtures.report(unsupported.getString("data")).getInt("oaidStatus"));

        System.setProperty(OaidProvider.KEY_OAID, "A1B2");
        // An operator name of "Android" makes the report flag an emulator; dataType 2 replies at
        // once without OAIDInfo and with status 0.
        shadowOf(telephony()).setNetworkOperatorName("Android");
        JSONObject direct = reply(page, "{\"dataType\":2}");
        assertEquals(1, direct.getInt("result"));
        JSONObject report = Fixtures.report(direct.getString("data"));
        assertFalse(report.has("OAIDInfo"));
        assertEquals(0, report.getInt("oaidStatus"));
        assertTrue(report.getBoolean("emulator"));
    }

    @Test
    public void belowQTheIdsNeedReadPhoneState() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // SDK_INT 28 is below Q, where the identifiers need READ_PHONE_STATE, so the call asks for
        // it and sends no reply yet.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        page.call("natGetDeviceInfo", "{}");
        assertNull(page.reply());
        // A refusal while a rationale may still be shown replies -8.
        Fixtures.answerPermissions(page.activity, false);
        assertEquals(-8, new JSONObject(page.reply()).getInt("result"));

        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        // Without a rationale the call replies -9 straight away, with no permission prompt to
        // answer.
        assertEquals(-9, reply(page, "{\"dataType\":1}").getInt("result"));

        page.call("natGetDeviceInfo", "{}");
        // Granting the permission while the device has no ID replies -10 with an empty DeviceId in
        // the report.
        Fixtures.answerPermissions(page.activity, true);
        JSONObject noId = new JSONObject(page.reply());
        assertEquals(-10, noId.getInt("result"));
        assertEquals("", Fixtures.report(noId.getString("data")).getJSONObject("ImeiInfo").getString("DeviceId"));

        // Once the telephony shadow has a device ID, the reply is 1 and the report carries that
        // ID.
        shadowOf(telephony()).setDeviceId("861234");
        JSONObject withId = reply(page, "{}");
        assertEquals(1, withId.getInt("result"));
        assertEquals("861234", Fixtures.report(withId.getString("data")).getJSONObject("ImeiInfo").getString("DeviceId"));
    }
}
