/*
 * Multi-tap keypad text entry that edits a shared static StringBuffer of at most 6 characters with
 * a static caret, so all instances edit the same text. handleKey sends digit, star and pound codes
 * to cycleKey and other codes to handleControlKey, then calls updateText. In cycleKey, a new key
 * inserts that key's first character, while pressing the same key again while pending replaces the
 * last character with the next one the font can draw. onKeyRepeat is called repeatedly with the
 * held key, and its counts drive clearing, repeated backspace and the end of a pending multi-tap.
 * updateText recomputes viewStart, visibleText and cursorOffset, and paint draws these in a panel
 * with a blinking cursor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextInput {

    public int y; // y position
    /**
     * Characters cycled by each key, matched by position to keyCodes.
     */
    public String[] keyLabels;
    public final int[] keyCodes;
    /**
     * Buffer index of the first character shown in the field.
     */
    public int viewStart;
    public int left;
    public int width;
    /**
     * Position in keyCodes of the key being cycled; -1 means none.
     */
    public int keyIndex;
    public int charIndex;
    /**
     * True while the last inserted character can still be replaced by pressing the same key again.
     */
    public boolean pending;
    public byte blinkCounter;
    public int textX;
    public int repeatCount;
    public boolean longPress;
    /**
     * Key last seen by onKeyRepeat. The code -100 is treated as no key held.
     */
    public int lastKey;
    public static short panelHeight;
    public static short top;
    /**
     * Insertion index into buffer. The value -1 is handled as a caret before the text by
     * insertChar, backspace and updateText.
     */
    public static int caret;
    public static StringBuffer buffer;
    public static String visibleText;
    /**
     * Pixel distance of the cursor from textX.
     */
    public static int cursorOffset;
    public boolean showCursor;
    public static byte iconIndex;

    public TextInput(int x, int width, int y) {
        this.keyLabels = new String[]{"0", ".,!?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "+-'/:", " "};
        this.keyCodes = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};
        this.viewStart = 0;
        this.keyIndex = -1;
        this.charIndex = 0;
        this.pending = false;
        this.repeatCount = 0;
        this.blinkCounter = 0;
        this.lastKey = -100;
        this.longPress = false;
        this.showCursor = true;
        this.left = x;
        this.width = width;
        this.y = y;
        this.textX = this.left + 2;
    }

    public final void paint(Graphics g) {
        GameCanvas.drawMenuFrame(g);
        int n2;
        // While ItemListScreen is scrolling, the clip opens by scrollStep * 2 around the panel's
        // middle on each frame. The animation stops once it covers the panel height last stored in
        // panelHeight, and the cursor is hidden until then.
        if (ItemListScreen.scrolling) {
            n2 = ItemListScreen.scrollStep * 2;
            if (n2 * 2 > this.y + 8 - top) {
                ItemListScreen.scrolling = false;
            }
            g.setClip(0, this.top + panelHeight / 2 - n2 - GameCanvas.overlayLayer.height(2, 0) - 2,
                    176, n2 * 2 + GameCanvas.overlayLayer.height(2, 0) * 2 + 4);
            ItemListScreen.drawFrame(g, 12, this.top + panelHeight / 2 - n2, n2 * 2);
            ++ItemListScreen.scrollStep;
            g.setClip(0, this.top + panelHeight / 2 - n2, 176, n2 * 2);
        } else {
            g.setClip(0, 0, 176, 208);
            ItemListScreen.drawFrame(g, 12, this.top, panelHeight);
        }
        // y becomes the line below the title; drawFrame then moves it below the field.
        this.y = drawTitle(g);
        int textY = this.y;
        this.drawFrame(g, 6);
        drawHint(g);
        // The cursor shows only when this is 0, which is one frame in six.
        n2 = ++blinkCounter % 6;
        BitmapFont.drawText(TextInput.visibleText, this.textX, textY + 1, 0, 2, g, 0);
        if (this.showCursor && !ItemListScreen.scrolling) {
            drawCursor(this.textX, n2, g, textY + 1);
        }
        // Saved for the next frame's scroll check and frame size.
        this.panelHeight = (short) (this.y + 8 - this.top);
    }

    private static int drawTitle(Graphics g) {
        // Wrapped run 54 + iconIndex, centred at 88; returns 10 pixels below where the text ends.
        BitmapFont.drawWrapped(54 + TextInput.iconIndex, 88, TextInput.top + 10, 0, 0, 208, g, 1, 0);
        return BitmapFont.textEndY + 10;
    }

    private void drawFrame(Graphics g, int n) {
        if (this.showCursor) {
            g.setColor(16777215);
            // White field with a black outline, sized to one font-0 line plus n pixels.
            g.fillRect(this.left - 2, this.y - 2, this.width + 4, BitmapFont.getLineSpacing(0) + n);
            g.setColor(0);
            g.setStrokeStyle(0);
            g.drawRect(this.left - 2, this.y - 2, this.width + 4, BitmapFont.getLineSpacing(0) + n);
        }
        this.y += BitmapFont.getLineSpacing(0) + n - 2;
    }

    private static void drawHint(Graphics g) {
        if (buffer.length() == 0) {
            // The HUD gets -100 for an empty buffer and 1 otherwise.
            GameCanvas.drawHud(g, 4, -100);
        } else {
            GameCanvas.drawHud(g, 4, 1);
        }
    }

    private static void drawCursor(final int n, final int n2, final Graphics graphics, int n3) {
        graphics.setClip(0, 0, 176, 208);
        if (n2 == 0) {
            if (TextInput.caret == -1) {
                TextInput.cursorOffset = 0;
            }
            graphics.setColor(0);
            graphics.drawLine(n - 2 + TextInput.cursorOffset, n3, n - 2 + TextInput.cursorOffset, BitmapFont.getLineSpacing(0) + n3);
        }
    }

    public final void handleKey(int n) {
        int i;
        // Keypad codes go to multi-tap, and anything else is treated as a control key.
        for (i = 0; i < this.keyCodes.length; ++i) {
            if (keyCodes[i] == n) {
                cycleKey(n);
                updateText();
                return;
            }
        }
        handleControlKey(n);
        updateText();

    }

    private void handleControlKey(int n) {
        // Matches 7 and -7 as well as -8: each deletes one character and ends any multi-tap.
        if (Math.abs(n) == Math.abs(-7) || n == -8) {
            pending = false;
            backspace();
            keyIndex = -1;
            return;
        }
        // -3 and -4 end pending, so the next press of the same key inserts a new character.
        if (n == -3 || n == -4) {
            pending = false;
        }
    }

    private void cycleKey(int n) {
        // Repeated press: moves to the next character, wrapping, and skips any character the font
        // cannot index. Each label needs at least one drawable character or this loop never ends.
        // For example, pressing the "ABC2" key three times shows A, then B, then C.
        if (keyIndex != -1 && keyCodes[keyIndex] == n && pending) {
            do {
                if (++charIndex == keyLabels[keyIndex].length()) {
                    charIndex = 0;
                }
            }
            while (BitmapFont.indexOfChar(keyLabels[keyIndex].charAt(charIndex), 0) == -1);
            replaceChar(keyLabels[keyIndex].charAt(charIndex));
            return;
        }
        // Linear search; the code n is known to be in keyCodes because handleKey checked it.
        int i = 0;
        this.keyIndex = i;
        while (this.keyCodes[this.keyIndex] != n) {
            keyIndex = ++i;
        }
        this.charIndex = 0;
        this.insertChar(keyLabels[keyIndex].charAt(charIndex));
    }

    public final void onKeyRepeat(int n) {
        if (this.longPress) {
            updateText();
        }
        if (this.lastKey == n) {
            // The held key keeps refreshing the text each call once longPress is set.
            if (checkRepeat(n) && n != -100) {
                updateText();
            }
            return;
        }
        this.longPress = false;
        this.lastKey = n;
        this.repeatCount = 0;
    }

    private boolean checkRepeat(int n) {
        boolean b = false;
        ++this.repeatCount;
        // Holding -7 for more than 30 calls clears everything. Holding -8 deletes one character
        // every 31 calls. In both cases the counter resets and the method returns true.
        if (this.repeatCount > 30 && (n == -7 || n == -8)) {
            if (n == -7) {
                clear();
            } else {
                backspace();
            }
            b = (this.repeatCount = 0) == 0;
        } else {
            // After more than 8 calls, -3 and -4 switch on longPress.
            if (this.repeatCount > 8 && (n == -3 || n == -4)) {
                this.longPress = true;
                this.repeatCount = 0;
            }
            // After more than 5 calls, a real key asks for a refresh. With no key (-100), pending
            // ends, which is the multi-tap timeout.
            if (this.repeatCount > 5 && this.pending) {
                if (n != -100) {
                    b = true;
                } else {
                    this.pending = false;
                    this.repeatCount = 0;
                }
            }
        }
        return b;
    }

    public final void reset() {
        this.repeatCount = 0;
        this.longPress = false;
        this.lastKey = -1;
    }

    private void updateText() {
        // A caret of -1 keeps viewStart as it is.
        if (caret == -1) {
            TextInput.cursorOffset = 0;
            TextInput.visibleText = computeVisible();
            return;
        }
        String visible = buffer.toString();
        if (visible.length() == 0) {
            TextInput.cursorOffset = 0;
            TextInput.visibleText = "";
            return;
        }
        // Takes the first start index at which the text up to the caret is narrower than width, so
        // the caret stays inside the field.
        for (int index = 0; index < buffer.length(); ++index) {
            if (BitmapFont.measureText(visible.substring(index, caret), 0, 2) < this.width) {
                this.viewStart = index;
                break;
            }
        }
        TextInput.visibleText = computeVisible();
        if (TextInput.caret <= visible.length()) {
            // Cursor sits 1 pixel past the visible text that comes before the caret.
            TextInput.cursorOffset = BitmapFont.measureText(TextInput.visibleText.substring(0, caret - viewStart), 0, 2) + 1;
        }
    }

    public final String computeVisible() {
        String visible = buffer.toString();
        int visible_index = viewStart;
        // Grows the end index until the text from viewStart is wider than width, then drops the
        // last character. If it never gets wider, it returns the rest of the buffer.
        while (visible_index < visible.length()) {
            if (BitmapFont.measureText(visible.substring(viewStart, visible_index), 0, 2) > this.width) {
                return visible.substring(viewStart, visible_index - 1);
            }
            ++visible_index;
        }
        return visible.substring(this.viewStart, visible.length());
    }

    private void clear() {
        // Empties the buffer and resets caret, view and cursor offset.
        TextInput.caret = 0;
        viewStart = 0;
        TextInput.buffer = new StringBuffer();
        TextInput.cursorOffset = -1;
    }

    private void replaceChar(char c) {
        this.pending = true;
        // Overwrites the character just before the caret; the caret ends where it started.
        --TextInput.caret;
        TextInput.buffer.setCharAt(TextInput.caret, c);
        ++TextInput.caret;
    }

    private static void backspace() {
        if (TextInput.buffer.length() > 0) {
            // At caret 0 or -1, the first character is deleted instead of one before the caret.
            if (TextInput.caret == 0 || caret == -1) {
                TextInput.buffer.deleteCharAt(0);
            } else {
                --TextInput.caret;
                TextInput.buffer.delete(TextInput.caret, TextInput.caret + 1);
            }
        }
    }

    private void insertChar(char c) {
        // Input beyond 6 characters is ignored, and pending is left unchanged.
        if (buffer.length() >= 6) {
            return;
        }
        this.pending = true;
        if (TextInput.caret == buffer.length()) {
            TextInput.buffer.append(c);
        } else {
            // A caret of -1 is moved to 0 before inserting.
            if (caret == -1) {
                ++caret;
            }
            TextInput.buffer.insert(caret, c);
        }
        ++caret;
    }

    static {
        TextInput.panelHeight = 0;
        // The panel starts 60 pixels from the top, with empty text and the caret at 0.
        TextInput.top = 60;
        TextInput.iconIndex = 0;
        TextInput.caret = 0;
        TextInput.buffer = new StringBuffer();
        TextInput.visibleText = "";
        TextInput.cursorOffset = 0;
        TextInput.panelHeight = 0;
    }
}
