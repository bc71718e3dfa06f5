/*
 * A particle emitter whose main body moves along startAngle while it sheds batches of children at
 * random angles. reset configures the body from startAngle and mode, and Actor.advance calls step
 * repeatCount times on each spawning frame. Each child enters frame step 2 with a lifetime from
 * startX and range, then passes through steps 6 and 3 in updateChildren. Style 1 only tracks a
 * glow value and sets colors without drawing, while other styles draw each animated child with the
 * mode frame.
 */
import com.solravia.midp.lcdui.Graphics;
import java.util.Vector;

public final class Spinner extends Actor {
    public int glow;
    public int range;
    public int startX;
    public int style;

    public Spinner() {
        initState();
    }

    private void initState() {
        this.children = new Vector();
        this.body = new Body();
        reset();
    }

    private void setDefaults() {
        this.range = 10;
        this.startX = 0;
    }

    @Override
    public final void drawFrame(Graphics g, int x, int y) {
        TileLayer.resetClip(g);
        this.body.update();
        TileLayer.resetClip(g);
        if (this.style == 1) {
            // Glow climbs by one to a cap of 15 while the body's timer exceeds its lifetime;
            // otherwise it falls to a floor of -1.
            if (this.body.getTimer() > this.body.getLifetime()) {
                this.glow++;
                if (this.glow > 15) {
                    this.glow = 15;
                    return;
                }
                return;
            }
            this.glow--;
            if (this.glow < 0) {
                this.glow = -1;
            }
        }
    }

    @Override
    public final void drawChild(Graphics g, Body p, int x, int y) {
        if (this.style == 1) {
            TileLayer.resetClip(g);
            if (p.getFrameStep() == 6) {
                g.setColor(GfxUtil.scaleColor(p.color, p.getTimer() * 100));
                return;
            }
            g.setColor(p.color);
        } else if (p.animation != null) {
            TileLayer.resetClip(g);
            p.setAnimation(this.mode, false);
            p.draw(g, x, y, false, false);
        }
    }

    @Override
    public final void step() {
        Body node = allocNode();
        advancePool();
        int angle = Game.randomInt(0, 360);
        Game.randomInt(-this.offsetY, this.offsetY);
        int originX = this.body.getX();
        int originY = this.body.getY();
        // After the first spawn, tickBase is 5, replacing the random 8 to 12 from reset, so with
        // divisor 1 later batches come every fifth frame.
        this.tickBase = 5;
        node.animation = this.animation;
        node.setSize(16711680, 1);
        node.setAnimation(this.mode, true);
        if (this.style == 1) {
            node.setPosition(originX, this.body.getY());
            node.setForce(0, angle);
            node.setSpeed(0, angle);
        } else {
            if (this.animation == null) {
            }
            node.setPosition(originX, originY);
            node.setForce(0, angle);
            node.setSpeed(0, angle);
        }
        node.setFriction(0);
        node.setLifetime(this.startX, this.range);
        node.setFrameStep(2);
        this.children.addElement(node);
    }

    @Override
    public final int getSize() {
        return this.range;
    }

    @Override
    public final void reset() {
        this.children.removeAllElements();
        // The direction is read from startAngle at reset time, so a later placeAt changes it only
        // after another reset.
        int dir = this.startAngle;
        this.speed = 0;
        this.heading = -120;
        // Picks tickBase 8 to 12, divisor 1 and two step calls per spawning frame.
        setParams(0, 45, Game.randomInt(8, 12), 1, 0, 2);
        setOffset(0, 0, 90);
        setDefaults();
        this.animation = this.body.animation;
        this.body.alive = true;
        this.body.setForce(96, dir);
        this.body.setSpeed(4, dir);
        this.body.setFriction(0);
        this.body.setSize(65280, 4);
        this.body.setAnimation(this.mode, true);
    }

    @Override
    public final void advance() {
        // A dead body skips Actor.advance, so no new children spawn and frameCounter stops.
        if (this.body == null || this.body.isDead()) {
            return;
        }
        super.advance();
    }

    @Override
    public final void applyMotion() {
        // Acts only with a non-zero speed, and reset sets it to 0. The velocity is pushed toward
        // heading on each axis already in motion, then the body moves by the velocity shifted
        // right by 4.
        if (this.speed != 0) {
            if (this.body.getVx() != 0 || this.body.getTargetVx() != 0) {
                this.body.accelerateX((this.speed * GfxUtil.sinTimes100(this.heading)) / 100);
            }
            if (this.body.getVy() != 0 || this.body.getTargetVy() != 0) {
                this.body.accelerateY((-this.speed * GfxUtil.cosTimes100(this.heading)) / 100);
            }
            this.body.nudge(this.body.getVx() >> 4, this.body.getVy() >> 4);
        }
    }
}
