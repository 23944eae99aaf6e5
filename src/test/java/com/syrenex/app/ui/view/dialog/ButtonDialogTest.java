/*
 * Tests ButtonDialog's three layouts: the one-argument constructor with no buttons, mode 1 with a
 * single confirm button, and mode 2 with a first and a second button. Each test sets text, HTML,
 * gravity and colors before show, then reads the dialog's views by id. The listener built in
 * dialog records callback names in order, so the tests can check which of onConfirm, onLeftClick,
 * onRightClick and onBack fired.
 */
package com.syrenex.app.ui.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.syrenex.app.ui.view.dialog.base.DialogClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ButtonDialogTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity and an empty
     * clicks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    private ButtonDialog dialog(int mode) {
        ButtonDialog dialog = new ButtonDialog(activity, mode);
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onConfirm() {
                clicks.add("confirm");
            }

            @Override
            public void onLeftClick() {
                clicks.add("left");
            }

            @Override
            public void onRightClick() {
                clicks.add("right");
            }

            @Override
            public void onBack() {
                clicks.add("back");
            }
        });
        return dialog;
    }

    private static TextView text(ButtonDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static int horizontal(TextView view) {
        // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only left, right or
        // center is compared.
        return view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void modeZeroShowsHtmlTitleAndMessageWithoutButtons() {
        ButtonDialog dialog = new ButtonDialog(activity);
        dialog.setTitleHtml("<b>Notice</b>");
        dialog.setContentHtml("<i>Body</i>");
        dialog.setTitleGravity("right");
        // For the title the later value wins: right followed by middle ends up centered.
        dialog.setTitleGravity("middle");
        dialog.setMessageGravity("right");
        // The message treats middle differently: after right and then middle, it stays
        // right-aligned.
        dialog.setMessageGravity("middle");
        dialog.show();
        assertEquals("Notice", text(dialog, R.id.titleView).getText().toString());
        // The HTML setters render the markup, so only the text inside the tags remains.
        assertEquals("Body", text(dialog, R.id.messageView).getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, horizontal(text(dialog, R.id.titleView)));
        assertEquals(Gravity.RIGHT, horizontal(text(dialog, R.id.messageView)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dividerLine).getVisibility());
        // With no mode the button row is hidden entirely, while the divider stays visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonLayout).getVisibility());
    }

    @Test
    public void modeOneShowsTheSingleButtonAndIgnoresBackWhenNotCancelable() {
        ButtonDialog dialog = dialog(1);
        dialog.setTitle("Title");
        // The plain title set first still shows, so this HTML title does not replace it.
        dialog.setTitleHtml("<b>ignored</b>");
        // An empty message hides the message view, and in this setup the divider is hidden as
        // well.
        dialog.setMessage("");
        dialog.setSingleButtonText("OK");
        dialog.setSingleButtonTextColor(Color.RED);
        dialog.setCancelable(false);
        dialog.show();
        assertEquals("Title", text(dialog, R.id.titleView).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.messageView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dividerLine).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.firstButton).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.secondButton).getVisibility());
        assertEquals("OK", text(dialog, R.id.singleButton).getText().toString());
        assertEquals(Color.RED, text(dialog, R.id.singleButton).getCurrentTextColor());
        // When not cancelable, back leaves the dialog open and records no back callback, as clicks
        // shows below.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.singleButton).performClick();
        // The single button maps to onConfirm.
        assertEquals("[confirm]", clicks.toString());
    }

    @Test
    public void modeTwoShowsBothButtonsAndBackClosesWhenCancelable() {
        ButtonDialog dialog = dialog(2);
        dialog.setMessage("Sure?");
        dialog.setMessageGravity("left");
        dialog.setFirstButtonText("No");
        dialog.setFirstButtonTextColor(Color.GRAY);
        dialog.setSecondButtonText("Yes");
        dialog.setSecondButtonTextColor(Color.BLUE);
        dialog.setCancelable(true);
        dialog.show();
        // No title was set, so the title view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.titleView).getVisibility());
        assertEquals(Gravity.LEFT, horizontal(text(dialog, R.id.messageView)));
        assertEquals(View.GONE, dialog.findViewById(R.id.singleButton).getVisibility());
        assertEquals("No", text(dialog, R.id.firstButton).getText().toString());
        assertEquals(Color.GRAY, text(dialog, R.id.firstButton).getCurrentTextColor());
        assertEquals("Yes", text(dialog, R.id.secondButton).getText().toString());
        assertEquals(Color.BLUE, text(dialog, R.id.secondButton).getCurrentTextColor());
        dialog.findViewById(R.id.firstButton).performClick();
        dialog.findViewById(R.id.secondButton).performClick();
        dialog.onBackPressed();
        // When cancelable, back closes the dialog and calls onBack after the two button callbacks.
        assertFalse(dialog.isShowing());
        assertEquals("[left, right, back]", clicks.toString());
    }
}
