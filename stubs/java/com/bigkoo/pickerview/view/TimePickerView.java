// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served here): wheels for year, month,
// day, hour, minute and second (year..second inside timepicker of the custom layout), shown
// according to setType, limited to setRangDate (default 1900..2100) and starting at setDate (default
// now). returnData() passes the selected date to the OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TimePickerView extends BasePickerView {

    private static final String[] NAMES = {"year", "month", "day", "hour", "min", "second"};

    private final WheelView[] wheels = new WheelView[6];
    /** Selected year, month (1-12), day, hour, minute, second. */
    private final int[] values;
    private final int[] lo = new int[6];
    private final int[] hi = new int[6];
    private final int[] start;
    private final int[] end;

    public TimePickerView(PickerOptions options) {
        super(options);
        View content = ensureWheels(inflateCustomLayout(), "timepicker", NAMES, wheels);

        int[] s = fields(options.startDate != null ? options.startDate : new GregorianCalendar(1900, 0, 1, 0, 0, 0));
        int[] e = fields(options.endDate != null ? options.endDate : new GregorianCalendar(2100, 11, 31, 23, 59, 59));
        if (compare(s, e) > 0) {
            int[] t = s;
            s = e;
            e = t;
        }
        start = s;
        end = e;
        values = fields(options.date != null ? options.date : Calendar.getInstance());
        for (int i = 0; i < 6; i++) lo[i] = hi[i] = Integer.MIN_VALUE;

        for (int i = 0; i < 6; i++) {
            configureWheel(wheels[i], i);
            boolean shown = options.type == null || options.type.length != 6 || options.type[i];
            wheels[i].setVisibility(shown ? View.VISIBLE : View.GONE);
            final int field = i;
            wheels[i].setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    values[field] = lo[field] + index;
                    update();
                }
            });
        }
        update();
        setContent(content);
    }

    /** Calls the OnTimeSelectListener with the selected date. */
    public void returnData() {
        if (mPickerOptions.timeSelectListener == null) return;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(values[0], values[1] - 1, values[2], values[3], values[4], values[5]);
        // The last argument here is always the picker's content view, while the library passes the
        // view given to show(View), which may be null.
        mPickerOptions.timeSelectListener.onTimeSelect(c.getTime(), contentView);
    }

    @Override
    protected void onDefaultConfirm() {
        returnData();
    }

    /** Recomputes every field's range from the fields above it, clamps, and refreshes the wheels. */
    private void update() {
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int min;
            int max;
            if (i == 0) {
                min = start[0];
                max = end[0];
            } else {
                min = i <= 2 ? 1 : 0;
                max = naturalMax(i);
                if (atStart) min = Math.max(min, start[i]);
                if (atEnd) max = Math.min(max, end[i]);
                if (max < min) max = min;
            }
            values[i] = Math.max(min, Math.min(max, values[i]));
            if (min != lo[i] || max != hi[i] || wheels[i].getAdapter() == null) {
                lo[i] = min;
                hi[i] = max;
                wheels[i].setAdapter(new ArrayWheelAdapter<>(labels(i, min, max)));
            }
            wheels[i].setCurrentItem(values[i] - min);
            atStart = atStart && values[i] == start[i];
            atEnd = atEnd && values[i] == end[i];
        }
    }

    private int naturalMax(int field) {
        switch (field) {
            case 1:
                return 12;
            case 2:
                return new GregorianCalendar(values[0], values[1] - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    private List<String> labels(int field, int min, int max) {
        String[] labels = mPickerOptions.labels;
        String label = labels != null && field < labels.length && labels[field] != null ? labels[field] : "";
        List<String> list = new ArrayList<>(max - min + 1);
        for (int v = min; v <= max; v++) {
            String text = field == 0 ? String.valueOf(v) : String.format(Locale.ROOT, "%02d", v);
            // This stub appends the label to every item whatever isCenterLabel holds, while the
            // library draws the label once, beside the centre item, when isCenterLabel is true.
            list.add(text + label);
        }
        return list;
    }

    private static int[] fields(Calendar c) {
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        }
        return 0;
    }
}
