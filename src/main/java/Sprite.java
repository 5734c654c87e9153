import javax.microedition.lcdui.Graphics;

/**
 * One drawable element. mode selects the kind: 0 is an animated image, 1 is text drawn with
 * GameScreen.fonts[fontIndex], and 2 is a filled or outlined rectangle. Numeric codes in setAttribute
 * and getAttribute reach most fields.
 */
public final class Sprite {
    /**
     * Bit set: 0x1 means the frame image is not yet available, 0x2 means the animation loops, and
     * 0x4 means the animation has stopped and is not drawn. It starts with 0x4, so nothing is
     * drawn before setAnimFrame. Higher bits are set by setAttribute codes.
     */
    public short flags = 4;
    public int posX;
    public int posY;
    public short moveSpeed;
    public short startX;
    public short startY;
    public short targetX;
    public short targetY;
    public short spriteIndex;
    public short frameCount;
    public short frameNo;
    public short animIndex;
    public short animFrames;
    public short animStep;
    public short frameId;
    public short frameTicks;
    public short tick;
    public short width;
    public short height;
    public short offX;
    public short offY;
    public byte id;
    public static byte spriteCount = 0;
    public int damage;
    public int fontIndex;
    public int colour;
    public int fillMode;
    public Sprite parent;
    public int mode;
    public byte groupId;
    public int pendingPos;
    int trailSlot = -1;
    int particleGroup = -1;
    int groupMode = 0;
    int groupSize = 32;
    int groupType = 0;
    int gridRow = -1;
    int gridCell = -1;
    public int containerId;
    public int textIndex = -1;
    public short waitTicks;
    public short[] chainScripts;
    public int scoreValue;
    public int health;
    public short moveTicks;
    public short clipW;
    public short clipH;
    public int clipDX;
    public int clipDY;
    public static byte[][] sprites;
    public static byte[][] anims;
    public int paramA = 0;
    public int paramB = 0;
    public int paramC = 0;
    public byte[] slots;
    public int[] links;
    public short[] chainEntry;
    public short[] chainProgress;
    public int activeChain;

