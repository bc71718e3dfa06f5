/*
 * Holds what every screen shares: a title, a ticker, a command listener, a command list kept
 * sorted by priority, and a lazily cached screen size. show and hide register or unregister every
 * command with CommandManager on each call, but run the onShow and onHide hooks only when
 * visibility actually changes, logging any exception those hooks throw. Adding or removing a
 * command while the screen is shown posts a hide then a show to the UI handler, so the command set
 * is registered again.
 */
package com.solravia.midp.lcdui;

import android.util.Log;

import java.util.ArrayList;

import org.meteoroid.core.ApplicationManager;
import org.meteoroid.core.CommandManager;
import org.meteoroid.core.DeviceManager;
import org.meteoroid.core.ScreenManager;

/**
 * 可显示屏幕的基类，管理事件命令、命令监听器、滚动指示器和屏幕尺寸。
 */
public abstract class Displayable implements ScreenManager.Showable {

    public static final int CANVAS = 0;

    public static final int GAMECANVAS = 1;

    public static final int FORM = 2;

    public static final int LIST = 3;

    public static final int TEXTBOX = 4;

    public static final int ALERT = 5;

    /** 所属的Display */
    protected Display display = null;

    /** 屏幕上的标题 */
    private String title;

    /** 事件命令列表 */
    private ArrayList<Command> commands;

    /** 命令监听器 */
    private CommandListener commandListener = null;

    /** 屏幕宽度缓存变量 */
    private int width = -1;

    /** 屏幕高度缓存变量 */
    private int height = -1;

    /** 脏标志 */
    public boolean dirty = false;

    /** 是否已经在显示 */
    private boolean isVisible;

    /** 滚动指示器 */
    private Ticker ticker;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    Displayable() {
        commands = new ArrayList<Command>();
    }

    private void refresh() {
        // Does nothing for a hidden screen, whose commands are registered at its next show anyway.
        if (isVisible) {
            ApplicationManager.getHandler().post(new Runnable() {
                public void run() {
                    hide();
                    show();
                }
            });
        }
    }

    /**
     * 更新屏幕尺寸缓存，与设备屏幕尺寸保持同步。
     */
    private void updateSize() {
        // Fills both fields together, so the first call to getWidth or getHeight also caches the
        // other; -1 marks the cache as empty.
        width = DeviceManager.device.getWidth();
        height = DeviceManager.device.getHeight();
    }

    /** 按下指针的事件 */
    protected void pointerPressed(int x, int y) {

    }

    /**
     * 设置滚动指示器
     */
    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /** 设置监听器 */
    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    /** 按优先级绑定事件命令 */
    public void addCommand(Command cmd) {
        Log.d("Displayable", cmd.getLabel() + " has added.");
        boolean inserted = false;
        int priority = cmd.getPriority();
        // Inserts before the first command whose priority is equal or higher, so lower numbers
        // come first and a new command precedes older ones of the same priority: priorities 1 and
        // 3 plus a new 3 give 1, new 3, old 3.
        for (int i = 0; i < commands.size(); i++) {
            if (priority <= commands.get(i).getPriority()) {
                commands.add(i, cmd);
                refresh();
                inserted = true;
                break;
            }
        }
        // The first command, or one with a priority above all the others, goes at the end.
        if (!inserted) {
            commands.add(cmd);
            refresh();
        }
    }

    /** 根据按键进行遍历 */
    protected void traverse(int type) {

    }

    /** 解除绑定的事件命令 */
    public void removeCommand(Command cmd) {
        // Removes the first element equal to cmd; refresh still runs when nothing was removed.
        commands.remove(cmd);
        refresh();
    }

    /** 拖拽事件 */
    protected void pointerDragged(int x, int y) {

    }

    /** 释放指针的事件 */
    protected void pointerReleased(int x, int y) {

    }

    protected void onHide() {
    }

    protected void onShow() {
    }

    /** 按下某键的事件 */
    protected void keyPressed(int keyCode) {

    }

    /** 释放某键的事件 */
    protected void keyReleased(int keyCode) {

    }

    /** 移动的指针事件 */
    protected void pointerMoved(int x, int y) {

    }

    /** 显示后进行回调，子类应该覆写onShow()钩子方法 */
    @Override
    public void show() {
        // Commands are registered on every call, even when the screen is already visible, while
        // onShow runs only on the change from hidden to shown.
        for (Command cmd : commands) {
            CommandManager.register(cmd);
        }
        if (!isVisible) {
            try {
                onShow();
                Log.d("Displayable", getClass().getSimpleName()
                        + " shownotify called.");
            } catch (Exception e) {
                // A failing hook is logged and the screen is still marked visible.
                Log.w("Displayable", e);
            }
            isVisible = true;
        }
    }

    @Override
    public void hide() {
        for (Command cmd : commands) {
            CommandManager.unregister(cmd);
        }
        if (isVisible) {
            try {
                onHide();
                Log.d("Displayable", getClass().getSimpleName()
                        + " hidenotify called.");
            } catch (Exception e) {
                Log.w("Displayable", e);
            }
            isVisible = false;
        }
    }

    /** 获取所有事件命令 */
    public ArrayList<Command> getCommands() {
        // Returns the live list, so callers see later changes and can alter it; Display reads it
        // to map soft keys to commands.
        return commands;
    }

    /** 获取屏幕高度 */
    public int getHeight() {
        if (height == -1) {
            updateSize();
        }
        return height;
    }

    /** 获取事件命令监听器 */
    public CommandListener getCommandListener() {
        return commandListener;
    }

    /** 获取滚动指示器 */
    public Ticker getTicker() {
        return ticker;
    }

    /** 获取当前显示屏幕的类型 */
    public abstract int getType();

    /** 获取当前显示屏幕的标题 */
    public String getTitle() {
        return title;
    }

    /** 获取当前显示屏幕的宽度 */
    public int getWidth() {
        if (width == -1) {
            updateSize();
        }
        return width;
    }

    /** 设置当前显示屏幕的标题 */
    public void setTitle(String title) {
        this.title = title;
    }

    /** 是否可触摸 */
    @Override
    public boolean isTouchable() {
        // Screens report themselves as not touchable unless a subclass overrides this.
        return false;
    }

    /** 是否正在显示中 */
    public boolean isShown() {
        return isVisible;
    }

}
