/*
 * Shows a label and its text together in one TextView.
 */
package com.solravia.midp.lcdui;

import android.view.View;
import android.widget.TextView;

import org.meteoroid.core.ApplicationManager;

/** 字符串项目：标签和文本 */
public class StringItem extends Item {
    private final String text;

    private TextView view;

    public StringItem(String label, String text) {
        super(label);
        this.text = text;
    }

    @Override
    public View getView() {
        // The view is built once, on first request. A null or empty label shows only the text;
        // otherwise the label sits on its own line above it.
        if (view == null) {
            view = new TextView(ApplicationManager.getActivity());
            view.setText(label == null || label.isEmpty() ? text : label + "\n" + text);
        }
        return view;
    }
}
