// Stand-in for Android-PickerView (com.contrarywind, not served here): the items of a WheelView.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {

    int getItemsCount();

    /** The item at index (callers cast it to their item type). */
    T getItem(int index);

    int indexOf(T o);
}
