/*
 * Base class for particle emitters. Each emitter owns a main Body and a Vector of child Bodies,
 * and the children come from a static pool of 200 slots shared by every subclass. Each draw call
 * runs renderUnit. That first runs advance, which calls the subclass step repeatCount times on
 * every divisor-th frame and then ticks the main body. It then runs render, which calls drawFrame
 * and then updateChildren to draw each child and move it through its frame-step states. Subclasses
 * supply step, applyMotion, drawChild, drawFrame, getSize and reset, and the main body must exist
 * before setParams, placeAt or setShape is called.
 */
import java.util.Vector;
import com.solravia.midp.lcdui.Graphics;

public abstract class Actor extends GameObject {
    /**
     * Created lazily by allocNode with 200 entries, the same bound at which advancePool wraps
     * poolIndex back to 0.
     */
    public static Body[] pool;
    public static int poolIndex = 0;
    public static int poolStart = 0;
    public int mode;
    public boolean visible;
    public Body body;
    public TileLayer animation;
    public Vector children;
    public boolean dirty;
    public int offsetX;
    public int offsetY;
    public int frameCounter;
    public int heading;
    public int repeatCount;
    public int speed;
    public int startAngle;
    public int tickDivisor;
    public int tickBase = 10;

    /**
     * Each child moves by its frame step: 7 waits until its timer drops below getSize, then
     * becomes 2; 2 moves until its timer is below its lifetime, then becomes 6; 6 moves until its
     * timer goes negative, then becomes 3; 3 resets the child and drops it. States 2 and 6 also
     * call applyMotion once per moving child.
     */
    private void updateChildren(Graphics g, int x, int y) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                Body child = (Body) this.children.elementAt(i);
                if (child != null && !child.isDead()) {
                    drawChild(g, child, x, y);
                    switch (child.getFrameStep()) {
                        case 2:
                            child.update();
                            applyMotion();
                            child.tick();
                            if (child.getTimer() < child.getLifetime()) {
                                child.setFrameStep(6);
                                break;
                            }
                            break;
                        case 3:
                            child.update();
                            child.setFrameStep(0);
                            child.reset();
                            this.children.removeElementAt(i);
                            // Stepping i back after a removal keeps the loop from skipping the
                            // element that shifted into slot i.
                            i--;
                            break;
                        case 6:
                            child.update();
                            applyMotion();
                            child.tick();
                            if (child.getTimer() < 0) {
                                child.setFrameStep(3);
                                break;
                            }
                            break;
                        case 7:
                            child.tick();
                            if (child.getTimer() < getSize()) {
                                child.setFrameStep(2);
                                break;
                            }
                            break;
                        default:
                            child.update();
                            break;
                    }
                } else {
                    // Null or dead children are removed the same way, with the same index
                    // step-back.
                    this.children.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    public void advance() {
        // Integer division: tickBase 10 with tickDivisor 3 gives 3, so batches spawn on frames 0,
        // 3, 6 and so on. A divisor larger than tickBase gives 0, which is clamped to 1 so a batch
        // spawns every frame. tickDivisor must be non-zero.
        int divisor = this.tickBase / this.tickDivisor;
        if (divisor <= 0) {
            divisor = 1;
        }
        // Spawn a batch of children only on every divisor-th frame.
        if (this.frameCounter % divisor == 0 && !this.body.isFading()) {
            for (int i = 0; i < this.repeatCount; i++) {
                step();
            }
        }
        // The main body ticks on every frame, whether or not a batch was spawned.
        this.body.tick();
        this.frameCounter++;
    }

    public static void advancePool() {
        poolIndex++;
        // Wrapping at 200 keeps poolIndex a valid index into the pool array.
        if (poolIndex >= 200) {
            poolIndex = 0;
        }
    }

    public abstract void applyMotion();

    @Override
    public final int getSpeedX() {
        return this.body.getY();
    }

    public abstract int getSize();

    @Override
    public final boolean isVisible() {
        // Visible only while a main body exists and is not dead.
        return this.body != null && !this.body.isDead();
    }

    @Override
    public final boolean isFading() {
        return false;
    }

    public abstract void drawChild(Graphics graphics, Body child, int x, int y);

    public abstract void drawFrame(Graphics graphics, int x, int y);

    public final void render(Graphics g, int x, int y) {
        // A dead emitter returns before drawing, so its children are neither drawn nor advanced,
        // and they stay in the list.
        if (this.body == null || this.body.isDead()) {
            return;
        }
        drawFrame(g, x, y);
        updateChildren(g, x, y);
    }

    // Returns a free pooled body; when every slot is in use the current one is reused.
    public final Body allocNode() {
        if (pool == null) {
            pool = new Body[200];
        }
        // The scan starts at the shared poolIndex and walks forward with wraparound. poolStart
        // records where it began, so one full lap over live slots ends the loop.
        poolStart = poolIndex;
        while (true) {
            // An empty slot gets a new Body. A slot whose alive flag is false is recycled in
            // place, and only its alive flag is set here.
            if (pool[poolIndex] == null) {
                pool[poolIndex] = new Body();
                pool[poolIndex].alive = true;
                break;
            } else if (!pool[poolIndex].alive) {
                pool[poolIndex].alive = true;
                break;
            } else {
                advancePool();
                if (poolIndex == poolStart) {
                    break;
                }
            }
        }
        return pool[poolIndex];
    }

    /**
     * duration and limit go to the main body's setLifetime. framecount seeds the frame counter
     * that advance tests against the divisor, and repeat is the number of step calls made on each
     * spawning frame.
     */
    public final void setParams(int duration, int limit, int base, int divisor, int framecount, int repeat) {
        this.body.setLifetime(duration, limit);
        this.tickBase = base;
        this.tickDivisor = divisor;
        this.frameCounter = framecount;
        this.repeatCount = repeat;
    }

    public final void placeAt(int x, int y, int angle) {
        this.body.setPosition(x, y);
        this.startAngle = angle;
    }

    public final void setOffset(int x, int y, int dir) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void setShape(TileLayer anim, int mode2, boolean visible2, boolean dirty2) {
        this.body.animation = anim;
        this.mode = mode2;
        this.visible = visible2;
        this.dirty = dirty2;
    }

    /**
     * Only the main body's alive flag is cleared; children already in the list are left as they
     * are.
     */
    public final void deactivate() {
        this.body.alive = false;
    }

    @Override
    public final void onRemoved() {
    }

    @Override
    public final void step(int x, int y) {
    }

    public abstract void step();

    public abstract void reset();

    /**
     * advance runs before render, so children spawned by step in this call are drawn and updated
     * in the same call.
     */
    @Override
    public final void renderUnit(Graphics g, int x, int y) {
        advance();
        render(g, x, y);
    }

    @Override
    public final void draw(Graphics g, int x, int y) {
        renderUnit(g, x, y);
    }
}
