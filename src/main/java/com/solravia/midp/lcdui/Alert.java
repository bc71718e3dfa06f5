/*
 * Holds a titled alert's text and shows it as a plain TextView, built on the first getView call
 * and reused after that.
 */
package com.solravia.midp.lcdui;

import android.view.View;
import android.widget.TextView;

import org.meteoroid.core.ApplicationManager;

/**
 * 警告框，以对话框显示（Display.showAlert），在默认超时（毫秒）后关闭。
 */
public class Alert extends Screen {
    /** 对话框按钮发给监听器的命令 */
    public static final Command DISMISS_COMMAND = new Command("", 4, 0);

    private final String string;

    private TextView view;

    public Alert(String title, String alertText) {
        super(title);
        string = alertText;
    }

    public String getString() {
        return string;
    }

    public int getDefaultTimeout() {
        return 2000;
    }

    /**
     * Always returns getDefaultTimeout, so every alert closes after 2000 ms.
     */
    public int getTimeout() {
        return getDefaultTimeout();
    }

    @Override
    public View getView() {
        // The text is set only when the view is first built.
        if (view == null) {
            view = new TextView(ApplicationManager.getActivity());
            view.setText(string);
        }
        return view;
    }

    @Override
    public int getType() {
        return ALERT;
    }
}
