// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served here): up to three linked
// wheels (options1..options3 inside optionspicker of the custom layout). setPicker fills them;
// choosing on wheel 1 refills wheel 2 (and 3) from the chosen index, wheel 2 refills wheel 3.
// returnData() passes the three selected indices to the OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    private final WheelView[] wheels = new WheelView[3];
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;

    public OptionsPickerView(PickerOptions options) {
        super(options);
        View content = ensureWheels(inflateCustomLayout(), "optionspicker",
                new String[]{"options1", "options2", "options3"}, wheels);
        for (int i = 0; i < wheels.length; i++) configureWheel(wheels[i], i);
        wheels[0].setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                refillSecond();
            }
        });
        wheels[1].setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                refillThird();
            }
        });
        setContent(content);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        setPicker(options1Items, options2Items, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items,
                          List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        wheels[0].setAdapter(new ArrayWheelAdapter<>(items1));
        wheels[1].setVisibility(items2 == null ? View.GONE : View.VISIBLE);
        wheels[2].setVisibility(items3 == null ? View.GONE : View.VISIBLE);
        refillSecond();
    }

    /** Calls the OnOptionsSelectListener with the selected indices (0 for an unused wheel). */
    public void returnData() {
        if (mPickerOptions.optionsSelectListener == null) return;
        int o1 = wheels[0].getCurrentItem();
        int o2 = items2 == null ? 0 : wheels[1].getCurrentItem();
        int o3 = items3 == null ? 0 : wheels[2].getCurrentItem();
        // The last argument here is always the picker's content view, while the library passes the
        // view given to show(View), which may be null.
        mPickerOptions.optionsSelectListener.onOptionsSelect(o1, o2, o3, contentView);
    }

    @Override
    protected void onDefaultConfirm() {
        returnData();
    }

    private void refillSecond() {
        int i1 = wheels[0].getCurrentItem();
        wheels[1].setAdapter(new ArrayWheelAdapter<>(pick(items2, i1)));
        refillThird();
    }

    private void refillThird() {
        int i1 = wheels[0].getCurrentItem();
        int i2 = wheels[1].getCurrentItem();
        wheels[2].setAdapter(new ArrayWheelAdapter<>(pick(pick(items3, i1), i2)));
    }

    private static <E> List<E> pick(List<List<E>> lists, int index) {
        if (lists == null || index < 0 || index >= lists.size() || lists.get(index) == null) {
            return Collections.emptyList();
        }
        return lists.get(index);
    }
}