    public Sprite() {
        // spriteCount is a byte, so ids run up to 127 and then continue from -128.
        this.id = Sprite.spriteCount++;
        // Each slot holds an index into GameScreen.actors, or -1 for empty. Several attribute
        // codes walk every slot.
        this.slots = new byte[10];
        this.links = new int[4];
        this.fillMode = 0;
        this.chainScripts = new short[52];
        this.chainEntry = new short[4];
        this.chainProgress = new short[4];
        this.flags &= ~0x20;
        this.clipW = 32;
        this.clipH = 32;
        this.clipDX = 0;
        this.clipDY = 0;
        this.groupId = -1;
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = -1;
        }
    }

    /**
     * 65535 means no sprite: spriteIndex becomes -1, which update and draw treat as nothing to
     * show. The first real call loads every entry of both tables.
     */
    public void setSprite(int spriteIdx) {
        if (spriteIdx == 65535) {
            this.spriteIndex = -1;
            this.frameCount = 0;
            return;
        }

        if (Sprite.sprites == null) {
            Sprite.sprites = new byte[105][];
            long startTime = TextCanvas.getTime();
            for (int m = 0; m < Sprite.sprites.length; ++m) {
                Sprite.sprites[m] = EffectManager.getEntryBytes("/sprites.bin", m);
            }
            // refresh the screen if loading took a noticeable time
            if (TextCanvas.getTime() > startTime + 500L) {
                GameScreen.instance.repaint();
                GameScreen.instance.serviceRepaints();
            }
        }
        // As with the sprite table, a load slower than 500 ms is followed by a forced repaint of
        // GameScreen.instance.
        if (Sprite.anims == null) {
            Sprite.anims = new byte[212][];
            long startTime = TextCanvas.getTime();
            for (int p = 0; p < Sprite.anims.length; ++p) {
                Sprite.anims[p] = EffectManager.getEntryBytes("/anim.bin", p);
            }
            if (TextCanvas.getTime() > startTime + 500L) {
                GameScreen.instance.repaint();
                GameScreen.instance.serviceRepaints();
            }
        }
        this.spriteIndex = (short)spriteIdx;
        // Entries still null after the bulk load are retried here.
        if (Sprite.sprites[this.spriteIndex] == null) {
            Sprite.sprites[this.spriteIndex] = EffectManager.getEntryBytes("/sprites.bin", this.spriteIndex);
        }
        // Sprite entry layout: byte 0 is the number of animations, then one (animId, tag) pair of
        // unsigned bytes per animation. Animation 2, for example, uses bytes 5 and 6. Byte 0 is
        // read signed, so a count above 127 gives no iterations.
        this.frameCount = Sprite.sprites[spriteIdx][0];
        for (int i = 0; i < this.frameCount; ++i) {
            final int animId = Sprite.sprites[spriteIdx][1 + (i << 1)] & 0xFF;
            if (Sprite.anims[animId] == null) {
                Sprite.anims[animId] = EffectManager.getEntryBytes("/anim.bin", animId);
            }
            // Animation entry layout: byte 0 equal to 1 means looping, byte 1 is the frame count,
            // then 5 bytes per frame: a big-endian image id, ticks, and signed x and y offsets.
            final byte frames = Sprite.anims[animId][1];
            for (int j = 0; j < frames; ++j) {
                // Frame j starts at 2 + 5*j. Frame 3 starts at byte 17, and bytes 0x01, 0x2C there
                // give image id 300.
                final int base = 2 + (j * 5);
                final int imageId = (((Sprite.anims[animId][base] & 0xFF) << 8) | (Sprite.anims[animId][base + 1] & 0xFF));
                // imageRequested makes each image count once in pendingImages, even when several
                // animations share it. Setting 0x1 makes update keep calling loadFrame.
                if (GameScreen.imageCache[imageId] == null && !GameScreen.imageRequested[imageId]) {
                    GameScreen.imageRequested[imageId] = true;
                    GameScreen.pendingImages++;
                    this.flags |= 0x1;
                    this.waitTicks = 1;
                }
            }
        }
    }

    /**
     * Nulls every image used by any frame of the sprite's animations, including images shared with
     * other sprites. The sprite and animation bytes stay cached, and animations never loaded are
     * skipped.
     */
    static void releaseSprite(final int index) {
        if (Sprite.sprites[index] != null) {
            for (int count = Sprite.sprites[index][0], i = 0; i < count; ++i) {
                final int animId = Sprite.sprites[index][1 + (i << 1)] & 0xFF;
                if (Sprite.anims[animId] != null) {
                    for (int frames = Sprite.anims[animId][1], j = 0; j < frames; ++j) {
                        final int base = 2 + (j * 5);
                        final int imageId = (((Sprite.anims[animId][base] & 0xFF) << 8) | (Sprite.anims[animId][base + 1] & 0xFF));
                        GameScreen.imageCache[imageId] = null;
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the tables exist. The sprite indices held in GameScreen.playerSprite and
     * GameScreen.pendingSpriteA keep their images.
     */
    static void releaseAll() {
        if (Sprite.sprites == null) {
            return;
        }
        for (int i = 0; i < Sprite.sprites.length; ++i) {
            if (i != GameScreen.playerSprite && i != GameScreen.pendingSpriteA) {
                releaseSprite(i);
            }
        }
    }

    /**
     * Nothing changes while TextCanvas.verifyText1() is true, or when the step is not below
     * frameCount.
     */
    public void setAnimFrame(final int frame) {
        if (TextCanvas.verifyText1()) {
            return;
        }
        if (frame >= this.frameCount) {
            return;
        }
        // Clearing 0x4 makes the sprite visible again after a non-looping animation has finished.
        this.flags &= ~4;
        this.frameNo = (short)frame;
        if (Sprite.sprites[this.spriteIndex] == null) {
            Sprite.sprites[this.spriteIndex] = EffectManager.getEntryBytes("/sprites.bin", this.spriteIndex);
        }
        this.animIndex = (short)(Sprite.sprites[this.spriteIndex][1 + (frame << 1)] & 0xFF);
        if (Sprite.anims[this.animIndex] == null) {
            Sprite.anims[this.animIndex] = EffectManager.getEntryBytes("/anim.bin", this.animIndex);
        }
        this.flags = (short)((Sprite.anims[this.animIndex][0] != 1) ? (this.flags & ~2) : (this.flags | 0x2));
        this.animFrames = Sprite.anims[this.animIndex][1];
        this.animStep = 0;
        this.loadFrame();
    }

    /**
     * If the image is missing, only tick and frameId change. Timing, offsets and size are copied,
     * and 0x1 cleared, only once the image is present.
     */
    private void loadFrame() {
        this.tick = 0;
        final int base = 2 + (this.animStep * 5);
        byte[] array = Sprite.anims[this.animIndex];
        if (array == null) {
            array = EffectManager.getEntryBytes("/anim.bin", this.animIndex);
        }
        this.frameId = (short)((((array[base] & 0xFF) << 8) | (array[base + 1] & 0xFF)));
        if (GameScreen.imageCache[this.frameId] == null) {
            return;
        }
        this.frameTicks = array[base + 2];
        this.offX = array[base + 3];
        this.offY = array[base + 4];
        this.width = (short)GameScreen.imageCache[this.frameId].getWidth();
        this.height = (short)GameScreen.imageCache[this.frameId].getHeight();
        this.flags &= ~1;
    }

    /**
     * Only image sprites (mode 0) with a sprite set animate. A frame lasts frameTicks + 1 calls
     * because tick is compared after the increment: with frameTicks 2 it advances on the third
     * call.
     */
    public void update() {
        if (this.mode != 0) {
            return;
        }
        if (this.spriteIndex < 0) {
            return;
        }
        if ((this.flags & 0x1) != 0x0) {
            this.loadFrame();
        }
        if (++this.tick > this.frameTicks) {
            ++this.animStep;
            if (this.animStep >= this.animFrames) {
                if ((this.flags & 0x2) != 0x0) {
                    this.animStep = 0;
                    this.loadFrame();
                }
                else {
                    // A non-looping animation ends on its last frame with 0x4 set, so draw skips
                    // it from then on.
                    this.flags |= 0x4;
                    --this.animStep;
                }
            }
            else {
                this.loadFrame();
            }
        }
    }

    /**
     * Unknown codes are ignored. Codes 16, 22 and 23 set their flag only for val == 1. Codes 3,
     * 26, 27, 28, 30 and 32 set theirs for any non-zero val. Codes 17 to 20 are truncated to
     * short.
     */
    public void setAttribute(final int attr, final int val) {
        switch (attr) {
            case 0: {
                this.setAnimFrame(val);
                return;
            }
            case 1: {
                this.moveSpeed = (short)val;
                // With 0x2000 (code 28) set, the value is copied to every slotted actor.
                if ((this.flags & 0x2000) != 0x0) {
                    for (int j = 0; j < this.slots.length; ++j) {
                        if (this.slots[j] != -1) {
                            GameScreen.actors[this.slots[j]].setAttribute(1, this.moveSpeed);
                        }
                    }
                }
                return;
            }
            // Releases every slotted actor, then restarts the first chain at entry val and
            // clears 0x1000 (code 27).
            case 2: {
                for (int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i] != -1) {
                        GameScreen.releaseActor(GameScreen.actors[this.slots[i]]);
                    }
                }
                this.chainEntry[0] = (short)val;
                this.chainProgress[0] = 0;
                this.waitTicks = 0;
                this.flags &= ~4096;
                return;
            }
            case 3: {
                this.flags = ((val != 0) ? ((short)(this.flags | 0x20)) : ((short)(this.flags & -33)));
                // Propagation skips this sprite's own id and the player's id.
                for (int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i] != -1 && this.slots[i] != this.id
                            && (GameScreen.player == null || this.slots[i] != GameScreen.player.id)) {
                        GameScreen.actors[this.slots[i]].setAttribute(attr, val);
                    }
                }
                return;
            }
            // Position codes take coordinates relative to GameScreen.offsetX/offsetY and store
            // absolute ones. With offsetX 16, val 40 gives posX 56, and getAttribute(4) returns 40
            // again.
            case 4: {
                final int oldX = this.posX;
                this.posX = GameScreen.offsetX + val;
                final int delta = this.posX - oldX;
                this.targetX = (short)this.posX;
                this.startX = (short)this.posX;
                if ((this.flags & 0x2000) != 0x0) {
                    for (int k = 0; k < this.slots.length; ++k) {
                        if (this.slots[k] != -1) {
                            GameScreen.actors[this.slots[k]].setAttribute(4, GameScreen.actors[this.slots[k]].getAttribute(4) + delta);
                        }
                    }
                }
                return;
            }
            case 5: {
                final int oldY = this.posY;
                this.posY = GameScreen.offsetY + val;
                final int delta = this.posY - oldY;
                this.targetY = (short)this.posY;
                this.startY = (short)this.posY;
                if ((this.flags & 0x2000) != 0x0) {
                    for (int k = 0; k < this.slots.length; ++k) {
                        if (this.slots[k] != -1) {
                            GameScreen.actors[this.slots[k]].setAttribute(5, GameScreen.actors[this.slots[k]].getAttribute(5) + delta);
                        }
                    }
                }
                return;
            }
            case 6: {
                this.fontIndex = val;
                break;
            }
            case 7: {
                this.colour = val;
                break;
            }
            case 8: {
                this.width = (short)val;
                break;
            }
            case 9: {
                this.height = (short)val;
                break;
            }
            case 10: {
                this.paramA = val;
                break;
            }
            case 11: {
                this.paramB = val;
                break;
            }
            case 12: {
                this.paramC = val;
                break;
            }
            case 13: {
                this.groupSize = val;
                break;
            }
            case 14: {
                this.groupMode = val;
                break;
            }
            case 15: {
                this.groupType = val;
                break;
            }
            case 16: {
                this.flags = ((val != 1) ? ((short)(this.flags & -1025)) : ((short)(this.flags | 0x400)));
                break;
            }
            case 17: {
                this.clipDX = (short)val;
                break;
            }
            case 18: {
                this.clipDY = (short)val;
                break;
            }
            case 19: {
                this.clipW = (short)val;
                break;
            }
            case 20: {
                this.clipH = (short)val;
                break;
            }
            case 21: {
                this.activeChain = 3;
                this.chainEntry[3] = 0;
                this.chainProgress[3] = 0;
                this.waitTicks = 0;
                for (int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i] != -1 && this.slots[i] != this.id
                            && (GameScreen.player == null || this.slots[i] != GameScreen.player.id)) {
                        GameScreen.actors[this.slots[i]].setAttribute(attr, val);
                    }
                }
                return;
            }
            case 22: {
                this.flags = ((val != 1) ? ((short)(this.flags & -129)) : ((short)(this.flags | 0x80)));
                break;
            }
            case 23: {
                this.flags = ((val != 1) ? ((short)(this.flags & -257)) : ((short)(this.flags | 0x100)));
                break;
            }
            case 25: {
                this.fillMode = val;
                break;
            }
            case 26: {
                this.flags = ((val != 0) ? ((short)(this.flags | 0x800)) : ((short)(this.flags & -2049)));
                break;
            }
            case 27: {
                this.flags = ((val != 0) ? ((short)(this.flags | 0x1000)) : ((short)(this.flags & -4097)));
                break;
            }
            case 28: {
                this.flags = ((val != 0) ? ((short)(this.flags | 0x2000)) : ((short)(this.flags & -8193)));
                break;
            }
            case 29: {
                this.pendingPos = val;
                break;
            }
            case 30: {
                this.flags = ((val != 0) ? ((short)(this.flags | 0x4000)) : ((short)(this.flags & -16385)));
                break;
            }
            case 31: {
                this.textIndex = val;
                break;
            }
            case 32: {
                this.flags = ((val != 0) ? ((short)(this.flags | 0x8000)) : ((short)(this.flags & -32769)));
                break;
            }
        }
    }

    /**
     * Write-only and unknown codes return 0. Codes 24 and 33 can only be read.
     */
    public int getAttribute(final int attr) {
        int result = 0;
        switch (attr) {
            case 0: {
                result = this.frameNo;
                break;
            }
            case 3: {
                result = (((this.flags & 0x20) != 0x0) ? 1 : 0);
                break;
            }
            case 1: {
                result = this.moveSpeed;
                break;
            }
            case 4: {
                result = this.posX - GameScreen.offsetX;
                break;
            }
            case 5: {
                result = this.posY - GameScreen.offsetY;
                break;
            }
            case 6: {
                result = this.fontIndex;
                break;
            }
            case 7: {
                result = this.colour;
                break;
            }
            case 8: {
                // For text sprites (mode 1), width comes from the font's width for text textIndex,
                // and height from the font's lineHeight.
                if (this.mode == 1) {
                    result = GameScreen.fonts[this.fontIndex].getStringWidth(this.textIndex);
                }
                else {
                    result = this.width;
                }
                break;
            }
            case 9: {
                if (this.mode == 1) {
                    result = GameScreen.fonts[this.fontIndex].lineHeight;
                }
                else {
                    result = this.height;
                }
                break;
            }
            case 10: {
                result = this.paramA;
                break;
            }
            case 11: {
                result = this.paramB;
                break;
            }
            case 12: {
                result = this.paramC;
                break;
            }
            case 13: {
                result = this.groupSize;
                break;
            }
            case 14: {
                result = this.groupMode;
                break;
            }
            case 15: {
                result = this.groupType;
                break;
            }
            case 16: {
                result = (((this.flags & 0x400) != 0x0) ? 1 : 0);
                break;
            }
            case 17: {
                result = this.clipDX;
                break;
            }
            case 18: {
                result = this.clipDY;
                break;
            }
            case 19: {
                result = this.clipW;
                break;
            }
            case 20: {
                result = this.clipH;
                break;
            }
            case 22: {
                result = (((this.flags & 0x80) != 0x0) ? 1 : 0);
                break;
            }
            case 24: {
                result = this.moveTicks;
                break;
            }
            case 29: {
                result = this.pendingPos;
                break;
            }
            case 31: {
                result = this.textIndex;
                break;
            }
            case 32: {
                result = (((this.flags & 0x8000) != 0x0) ? 1 : 0);
                break;
            }
            case 33: {
                result = this.scoreValue;
                break;
            }
        }
        return result;
    }

    /**
     * Only modes 0, 1 and 2 draw anything.
     */
    public void draw(final Graphics graphics) {
        switch (this.mode) {
            case 0: {
                if (GameScreen.imageCache[this.frameId] == null) {
                    return;
                }
                if (this.spriteIndex >= 0) {
                    if ((this.flags & 0x4) == 0x0) {
                        // Clipping applies only with 0x4000 (code 30) set, 0x200 clear and at
                        // least one clip value non-zero. The rectangle is relative to posX/posY.
                        if ((this.flags & 0x4000) != 0x0 && (this.flags & 0x200) == 0x0
                                && ((this.clipDX != 0) || (this.clipDY != 0) || (this.clipW != 0) || (this.clipH != 0))) {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            graphics.setClip(this.posX + this.clipDX, this.posY + this.clipDY, this.clipW, this.clipH);
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            graphics.drawImage(GameScreen.imageCache[this.frameId], this.posX, this.posY, 20);
                            // The previous clip is restored, so later draws are not cut by this
                            // sprite's rectangle.
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        else {
                            graphics.drawImage(GameScreen.imageCache[this.frameId], this.posX, this.posY, 20);
                        }
                    }
                }
                return;
            }
            case 1: {
                // textIndex picks the text; a negative value hides it.
                if (this.textIndex < 0) {
                    return;
                }
                // This clip is left in place after drawing.
                if (GameScreen.debugMode) {
                    graphics.setClip(GameScreen.offsetX, GameScreen.offsetY, GameScreen.viewWidth, GameScreen.viewHeight);
                }
                else {
                    graphics.setClip(GameScreen.playLeft, GameScreen.playTop, GameScreen.playWidth, GameScreen.playHeight);
                }
                // Alignment changes only when clipW is non-zero and 0x8000 (code 32) is set.
                // restoreAlign runs either way.
                if (this.clipW != 0 & (this.flags & 0x8000) != 0x0) {
                    GameScreen.fonts[this.fontIndex].setAlign(1);
                }
                final int maxLines = TextCanvas.maxLines;
                // height serves as TextCanvas.maxLines for this one call and is restored after, so
                // other text keeps its own limit.
                TextCanvas.maxLines = this.height;
                GameScreen.fonts[this.fontIndex].drawText(graphics, this.posX, this.posY, this.textIndex, 0);
                TextCanvas.maxLines = maxLines;
                GameScreen.fonts[this.fontIndex].restoreAlign();
                return;
            }
            case 2: {
                if (this.fillMode == 0) {
                    graphics.setColor(this.colour);
                    graphics.fillRect(this.posX, this.posY, this.width, this.height);
                }
                else {
                    graphics.setColor(this.colour);
                    // drawRect covers width + 1 by height + 1 pixels, so 1 is subtracted to match
                    // the filled size.
                    graphics.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
                }
                return;
            }
        }
    }
}
