/*
 * Lays out a form's items as a vertical list inside a scroll view, with the items list as the
 * model and the LinearLayout as its view. Each change to items happens at once on the calling
 * thread, while the matching view change is posted to the application handler and runs later on
 * the UI thread. Because those posts run in order, view indices stay in line with list indices.
 * When the form is shown, its command buttons are added after the item views and removed again on
 * hide, and the show and hide hooks also forward onShow and onHide to each item.
 */
package com.solravia.midp.lcdui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.meteoroid.core.ApplicationManager;

/**
 * 表单类，用于包含多个Item，继承于Screen
 */
public class Form extends Screen {

    /**
     * 输入项目序列。The application thread changes it while the show and hide hooks walk it on
     * the UI thread, so it is synchronized, and walked while holding its lock.
     */
    private List<Item> items;

    /**
     * Holds the item views first, in list order, and the command buttons after them while shown;
     * the index arithmetic in the posted tasks depends on this order.
     */
    private LinearLayout container;
    private ScrollView scrollView;
    /**
     * 状态监听器
     */
    private ItemStateListener itemStateListener;

    /** 使用具有给定标题的空Form构造Form。 */
    public Form(String title) {
        this(title, null);
    }

    /** 通过创建预初始化的项目序列构造Form。 */
    public Form(String title, Item[] items) {
        super(title);
        Activity activity = ApplicationManager.getActivity();
        container = new LinearLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        // Created before the initial items are appended; they go through append, so their views
        // are also added later on the UI thread.
        this.items = Collections.synchronizedList(new ArrayList<Item>());
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                append(items[i]);
            }
        }

        scrollView = new ScrollView(activity);
        // The scroll view wraps the container and is what getView returns.
        scrollView.addView(container);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

    }

    /** 插入区域指定索引的项目。 */
    public void insert(final int index, final Item item) {
        // An out-of-range index throws from the list at once, before anything is posted.
        items.add(index, item);
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                // Uses the same index as the list, so earlier items keep their places and later
                // views shift by one.
                container.addView(item.getView(), index,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });

    }

    /**
     * 设置特定的Form项目的状态监听器。
     */
    public void setItemStateListener(ItemStateListener itemStateListener) {
        this.itemStateListener = itemStateListener;
    }

    /** 添加包含给定文本的新“字符串”。 */
    public int appendString(String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        return append(new StringItem("", text));
    }

    /** 添加新项目到Form末尾。 */
    public int append(final Item item) {
        if (!items.add(item))
            throw new IllegalStateException();
        // Size is captured now, so the returned index is the item's position at append time, even
        // though its view is added later, at that position: before a shown form's command buttons.
        final int size = items.size();
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                container.addView(item.getView(), size - 1,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
        return size - 1;
    }

    /** 替换指定项目索引。 */
    public void set(final int index, final Item item) {
        // The list slot is replaced now; on the UI thread the new view is inserted at index, which
        // pushes the old view to index + 1, where it is removed.
        items.set(index, item);
        ApplicationManager.getHandler().post(new Runnable() {

            public void run() {
                container.addView(item.getView(), index,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                container.removeViewAt(index + 1);
            }
        });
    }

    /** 按项目索引获取Item项目 */
    public Item get(int i) {
        return items.get(i);
    }

    /** 添加图片项目在Form末尾 */
    public int appendImage(Image img) {
        if (img == null) {
            throw new NullPointerException();
        }
        // Images are wrapped in a ChoiceItem with an empty label.
        return append(new ChoiceItem("", img, 0, null));

    }

    /** 删除指定的项目。 */
    public void delete(final int index) {
        // The item leaves the list now and the view at the same index leaves later, so the indices
        // of later items drop by one in both.
        items.remove(index);
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                container.removeViewAt(index);
            }
        });
    }

    @Override
    protected void onHide() {
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                synchronized (items) {
                    for (Item i : items) {
                        i.onHide();
                    }
                }
                // Focus is cleared after the items are notified, so no item view keeps focus
                // across the change.
                container.clearFocus();
            }
        });
    }

    @Override
    protected void onShow() {
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                synchronized (items) {
                    for (Item i : items) {
                        i.onShow();
                    }
                }
                container.clearFocus();
            }
        });
    }

    @Override
    public void show() {
        // super.show registers the commands and, for a hidden form, posts onShow's task ahead of
        // the button task below, so items are notified first.
        super.show();

        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                for (Command c : getCommands()) {
                    Log.d("Screen", "Add command " + c.getLabel());
                    // Added without an index, so the buttons go after every item view.
                    container.addView(c.getView());
                }
                // getView is the scroll view, which is asked to lay out again around the changed
                // container.
                getView().requestLayout();
            }
        });

    }

    @Override
    public void hide() {
        super.hide();

        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                for (Command c : getCommands()) {
                    Log.d("Screen", "Remove command " + c.getLabel());
                    container.removeView(c.getView());
                }
                // Asks the scroll view to lay out again once the buttons are gone.
                getView().requestLayout();
            }
        });

    }

    @Override
    public void removeCommand(final Command cmd) {
        super.removeCommand(cmd);
        // The hide that refreshes the form no longer finds cmd in the list, so its button goes here.
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                container.removeView(cmd.getView());
            }
        });
    }

    @Override
    public View getView() {
        return scrollView;
    }

    /** 获取状态监听器 */
    public ItemStateListener getItemStateListener() {
        return itemStateListener;

    }

    @Override
    public int getType() {
        return FORM;
    }

    /** 删除所有项目 */
    public void clear() {
        // The list is emptied at once; the items' views are removed later on the UI thread, and
        // the command buttons stay.
        final List<Item> cleared = new ArrayList<Item>(items);
        items.clear();
        ApplicationManager.getHandler().post(new Runnable() {
            public void run() {
                for (Item item : cleared) {
                    // Views are removed by identity rather than by index.
                    container.removeView(item.getView());
                }
            }
        });
    }

    /** 获取项目数量 */
    public int size() {
        // Counts items only, not command buttons.
        return items.size();
    }
}
