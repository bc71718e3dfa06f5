/*
 * Checks the non-canvas screens and commands inside the running launcher Activity: Form items
 * become Android views, command buttons follow addCommand and removeCommand, DateField reads its
 * pickers, Alert times out or sends the dismiss command, and key events reach a canvas's commands.
 * Each test starts the sample MIDlet fresh and keeps its Activity; the listener records the last
 * command and the screen it came from, so tests can assert what the command listener received.
 */
package com.solravia.midp.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;

import java.time.Duration;

import com.solravia.midp.LauncherActivity;
import com.solravia.midp.SampleMidlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private LauncherActivity activity;

    private Displayable heard;
    private Command heardCommand;
    private final CommandListener listener = (c, d) -> {
        heardCommand = c;
        heard = d;
    };

    @Before
    public void startRuntime() throws Exception {
        // Keeps the Activity the launcher built, used to find its content view and to dispatch key
        // events to it.
        activity = SampleMidlet.start().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formShowsItsItemsInTheActivity() {
        Form form = new Form("form");
        form.append(new StringItem("label", "text"));
        form.appendImage(Image.createImage(4, 4));
        CustomItem custom = new CustomItem("custom") {
            protected int getItemWidth(int width) {
                return width;
            }

            protected int getItemHeight(int height) {
                return height;
            }

            protected int getMinWidth() {
                return 10;
            }

            protected int getMinHeight() {
                return 10;
            }

            protected void draw(Graphics g, int w, int h) {
                g.setColor(0xff0000);
                g.fillRect(0, 0, w, h);
            }
        };
        form.append(custom);
        DateField date = new DateField("date ", DateField.DATE);
        form.append(date);
        // The form replaces the sample canvas, so the canvas receives hideNotify and the form's
        // view becomes the content view's first child.
        Display.instance.showDisplayable(form);
        idle();

        assertSame(form, Display.instance.getCurrent());
        assertTrue(SampleMidlet.last.events.contains("hide"));
        assertSame(form.getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The form's view wraps one LinearLayout holding a view per appended item, in order:
        // string, image, custom item, date field.
        LinearLayout items = (LinearLayout) ((ViewGroup) form.getView()).getChildAt(0);
        assertEquals(4, items.getChildCount());
        // A StringItem becomes a single TextView with the label and the text on separate lines.
        assertEquals("label\ntext", ((TextView) items.getChildAt(0)).getText().toString());
        // An appended image is shown as the left compound drawable of a TextView.
        assertNotNull(((TextView) items.getChildAt(1)).getCompoundDrawables()[0]);

        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The custom item is drawn twice into separate bitmaps, so its draw must give the same red
        // on every view draw and not only the first; 10x10 matches its minimum size.
        items.getChildAt(2).draw(new Canvas(shown));
        assertEquals(0xffff0000, shown.getPixel(5, 5));
        Bitmap again = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        items.getChildAt(2).draw(new Canvas(again));
        assertEquals(0xffff0000, again.getPixel(5, 5));

        ((DatePicker) date.getLayout().getChildAt(1)).updateDate(2024, 0, 5);
        // The DatePicker month counts from 0 and the label shows it from 1, so 2024, 0, 5 appears
        // as "date 2024/1/5" after the label text.
        assertEquals("date 2024/1/5", ((TextView) date.getLayout().getChildAt(0)).getText().toString());
    }

    @Test
    public void formCommandButtonsGoOnlyWithTheirCommand() {
        Form form = new Form("form");
        form.append(new StringItem("label", "text"));
        Command ok = new Command("ok", 4, 1);
        Command back = new Command("back", 2, 2);
        form.addCommand(ok);
        form.addCommand(back);
        Display.instance.showDisplayable(form);
        idle();
        // Three children: the one item's view plus a button for each of the two commands.
        LinearLayout views = (LinearLayout) ((ViewGroup) form.getView()).getChildAt(0);
        assertEquals(3, views.getChildCount());
        form.removeCommand(back);
        idle();
        // Removing a command takes its button view out of the layout.
        assertNull(back.getView().getParent());
        form.append(new StringItem("more", "text"));
        // Item indexes skip the buttons: index 1 is the "more" item, so deleting it leaves the
        // first item with the ok button after it, and clear() then leaves only the button.
        form.delete(1);
        idle();
        assertEquals(2, views.getChildCount());
        assertSame(ok.getView(), views.getChildAt(1));
        form.clear();
        idle();
        assertEquals(1, views.getChildCount());
        assertSame(ok.getView(), views.getChildAt(0));
    }

    @Test
    public void dateFieldReturnsThePickedDateAndTime() {
        Form form = new Form("form");
        DateField field = new DateField("when ", DateField.DATE_TIME);
        form.append(field);
        Display.instance.showDisplayable(form);
        idle();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d HH:mm");
        // With DATE_TIME the field's layout holds the label, then the DatePicker, then the
        // TimePicker.
        TimePicker time = (TimePicker) field.getLayout().getChildAt(2);
        ((DatePicker) field.getLayout().getChildAt(1)).updateDate(2030, 5, 15);
        // No time has been picked yet, so the expected string uses whatever the TimePicker holds
        // now; month 5 reads as 6.
        assertEquals(String.format("2030/6/15 %02d:%02d", time.getHour(), time.getMinute()),
                format.format(field.getDate()));
        time.setHour(21);
        time.setMinute(5);
        assertEquals("2030/6/15 21:05", format.format(field.getDate()));
    }

    @Test
    public void alertGoesAfterItsTimeout() {
        Alert alert = new Alert("title", "message");
        Display.instance.showDisplayable(alert);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Moving the main looper's clock forward by the alert's default timeout is enough for the
        // dialog to close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alert.getDefaultTimeout()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertButtonSendsDismissCommand() {
        Alert alert = new Alert("title", "message");
        alert.addCommand(new Command("OK", 4, 1));
        alert.setCommandListener(listener);
        Display.instance.showDisplayable(alert);
        idle();
        // The positive button is clicked and the looper drained so the posted listener call runs;
        // the listener must get Alert.DISMISS_COMMAND, not the OK command that was added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertSame(Alert.DISMISS_COMMAND, heardCommand);
        assertSame(alert, heard);
    }

    @Test
    public void softKeysReachTheCommands() {
        GameCanvas canvas = SampleMidlet.last.canvas;
        Command back = new Command("back", 2, 2);
        Command ok = new Command("ok", 4, 1);
        canvas.addCommand(back);
        canvas.addCommand(ok);
        // Before a listener is set, a key press that maps to a command reaches nobody, so
        // heardCommand stays null.
        Display.instance.keyPressed(-6);
        assertNull(heardCommand);
        canvas.setCommandListener(listener);
        // The Android back key sent through the Activity triggers the command named back; key code
        // -6 given straight to Display triggers the one named ok.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        assertSame(back, heardCommand);
        assertSame(canvas, heard);
        Display.instance.keyPressed(-6);
        assertSame(ok, heardCommand);
    }
}
