/*
 * Keeps one shared pool of drawable objects, made of the unit array followed by ten actors, and
 * renders it each frame. renderAll rebuilds the pool, steps every object and draws kind 2 objects
 * at once. It insertion-sorts the other visible objects into sortedObjects, then refreshes the
 * view, draws the sorted list and updates the actors. Objects that are not visible after their
 * step get onRemoved, and kind 5 entries are skipped.
 */
import com.solravia.midp.lcdui.Graphics;

public abstract class GameObject {
    public short kind;
    public static GameObject[] sortedObjects;
    public static GameObject[] objects;
    public static int visibleCount;
    public long sortKey;
    public static int objectCount;

    public abstract int getSpeedX();

    public abstract boolean isVisible();

    public abstract boolean isFading();

    public abstract void step(int offsetX, int offsetY);

    public abstract void renderUnit(Graphics graphics, int offsetX, int offsetY);

    public abstract void draw(Graphics graphics, int offsetX, int offsetY);

    public abstract void onRemoved();

    public GameObject() {
        this.kind = (short) 0;
    }

    // Returns true when g belongs after the entry at index i in draw order.
    private static boolean shouldInsertBefore(int i, GameObject g) {
        // Kind 3 entries stay at the front, ordered by ascending sortKey. Kind 1 goes to the back,
        // with a newer kind 1 placed before older ones. All other objects sort by ascending
        // getSpeedX: a fading object goes before equal speeds, a non-fading one after them.
        boolean result = true;
        if (g.kind == (short) 3) {
            if (sortedObjects[i].kind != (short) 3 || sortedObjects[i].sortKey >= g.sortKey) {
                result = false;
            }
        } else if (sortedObjects[i].kind == (short) 3) {
            result = true;
        } else if (sortedObjects[i].kind == (short) 1) {
            result = false;
        } else if (g.kind == (short) 1) {
            result = true;
        } else if (g.isFading()) {
            if (sortedObjects[i].getSpeedX() >= g.getSpeedX()) {
                result = false;
            }
        } else if (sortedObjects[i].getSpeedX() > g.getSpeedX()) {
            result = false;
        }
        return result;
    }

    public static void initPool(int ncells) {
        // The arrays are reallocated only when too small, so a smaller request reuses them and
        // objectCount bounds the range that is scanned.
        if (objects == null || objects.length < ncells) {
            objects = null;
            objects = new GameObject[ncells];
            sortedObjects = new GameObject[ncells];
        }
        objectCount = ncells;
        int count = GameSession.unitCapacity;
        System.arraycopy(Unit.units, 0, objects, 0, count);
        System.arraycopy(ActorQueue.actors, 0, objects, count, 10);
    }

    public static int poolSize() {
        return GameSession.unitCapacity + 10;
    }

    public static void renderAll(Graphics g, int oX, int oY) {
        int slot;
        resetPool();
        visibleCount = 0;
        for (int index = 0; index < objectCount; index++) {
            GameObject obj = objects[index];
            if (obj != null && obj.kind != 5) {
                obj.step(oX, oY);
                if (obj.isVisible()) {
                    if (obj.kind == (short) 2) {
                        obj.renderUnit(g, oX, oY);
                    } else {
                        slot = 0;
                        while (slot < visibleCount && shouldInsertBefore(slot, obj)) {
                            slot++;
                        }
                        // Shifts the entries from slot onward one place right. With visibleCount 3
                        // and slot 1, entries 1 and 2 move to 2 and 3. visibleCount cannot exceed
                        // objectCount, so the shift stays inside the array.
                        System.arraycopy(sortedObjects, slot, sortedObjects, slot + 1, visibleCount - slot);
                        sortedObjects[slot] = obj;
                        visibleCount++;
                    }
                } else {
                    obj.onRemoved();
                }
            }
        }
        Game.refreshView();
        for (int index = 0; index < visibleCount; index++) {
            sortedObjects[index].draw(g, oX, oY);
        }
        Unit.updateActors();
    }

    public static void resetPool() {
        initPool(poolSize());
    }

    public static void clearAll() {
        Unit.clearAll();
        // Dropping both arrays makes the next initPool allocate them afresh.
        objects = null;
        sortedObjects = null;
    }
}
