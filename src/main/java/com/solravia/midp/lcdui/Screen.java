/*
 * Displayable base whose constructor hands the title to setTitle.
 */
package com.solravia.midp.lcdui;

/**
 * 高级屏幕的基类（Form、Alert），以Android视图显示。
 */
public abstract class Screen extends Displayable {
    Screen(String title) {
        setTitle(title);
    }
}
