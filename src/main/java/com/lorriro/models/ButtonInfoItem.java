package com.lorriro.models;

/**
 * One line of the button help dialog: a title line, or the explanation under it.
 */
public class ButtonInfoItem {
    private final String text;
    private final boolean isTitle;

    public ButtonInfoItem(String text, boolean isTitle) {
        this.text = text;
        this.isTitle = isTitle;
    }

    public String getText() {
        return text;
    }

    public boolean isTitle() {
        return isTitle;
    }
}
