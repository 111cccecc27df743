package com.wt.friends.bean;

import com.contrarywind.interfaces.IPickerViewData;

/**
 * An entry of a choice list (share targets, report reasons, provinces, font sizes ...): an id, the
 * title shown, and an optional type value. Wheel pickers show the title.
 */
public class TypeBean implements IPickerViewData {

    private Long id;
    private String title;
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getPickerViewText() {
        return title == null ? "" : title;
    }

    @Override
    public String toString() {
        return getPickerViewText();
    }
}
