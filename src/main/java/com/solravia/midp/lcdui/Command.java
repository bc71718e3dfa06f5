package com.solravia.midp.lcdui;

import android.view.View;
import android.widget.Button;

import org.meteoroid.core.ApplicationManager;

/**
 * 事件命令。On a Form it shows as a button; on a canvas the soft keys reach it (Display).
 */
public class Command {
    private final String label;

    private final int priority;

    private Button view;

    /** commandType (OK, BACK ...) is MIDP's; this device treats all types alike. */
    public Command(String label, int commandType, int priority) {
        this.label = label;
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    /** 命令按钮，按下时分派给当前屏幕的监听器 */
    public View getView() {
        if (view == null) {
            view = new Button(ApplicationManager.getActivity());
            view.setText(label);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Display.instance.dispatchCommand(Command.this);
                }
            });
        }
        return view;
    }
}
