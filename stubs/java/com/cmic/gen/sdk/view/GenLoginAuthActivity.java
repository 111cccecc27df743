// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): the
// authorisation page opened by GenAuthnHelper.loginAuth (declare it in the app manifest). It shows
// the theme's content view with a masked number and a login button on top; the button calls the
// GenLoginClickListener (start, complete), then answers the loginAuth listener with a random token
// and closes the page. Back calls the theme's GenBackPressedListener and closes the page.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GenLoginAuthActivity extends Activity {

    /** No SIM is read here, so the number is shown fully masked. */
    private static final String MASKED_NUMBER = "1** **** ****";

    private GenAuthnHelper helper;
    private GenAuthThemeConfig theme;
    private boolean pageInReported;
    private boolean loginDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = GenAuthnHelper.getInstance(getApplicationContext());
        theme = helper.getAuthThemeConfig();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        View content = theme == null ? null : theme.getContentView();
        if (content != null) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            root.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.addView(numberView(), numberParams());
        root.addView(loginButton(), buttonParams());
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!pageInReported) {
            pageInReported = true;
            helper.onAuthPageShown(this);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        GenBackPressedListener l = theme == null ? null : theme.getGenBackPressedListener();
        if (l != null) l.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared content view must be free for the next page.
        View content = theme == null ? null : theme.getContentView();
        if (content != null && content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        helper.onAuthPageClosed(this);
    }

    private void onLoginClick() {
        // No privacy checkbox has to be ticked first here, unlike the real SDK, which holds back
        // the login while its privacy box is unticked and calls the theme's GenCheckBoxListener
        // instead.
        if (loginDone) return;
        loginDone = true;
        GenLoginClickListener l = theme == null ? null : theme.getLogBtnClickListener();
        if (l != null) l.onLoginClickStart(this, event("login click start"));
        if (l != null) l.onLoginClickComplete(this, event("login click complete"));
        helper.onAuthLoginClicked();
        finish();
    }

    private TextView numberView() {
        TextView number = new TextView(this);
        // The same fixed mask is shown on every device, while the real SDK shows the user's own
        // number with only its middle digits hidden.
        number.setText(MASKED_NUMBER);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme == null ? 18 : theme.getNumberSize());
        number.setTextColor(theme == null ? 0xFF333333 : theme.getNumberColor());
        if (theme != null && theme.isNumberBold()) number.setTypeface(Typeface.DEFAULT_BOLD);
        return number;
    }

    private FrameLayout.LayoutParams numberParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int top = theme == null ? 0 : theme.getNumFieldOffsetY();
        int bottom = theme == null ? 0 : theme.getNumFieldOffsetY_B();
        place(lp, top, bottom, 160);
        if (theme != null && theme.getNumberOffsetX() > 0) {
            lp.gravity = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.START;
            lp.leftMargin = dp(theme.getNumberOffsetX());
        }
        return lp;
    }

    private Button loginButton() {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(theme == null ? "本机号码一键登录" : theme.getLogBtnText());
        button.setTextColor(theme == null ? Color.WHITE : theme.getLogBtnTextColor());
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme == null ? 15 : theme.getLogBtnTextSize());
        if (theme != null && theme.isLogBtnTextBold()) button.setTypeface(Typeface.DEFAULT_BOLD);
        int bg = theme == null || theme.getLogBtnImgPath() == null ? 0
                : getResources().getIdentifier(theme.getLogBtnImgPath(), "drawable", getPackageName());
        if (bg != 0) {
            button.setBackgroundResource(bg);
        } else {
            GradientDrawable d = new GradientDrawable();
            d.setColor(0xFF2971FF);
            d.setCornerRadius(dp(8));
            button.setBackground(d);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        return button;
    }

    private FrameLayout.LayoutParams buttonParams() {
        int screen = getResources().getDisplayMetrics().widthPixels;
        int left = theme == null ? 16 : theme.getLogBtnMarginLeft();
        int right = theme == null ? 16 : theme.getLogBtnMarginRight();
        int width = theme == null ? 0 : dp(theme.getLogBtnWidth());
        if (width <= 0 || width + dp(left) + dp(right) >= screen) width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = dp(theme == null || theme.getLogBtnHeight() <= 0 ? 45 : theme.getLogBtnHeight());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = dp(left);
        lp.rightMargin = dp(right);
        place(lp, theme == null ? 0 : theme.getLogBtnOffsetY(), theme == null ? 0 : theme.getLogBtnOffsetY_B(), 240);
        return lp;
    }

    /** Top offset if given, else bottom offset if given, else defaultTop (all in dp). */
    private void place(FrameLayout.LayoutParams lp, int top, int bottom, int defaultTop) {
        if (top <= 0 && bottom > 0) {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = dp(bottom);
        } else {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.topMargin = dp(top > 0 ? top : defaultTop);
        }
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static JSONObject event(String desc) {
        JSONObject json = new JSONObject();
        try {
            json.put("desc", desc);
        } catch (JSONException ignored) {
            // key is non-null
        }
        return json;
    }
}
