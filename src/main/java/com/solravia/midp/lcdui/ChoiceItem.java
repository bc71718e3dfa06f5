package com.solravia.midp.lcdui;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import org.meteoroid.core.ApplicationManager;

/**
 * 选择项：文本和图片。choiceType and font are what a choice group gives its elements; this project
 * has no choice group, and a Form's image is a choice item of type 0 with no font.
 */
public class ChoiceItem extends Item {
    private final Image image;

    private TextView view;

    public ChoiceItem(String text, Image image, int choiceType, Font font) {
        super(text);
        this.image = image;
    }

    @Override
    public View getView() {
        if (view == null) {
            view = new TextView(ApplicationManager.getActivity());
            view.setText(label);
            if (image != null) {
                view.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(view.getResources(), image.bitmap), null, null, null);
            }
        }
        return view;
    }
}
