/*
 * Routes a MIDlet's display calls onto the platform. It keeps the current Displayable in a static
 * field, passes pointer, key and traversal input to it, and turns repaint requests and serial
 * tasks into MessageManager messages that handleMessage processes. Screen changes go through
 * showDisplayable, which dismisses a showing alert dialog, switches directly from canvas to canvas
 * and then posts the set-current message, or hands any other screen to ScreenManager; alerts
 * become dialogs with an optional timeout. Painting is guarded by canRepaint, and repaints that
 * arrive during a paint are queued as messages, with repaintDebt capping how many. inputLocked,
 * set when a screen becomes current, drops presses, releases and traversals until a pointer move
 * or a key press clears it.
 */
package com.solravia.midp.lcdui;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import javax.microedition.midlet.MIDlet;

import com.solravia.midp.game.KeyedGameCanvas;

import org.meteoroid.core.AppState;
import org.meteoroid.core.ApplicationManager;
import org.meteoroid.core.DeviceManager;
import org.meteoroid.core.MessageManager;
import org.meteoroid.core.ScreenManager;
import org.meteoroid.plugin.device.MIDPDevice;

public final class Display implements MessageManager.MessageHandler {
	/** 背景颜色 */
	public static final int COLOR_BACKGROUND = 0;
	/** 前景颜色 */
	public static final int COLOR_FOREGROUND = 1;
	/**
	 * Color constant for highlighted background--the background color for
	 * selected elements.
	 */
	public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
	/**
	 * Color constant for highlighted foreground--the foreground color for
	 * selected elements
	 */
	public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
	/** Color constant for border color. */
	public static final int COLOR_BORDER = 4;
	/** Color constant for highlighted border color. */
	public static final int COLOR_HIGHLIGHTED_BORDER = 5;
	/** Display element type constant for {@link Item}s in lists. */
	public static final int LIST_ELEMENT = 1;
	/** Display element type constant for choice group elements. */
	public static final int CHOICE_GROUP_ELEMENT = 2;

	public static final int ALERT = 3;

	/** 日志 */
	public static final String LOG_TAG = "Display";

	private static MIDlet midlet = null;

	/** 许可重绘 */
	private volatile boolean canRepaint = true;

	/** 当前要显示的屏幕 */
	private static Displayable current = null;

	/** 重绘等待的数量 */
	private static volatile int repaintDebt = 0;

	/** 用于串行执行任务的系统消息 */
	private Message message;

	/** 唯一实例 */
	public static final Display instance = new Display();

	/** 否决和无效输入 */
	private boolean inputLocked;

	/** 获取Display的唯一实例 */
	public static Display getInstance(MIDlet aMidlet) {
		// A null MIDlet keeps the one stored before; every call returns the same instance.
		if (aMidlet != null) {
			midlet = aMidlet;
		}
		return instance;
	}

	/** 私有构造方法 */
	private Display() {
		// 44035: 串行调用消息
		message = MessageManager.obtainMessage(
				44035, null,
				0, -13295);

		// Registers the singleton so that handleMessage receives repaint, set-current and serial
		// messages.
		MessageManager.addMessageHandler(this);
	}

