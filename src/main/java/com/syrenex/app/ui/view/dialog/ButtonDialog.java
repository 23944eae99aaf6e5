/*
 * Builds a general message dialog with a title, a message and zero, one or two buttons on a
 * data-bound layout. Callers set texts, colours, gravity and mode through setters that only store
 * values; initViews applies them when the view is built. Plain text takes precedence over HTML for
 * both the title and the message. Button taps and the back key are passed to the
 * DialogClickListener as onConfirm, onLeftClick, onRightClick and onBack.
 */
package com.syrenex.app.ui.view.dialog;

import com.fc.tjlib.base.ScreenUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.databinding.DataBindingUtil;

import cn.xyouxi.cysh.R;

import com.syrenex.app.databinding.DialogButtonTwoBinding;
import com.syrenex.app.ui.view.dialog.base.BaseDialog;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;

public class ButtonDialog extends BaseDialog<ButtonDialog> {

    /**
     * firstButtonText:需要设置2个按钮，第一个按钮要显示的文字
     */
    private String firstButtonText;

    /**
     * secondButtonText:需要设置2个按钮，第2个按钮要显示的文字
     */
    private String secondButtonText;

    /**
     * singleButtonText:只需要设置一个按钮，这个按钮要显示的文字
     */
    private String singleButtonText;

    /**
     * buttonMode:按钮模式。
     * 0:表示不需要按钮
     * 1:表示需要1个按钮
     * 2:表示需要2个按钮
     */
    private int buttonMode;

    /**
     * For each button a drawable resource, when non-zero, takes precedence over the colour fields
     * below. Zero counts as unset, so a colour of 0 (fully transparent) can never be applied
     * through these fields.
     */
    @DrawableRes
    private int firstButtonBackground;
    @DrawableRes
    private int secondButtonBackground;
    @DrawableRes
    private int singleButtonBackground;

    @ColorInt
    private int firstButtonBgColor;
    @ColorInt
    private int secondButtonBgColor;
    @ColorInt
    private int singleButtonBgColor;

    @ColorInt
    private int firstButtonTextColor;
    @ColorInt
    private int secondButtonTextColor;
    @ColorInt
    private int singleButtonTextColor;


    /**
     * title：dialog的标题显示的内容，可以为null，为null时，将不显示整个标题区域
     */
    private CharSequence titleMessage;
    /**
     * Used only when titleMessage is empty; it is parsed with Html.fromHtml.
     */
    private String titleHtml;

    /**
     * Centred unless setTitleGravity chooses left or right.
     */
    private Gravity titleGravity = Gravity.Center;

    /**
     * message：dialog的文本内容，可以为null
     */
    private CharSequence contentMessage;
    private String contentHtml;
    private Gravity messageGravity = Gravity.Center;
    /**
     * When true, links in the message text can be tapped.
     */
    private boolean linkEnabled;


    private DialogClickListener listener;

    /**
     * 是否可通过返回键取消
     */
    private boolean cancelable;

    private DialogButtonTwoBinding binding;

    /**
     * The mode is 0, 1 or 2 buttons; the other constructor leaves it at 0, which hides every
     * button until setButtonMode changes it.
     */
    public ButtonDialog(Context context, int mode) {
        super(context);
        this.buttonMode = mode;
    }


    public ButtonDialog(Context context) {
        super(context);
    }

    /**
     * Screen width in dp, used for the 290dp landscape limit.
     */
    private int screenWidthDp() {
        return ScreenUtils.px2dp(context.getResources().getDisplayMetrics().widthPixels);
    }


    /**
     * Each click handler does nothing when no listener is set.
     */
    private void onSingleButtonClick(View v) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onFirstButtonClick(View v) {
        if (listener != null) {
            listener.onLeftClick();
        }
    }

    private void onSecondButtonClick(View v) {
        if (listener != null) {
            listener.onRightClick();
        }
    }


