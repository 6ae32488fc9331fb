/*
 * A single menu row that shows a text run from BitmapFont, either as a plain label that can open a
 * ListScreen or as a cyclic selector that pairs the label with one of valueCount values picked by
 * index. updateLabel measures the current text into textWidth, and updateScroll uses that width to
 * step scrollOffset so that labels wider than maxWidth scroll sideways while selected. paint draws
 * a frame sprite, clips the text to a maxWidth window centred on x 88, and for plain labels covers
 * locked level entries with a tiled sprite. next and previous only move index, so textWidth
 * matches the shown value only after updateLabel runs again.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionItem {


    /**
     * Width of the text window: overlay frame 3's width minus 4. Text at least this wide is
     * clipped and scrolled instead of centred.
     */
    public int maxWidth;
    public int kind;
    public boolean enabled;
    public int textWidth;
    public int scrollOffset;
    public int height;
    /**
     * First font run id for cyclic values; the run shown is baseValue + index.
     */
    public int baseValue;
    public boolean cyclic;
    public int valueCount;
    public int index;
    /**
     * Screen opened by activate; stays null for cyclic items, so activate returns false for them.
     */
    public ListScreen owner;


    public OptionItem(int value, ListScreen target) {
        this.owner = null;
        this.index = 0;
        this.enabled = true;
        this.scrollOffset = 0;
        this.cyclic = false;
        this.kind = value;
        this.owner = target;
        // Row height is this run's line spacing plus one pixel.
        this.height = BitmapFont.getLineSpacing(this.kind) + 1;
        this.updateLabel();
        this.maxWidth = GameCanvas.overlayLayer.width(3, 0) - 4;
    }

    /**
     * Cyclic selector: owner stays null, so updateLabel never calls back into a screen.
     */
    public OptionItem(int base, int min, int count) {
        this.owner = null;
        this.index = 0;
        this.enabled = true;
        this.scrollOffset = 0;
        this.cyclic = false;
        this.kind = base;
        this.height = BitmapFont.getLineSpacing(this.kind) + 1;
        this.baseValue = min;
        this.valueCount = count;
        this.cyclic = true;
        this.updateLabel();
        this.maxWidth = GameCanvas.overlayLayer.width(3, 0) - 4;
    }

    /**
     * Opens owner with its scroll position reset to 0 and returns true; returns false without
     * doing anything when there is no owner.
     */
    public final boolean activate(ListScreen target) {
        if (this.owner != null) {
            GameCanvas.showScreen(this.owner, null, 0);
            GameCanvas.currentScreen.scrollOffset = 0;
            GameCanvas.currentScreen.reset();
            return true;
        }
        return false;
    }

    /**
     * textWidth is the label run's width plus the width of the value part. Kind 112 shows index +
     * 1, so index 2 measures ": 3". Kind 16 shows the raw index except at the first and last
     * positions; the last uses run 44. All other cases use run baseValue + index.
     */
    public final void updateLabel() {
        if (this.cyclic) {
            if (this.kind == 112) {
                this.textWidth = BitmapFont.measureRun(this.kind, 0) + BitmapFont.measureText(String.valueOf(String.valueOf(": ").concat(String.valueOf(index + 1))), 0, 0);
            } else if (this.kind == 16 && index != 0 && index != this.valueCount - 1) {
                this.textWidth = BitmapFont.measureRun(this.kind, 0) + BitmapFont.measureText(String.valueOf(String.valueOf(": ").concat(String.valueOf(index))), 0, 0);
            } else if (this.kind == 16 && index == this.valueCount - 1) {
                this.textWidth = BitmapFont.measureRun(this.kind, 0) + BitmapFont.measureRun(44, 0) + BitmapFont.measureText("", 0, 0);
            } else {
                this.textWidth = BitmapFont.measureRun(this.kind, 0) + BitmapFont.measureRun(this.baseValue + index, 0) + BitmapFont.measureText("", 0, 0);
            }
        } else this.textWidth = BitmapFont.measureRun(this.kind, 0);

        // Lets the owning screen react to the new width.
        if (this.owner != null) {
            this.owner.update();
        }
    }

    /**
     * Each call moves the text 2 pixels left. Once scrollOffset reaches -textWidth, it restarts at
     * maxWidth. For example, with maxWidth 100 and textWidth 120 it goes 0, -2, … -120, then jumps
     * to 100, so the text re-enters from the right edge.
     */
    public final void updateScroll() {
        if (this.textWidth >= this.maxWidth) {
            this.scrollOffset -= 2;
            if (this.scrollOffset > -this.textWidth) {
                return;
            }
            this.scrollOffset = this.maxWidth;
        } else this.scrollOffset = 0;

    }

    /**
     * Wraps from valueCount - 1 back to 0; previous wraps the other way.
     */
    public final void next() {
        ++index;
        if (index >= this.valueCount) {
            index = 0;
        }
    }

    public final void previous() {
        --index;
        if (index < 0) {
            index = this.valueCount - 1;
        }
    }

    /**
     * The x argument is ignored and reused as the text y, and y is reused as the scroll shift
     * after the frame is drawn. Frame 1 marks the selected row and frame 3 the others.
     */
    public final void paint(Graphics g, boolean selected, int x, int y) {
        if (!selected) {
            // (176 - width) >> 1 centres the sprite horizontally.
            GameCanvas.overlayLayer.draw(3, 0, (176 - GameCanvas.overlayLayer.width(3, 0)) >> 1, y, 0, g);
        } else {
            GameCanvas.overlayLayer.draw(1, 0, (176 - GameCanvas.overlayLayer.width(1, 0)) >> 1, y, 0, g);
        }
        // Centres one line of font 0 vertically inside frame 1's height, below the row's y.
        x = 1 + (GameCanvas.overlayLayer.height(1, 0) - BitmapFont.getLineSpacing(0)) / 2 + y;
        // Left edge of the clip window, centred on x 88 (half of 176).
        int n3 = 88 - (this.maxWidth >> 1);
        if (this.cyclic) {
            g.setClip(n3, 0, this.maxWidth, 208);
            // Wide text starts at the window's left edge plus the scroll shift, which applies only
            // to the selected row. Narrower text is centred at 88.
            if (this.textWidth >= this.maxWidth) {
                if (selected) {
                    y = this.scrollOffset;
                } else {
                    y = 0;
                }
                if (this.kind == 112) {
                    BitmapFont.drawLabeled(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index + 1))), n3 + y, x, 0, 0, g, 4, 1000);
                } else if (this.kind == 16 && index != 0 && index != this.valueCount - 1) {
                    BitmapFont.drawLabeled(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index))), n3 + y, x, 0, 0, g, 4, 1000);
                } else if (this.kind == 16 && index == this.valueCount - 1) {
                    BitmapFont.drawLabeledPair(this.kind, 0, "", 44, 0, n3 + y, x, 0, 0, g, 4, 1000);
                } else {
                    BitmapFont.drawLabeledPair(this.kind, 0, "", this.baseValue + index, 0, n3 + y, x, 0, 0, g, 4, 1000);
                }
            } else {
                if (this.kind == 112) {
                    BitmapFont.drawLabeled(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index + 1))), 88, x, 0, 0, g, 1, 1000);
                } else if (this.kind == 16 && index != 0 && index != this.valueCount - 1) {
                    BitmapFont.drawLabeled(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index))), 88, x, 0, 0, g, 1, 1000);
                } else if (this.kind == 16 && index == this.valueCount - 1) {
                    BitmapFont.drawLabeledPair(this.kind, 0, "", 44, 0, 88, x, 0, 0, g, 1, 1000);
                } else {
                    BitmapFont.drawLabeledPair(this.kind, 0, "", this.baseValue + index, 0, 88, x, 0, 0, g, 1, 1000);
                }
            }
            // Restores the 176 by 208 clip for later drawing.
            g.setClip(0, 0, 176, 208);
        } else {
            g.setClip(n3, 0, this.maxWidth, 208);
            if (this.textWidth >= this.maxWidth) {
                if (selected) {
                    y = this.scrollOffset;
                } else y = 0;
                BitmapFont.drawBlock(this.kind, 0, n3 + y, x, g, 4);
            } else BitmapFont.drawBlock(this.kind, 0, 88, x, g, 1);

            g.setClip(0, 0, 176, 208);
            int n4 = 0;
            boolean b2;
            // The lock state starts from enabled and is only recalculated for enabled items.
            if ((b2 = this.enabled)) {
                // In the gallery menu, an item is locked when its own level is not unlocked. The
                // difficulty menus below check the previous level instead, starting their search
                // at 1, 4 and 7 so that n4 - 1 never goes below 0. For example, in mediumMenu
                // levelItems[5] is locked unless unlockedLevels[4] is set.
                if (GameCanvas.currentScreen == GameCanvas.galleryMenu) {
                    for (n4 = 0; n4 < GameCanvas.levelCount; ++n4) {
                        if (this == GameCanvas.levelItems[n4]) {
                            if (!GameScreen.unlockedLevels[n4]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (GameCanvas.currentScreen == GameCanvas.easyMenu) {
                    for (n4 = 1; n4 < GameCanvas.levelCount; ++n4) {
                        if (this == GameCanvas.levelItems[n4]) {
                            if (!GameScreen.unlockedLevels[n4 - 1]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (GameCanvas.currentScreen == GameCanvas.mediumMenu) {
                    for (n4 = 4; n4 < GameCanvas.levelCount; ++n4) {
                        if (this == GameCanvas.levelItems[n4]) {
                            if (!GameScreen.unlockedLevels[n4 - 1]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (GameCanvas.currentScreen == GameCanvas.hardMenu) {
                    for (n4 = 7; n4 < GameCanvas.levelCount; ++n4) {
                        if (this == GameCanvas.levelItems[n4]) {
                            if (!GameScreen.unlockedLevels[n4 - 1]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                // hardItem stays locked until bonusUnlocked is set.
                if (this == GameCanvas.hardItem && !GameScreen.bonusUnlocked) {
                    b2 = false;
                }
            }

            // Locked entries get the label covered with a tiled sprite
            if (!b2) {
                // The cover is as wide as the label run, capped at maxWidth when the text scrolls.
                // It is centred at 88, like the text.
                n4 = BitmapFont.measureRun(this.kind, 0);
                if (this.textWidth >= this.maxWidth) {
                    n4 = this.maxWidth;
                }
                final int n5 = 88 - (n4 >> 1);
                g.setClip(n5, 0, n4, 208);
                int n6 = 0;
                // Sprite 10 is tiled until it spans n4 and is clipped to fit. With n4 50 and a
                // 16-pixel tile, tiles go at offsets 0, 16, 32 and 48. The do-while always draws
                // at least one tile.
                do {
                    GameCanvas.backgroundLayer.draw(10, 0, n5 + n6, x - 2, 0, g);
                } while ((n6 += GameCanvas.backgroundLayer.width(10, 0)) < n4);
                g.setClip(0, 0, 176, 208);
            }
        }
    }
}
