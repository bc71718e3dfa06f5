/*
 * Fires projectiles only on demand. Its advance, step and applyMotion are empty, so children
 * appear only through spawn. spawn takes a pooled Body, aims it, sets its lifetime from burst and
 * range, and queues it in frame step 7. Actor.updateChildren then moves each child through steps
 * 2, 6 and 3. drawChild draws it as a sprite frame chosen by pickFrame, or as a line from the
 * launcher's body when it has no animation.
 */
import com.solravia.midp.lcdui.Graphics;
import java.util.Vector;

public final class Launcher extends Actor {
    private static final int FRAME_EXPLOSION = 7;
    public int range;
    public int burst;

    public Launcher() {
        initState();
    }

    /**
     * The frame is chosen by animation index, and unknown indices use the body's color plus 18. A
     * node with index 22 and size 9 also restarts game steps and starts a flash, and this happens
     * on every draw of that node, since drawChild calls this each time.
     */
    private static int pickFrame(Body p) {
        int framedata = FRAME_EXPLOSION;
        if (p.animation.index == 11) {
            framedata = 18;
        } else if (p.animation.index == 13) {
            framedata = 6;
        } else if (p.animation.index == 15 || p.animation.index == 14) {
            framedata = FRAME_EXPLOSION;
        } else if (p.animation.index == 22) {
            if (p.getSize() == 9) {
                Game.restartSteps(2);
                Game.startFlash(1);
            }
            framedata = 3;
        } else {
            framedata = p.color + 18;
        }
        return framedata;
    }

    private void initState() {
        this.children = new Vector();
        this.body = new Body();
        reset();
    }

    private void setDefaults() {
        this.range = 60;
        this.burst = 3;
    }

    // Maps an angle in degrees to one of eight direction indices; falls back to index.
    private static int quadrantIndex(int angle, int index) {
        if (angle > 30 && angle < 60) {
            return 4;
        }
        if (angle > 120 && angle < 150) {
            return 5;
        }
        if (angle > 210 && angle < 240) {
            return 6;
        }
        if (angle > 300 && angle < 330) {
            return 7;
        }
        // Diagonals are tested first on open ranges, so the bounds 30, 60, 120 and so on fall to
        // indices 0 to 3. For example, 45 gives 4, 90 gives 0, 180 gives 2, and 10 or 345 gives 3.
        // A negative angle, or one above 360, returns the fallback index.
        if (angle >= 60 && angle <= 120) {
            return 0;
        }
        if (angle >= 240 && angle <= 300) {
            return 1;
        }
        if (angle < 150 || angle > 210) {
            return (angle < 0 || angle > 30) ? (angle < 330 || angle > 360) ? index : 3 : 3;
        }
        return 2;
    }

    /**
     * The flag is cleared once seen. For index 22 the node is also marked not alive, which lets
     * allocNode recycle its pool slot.
     */
    private static void consumeFlag(Body p) {
        if (p.animDone) {
            p.animDone = false;
            if (p.animation.index == 22) {
                p.alive = false;
            }
        }
    }

    @Override
    public final void drawFrame(Graphics g, int x, int y) {
    }

    @Override
    public final void drawChild(Graphics g, Body p, int x, int y) {
        // Nodes still waiting in frame step 7 are not drawn.
        if (p.getFrameStep() == 7) {
            return;
        }
        if (p.animation != null) {
            p.setAnimation(pickFrame(p), false);
            p.draw(g, x, y, false, false);
            consumeFlag(p);
        } else if (p.getFrameStep() == 6) {
            // A fading node's color is scaled by its timer times 100.
            g.setColor(GfxUtil.scaleColor(p.color, p.getTimer() * 100));
            g.drawLine(this.body.getX(), this.body.getY(), p.getX(), p.getY());
        } else {
            g.setColor(p.color);
            g.drawLine(this.body.getX(), this.body.getY(), p.getX(), p.getY());
        }
    }

    @Override
    public final void step() {
    }

    @Override
    public final int getSize() {
        return this.range;
    }

    @Override
    public final void reset() {
        // The main body gets lifetime 20/30, with tickBase 3, divisor 1 and zero repeats, so no
        // batch would spawn even through Actor.advance.
        this.children.removeAllElements();
        this.speed = 0;
        this.heading = -120;
        setParams(20, 30, 3, 1, 0, 0);
        setOffset(32, 16, 90);
        setDefaults();
        this.animation = this.body.animation;
        this.kind = 1;
        this.body.alive = true;
    }

    @Override
    public final void advance() {
    }

    @Override
    public final void applyMotion() {
    }

    public final void spawn(Combatant spawner, int posX, int posY, int angle, int speedStep, int index, TileLayer anim) {
        Body node = allocNode();
        // Moving the shared index past the slot just taken makes the next allocation start after
        // it.
        advancePool();
        // The speed step is shifted left by 4, so speedStep 5 from Enemy gives a force of 80.
        int push = speedStep << 4;
        node.layer = spawner;
        int quadrant = quadrantIndex(angle, index);
        if (anim == null) {
            node.animation = this.animation;
        } else {
            node.animation = anim;
        }
        node.setSize(quadrant, 1);
        // A node with no animation is drawn as a line and has no frame to pick.
        int framedata = node.animation == null ? 0 : pickFrame(node);
        node.setAnimation(framedata, true);
        // The launcher's own animation decides whether the node is pushed. Without one, the node
        // starts with zero force.
        if (this.animation == null) {
            node.setPosition(posX, posY);
            node.setForce(0, angle);
            node.setSpeed(0, angle);
        } else {
            node.setPosition(posX, posY);
            node.setForce(push, angle);
            node.setSpeed(0, angle);
        }
        node.setFriction(0);
        // range is also getSize, the threshold below which a waiting step-7 child's timer moves it
        // to step 2.
        node.setLifetime(this.burst, this.range);
        node.setFrameStep(7);
        this.children.addElement(node);
    }
}
