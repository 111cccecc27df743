// Stand-in for Android-PickerView (com.contrarywind, not served here): items that supply their own
// wheel text.
package com.contrarywind.interfaces;

public interface IPickerViewData {

    String getPickerViewText();
}
