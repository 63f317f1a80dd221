package com.jalnevik.coincola.view.pickers;

/**
 * One entry of a PickerScrollView: the text it draws.
 */
public class PickerItem {
    private final String text;

    public PickerItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
