/*
 * Holds key and value arrays, a name, a text and a growable table of rows of three ints. clear
 * drops every array and resets cursor, progress, phase and pointCount, while addPoint appends rows
 * one at a time.
 */
import java.lang.reflect.Array;

public final class Trail {
    public int kind;
    public int level;
    public int progress;
    public int pointCount;
    public int[] extraKeys;
    public int[] extraValues;
    public int[] keys;
    public int[] values;
    public int[][] points;
    public int cursor;
    public int phase;
    public String name;
    public String text;
    public int index;
    public boolean locked;

    public Trail() {
        this.index = -1;
        this.locked = false;
    }

    public final void clear() {
        this.keys = null;
        this.values = null;
        this.extraKeys = null;
        this.extraValues = null;
        this.name = null;
        this.text = null;
        this.cursor = 0;
        this.progress = 0;
        this.phase = 0;
        this.pointCount = 0;
        this.points = (int[][]) null;
    }

    // Appends one row of three values, growing the table by one row.
    public final void addPoint(int x, int y, int value) {
        // The table always ends with exactly pointCount rows. The copy moves the existing row
        // arrays into the larger table, so earlier rows are kept rather than duplicated.
        if (this.points == null) {
            int[] dims = {1, 3};
            this.points = (int[][]) Array.newInstance(int.class, dims);
        } else {
            int[] dims = {this.pointCount + 1, 3};
            int[][] grown = (int[][]) Array.newInstance(int.class, dims);
            System.arraycopy(this.points, 0, grown, 0, this.pointCount);
            int[] spareDims = {this.pointCount + 1, 3};
            this.points = (int[][]) Array.newInstance(int.class, spareDims);
            this.points = grown;
        }
        // Before the increment, pointCount indexes the newly added last row.
        this.points[this.pointCount][0] = x;
        this.points[this.pointCount][1] = y;
        this.points[this.pointCount][2] = value;
        this.pointCount++;
    }
}
