// Stand-in for the China Mobile one-tap login SDK (com.cmic.gen.sdk, not served here): the look of
// the authorisation page. Builder setters store their values; GenLoginAuthActivity uses the content
// view, the number field, the login button and the listeners, the rest is kept but not drawn.
package com.cmic.gen.sdk.view;

import android.view.View;

public class GenAuthThemeConfig {

    private final Builder b;

    private GenAuthThemeConfig(Builder builder) {
        this.b = builder;
    }

    /** The app's own view shown as the page's content (setAuthContentView). */
    public View getContentView() {
        return b.authContentView;
    }

    // ---- read by GenLoginAuthActivity ----

    public int getStatusBarColor() {
        return b.statusBarColor;
    }

    public boolean isLightStatusBar() {
        return b.statusBarLight;
    }

    public int getNumberSize() {
        return b.numberSize;
    }

    public boolean isNumberBold() {
        return b.numberBold;
    }

    public int getNumberColor() {
        return b.numberColor;
    }

    public int getNumberOffsetX() {
        return b.numberOffsetX;
    }

    public int getNumFieldOffsetY() {
        return b.numFieldOffsetY;
    }

    public int getNumFieldOffsetY_B() {
        return b.numFieldOffsetYB;
    }

    public String getLogBtnText() {
        return b.logBtnText;
    }

    public int getLogBtnTextColor() {
        return b.logBtnTextColor;
    }

    public int getLogBtnTextSize() {
        return b.logBtnTextSize;
    }

    public boolean isLogBtnTextBold() {
        return b.logBtnTextBold;
    }

    public String getLogBtnImgPath() {
        return b.logBtnImgPath;
    }

    public int getLogBtnOffsetY() {
        return b.logBtnOffsetY;
    }

    public int getLogBtnOffsetY_B() {
        return b.logBtnOffsetYB;
    }

    public int getLogBtnWidth() {
        return b.logBtnWidth;
    }

    public int getLogBtnHeight() {
        return b.logBtnHeight;
    }

    public int getLogBtnMarginLeft() {
        return b.logBtnMarginLeft;
    }

    public int getLogBtnMarginRight() {
        return b.logBtnMarginRight;
    }

    public GenBackPressedListener getGenBackPressedListener() {
        return b.backPressedListener;
    }

    public GenLoginClickListener getLogBtnClickListener() {
        return b.loginClickListener;
    }

    public GenCheckBoxListener getGenCheckBoxListener() {
        return b.checkBoxListener;
    }

    public static class Builder {
        int statusBarColor;
        boolean statusBarLight;
        View authContentView;
        int navTextSize;
        int navTextColor;
        int navColor;
        int clauseLayoutResId;
        String clauseBackButtonId;
        int numberSize = 18;
        boolean numberBold;
        int numberColor = 0xFF333333;
        int numberOffsetX;
        int numFieldOffsetYB;
        int numFieldOffsetY;
        String logBtnText = "本机号码一键登录";
        int logBtnTextColor = 0xFFFFFFFF;
        int logBtnTextSize = 15;
        boolean logBtnTextBold;
        String logBtnImgPath;
        int logBtnOffsetYB;
        int logBtnOffsetY;
        int logBtnWidth;
        int logBtnHeight = 45;
        int logBtnMarginLeft;
        int logBtnMarginRight;
        GenBackPressedListener backPressedListener;
        GenLoginClickListener loginClickListener;
        GenCheckBoxListener checkBoxListener;
        String checkTipText;
        String checkedImgPath;
        String uncheckedImgPath;
        int checkBoxWidth;
        int checkBoxHeight;
        int checkBoxLocation;
        boolean privacyState;
        String[] privacyAlignment;
        int privacyTextSize;
        int privacyTextColor;
        int privacyClauseColor;
        boolean privacyTextGravityCenter;
        boolean privacyTextBold;
        int clauseBaseColor;
        int clauseColor;
        int privacyMarginLeft;
        int privacyMarginRight;
        int privacyOffsetY;
        int privacyOffsetYB;
        boolean privacyBookSymbol;
        int appLanguageType;
        int windowBottom;

        public Builder() {
        }

        public Builder setStatusBar(int color, boolean isLightColor) {
            statusBarColor = color;
            statusBarLight = isLightColor;
            return this;
        }

        public Builder setAuthContentView(View view) {
            authContentView = view;
            return this;
        }

        public Builder setNavTextSize(int size) {
            navTextSize = size;
            return this;
        }

        public Builder setNavTextColor(int color) {
            navTextColor = color;
            return this;
        }

        public Builder setNavColor(int color) {
            navColor = color;
            return this;
        }

