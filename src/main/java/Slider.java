/*
 * Draws a vertical scroll bar for a list. configure sets the bar size and precomputes a
 * fixed-point step per option, and draw turns the current selection into a cursor y position, then
 * paints the frame, the fill and the cursor sprite.
 */
import com.solravia.midp.lcdui.Graphics;

public final class Slider {
    public int optionCount;
    private int cursorX;
    private int trackLength;
    private int barHeight;
    public int stepSize;
    private int cursorY;
    private int barWidth;
    private int selection = 0;

    private static void drawCursor(Graphics g, int x, int y) {
        Game.frameActor.setAction(6, false);
        Game.frameActor.draw(g, x, y, false, false, Game.frameActor.getFrameValue(0), 0);
    }

    private void updateSelection(int sliderY, int selection) {
        if (selection < 0) {
            this.selection = 0;
        } else {
            this.selection = selection;
        }
        // The last entry snaps to the end of the track.
        if (selection != this.optionCount - 1 || selection == 0) {
            // stepSize holds trackLength per option in 8-bit fixed point. With barHeight 54 and 11
            // options, trackLength is 40 and stepSize is 10240/10 = 1024, so selection 3 sits
            // 3072>>8 = 12 below sliderY + 7.
            this.cursorY = (this.selection * this.stepSize >> 8) + ((sliderY + 8) - 1);
        } else {
            this.cursorY = sliderY + 8 + this.trackLength;
        }
    }

    public final void draw(Graphics g, int sliderX, int sliderY, int selection) {
        updateSelection(sliderY, selection);
        // The cursor is centred horizontally on the bar.
        this.cursorX = ((this.barWidth + 1) / 2) + sliderX;
        TileLayer.resetClip(g);
        g.setColor(14941943);
        g.drawRect(sliderX, sliderY, this.barWidth + 1, this.barHeight + 1);
        g.setColor(13612);
        g.fillRect(sliderX + 1, sliderY + 1, this.barWidth, this.barHeight);
        drawCursor(g, this.cursorX, this.cursorY);
    }

    public final void configure(int barWidth, int barHeight, int optionsVisible, int optionCount) {
        this.selection = 0;
        this.barWidth = barWidth;
        this.barHeight = barHeight;
        this.optionCount = optionCount;
        if (optionCount <= optionsVisible) {
            this.trackLength = 0;
            return;
        }
        this.trackLength = barHeight - 14;
        this.stepSize = (this.trackLength << 8) / (optionCount - 1);
    }
}
