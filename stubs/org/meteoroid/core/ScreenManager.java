package org.meteoroid.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the MIDP runtime's screen manager (org.meteoroid.core, outside code that can't be
 * had). It puts a screen's View on the Activity's window and shows dialogs, all on the UI thread.
 * A screen shown by showScreen is then announced with message 23041, on which Display adopts it.
 */
public final class ScreenManager {

    /** What can be put on the window: a screen or a canvas. */
    public interface Showable {
        void show();

        void hide();

        boolean isTouchable();

        View getView();
    }

    private static Showable current;

    private static AlertDialog dialog;

    /** Hides the screen on the window, puts this one there, shows it and announces it (23041). */
    public static void showScreen(final Showable showable) {
        ApplicationManager.getHandler().post(() -> {
            if (current != null && current != showable) {
                current.hide();
            }
            putOnWindow(showable);
            showable.show();
            MessageManager.postMessage(23041, showable);
        });
    }

    /** Canvas to canvas: the caller hides, shows and announces; only the window changes here. */
    public static void switchScreen(final Showable showable) {
        ApplicationManager.getHandler().post(() -> putOnWindow(showable));
    }

    private static void putOnWindow(Showable showable) {
        current = showable;
        View view = detach(showable.getView());
        ApplicationManager.getActivity().setContentView(view);
    }

    private static View detach(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /** A dialog with a message and one button. */
    public static void showDialog(final String title, final String message, final String button,
            final DialogInterface.OnClickListener listener) {
        ApplicationManager.getHandler().post(() -> show(builder(title, message)
                .setPositiveButton(button, listener)));
    }

    /** A dialog that shows a view. */
    public static void showDialog(final String title, final String message, final View view,
            final boolean cancelable, final DialogInterface.OnCancelListener onCancel) {
        ApplicationManager.getHandler().post(() -> show(builder(title, message)
                .setView(detach(view)).setCancelable(cancelable).setOnCancelListener(onCancel)));
    }

    private static AlertDialog.Builder builder(String title, String message) {
        return new AlertDialog.Builder(ApplicationManager.getActivity()).setTitle(title)
                .setMessage(message);
    }

    private static void show(AlertDialog.Builder builder) {
        dismissNow();
        dialog = builder.show();
    }

    /** Dismisses the dialog shown last (before this call) after the given milliseconds. */
    public static void setDialogTimeout(final int timeout) {
        ApplicationManager.getHandler().post(() -> {
            final AlertDialog shown = dialog;
            if (shown != null) {
                ApplicationManager.getHandler().postDelayed(shown::dismiss, timeout);
            }
        });
    }

    public static void dismissDialog() {
        ApplicationManager.getHandler().post(ScreenManager::dismissNow);
    }

    private static void dismissNow() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
