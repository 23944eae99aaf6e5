/*
 * Exercises the page bridge's UI calls and checks what they leave on screen. Each test starts the
 * main screen, sends a call through page.call, then inspects ShadowToast, ShadowDialog, the
 * window's status bar or views of the activity. Data that cannot be used, whether it is not JSON
 * or holds a bad colour, ends in the same data-error toast. Dialog calls answer with
 * click_btn_index once a button or back press closes them, and the loading overlay decides whether
 * page touches and back presses get through.
 */
package com.syrenex.app.ui.view.web;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrenex.app.PageDriver;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.util.FrontService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.xyouxi.cysh.R;
import sdk.core.base.util.SpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's UI calls: welcome, protocol, login info, status bar, toast, clipboard, dialogs and
 * the loading overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeUiHandlersTest {

    @Test
    public void loginInfoSavesTheWelcomeConfigKeepsTheUidAndStartsTheService() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Starts from false so the assertTrue below proves the login call set the flag.
        AppConfig.hasGameLogin = false;
        String data = "{\"gameUid\":\"u7\",\"welcomeCfgList\":[{\"start_time\":0,\"end_time\":0,\"show_time\":5}]}";
        page.call("natLoginInfoh5", data);
        // The whole raw data string is stored verbatim under "welcomeConfig", not just the welcome
        // list inside it.
        assertEquals(data, SpUtil.getInstance().getString("welcomeConfig", ""));
        assertTrue(AppConfig.hasGameLogin);
        assertEquals("u7", AppConfig.gameUid);
        // The service is started on the application, so the intent is read from the application's
        // shadow rather than the activity's.
        assertEquals(FrontService.class.getName(),
                shadowOf(page.activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void statusBarColourLightSwitchesToDarkIconsAndABadColourGivesTheToast() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // A light colour such as white sets the status bar and the light-status-bar flag, which
        // gives dark icons; the dark colour below clears the flags to 0.
        page.call("natSetStatusbarColor", "{\"color\":\"#FFFFFF\"}");
        assertEquals(Color.WHITE, page.activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, page.activity.getWindow().getDecorView().getSystemUiVisibility());
        page.call("natSetStatusbarColor", "{\"color\":\"#102030\"}");
        assertEquals(0, page.activity.getWindow().getDecorView().getSystemUiVisibility());
        // A string that is not a colour leaves the bar alone and shows the data-error toast.
        page.call("natSetStatusbarColor", "{\"color\":\"notacolour\"}");
        assertEquals("交互数据错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showToastShowsTheMessage() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natShowToast", "{\"msg\":\"hi\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataThatIsNotJsonGivesTheDataErrorToast() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Data that is not JSON at all gives the same toast as a bad colour.
        page.call("natShowToast", "not json");
        assertEquals("交互数据错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiedTextComesBackAsAJsonString() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // The copied text holds quotes; reading the clipboard back yields them intact inside valid
        // JSON, so the reply escapes the text it embeds.
        page.call("natCopyText", "{\"msg\":\"a \\\"b\\\"\"}");
        assertTrue(new JSONObject(page.reply()).getBoolean("result"));
        page.call("natGetClipboardText", "");
        assertEquals("a \"b\"", new JSONObject(page.reply()).getString("text"));
    }

    @Test
    public void dialogOneButtonRepliesZero() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Type 1 is the single-button dialog; is_html renders "<b>T</b>" as "T", gravity -1 gives
        // left-aligned content, and text_color colours the button.
        page.call("natShowDialog", "{\"type\":1,\"style_title\":{\"text\":\"<b>T</b>\",\"is_html\":true},"
                + "\"style_content\":{\"text\":\"C\",\"gravity\":-1},\"btn_one\":{\"text\":\"OK\",\"text_color\":\"#FF0000\"}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("T", ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        TextView content = dialog.findViewById(R.id.messageView);
        assertEquals(Gravity.LEFT, content.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        TextView button = dialog.findViewById(R.id.singleButton);
        assertEquals("OK", button.getText().toString());
        assertEquals(Color.RED, button.getCurrentTextColor());
        button.performClick();
        // Runs anything the click posted to the main looper before the dismissal and reply are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The single button answers index 0.
        assertEquals(0, new JSONObject(page.reply()).getInt("click_btn_index"));
    }

    @Test
    public void dialogTwoButtonsReplyTheirIndexAndBackRepliesMinusOneOnlyWhenEnabled() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // The JSON is left without its closing brace so each call below can append a different
        // back_enable value.
        String twoButtons = "{\"type\":2,\"style_title\":{\"text\":\"T\"},\"btn_left\":{\"text\":\"L\"},\"btn_right\":{\"text\":\"R\"}";
        page.call("natShowDialog", twoButtons + "}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The right button is secondButton and answers index 1.
        dialog.findViewById(R.id.secondButton).performClick();
        assertEquals(1, new JSONObject(page.reply()).getInt("click_btn_index"));

        // With back_enable 0 the back press is ignored, and the dialog stays until the first
        // button answers 0.
        page.call("natShowDialog", twoButtons + ",\"back_enable\":0}");
        dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.firstButton).performClick();
        assertEquals(0, new JSONObject(page.reply()).getInt("click_btn_index"));

        // With back_enable 1 a back press closes the dialog and answers -1.
        page.call("natShowDialog", twoButtons + ",\"back_enable\":1}");
        dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(-1, new JSONObject(page.reply()).getInt("click_btn_index"));
    }

    @Test
    public void dialogTypeFiveShowsTheNoNetworkView() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Type 5 shows no dialog at all: the latest dialog is unchanged, the no-network view
        // appears and the bridge view is hidden.
        Dialog before = ShadowDialog.getLatestDialog();
        page.call("natShowDialog", "{\"type\":5}");
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.noNetwork).getVisibility());
        assertEquals(View.GONE, page.bridge.getVisibility());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void loadingBlocksPageTouchesAndBackWhileItShows() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natHideWelcome", "");
        // interceptPage 1 makes the overlay consume touches, as the true result of
        // dispatchTouchEvent shows.
        page.call("natShowLoading", "{\"interceptPage\":1}");
        View overlay = page.activity.findViewById(R.id.webCallRL);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // The last message sent to the page is remembered; String.valueOf also copes with there
        // being none, and a back press while loading sends nothing new.
        String before = String.valueOf(page.lastMessage());
        page.activity.onBackPressed();
        assertEquals(before, String.valueOf(page.lastMessage()));

        // Once loading is hidden, a back press is passed to the page as "wapClickBack".
        page.call("natHideLoading", "");
        assertFalse(page.activity.isLoading());
        page.activity.onBackPressed();
        assertEquals("wapClickBack", page.lastMessage().getString("handlerName"));
        // With interceptPage 0 the overlay shows but lets touches through, so dispatchTouchEvent
        // returns false.
        page.call("natShowLoading", "{\"interceptPage\":0}");
        assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