	/**
	 * With commands and a listener, the alert becomes a text dialog whose close button reports
	 * DISMISS_COMMAND to that listener; otherwise the alert's own view is shown in a dialog.
	 */
	private final void showAlert(final Alert alert) {
		int timeOut = alert.getTimeout();
		if (!alert.getCommands().isEmpty() && alert.getCommandListener() != null) {
			ScreenManager.showDialog(alert.getTitle(), alert.getString(),
					"关闭", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alert.getCommandListener().commandAction(
									Alert.DISMISS_COMMAND, alert);
						}

					});
		} else {
			ScreenManager.showDialog(alert.getTitle(), null, alert.getView(), false,
					null);
		}
		// A timeout of -2 leaves the dialog without a timeout; zero or a negative value takes the
		// alert's default, so 0 becomes getDefaultTimeout(), while 3000 is used as is.
		if (timeOut != -2) {
			if (timeOut <= 0) {
				timeOut = alert.getDefaultTimeout();
			}
			ScreenManager.setDialogTimeout(timeOut);
		}
	}

	/** 获得当前设备实现 */
	private static final MIDPDevice getDevice() {
		return (MIDPDevice) DeviceManager.device;
	}

	/** 判断当前是否活动状态 */
	private final boolean isActive() {
		return AppState.isActive();
	}

	/** 判断当前是否要显示的是一个可见的画布 */
	private final boolean hasVisibleCanvas() {
		// Both CANVAS and GAMECANVAS count here, and both are then cast to GameCanvas for
		// painting.
		return current != null
				&& (current.getType() == Displayable.CANVAS || current.getType() == Displayable.GAMECANVAS);
	}

	public final synchronized void pointerPressed(int x, int y) {
		// Dropped while input is locked after a screen change, when nothing is current, or when
		// the app is inactive. An exception from the screen is logged, so the caller's thread
		// carries on.
		if (inputLocked || current == null || !isActive())
			return;
		try {
			current.pointerPressed(x, y);
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception in pointer event!", ex);
		}
	}

	/**
	 * Paints without the lock or the canRepaint guard that paintCanvas uses, and does not flush
	 * the buffer.
	 */
	public final void paint(Graphics g) {
		if (hasVisibleCanvas()) {
			((GameCanvas) current).paint(g);
		}
	}

	private final synchronized void paintCanvas(GameCanvas gameCanvas) {
		// Synchronized with keyPressed and keyReleased: MIDP serializes key events with paint, so
		// a key never arrives between a frame's reading of the keys and its clearing of them.
		// canRepaint stays false while painting, so repaint calls made meanwhile are queued as
		// messages instead of painting in a nested call.
		canRepaint = false;
		try {
			gameCanvas.paint(getDevice().getGraphics());
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception in paint!" + ex);
			ex.printStackTrace();
		}
		// Runs even when the paint threw, because the exception is caught above.
		flushBuffer();
		canRepaint = true;
	}

	/**
	 * Unlike the other pointer handlers, this one is unsynchronized and ignores inputLocked and
	 * the active state.
	 */
	public void pointerDragged(int x, int y) {
		if (current != null) {
			current.pointerDragged(x, y);
		}
	}

	public void setCurrent(Alert alert, Displayable nextDisplayable) {
		// The next screen is switched first and the alert then opened on top of it; the alert
		// itself is not passed to showDisplayable, so it does not become current here.
		showDisplayable(nextDisplayable);
		showAlert(alert);
	}

	public void dispatchCommand(Command cmd) {
		// Does nothing when there is no current screen or that screen has no listener.
		if (current != null && current.getCommandListener() != null)
			current.getCommandListener().commandAction(cmd, current);
	}

	public void setItem(Item item) {
		// Focus moves by running the item's focus task as a serial task, after any tasks already
		// posted.
		postSerially(item.getFocusTask());
	}

	public void callSerially(Runnable task) {
		postSerially(task);
	}

	/**
	 * 通过系统消息串行执行该任务
	 */
	private final void postSerially(Runnable task) {
		// Each task goes in its own copy of the message, so every task runs, in the order given.
		Message serial = Message.obtain(message);
		serial.obj = task;
		MessageManager.sendMessage(serial);
	}

	/** 处理绑定的消息 */
	@Override
	public boolean handleMessage(Message msg) {
		// 44287、40965: 重绘消息
		if ((msg.what == 44287 || msg.what == 40965)
				&& hasVisibleCanvas()) {
			// If a paint is still running, the message is dropped and the debt lowered so that
			// repaint may queue again; nothing posts it again here.
			if (canRepaint) {
				Log.d(LOG_TAG, "Repaint later now.");
				paintCanvas((GameCanvas) current);
			} else {
				if (repaintDebt > 0)
					repaintDebt--;
				Log.d(LOG_TAG, "Still not ready for repaint. Try later for "
						+ repaintDebt);
			}
		} else if (msg.what == 23041) {
			// 23041: 设置当前屏幕
			if (msg.obj != null && msg.obj instanceof Displayable) {
				// Becoming current locks input until the next pointer move or key press, and a
				// plain CANVAS, but not a GAMECANVAS, is repainted at once.
				current = (Displayable) msg.obj;
				current.display = this;
				inputLocked = true;
				if (current.getType() == Displayable.CANVAS) {
					repaint((GameCanvas) current);
				}
			}
		} else if (msg.what == 44035) {
			Log.d(LOG_TAG, "MIDP_DISPLAY_CALL_SERIALLY");
			if (msg.obj != null)
				((Runnable) msg.obj).run();

			// Only serial tasks report the message as handled; repaint and set-current messages
			// return false.
			return true;
		}
		return false;
	}

	/** 显示指定的屏幕 */
	public void showDisplayable(Displayable nextDisplayable) {
		// Showing the current screen again, or null, does nothing.
		if (nextDisplayable == current || nextDisplayable == null)
			return;
		if (nextDisplayable.getType() != Displayable.ALERT) {
			// A showing alert dialog is dismissed whenever a non-alert screen replaces it.
			if (current != null && current.getType() == Displayable.ALERT)
				ScreenManager.dismissDialog();
			if (current != null && current.isShown())
				current.display = null;
			if (current != null
					&& (current.getType() == Displayable.CANVAS || current
							.getType() == Displayable.GAMECANVAS)
					&& (nextDisplayable.getType() == Displayable.CANVAS || nextDisplayable
							.getType() == Displayable.GAMECANVAS)) {
				// 快速切换画布
				current.hide();
				current.display = instance;
				ScreenManager.switchScreen(nextDisplayable);
				current = nextDisplayable;
				current.show();
				MessageManager.postMessage(
						23041,
						nextDisplayable);
				Log.d(LOG_TAG, "Fast switch canvas end.");
			} else {
				// Other transitions are left to ScreenManager, and current is not changed here.
				ScreenManager.showScreen(nextDisplayable);
			}
		} else {
			showAlert((Alert) nextDisplayable);
		}
	}

	/** 不支持 */
	public boolean supportsKey(int keycode) {
		return false;
	}

	public int getBestImageHeight(int imageType) {
		// The image type is ignored; the device property is returned, with 15 as its default.
		return DeviceManager.device.getIntProperty("BestImageHeight", 15);
	}

	public int getBestImageWidth(int imageType) {
		return DeviceManager.device.getIntProperty("BestImageWidth", 15);
	}

	public final void flushBuffer() {
		getDevice().flushGraphics();
	}

	public int getAlphaLevelCount() {
		return DeviceManager.device.getIntProperty("alphaLevelCount", 255);
	}

	/**
	 * Background, highlighted foreground and highlighted border give white, 0xffffff; every other
	 * index, including unknown ones, gives black, 0.
	 */
	public int getColor(int index) {
		int color = 0;
		switch (index) {
		case Display.COLOR_BACKGROUND:
		case Display.COLOR_HIGHLIGHTED_FOREGROUND:
		case Display.COLOR_HIGHLIGHTED_BORDER:
			color = 0xffffff;
			break;
		}
		return color;
	}

	public int getColorCount() {
		return DeviceManager.device.getIntProperty("colorCount", 0xffff);
	}

	public Displayable getCurrent() {
		return current;
	}

	private final void requestRepaint(final GameCanvas gameCanvas) {
		// The canvas is not carried in the message, so handleMessage paints whichever canvas is
		// current when it runs.
		MessageManager.sendEmptyMessage(44287);
	}

	public boolean isColor() {
		return DeviceManager.device.getBooleanProperty("isColor", true);
	}

	public boolean vibrate(int duration) {
		ApplicationManager.vibrate(duration);
		return true;
	}

	public final void traverse(int d) {
		if (inputLocked || current == null || !isActive())
			return;
		current.traverse(d);
	}

	public final void yieldThread() {
		Thread.yield();
	}

	public final void repaint(GameCanvas c) {
		// Only the current visible canvas is painted. With no paint running, it paints at once and
		// clears the debt. During a paint it queues at most two messages: debt 0 queues and
		// becomes 1, 1 queues and becomes 2, and at 2 requests are dropped until handleMessage
		// lowers it.
		if (!hasVisibleCanvas() || c != current) {
			Log.d(LOG_TAG, "Not a valid canvas. Skip repaint.");
			return;
		}
		if (canRepaint) {
			repaintDebt = 0;
			paintCanvas(c);
		} else {
			if (repaintDebt <= 1) {
				requestRepaint(c);
				repaintDebt++;
			}
		}
	}

	public final synchronized void pointerReleased(int x, int y) {
		if (inputLocked || current == null || !isActive())
			return;
		try {
			current.pointerReleased(x, y);
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception in pointer event!", ex);
		}
	}

	public final synchronized void pointerMoved(int x, int y) {
		// A move clears the lock before the other checks, so it reaches the screen even right
		// after a screen change.
		if (inputLocked) {
			inputLocked = false;
		}
		if (current == null || !isActive())
			return;
		try {
			current.pointerMoved(x, y);
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception in pointer event!", ex);
		}
	}

	public final synchronized void keyPressed(int keyCode) {
		// A key press also clears the lock, so it is never dropped by it.
		if (inputLocked) {
			inputLocked = false;
		}
		if (current == null || !isActive())
			return;

		// Soft key 1 fires the first command in priority order and soft key 2 the second, if there
		// is one; the key still goes on to the screen afterwards.
		if (!current.getCommands().isEmpty()) {
			if (keyCode == getDevice().getSoftKeyCode(1)) {
				dispatchCommand(current.getCommands().get(0));
			} else if (current.getCommands().size() > 1
					&& keyCode == getDevice().getSoftKeyCode(2)) {
				dispatchCommand(current.getCommands().get(1));
			}
		}

		// Game canvases get their key state updated, with 0 for a press, before the key callback;
		// keyReleased passes 1.
		if (current.getType() == Displayable.GAMECANVAS) {
			((KeyedGameCanvas) current).updateKeyState(0, keyCode);
		}
		current.keyPressed(keyCode);

	}

	public final synchronized void keyReleased(int keyCode) {
		if (inputLocked || current == null || !isActive())
			return;
		if (current.getType() == Displayable.GAMECANVAS) {
			((KeyedGameCanvas) current).updateKeyState(1, keyCode);

		}
		current.keyReleased(keyCode);

	}

	public int toInt(boolean isUpdate) {
		return isUpdate ? 1 : 0;
	}
}
