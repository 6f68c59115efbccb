package com.dorsator.voipcloud.model;

/**
 * One button of a row of category buttons; the selected one is drawn highlighted.
 */
public class CustomButton {

    private String name;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
