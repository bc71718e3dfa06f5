/*
 * Simulates and draws one short-lived moving body, either a filled square or an animated sprite,
 * and keeps all of its numbers in one short array. Callers set its position, velocity,
 * acceleration, friction, lifetime and timer through the setters. Each frame they call tick to
 * count the timer down, update to move the body and step its animation, and draw to paint it
 * relative to a scroll offset. isDead and isFading compare the timer with zero and with the
 * lifetime threshold.
 */
import com.solravia.midp.lcdui.Graphics;

public final class Body {
    public Combatant layer;
    public boolean alive = false;
    public static byte stateSize = 14;
    // [0] timer, [1..2] position, [3..4] velocity (4-bit fraction), [5..6] acceleration,
    // [7] frame step, [8] lifetime, [9] animation group, [10] tile value,
    // [11] frame index (or square size without animation), [12] frame tick, [13] friction
    private short[] state = new short[stateSize];
    public int color;
    public TileLayer animation = null;
    public boolean animDone = false;

    /**
     * Counts ticks in [12] until the current frame's stride is reached, then moves to the next
     * frame of group [9]. Passing the group's last frame wraps back to 0 and sets animDone, which
     * stays true until setAnimation clears it. Without an animation nothing changes.
     */
    private void advanceAnimation() {
        if (animation != null) {
            this.state[12] = (short) (this.state[12] + 1);
            if (this.state[12] >= animation.getTileStride(this.state[9], this.state[11])) {
                this.state[11] = (short) (this.state[11] + 1);
                if (this.state[11] >= animation.getTileCount(this.state[9])) {
                    this.state[11] = 0;
                    this.animDone = true;
                }
                this.state[10] = (short) animation.getTileValue(this.state[9], this.state[11]);
                this.state[12] = 0;
            }
        }
    }

    public final void nudge(int nudgeX, int nudgeY) {
        short[] sArr = this.state;
        sArr[1] = (short) (sArr[1] + nudgeX);
        sArr = this.state;
        sArr[2] = (short) (sArr[2] + nudgeY);
    }

    /**
     * Sets the velocity [3..4] from a magnitude and an angle, with y negated. The values are in
     * sixteenths of a pixel, so a force of 32 at an angle whose sinTimes100 is 50 gives vx 16,
     * which is one pixel per update.
     */
    public final void setForce(int force, int angle) {
        this.state[3] = (short) ((GfxUtil.sinTimes100(angle) * force) / 100);
        this.state[4] = (short) (((-force) * GfxUtil.cosTimes100(angle)) / 100);
    }

    /**
     * Uses the same formula as setForce but writes the acceleration [5..6], which update adds to
     * the velocity every frame.
     */
    public final void setSpeed(int speed, int angle) {
        this.state[5] = (short) ((GfxUtil.sinTimes100(angle) * speed) / 100);
        this.state[6] = (short) (((-speed) * GfxUtil.cosTimes100(angle)) / 100);
    }

    public final void setLifetime(int lifetime, int timer) {
        this.state[8] = (short) lifetime;
        this.state[0] = (short) timer;
    }

    /**
     * Without an animation, size is the side of the drawn square. Slot 11 also holds the frame
     * index, so calling this on an animated body changes its frame.
     */
    public final void setSize(int color, int size) {
        this.color = color;
        this.state[11] = (short) size;
    }

    public final void reset() {
        this.state[0] = 0;
        this.alive = false;
    }

    public final void setFriction(int friction) {
        this.state[13] = (short) friction;
    }

    public final void setAnimation(int group, boolean restart) {
        // Switches only when the group differs or restart is set, so repeated calls with the same
        // group leave a running animation alone. A switch loads frame 0's tile value.
        if (this.animation != null && (restart || this.state[9] != group)) {
            this.state[9] = (short) group;
            this.state[11] = 0;
            this.state[10] = (short) this.animation.getTileValue(this.state[9], 0);
            this.state[12] = 0;
            this.animDone = false;
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY, boolean flipH, boolean flipV) {
        if (this.animation == null) {
            g.setColor(this.color);
            g.fillRect((((this.state[1] - offsetX) + 0) + 0) - 0, (((this.state[2] - offsetY) + 0) + 0) - 0, this.state[11], this.state[11]);
            return;
        }
        this.animation.drawFrame(g, ((this.state[1] - offsetX) + 0) + 0, ((this.state[2] - offsetY) + 0) + 0, flipH, flipV, this.state[10], 0, true);
    }

    public final int getTargetVy() {
        return this.state[6];
    }

    public final void setFrameStep(int step) {
        this.state[7] = (short) step;
    }

    public final void tick() {
        short[] sArr = this.state;
        sArr[0] = (short) (sArr[0] - 1);
    }

    public final int getX() {
        return this.state[1];
    }

    public final int getTargetVx() {
        return this.state[5];
    }

    public final boolean isDead() {
        // A body counts as dead once its timer reaches zero, or whenever alive is false.
        return this.state[0] <= 0 || !this.alive;
    }

    public final boolean isFading() {
        // True once tick has brought the timer below the threshold stored in [8].
        return this.state[0] < this.state[8];
    }

    public final void setPosition(int x, int y) {
        this.state[1] = (short) x;
        this.state[2] = (short) y;
    }

    public final int getY() {
        return this.state[2];
    }

    public final int getLifetime() {
        return this.state[8];
    }

    public final int getTimer() {
        return this.state[0];
    }

    public final int getVx() {
        return this.state[3];
    }

    public final int getVy() {
        return this.state[4];
    }

    public final int getFrameStep() {
        return this.state[7];
    }

    public final int getAnimFrame() {
        return this.state[10];
    }

    public final int getSize() {
        return this.state[11];
    }

    /**
     * On each axis, acceleration minus friction is added to the velocity, but only while the
     * velocity or the acceleration is nonzero, so a body at rest stays at rest. Position then
     * grows by velocity >> 4. With vx 20, no acceleration and friction 2, vx becomes 18 and x
     * moves 1 pixel. The short casts wrap values past 32767.
     */
    public final void update() {
        if (this.state[3] != 0 || this.state[5] != 0) {
            short[] sArr = this.state;
            sArr[3] = (short) (sArr[3] + (this.state[5] - this.state[13]));
        }
        if (this.state[4] != 0 || this.state[6] != 0) {
            short[] sArr = this.state;
            sArr[4] = (short) (sArr[4] + (this.state[6] - this.state[13]));
        }
        short[] sArr2 = this.state;
        sArr2[1] = (short) (sArr2[1] + (this.state[3] >> 4));
        sArr2 = this.state;
        sArr2[2] = (short) (sArr2[2] + (this.state[4] >> 4));
        advanceAnimation();
    }

    /**
     * Adds straight to the velocity in sixteenths of a pixel, with no friction applied.
     */
    public final void accelerateX(int ax) {
        short[] sArr = this.state;
        sArr[3] = (short) (sArr[3] + ax);
    }

    public final void accelerateY(int ay) {
        short[] sArr = this.state;
        sArr[4] = (short) (sArr[4] + ay);
    }
}
