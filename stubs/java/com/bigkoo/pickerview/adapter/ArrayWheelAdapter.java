// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served here): a WheelAdapter over a
// list (the list is used as given, not copied).
package com.bigkoo.pickerview.adapter;

import com.contrarywind.adapter.WheelAdapter;

import java.util.Collections;
import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter<T> {

    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items == null ? Collections.<T>emptyList() : items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    /** The item at index, or null when index is out of range. */
    @Override
    public T getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int indexOf(T o) {
        return items.indexOf(o);
    }
}
