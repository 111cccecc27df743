// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served here): the settings collected
// by OptionsPickerBuilder / TimePickerBuilder and read by the picker views.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.contrarywind.view.WheelView;

import java.util.Calendar;

public class PickerOptions {

    public final Context context;

    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;

    public int layoutRes;
    public CustomListener customListener;
    /**
     * This stub always shows the picker in a Dialog, whatever isDialog holds; the library attaches
     * the picker to the activity's decor view when isDialog is false.
     */
    public boolean isDialog = true;
    public boolean cancelable = true;

    // wheels
    public int textSizeContent = 18;
    public float lineSpacingMultiplier = 1.6f;
    public int textColorCenter = 0xFF2A2A2A;
    public int textColorOut = 0xFFA8A8A8;
    public int dividerColor = 0xFFD5D5D5;
    public WheelView.DividerType dividerType = WheelView.DividerType.FILL;
    public int itemsVisibleCount = 7;
    public boolean isAlphaGradient;
    public boolean isCenterLabel = true;
    public int[] textXOffset = new int[6];

    // time picker
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public String[] labels = {"", "", "", "", "", ""};

    public PickerOptions(Context context) {
        this.context = context;
    }
}
