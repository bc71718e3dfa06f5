package com.solravia.midp.lcdui;

import android.view.View;

/**
 * 表单项目的基类。Each item shows as an Android View on its Form.
 */
public abstract class Item {

    /** 项目标签 */
    protected final String label;

    Item(String label) {
        this.label = label;
    }

    /** 项目的视图，在UI线程上取得 */
    public abstract View getView();

    /** 把焦点移到本项目的任务（Display.setItem串行执行它） */
    public Runnable getFocusTask() {
        return new Runnable() {
            public void run() {
                getView().requestFocus();
            }
        };
    }

    /** 所在的Form显示时调用 */
    protected void onShow() {
    }

    /** 所在的Form隐藏时调用 */
    protected void onHide() {
    }
}
