import javax.microedition.lcdui.Graphics;

public final class OptionItem {


    public int maxWidth;
    public int kind;
    public boolean visible;
    public int textWidth;
    public int scrollOffset;
    public int kindWidth;
    public int baseValue;
    public boolean cyclic;
    public int valueCount;
    public int index;
    public ItemMenu owner;


    public OptionItem(int value, ItemMenu target) {
        this.owner = null;
        this.index = 0;
        this.visible = true;
        this.scrollOffset = 0;
        this.cyclic = false;
        this.kind = value;
        this.owner = target;
        this.kindWidth = Font.measure(this.kind) + 1;
        this.updateLabel();
        this.maxWidth = Game.sprites.width(3, 0) - 4;
    }

    public OptionItem(int base, int min, int count) {
        this.owner = null;
        this.index = 0;
        this.visible = true;
        this.scrollOffset = 0;
        this.cyclic = false;
        this.kind = base;
        this.kindWidth = Font.measure(this.kind) + 1;
        this.baseValue = min;
        this.valueCount = count;
        this.cyclic = true;
        this.updateLabel();
        this.maxWidth = Game.sprites.width(3, 0) - 4;
    }

    public final boolean select(ItemMenu target) {
        if (this.owner != null) {
            Game.openMenu(this.owner, null, 0);
            Game.currentMenu.scrollOffset = 0;
            Game.currentMenu.reset();
            return true;
        }
        return false;
    }

    public final void updateLabel() {
        if (this.cyclic) {
            if (this.kind == 112) {
                this.textWidth = Font.labelWidth(this.kind, 0) + Font.stringWidth(String.valueOf(String.valueOf(": ").concat(String.valueOf(index + 1))), 0, 0);
            } else if (this.kind == 16 && index != 0 && index != this.valueCount - 1) {
                this.textWidth = Font.labelWidth(this.kind, 0) + Font.stringWidth(String.valueOf(String.valueOf(": ").concat(String.valueOf(index))), 0, 0);
            } else if (this.kind == 16 && index == this.valueCount - 1) {
                this.textWidth = Font.labelWidth(this.kind, 0) + Font.labelWidth(44, 0) + Font.stringWidth("", 0, 0);
            } else {
                this.textWidth = Font.labelWidth(this.kind, 0) + Font.labelWidth(this.baseValue + index, 0) + Font.stringWidth("", 0, 0);
            }
        } else this.textWidth = Font.labelWidth(this.kind, 0);

        if (this.owner != null) {
            this.owner.updateItems();
        }
    }

    public final void updateScroll() {
        if (this.textWidth >= this.maxWidth) {
            this.scrollOffset -= 2;
            if (this.scrollOffset > -this.textWidth) {
                return;
            }
            this.scrollOffset = this.maxWidth;
        } else this.scrollOffset = 0;

    }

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

    public final void paint(Graphics g, boolean selected, int x, int y) {
        if (!selected) {
            Game.sprites.draw(3, 0, (128 - Game.sprites.width(3, 0)) >> 1, y, 0, g);
        } else {
            Game.sprites.draw(1, 0, (128 - Game.sprites.width(1, 0)) >> 1, y, 0, g);
        }
        x = 1 + (Game.sprites.height(1, 0) - Font.measure(0)) / 2 + y;
        int n3 = 64 - (this.maxWidth >> 1);
        if (this.cyclic) {
            g.setClip(n3, 0, this.maxWidth, 128);
            if (this.textWidth >= this.maxWidth) {
                if (selected) {
                    y = this.scrollOffset;
                } else {
                    y = 0;
                }
                if (this.kind == 112) {
                    Font.drawText(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index + 1))), n3 + y, x, 0, 0, g, 4, 1000);
                } else if (this.kind == 16 && index != 0 && index != this.valueCount - 1) {
                    Font.drawText(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index))), n3 + y, x, 0, 0, g, 4, 1000);
                } else if (this.kind == 16 && index == this.valueCount - 1) {
                    Font.drawTextPair(this.kind, 0, "", 44, 0, n3 + y, x, 0, 0, g, 4, 1000);
                } else {
                    Font.drawTextPair(this.kind, 0, "", this.baseValue + index, 0, n3 + y, x, 0, 0, g, 4, 1000);
                }
            } else {
                if (this.kind == 112) {
                    Font.drawText(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index + 1))), 64, x, 0, 0, g, 1, 1000);
                } else if (this.kind == 16 && index != 0 && index != this.valueCount - 1) {
                    Font.drawText(this.kind, 0, String.valueOf(String.valueOf(": ").concat(String.valueOf(index))), 64, x, 0, 0, g, 1, 1000);
                } else if (this.kind == 16 && index == this.valueCount - 1) {
                    Font.drawTextPair(this.kind, 0, "", 44, 0, 64, x, 0, 0, g, 1, 1000);
                } else {
                    Font.drawTextPair(this.kind, 0, "", this.baseValue + index, 0, 64, x, 0, 0, g, 1, 1000);
                }
            }
            g.setClip(0, 0, 128, 128);
        } else {
            g.setClip(n3, 0, this.maxWidth, 128);
            if (this.textWidth >= this.maxWidth) {
                if (selected) {
                    y = this.scrollOffset;
                } else y = 0;
                Font.drawItem(this.kind, 0, n3 + y, x, g, 4);
            } else Font.drawItem(this.kind, 0, 64, x, g, 1);

            g.setClip(0, 0, 128, 128);
            int n4 = 0;
            boolean b2;
            if ((b2 = this.visible)) {
                if (Game.currentMenu == Game.menuFirst) {
                    for (n4 = 0; n4 < Game.itemTotal; ++n4) {
                        if (this == Game.items[n4]) {
                            if (!Progress.unlockedSets[n4]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (Game.currentMenu == Game.menuSecond) {
                    for (n4 = 1; n4 < Game.itemTotal; ++n4) {
                        if (this == Game.items[n4]) {
                            if (!Progress.unlockedSets[n4 - 1]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (Game.currentMenu == Game.menuThird) {
                    for (n4 = 4; n4 < Game.itemTotal; ++n4) {
                        if (this == Game.items[n4]) {
                            if (!Progress.unlockedSets[n4 - 1]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (Game.currentMenu == Game.menuFourth) {
                    for (n4 = 7; n4 < Game.itemTotal; ++n4) {
                        if (this == Game.items[n4]) {
                            if (!Progress.unlockedSets[n4 - 1]) {
                                b2 = false;
                            }
                            break;
                        }
                    }
                }
                if (this == Game.specialItem && !Progress.bonusUnlocked) {
                    b2 = false;
                }
            }

            // Locked entries get the label covered with a tiled sprite
            if (!b2) {
                n4 = Font.labelWidth(this.kind, 0);
                if (this.textWidth >= this.maxWidth) {
                    n4 = this.maxWidth;
                }
                final int n5 = 64 - (n4 >> 1);
                g.setClip(n5, 0, n4, 128);
                int n6 = 0;
                do {
                    Game.cursorSprite.draw(10, 0, n5 + n6, x - 2, 0, g);
                } while ((n6 += Game.cursorSprite.width(10, 0)) < n4);
                g.setClip(0, 0, 128, 128);
            }
        }
    }
}