        public Builder setClauseLayoutResID(int layoutResId, String backButtonIdName) {
            clauseLayoutResId = layoutResId;
            clauseBackButtonId = backButtonIdName;
            return this;
        }

        public Builder setNumberSize(int size, boolean bold) {
            numberSize = size;
            numberBold = bold;
            return this;
        }

        public Builder setNumberColor(int color) {
            numberColor = color;
            return this;
        }

        public Builder setNumberOffsetX(int offsetX) {
            numberOffsetX = offsetX;
            return this;
        }

        public Builder setNumFieldOffsetY_B(int offsetY) {
            numFieldOffsetYB = offsetY;
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            numFieldOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public Builder setLogBtnText(String text, int color, int size, boolean bold) {
            logBtnText = text;
            logBtnTextColor = color;
            logBtnTextSize = size;
            logBtnTextBold = bold;
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            logBtnTextColor = color;
            return this;
        }

        /** Name of a drawable resource used as the button background. */
        public Builder setLogBtnImgPath(String imgPath) {
            logBtnImgPath = imgPath;
            return this;
        }

        public Builder setLogBtnOffsetY_B(int offsetY) {
            logBtnOffsetYB = offsetY;
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            logBtnOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtn(int width, int height) {
            logBtnWidth = width;
            logBtnHeight = height;
            return this;
        }

        public Builder setLogBtnMargin(int marginLeft, int marginRight) {
            logBtnMarginLeft = marginLeft;
            logBtnMarginRight = marginRight;
            return this;
        }

        public Builder setGenBackPressedListener(GenBackPressedListener listener) {
            backPressedListener = listener;
            return this;
        }

        public Builder setLogBtnClickListener(GenLoginClickListener listener) {
            loginClickListener = listener;
            return this;
        }

        public Builder setGenCheckBoxListener(GenCheckBoxListener listener) {
            checkBoxListener = listener;
            return this;
        }

        public Builder setCheckTipText(String text) {
            checkTipText = text;
            return this;
        }

        public Builder setCheckedImgPath(String imgPath) {
            checkedImgPath = imgPath;
            return this;
        }

        public Builder setUncheckedImgPath(String imgPath) {
            uncheckedImgPath = imgPath;
            return this;
        }

        public Builder setCheckBoxImgPath(String checkedImgPath, String uncheckedImgPath, int width, int height) {
            this.checkedImgPath = checkedImgPath;
            this.uncheckedImgPath = uncheckedImgPath;
            checkBoxWidth = width;
            checkBoxHeight = height;
            return this;
        }

        public Builder setCheckBoxLocation(int location) {
            checkBoxLocation = location;
            return this;
        }

        /**
         * This stub only stores the initial checkbox state and gives it no getter, so a box left
         * unticked cannot hold back the login button; the SDK's authorisation page draws the
         * privacy checkbox and starts it in this state.
         */
        public Builder setPrivacyState(boolean checked) {
            privacyState = checked;
            return this;
        }

        /**
         * This stub only keeps the agreement text and the clause names and links in one array with
         * no getter, while the SDK's authorisation page draws them as the privacy line with
         * tappable clauses.
         */
        public Builder setPrivacyAlignment(String text, String clause1, String clauseUrl1,
                                           String clause2, String clauseUrl2,
                                           String clause3, String clauseUrl3,
                                           String clause4, String clauseUrl4) {
            privacyAlignment = new String[]{text, clause1, clauseUrl1, clause2, clauseUrl2,
                    clause3, clauseUrl3, clause4, clauseUrl4};
            return this;
        }

        public Builder setPrivacyText(int size, int textColor, int clauseColor, boolean gravityCenter, boolean bold) {
            privacyTextSize = size;
            privacyTextColor = textColor;
            privacyClauseColor = clauseColor;
            privacyTextGravityCenter = gravityCenter;
            privacyTextBold = bold;
            return this;
        }

        public Builder setClauseColor(int baseColor, int clauseColor) {
            clauseBaseColor = baseColor;
            this.clauseColor = clauseColor;
            return this;
        }

        public Builder setPrivacyMargin(int marginLeft, int marginRight) {
            privacyMarginLeft = marginLeft;
            privacyMarginRight = marginRight;
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            privacyOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyOffsetY_B(int offsetY) {
            privacyOffsetYB = offsetY;
            return this;
        }

        public Builder setPrivacyBookSymbol(boolean bookSymbol) {
            privacyBookSymbol = bookSymbol;
            return this;
        }

        public Builder setAppLanguageType(int type) {
            appLanguageType = type;
            return this;
        }

        public Builder setWindowBottom(int windowBottom) {
            this.windowBottom = windowBottom;
            return this;
        }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
