/*
 * Callback interface; itemStateChanged receives the Item whose state changed.
 */
package com.solravia.midp.lcdui;

/** 项目状态监听器 */
public interface ItemStateListener {
    void itemStateChanged(Item item);
}
