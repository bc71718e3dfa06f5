/*
 * Gives an item a custom-drawn Android view. The constructor builds a full-size CanvasView on the
 * application's activity, and each onDraw pass calls paint, which wraps that pass's Canvas in a
 * device graphics object and hands it, with the canvas size, to the subclass's draw. repaint and
 * invalidateRect only post invalidations, so the drawing itself happens later, in onDraw.
 * getComponentView, which getView returns, applies the subclass's minimum size each time it is
 * called. The item also listens to its own view's focus so that it can call onFocusLost when focus
 * leaves.
 */
package com.solravia.midp.lcdui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.meteoroid.core.ApplicationManager;
import org.meteoroid.core.DeviceManager;
import org.meteoroid.plugin.device.MIDPDevice;

/**
 * 自定义项目的基类。子类在draw()中绘制内容，并提供宽度和高度。
 */
public abstract class CustomItem extends Item implements
        android.view.View.OnFocusChangeListener {

    /**
     * Its only behaviour is to route each onDraw pass to the enclosing item's paint.
     */
    class CanvasView extends View {
        public CanvasView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint(canvas);
        }

    }

    protected static final int KEY_PRESS = 4;

    protected static final int KEY_RELEASE = 8;

    protected static final int KEY_REPEAT = 16;

    protected static final int NONE = 0;

    protected static final int POINTER_DRAG = 128;

    protected static final int POINTER_PRESS = 32;

    protected static final int POINTER_RELEASE = 64;

    /**
     * 遍历方向参数。表示自定义项目横向遍历。
     */
    protected static final int TRAVERSE_HORIZONTAL = 1;

    /**
     * 遍历方向参数。表示自定义项目纵向遍历。
     */
    protected static final int TRAVERSE_VERTICAL = 2;

    /** 返回项目宽度。 */
    protected abstract int getItemWidth(int width);

    /** 返回项目高度。 */
    protected abstract int getItemHeight(int height);

    /** 绘制自定义项目的内容。 */
    protected abstract void draw(Graphics g, int w, int h);

    /**
     * 返回自定义项目的最小宽度，单位是像素。
     */
    protected abstract int getMinWidth();

    /**
     * 返回自定义项目的最小高度，单位是像素。
     */
    protected abstract int getMinHeight();

    private Graphics graphics;

    private CanvasView view;

    /**
     * 根据标签创建自定义项目。
     */
    public CustomItem(String label) {
        super(label);
        Activity activity = ApplicationManager.getActivity();
        view = new CanvasView(activity);
        // The view fills its parent in both directions; the minimums set in getComponentView only
        // give it a floor.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // The item is its own view's focus listener, and onFocusChange compares the view it is
        // told about with this one.
        view.setOnFocusChangeListener(this);
    }

    /**
     * 指针被按下时由系统调用。
     * 此实现不执行任何操作。
     */
    protected void pointerPressed(int x, int y) {

    }

    /**
     * 绘制当前Item。由视图的onDraw()调用。
     */
    public void paint(Canvas canvas) {
        // Made anew on each draw: the system may pass another Canvas on every pass.
        graphics = new MIDPDevice.CanvasGraphics(canvas);

        // The subclass draws at the canvas size, not at getItemWidth, getItemHeight or the minimum
        // size.
        draw(graphics, canvas.getWidth(), canvas.getHeight());
    }

    protected boolean dispatchEvent(int type, int width, int height, int[] rect) {
        // Ignores its arguments and reports every event as handled.
        return true;
    }

    /** 返回设备计算出的最佳尺寸，参数不大于0时返回0。 */
    public int getBestSize(int primitive) {
        if (primitive <= 0) {
            return 0;
        }
        // Non-positive values return 0 above without asking the device, so -5 gives 0. The cast
        // expects the current device to be a MIDPDevice; any other device type throws
        // ClassCastException here.
        return ((MIDPDevice) DeviceManager.device).getBestSize(primitive);
    }

    /**
     * 此实现不执行任何操作。
     */
    protected void onTraverse(int direction) {

    }

    /**
     * 指针被拖拽时由系统调用。
     * 此实现不执行任何操作。
     */
    protected void pointerDragged(int x, int y) {

    }

    /**
     * 指针释放时由系统调用。
     * 此实现不执行任何操作。
     */
    protected void pointerReleased(int x, int y) {

    }

    @Override
    public View getView() {
        return getComponentView();
    }

    protected final void repaint() {
        // 请求重绘
        view.postInvalidate();
    }

    /** 返回自定义组件视图。 */
    public CanvasView getComponentView() {
        // The minimums are read from the subclass on each call, so a change in getMinWidth or
        // getMinHeight takes effect the next time the view is fetched.
        view.setMinimumHeight(getMinHeight());
        view.setMinimumWidth(getMinWidth());
        return view;
    }

    /** 返回内边距。 */
    protected final int getPadding() {
        // Final and always zero, so subclasses cannot add padding.
        return 0;
    }

    /**
     * 自定义组件失去焦点的时候被调用。
     */
    protected void onFocusLost() {

    }

    /**
     * 使Item的发生改变的矩形内的图像内容无效。
     */
    protected final void invalidateRect(int x, int y, int w, int h) {
        // Android's invalidate takes left, top, right and bottom edges, so width and height become
        // edges: x 10, y 20, w 30, h 40 invalidates 10,20 to 40,60.
        view.postInvalidate(x, y, x + w, y + h);
    }

    protected void keyPressed(int keycode) {

    }

    protected void keyReleased(int keycode) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only a loss of focus on this item's own view runs the hook; gaining focus is ignored.
        if (v == view && !hasFocus) {
            onFocusLost();
        }
    }

}
