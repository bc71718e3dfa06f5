/*
 * Manages level objects read from the /sc.hy resource and handles their animation, visibility and
 * drawing. loadLevel seeks the level and reads its flag byte and time. readUnits then builds the
 * static units array, sets GameSession's index bounds and collects interactive units into
 * selectableIndices. It checks Game.player's bag, so the player must exist first. bindAnimations
 * must run next, because setAction, advanceFrame and all drawing go through animation. Each frame,
 * updateActors steps animations, step checks visibility against a 320 by 240 view, and draw
 * renders the unit with the player, monster, overlay and attack effect tied to it.
 */
import com.solravia.midp.lcdui.Graphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class Unit extends GameObject
{
    /**
     * Position in units, set by readUnits.
     */
    public short index;
    public static short unitTotal;
    public static Unit[] unitsByIndex;
    public static Unit[] units;
    public static Unit[] extraUnits;
    public byte direction;
    public short actionId;
    public byte frameAlpha;
    public boolean blocking;
    public short[] stats;
    public byte[][] frameData;
    public int x;
    public int y;
    /**
     * Hitbox edges as offsets from x and y; step tests them against the view.
     */
    public short hitLeft;
    public short hitTop;
    public short hitRight;
    public short hitBottom;
    public static short leaderLevel;
    public short typeId;
    public static int drawMode;
    public boolean hidden;
    public short frameIndex;
    public short frameImage;
    public short frameTick;
    public boolean looping;
    public boolean finished;
    public static byte levelFlags;
    public long lastTick;
    /**
     * -1 means no timer, and -2 hides the unit when its animation next ends. A positive value is a
     * lifetime in Game.frameTime units, counted from lastTick and checked in advanceFrame.
     */
    public long timer;
    public boolean actionStarted;
    /** Set on a dead monster's cell while its loot lies there: the hidden cell stays drawn (Monster.render). */
    public boolean alwaysShown;
    public short spriteId;
    public boolean facingLeft;
    public boolean facingUp;
    public boolean solid;
    public boolean pushable;
    public boolean fixed;
    public boolean interactive;
    public byte group;
    public TileLayer animation;
    public static long time;
    public static short selectableCount;
    public static short[] selectableIndices;
    public short effectIndex;
    public static short helperCount;
    /**
     * Non-negative while the shared attack effect plays over this unit; draw sets it back to -1
     * when the effect finishes.
     */
    public short attackIndex;
    public Combatant owner;
    public int[] frameTimes;
    public boolean visible;
    public byte iconType;
    public boolean active;
    public boolean free;
    public boolean controllable = true;
    
    public Unit() {
        super();
        this.direction = 4;
        this.effectIndex = -1;
        this.alwaysShown = false;
        this.attackIndex = -1;
        this.actionStarted = false;
        this.timer = -1L;
        this.frameAlpha = 0;
        this.looping = true;
    }
    
    static {
        Unit.drawMode = 1;
    }
    
    public static void bindAnimations() {
        for (int i = 0; i < Unit.unitTotal; ++i) {
            // spriteId indexes TileLayer.layers, so the layers must be loaded and readUnits
            // finished first.
            Unit.units[i].animation = TileLayer.layers[Unit.units[i].spriteId];
        }
    }
    
    public static void updateActors() {
        if (Game.isNotPaused()) {
            // Loops up to unitCapacity rather than unitTotal. It skips null slots, hidden units
            // and units of kind 5.
            for (int i = 0; i < GameSession.unitCapacity; ++i) {
                final Unit unit = Unit.units[i];
                if (unit != null && unit.kind != 5 && !unit.hidden) {
                    unit.advanceFrame();
                    // A unit carrying a monster also steps that monster's proxy. It steps the
                    // monster itself until the overlay animation loops, then marks it done.
                    if (unit.effectIndex >= 0) {
                        final Monster monster = Game.actors2[unit.effectIndex];
                        if (monster.proxy != null) {
                            monster.proxy.advanceFrame();
                        }
                        if (monster.overlayCell != null && !monster.animDone) {
                            if (Game.isNotPaused()) {
                                monster.advanceFrame();
                            }
                            if (monster.animLooped) {
                                monster.markAnimDone();
                            }
                        }
                    }
                }
            }
        }
    }
    
    public static void loadLevel(final int n) {
        // Any exception, a missing resource included, is swallowed, so a failed load keeps
        // whatever statics were set before the failure.
        try (final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b(("/sc.hy").getClass(), "/sc.hy"))) {
            Game.seekLevel(dataInputStream, n);
            Unit.levelFlags = Game.readByte(dataInputStream);
            Unit.time = Game.readLong(dataInputStream);
            readUnits(dataInputStream);
        }
        catch (Exception ex) {}
    }
    
    private static void readUnits(final DataInputStream dataInputStream) throws IOException {
        Unit.unitTotal = Game.readVarUShort(dataInputStream);
        Unit.unitTotal += GameSession.extraUnitCount;
        // Arrays are sized for the file's count plus GameSession.extraUnitCount.
        Unit.units = new Unit[Unit.unitTotal];
        Unit.unitsByIndex = new Unit[Unit.unitTotal];
        Game.monsterCells = new short[Unit.unitTotal];
        // Effect units are cloned after the file's units: the search for a free one starts there.
        GameSession.unitCapacity = Unit.unitTotal;
        GameSession.endIndex = Unit.unitTotal;
        GameSession.currentSlot = Unit.unitTotal;
        // Scratch list of interactive indices, trimmed into selectableIndices at the end.
        final short[] array = new short[Unit.unitTotal];
        Unit.selectableCount = 0;
        for (int i = 0; i < Unit.unitTotal; ++i) {
            final Unit unit = new Unit();
            Unit.units[i] = unit;
            unit.index = (short)i;
            unit.readFields(dataInputStream);
            // A record whose length is 0 or less leaves stats null.
            if (i == 0 && unit.stats != null && unit.stats[0] == 1000) {
                Game.firstUnitMarked = true;
                Game.firstUnitValue = unit.stats[1];
            }
            if (unit.interactive) {
                // For type 40, an item in stats[1] that the player holds shows the unit, and a
                // shop slot in stats[2] set to -1 hides it. The hide check runs second, so it wins
                // when both apply.
                if (unit.stats != null && unit.stats[0] == 40) {
                    if (unit.stats[1] > -1 && Game.player.bagIndexOf(GameSession.offsetId(unit.stats[1])) > -1) {
                        unit.hidden = false;
                    }
                    if (unit.stats[2] > -1 && Item.shopIds[unit.stats[2]] == -1) {
                        unit.hidden = true;
                    }
                }
                if (unit.stats != null && unit.stats[0] == 17) {
                    unit.kind = 2;
                }
                else if (unit.stats != null && unit.stats[0] == 6 && unit.stats[6] > -1 && Game.player.bagIndexOf(GameSession.offsetId(unit.stats[6])) > -1) {
                    unit.hidden = !unit.hidden;
                }
                // Every interactive unit is selectable, whatever its type.
                array[Unit.selectableCount] = (short)i;
                ++Unit.selectableCount;
            }
        }
        Unit.selectableIndices = new short[Unit.selectableCount];
        System.arraycopy(array, 0, Unit.selectableIndices, 0, Unit.selectableCount);
    }
    
    private void readFields(final DataInputStream dataInputStream) throws IOException {
        int i = 0;
        // Both ids are read as ints and truncated to short. If several units match sprite 31 or
        // type 27, the last one read sets the GameSession index.
        this.typeId = (short)Game.readInt(dataInputStream);
        this.spriteId = (short)Game.readInt(dataInputStream);
        this.actionId = Game.readVarUShort(dataInputStream);
        if (this.spriteId == 31) {
            GameSession.altIndex = this.index;
        }
        if (this.typeId == 27) {
            GameSession.mainIndex = this.index;
        }
        // one bit per boolean attribute
        final short flags = Game.readVarUShort(dataInputStream);
        this.facingLeft = ((flags & 0x1) != 0x0);
        this.facingUp = ((flags & 0x2) != 0x0);
        this.solid = ((flags & 0x4) != 0x0);
        this.pushable = ((flags & 0x8) != 0x0);
        this.blocking = ((flags & 0x10) != 0x0);
        this.hidden = ((flags & 0x20) != 0x0);
        this.fixed = ((flags & 0x40) != 0x0);
        this.interactive = ((flags & 0x80) != 0x0);
        // group is 3 for every loaded unit, not read from the file.
        this.group = 3;
        this.x = Game.readShort(dataInputStream);
        this.y = Game.readShort(dataInputStream);
        this.hitLeft = Game.readShort(dataInputStream);
        this.hitTop = Game.readShort(dataInputStream);
        this.hitRight = Game.readShort(dataInputStream);
        this.hitBottom = Game.readShort(dataInputStream);
        final int length = Game.readInt(dataInputStream);
        // length counts bytes and stats gets length/2 shorts, so 12 bytes give six entries.
        if (length > 0) {
            final int n = length >> 1;
            this.stats = new short[n];
            while (i < n) {
                this.stats[i] = Game.readShort(dataInputStream);
                ++i;
            }
        }
        else {
            dataInputStream.skip(length);
        }
    }
    
    public static void clearAll() {
        Unit.unitTotal = 0;
        Unit.units = null;
        Unit.unitsByIndex = null;
        Unit.selectableCount = 0;
        Unit.selectableIndices = null;
        Unit.extraUnits = null;
        Unit.leaderLevel = 0;
        GameSession.altIndex = 0;
        GameSession.unitCapacity = 0;
        GameSession.endIndex = 0;
        GameSession.currentSlot = 0;
        GameSession.mainIndex = 0;
        Game.monsterCells = null;
        Game.monsterCellCount = 0;
    }
    
    public final void setAction(final int n, final boolean b) {
        // Restarts only when forced or when the action changes, so calling this every frame with
        // the same action does not reset the animation; animation must already be bound.
        if (b || this.actionId != n) {
            this.actionId = (short)n;
            this.frameIndex = 0;
            this.frameImage = (short)this.animation.getTileValue(this.actionId, 0);
            this.frameTick = 0;
            this.finished = false;
        }
    }
    
    public final void copyFrom(final Unit unit) {
        // Copies only sprite, collision flags, kind, position and hitbox; action, frame state,
        // facing, stats and timer keep their own values.
        this.animation = unit.animation;
        this.spriteId = unit.spriteId;
        this.solid = unit.solid;
        this.pushable = unit.pushable;
        this.blocking = unit.blocking;
        this.hidden = unit.hidden;
        this.fixed = unit.fixed;
        this.interactive = unit.interactive;
        this.kind = unit.kind;
        this.x = unit.x;
        this.y = unit.y;
        this.hitLeft = unit.hitLeft;
        this.hitTop = unit.hitTop;
        this.hitRight = unit.hitRight;
        this.hitBottom = unit.hitBottom;
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2, final boolean b, final boolean b2, final int n3, final int n4) {
        this.animation.drawLayerFrame(true, Unit.drawMode, graphics, n, n2, b, b2, n3, n4, false);
    }
    
    public final void drawFrame(final boolean b, final Graphics graphics, final int n, final int n2, final boolean b2, final boolean b3, final int n3, final int n4) {
        this.animation.drawLayerFrame(b, Unit.drawMode, graphics, n, n2, b2, b3, n3, n4, false);
    }
    
    @Override
    public final int getSpeedX() {
        return this.y;
    }
    
    @Override
    public final boolean isVisible() {
        return this.visible;
    }
    
    @Override
    public final boolean isFading() {
        return this.blocking;
    }
    
    @Override
    public final void step(final int n, final int n2) {
        // Visible when not hidden (or kept shown for loot) and the hitbox overlaps the 320 by 240
        // view whose top-left is (n, n2). x=400 with hitLeft -10 and hitRight 10 is visible for n
        // from 70 to 410.
        this.visible = ((!this.hidden || this.alwaysShown) && this.x + this.hitRight >= n && this.x + this.hitLeft <= n + 320 && this.y + this.hitBottom >= n2 && this.y + this.hitTop <= n2 + 240);
    }
    
    @Override
    public final void renderUnit(final Graphics graphics, final int n, final int n2) {
        final byte frameAlpha = this.frameAlpha;
        // Screen position is world position minus the view offset (n, n2).
        this.animation.drawLayerFrame(true, Unit.drawMode, graphics, this.x - n + 0, this.y - n2 + 0, this.facingLeft, this.facingUp, this.frameImage, frameAlpha, true);
    }
    
    @Override
    public final void draw(final Graphics graphics, final int n, final int n2) {
        // Cells marked alwaysShown skip their own body but still draw everything attached to them.
        if (!this.alwaysShown) {
            this.renderUnit(graphics, n, n2);
        }
        if (Game.player != null && this.equals(Game.player.mainUnit)) {
            Game.player.draw(graphics, n, n2);
        }
        if (this.effectIndex >= 0) {
            Game.actors2[this.effectIndex].render(graphics, n, n2);
        }
        Game.drawActorOverlay(graphics, this, this.x - n + 0, this.y - n2 + this.hitTop + 0);
        if (this.attackIndex >= 0) {
            // Game.hudImageE is one shared unit, so only one attack effect's progress is tracked.
            // It is drawn 3 pixels right of x at the hitbox top and advances only while playing
            // and not paused.
            final Unit attackEffect = Game.hudImageE;
            attackEffect.animation.drawLayerFrame(true, -1, graphics, this.x - n + 3 + 0, this.y - n2 + this.hitTop + 0, attackEffect.facingLeft, attackEffect.facingUp, attackEffect.frameImage, 0, true);
            if (Game.isNotPaused() && Game.isPlaying()) {
                attackEffect.advanceFrame();
            }
            // Once the effect reports finished, this unit drops its link and Game is notified.
            if (attackEffect.finished) {
                this.attackIndex = -1;
                Game.onAttackEffectDone();
            }
        }
    }
    
    public final int getFrameValue(final int n) {
        int n2;
        // Peeks n frames ahead in the current action; past the end it returns the current image
        // instead.
        if (this.frameIndex + n < this.animation.getTileCount(this.actionId)) {
            n2 = this.animation.getTileValue(this.actionId, this.frameIndex + n);
        }
        else {
            n2 = this.frameImage;
        }
        return n2;
    }
    
    public final void advanceFrame() {
        ++this.frameTick;
        // frameTick counts calls, and the frame changes only when it reaches the current frame's
        // stride, so a stride of 3 shows each image for three calls.
        if (this.frameTick >= this.animation.getTileStride(this.actionId, this.frameIndex)) {
            this.actionStarted = false;
            ++this.frameIndex;
            // At the end of the action, finished is set. A looping unit wraps to frame 0 and any
            // other holds its last frame. A timer of -2 hides the unit here and is then reset to
            // -1.
            if (this.frameIndex >= this.animation.getTileCount(this.actionId)) {
                this.finished = true;
                if (this.looping) {
                    this.frameIndex = 0;
                }
                else {
                    --this.frameIndex;
                }
                if (this.timer == -2L) {
                    this.hidden = true;
                    this.timer = -1L;
                }
            }
            this.frameImage = (short)this.animation.getTileValue(this.actionId, this.frameIndex);
            this.frameTick = 0;
            // A positive timer is checked only when the frame changes. Once more than timer has
            // passed since lastTick, the unit stops looping and hides.
            if (this.timer > 0L && this.timer < Game.frameTime - this.lastTick) {
                this.looping = false;
                this.timer = -1L;
                this.hidden = true;
            }
        }
    }
    
    @Override
    public final void onRemoved() {
        // Interactive, non-blocking units are marked visible when removed.
        if (this.interactive && !this.blocking) {
            this.visible = true;
        }
    }

    /**
     * Set while a unit's current action must not be replaced (Game locks units after an action
     * has started); loaded marks a cell that has been built into a monster; skipTick holds back
     * one frame step.
     */
    public boolean locked;
    public boolean loaded;
    public boolean skipTick;
}