    @Override
    public View createView() {
        int orientation = context.getResources().getConfiguration().orientation;
        // Uses the same width rule as the update dialog: at most 290dp in landscape and 72% of the
        // width in portrait, with narrow landscape screens keeping the current scale.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int w = screenWidthDp();
            if (w > 290) {
                setWidthScale(290f / w);
            }
        } else {
            setWidthScale(0.72f);
        }
        View view = View.inflate(context, R.layout.dialog_btn_two, null);
        // The tag matches the one data binding expects on the root of dialog_btn_two, so bind can
        // find the generated binding class for a view inflated without DataBindingUtil.
        view.setTag("layout/dialog_btn_two_0");
        binding = DataBindingUtil.bind(view);
        return view;
    }

    @Override
    public void initViews() {
        binding.titleView.setGravity(titleGravity.getGravity());
        // Plain text wins over HTML, and if both are empty the title view is hidden.
        if (!TextUtils.isEmpty(titleMessage)) {
            binding.titleView.setText(titleMessage);
        } else if (!TextUtils.isEmpty(titleHtml)) {
            binding.titleView.setText(Html.fromHtml(titleHtml));
        } else {
            binding.titleView.setVisibility(View.GONE);
        }

        binding.messageView.setGravity(messageGravity.getGravity());
        // The message follows the same rule: plain text first, then HTML, otherwise hidden.
        if (!TextUtils.isEmpty(contentMessage)) {
            binding.messageView.setText(contentMessage);
        } else if (!TextUtils.isEmpty(contentHtml)) {
            binding.messageView.setText(Html.fromHtml(contentHtml));
        } else {
            binding.messageView.setVisibility(View.GONE);
        }

        if (linkEnabled) {
            binding.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight colour stops a tapped link from getting a coloured background.
            binding.messageView.setHighlightColor(Color.TRANSPARENT);
        }

        //内容下面的水平横线
        if (binding.titleView.getVisibility() == View.GONE || binding.messageView.getVisibility() == View.GONE) {
            // The divider appears only when both the title and the message are visible.
            binding.dividerLine.setVisibility(View.GONE);
        } else {
            binding.dividerLine.setVisibility(View.VISIBLE);
        }

        //只是标题和内容，没有按钮或者一个按钮，2个按钮
        if (buttonMode == 0) {
            // Mode 0 hides the whole button row; any mode other than 0, 1 or 2 leaves the row
            // exactly as it was inflated.
            binding.buttonLayout.setVisibility(View.GONE);
        } else if (buttonMode == 1) {
            //1个按钮
            binding.firstButton.setVisibility(View.GONE);
            // Only the single button stays; its text, background and text colour change only when
            // set, otherwise the layout defaults remain.
            binding.secondButton.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(singleButtonText)) {
                binding.singleButton.setText(singleButtonText);
            }
            if (singleButtonBackground != 0) {
                binding.singleButton.setBackgroundResource(singleButtonBackground);
            } else if (singleButtonBgColor != 0) {
                binding.singleButton.setBackgroundColor(singleButtonBgColor);
            }
            if (singleButtonTextColor != 0) {
                binding.singleButton.setTextColor(singleButtonTextColor);
            }

            binding.singleButton.setOnClickListener(this::onSingleButtonClick);
        } else if (buttonMode == 2) {
            // Mode 2 hides the single button and sets up the first and second buttons the same
            // way, each falling back to layout defaults when unset.
            binding.singleButton.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(firstButtonText)) {
                binding.firstButton.setText(firstButtonText);
            }
            if (firstButtonBackground != 0) {
                binding.firstButton.setBackgroundResource(firstButtonBackground);
            } else if (firstButtonBgColor != 0) {
                binding.firstButton.setBackgroundColor(firstButtonBgColor);
            }
            if (firstButtonTextColor != 0) {
                binding.firstButton.setTextColor(firstButtonTextColor);
            }
            binding.firstButton.setOnClickListener(this::onFirstButtonClick);

            if (!TextUtils.isEmpty(secondButtonText)) {
                binding.secondButton.setText(secondButtonText);
            }
            if (secondButtonBackground != 0) {
                binding.secondButton.setBackgroundResource(secondButtonBackground);
            } else if (secondButtonBgColor != 0) {
                binding.secondButton.setBackgroundColor(secondButtonBgColor);
            }
            if (secondButtonTextColor != 0) {
                binding.secondButton.setTextColor(secondButtonTextColor);
            }
            binding.secondButton.setOnClickListener(this::onSecondButtonClick);
        }
    }


    public void setSingleButtonText(String singleButtonText) {
        this.singleButtonText = singleButtonText;
    }

    public void setSingleButtonTextColor(@ColorInt int color) {
        this.singleButtonTextColor = color;
    }

    public void setMessage(CharSequence message) {
        this.contentMessage = message;
    }

    @Override
    public void onBackPressed() {
        // When not cancelable, back is ignored completely. Otherwise the dialog cancels first and
        // then onBack is reported.
        if (cancelable) {
            cancel();
            if (listener != null) {
                listener.onBack();
            }
        }
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    /**
     * Values other than "left" and "right" leave the previous gravity in place, unlike
     * setTitleGravity, which resets to centre.
     */
    public void setMessageGravity(String messageGravity) {
        if ("left".equals(messageGravity)) {
            this.messageGravity = Gravity.Left;
        } else if ("right".equals(messageGravity)) {
            this.messageGravity = Gravity.Right;
        }
    }

    public void setListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public void setButtonMode(int buttonMode) {
        this.buttonMode = buttonMode;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
    }

    public void setFirstButtonText(String firstButtonText) {
        this.firstButtonText = firstButtonText;
    }

    public void setFirstButtonTextColor(@ColorInt int firstButtonTextColor) {
        this.firstButtonTextColor = firstButtonTextColor;
    }

    public void setSecondButtonText(String secondButtonText) {
        this.secondButtonText = secondButtonText;
    }

    public void setSecondButtonTextColor(@ColorInt int secondButtonTextColor) {
        this.secondButtonTextColor = secondButtonTextColor;
    }


    public void setTitle(String title) {
        this.titleMessage = title;
    }

    public void setTitleHtml(String titleHtml) {
        this.titleHtml = titleHtml;
    }

    public void setTitleGravity(String titleGravity) {
        if ("left".equals(titleGravity)) {
            this.titleGravity = Gravity.Left;
        } else if ("right".equals(titleGravity)) {
            this.titleGravity = Gravity.Right;
        } else {
            this.titleGravity = Gravity.Center;
        }
    }

    /**
     * Maps each option to the android.view.Gravity constant that getGravity returns for
     * setGravity.
     */
    public enum Gravity {
        Left("left", android.view.Gravity.LEFT),
        Right("right", android.view.Gravity.RIGHT),
        Center("center", android.view.Gravity.CENTER);

        private String label;
        private int gravity;

        Gravity(String label, int gravity) {
            this.label = label;
            this.gravity = gravity;
        }

        public int getGravity() {
            return gravity;
        }
    }

}
