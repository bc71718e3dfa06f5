/*
 * Callback interface: implementers handle a Command paired with a Displayable in commandAction.
 */
package com.solravia.midp.lcdui;

/** 事件命令监听器 */
public interface CommandListener {
    void commandAction(Command c, Displayable d);
}
