/*
 * Emits short-lived particle bodies from a central body: each step takes a pooled node, gives it a
 * random heading and a speed spread around offsetX, and adds it to children. reset puts the
 * central body back at the start angle with fixed parameters, and drawFrame draws and updates it
 * only while its timer is below its lifetime. applyMotion steers that body along heading whenever
 * speed is nonzero.
 */
import java.util.Vector;

import com.solravia.midp.lcdui.Graphics;

public final class Turret extends Actor
{
    public int range;
    public int offsetX2;
    
    public Turret()
    {
        init();
    }
    
    private void init()
    {
        // children and body must exist before reset runs, because reset clears one and configures
        // the other.
        this.children = new Vector<>();
        this.body = new Body();
        reset();
    }
    
    private void applyDefaults()
    {
        this.range = 7;
        this.offsetX2 = 3;
    }
    
    @Override
    public final void reset()
    {
        this.children.removeAllElements();
        // startAngle is read once here and used for both the force and the speed direction.
        int angle = this.startAngle;
        this.speed = 0;
        // speed is set to 0 here, so applyMotion does nothing until speed is changed.
        this.heading = -120;
        setParams(15, 25, 3, 1, 0, 0);
        setOffset(32, 16, 90);
        applyDefaults();
        this.animation = this.body.animation;
        this.kind = 1;
        this.body.alive = true;
        this.body.setForce(240, angle);
        this.body.setSpeed(16, angle);
        this.body.setFriction(0);
        this.body.setSize(255 << 8, 4);
        this.body.setAnimation(this.mode, true);
    }
    
    @Override
    public final void drawFrame(Graphics g, int tileX, int tileY)
    {
        if (this.body.getTimer() < this.body.getLifetime())
        {
            TileLayer.resetClip(g);
            this.body.setAnimation(this.mode, false);
            this.body.draw(g, tileX, tileY, this.visible, this.dirty);
            this.body.update();
        }
    }
    
    @Override
    public final void drawChild(Graphics g, Body particle, int tileX, int tileY)
    {
        if (particle.animation != null)
        {
            // Particles without an animation are left untouched.
            particle.setAnimation(16, false);
        }
    }
    
    @Override
    public final void step()
    {
        Body particle = allocNode();
        advancePool();
        int angle = Game.randomInt(0, 360);
        // Spread is symmetric around offsetX: with offsetX 10 and offsetY 3 the force lands near 7
        // to 13.
        int speed = this.offsetX + Game.randomInt(-this.offsetY, this.offsetY);
        int px = this.body.getX();
        int py = this.body.getY();
        particle.animation = this.animation;
        particle.setSize(255 << 16, 1);
        particle.setAnimation(this.mode, true);
        // Without an animation the particle gets zero force and stays at the spawn point.
        if (this.animation == null)
        {
            particle.setPosition(px, py);
            particle.setForce(0, angle);
            particle.setSpeed(0, angle);
        }
        else
        {
            particle.setPosition(px, py);
            particle.setForce(speed, angle);
            particle.setSpeed(0, angle);
        }
        particle.setFriction(0);
        // range is the second lifetime argument, and getSize reports it too.
        particle.setLifetime(this.offsetX2, this.range);
        particle.setFrameStep(2);
        this.children.addElement(particle);
    }
    
    @Override
    public final int getSize()
    {
        return this.range;
    }
    
    @Override
    public final void advance()
    {
        if (this.body != null && !this.body.isDead())
        {
            super.advance();
        }
    }
    
    @Override
    public final void applyMotion()
    {
        if (this.speed != 0)
        {
            // Each axis is accelerated only while its current or target velocity is nonzero; the
            // products with the scaled sine and cosine are divided by 100.
            if (this.body.getVx() != 0 || this.body.getTargetVx() != 0)
            {
                this.body.accelerateX(this.speed * GfxUtil.sinTimes100(this.heading) / 100);
            }
            if (this.body.getVy() != 0 || this.body.getTargetVy() != 0)
            {
                this.body.accelerateY(-this.speed * GfxUtil.cosTimes100(this.heading) / 100);
            }
            // The position moves by velocity >> 4, so a vx of 40 shifts by 2; the shift rounds
            // toward negative infinity, so small negative velocities still move by -1.
            this.body.nudge(this.body.getVx() >> 4, this.body.getVy() >> 4);
        }
    }
}
