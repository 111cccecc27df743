// Stand-in for Android-PickerView (com.contrarywind, not served here): told the new index when the
// user moves a WheelView to another item.
package com.contrarywind.listener;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
