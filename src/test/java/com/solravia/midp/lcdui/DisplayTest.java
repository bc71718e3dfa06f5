/*
 * Checks how Display schedules paints, holds back input after a screen change and runs serial
 * calls, using a canvas that logs each paint, key press, key release and pointer press into one
 * list. Before each test the sample MIDlet is started, this canvas replaces its screen and the
 * main looper is drained, so every test begins after the canvas's first paints have finished.
 */
package com.solravia.midp.lcdui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solravia.midp.SampleMidlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private final List<String> events = new ArrayList<String>();

    /** Its first paint asks for three more paints. */
    private final GameCanvas canvas = new GameCanvas() {
        @Override
        protected void paint(Graphics g) {
            events.add("paint");
            // Only the very first paint asks for repaints, which keeps the count finite: three
            // asks made while painting give two more paints, the three paints checked below.
            if (events.size() == 1) {
                repaint();
                repaint();
                repaint();
            }
        }

        @Override
        protected void keyPressed(int keyCode) {
            events.add("press " + keyCode);
        }

        @Override
        protected void keyReleased(int keyCode) {
            events.add("release " + keyCode);
        }

        @Override
        protected void pointerPressed(int x, int y) {
            events.add("pointer");
        }
    };

    @Before
    public void showCanvas() throws Exception {
        SampleMidlet.start();
        Display.instance.showDisplayable(canvas);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repaintsAskedDuringAPaintAreQueuedUpToTwo() {
        assertEquals(Arrays.asList("paint", "paint", "paint"), events);
    }

    @Test
    public void inputAfterAScreenChangeWaitsForAKeyPress() {
        events.clear();
        // The release and the pointer press arrive before any key press following the screen
        // change; the expected list shows both are dropped and only the press and its release get
        // through.
        Display.instance.keyReleased(-5);
        Display.instance.pointerPressed(1, 1);
        Display.instance.keyPressed(-5);
        Display.instance.keyReleased(-5);
        assertEquals(Arrays.asList("press -5", "release -5"), events);
    }

    @Test
    public void everySerialCallRunsInOrder() {
        // The first two calls are queued together and the third only after a drain; the expected
        // list shows all three run after the setup paints, in the order they were queued.
        Display.instance.callSerially(() -> events.add("first"));
        Display.instance.callSerially(() -> events.add("second"));
        idle();
        Display.instance.callSerially(() -> events.add("third"));
        idle();
        assertEquals(Arrays.asList("paint", "paint", "paint", "first", "second", "third"), events);
    }
}
