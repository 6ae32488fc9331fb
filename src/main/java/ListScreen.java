/*
 * Menu of OptionItem rows, each as tall as overlay frame 3, with wrap-around selection, held-key
 * repeat and scrolling by whole rows. needsScroll and layout fit the rows between the header and
 * the bottom bar and centre them through GameCanvas.scrollOffset. paint draws the background, soft
 * keys, every row that fits and arrows when some are hidden. handleKey starts a move and tick
 * repeats it; selectNext and selectPrev skip disabled items, then move scrollOffset by one row and
 * lay out again when the selection leaves the view. Several checks read GameCanvas.currentScreen
 * instead of this, so they expect this instance to be the current screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListScreen
{

    /**
     * i is stored as style and passed to each OptionItem.paint.
     */
    public ListScreen(int i, ListScreen parentScreen)
    {
        itemsList = new Vector();
        keyHoldTimer = 0;
        scrollSpeedAccum = 0;
        selectedIndex = 0;
        itemsHeight = 0;
        maxWidth = 0;
        scrollOffset = 0;
        style = i;
        parent = parentScreen;
    }

    /**
     * Adds one row height per item and tracks the widest textWidth.
     */
    public final void addItem(OptionItem oi)
    {
        itemsHeight += GameCanvas.overlayLayer.height(3, 0);
        itemsList.addElement(oi);
        if(oi.textWidth > maxWidth)
            maxWidth = (short)oi.textWidth;
    }

    /**
     * The top reserve is the header height plus 3, or 0 on the pause screens. The space is 208
     * less the reserve, the bottom bar and 2. If the items fill it, contentHeight is that space
     * rounded down to whole rows (150 with 20-pixel rows gives 140); otherwise it is itemsHeight.
     * layout relies on this setting the static contentHeight.
     */
    public final boolean needsScroll()
    {
        int i = GameCanvas.overlayLayer.height(0, 0) + 3;
        if(this == GameCanvas.pauseMenu || this == GameCanvas.pauseOptionsMenu || this == GameCanvas.pauseHelpMenu || this == GameCanvas.pauseHelpPage2 || this == GameCanvas.pauseHelpPage3 || this == GameCanvas.pauseHelpPage1)
            i = 0;
        int j = 208 - i - GameCanvas.backgroundLayer.height(3, 0) - 2;
        boolean flag = !itemsList.isEmpty() && GameCanvas.currentScreen.itemsHeight >= j;
        contentHeight = !flag ? GameCanvas.currentScreen.itemsHeight : (short)((j / GameCanvas.overlayLayer.height(3, 0)) * GameCanvas.overlayLayer.height(3, 0));
        return flag;
    }

    public void layout()
    {
        int i = GameCanvas.overlayLayer.height(0, 0) + 3;
        if(this == GameCanvas.pauseMenu || this == GameCanvas.pauseOptionsMenu || this == GameCanvas.pauseHelpMenu || this == GameCanvas.pauseHelpPage2 || this == GameCanvas.pauseHelpPage3 || this == GameCanvas.pauseHelpPage1)
            i = 0;
        needsScroll();
        // Centres contentHeight between the top reserve and the bottom bar; the check below keeps
        // the top from rising above the reserve.
        GameCanvas.scrollOffset = (208 - i - GameCanvas.backgroundLayer.height(3, 0) >> 1) - (contentHeight >> 1) + i;
        if(GameCanvas.scrollOffset < i)
            GameCanvas.scrollOffset = i;
    }

    /**
     * Returns null on an empty list; otherwise selectedIndex must be a valid index.
     */
    public final OptionItem selectedItem()
    {
        if(itemsList.size() > 0)
            return (OptionItem)itemsList.elementAt(selectedIndex);
        else
            return null;
    }

    /**
     * Switches to track 0 unless it is already playing or this is a pause screen, then lays out.
     */
    public void activate()
    {
        if(GameCanvas.currentTrack != 0 && this != GameCanvas.pauseMenu && this != GameCanvas.pauseOptionsMenu && this != GameCanvas.pauseHelpPage2 && this != GameCanvas.pauseResetScoresPrompt && this != GameCanvas.pauseExitPrompt && this != GameCanvas.pauseHelpMenu && this != GameCanvas.pauseHelpPage3 && this != GameCanvas.pauseHelpPage1)
            GameCanvas.playMusic(0);
        layout();
    }

    public void update()
    {
        for(int i = 0; i < itemsList.size(); i++)
            ((OptionItem)itemsList.elementAt(i)).updateLabel();

    }

    public void paint(Graphics g, int i, int j)
    {
        if(this != GameCanvas.pauseMenu && this != GameCanvas.pauseOptionsMenu && this != GameCanvas.pauseResetScoresPrompt && this != GameCanvas.pauseHelpMenu && this != GameCanvas.pauseHelpPage2 && this != GameCanvas.pauseHelpPage2 && this != GameCanvas.pauseHelpPage3 && this != GameCanvas.pauseHelpPage1)
        {
            GameCanvas.backgroundLayer.draw(9, 0, 0, 0, 0, g);
            GameCanvas.overlayLayer.draw(0, 0, (176 - GameCanvas.overlayLayer.width(0, 0)) / 2, 0, 0, g);
            GameCanvas.backgroundLayer.draw(11, 0, 0, 0, 0, g);
            GameCanvas.backgroundLayer.draw(12, 0, 176, 0, 0, g);
            GameCanvas.backgroundLayer.draw(3, 0, 0, 208, 0, g);
            int barHeight = GameCanvas.backgroundLayer.height(3, 0);
            g.setColor(0);
            g.fillRect(0, 208 - barHeight + 1, 22, 1);
            g.fillRect(154, 208 - barHeight + 1, 22, 1);
        } else
        {
            // Pause screens get a box around their items with 8 pixels of padding on each side.
            GameScreen.paintBox(g, ((176 - GameCanvas.overlayLayer.width(1, 0)) / 2 - 8), j - 8, GameCanvas.overlayLayer.width(1, 0) + 16, itemsHeight + 16);
        }
        if(GameCanvas.currentScreen == GameCanvas.highScoreTable)
        {
            GameCanvas.drawHud(g, 4, 0);
        } else
        if(GameCanvas.currentScreen == GameCanvas.languageMenu && GameCanvas.currentScreen.parent == GameCanvas.soundPrompt || GameCanvas.currentScreen == GameCanvas.mainMenu)
        {
            GameCanvas.drawHud(g, 4, -100);
        } else
        {
            int rightButton = 0;
            if(this == GameCanvas.mainMenu)
                rightButton = 1;
            GameCanvas.drawHud(g, 4, rightButton);
        }
        int y = j;
        y = y + scrollOffset;
        int hidden = 0;
        int row = 0;
        int index;
        for(index = 0; index < itemsList.size(); index++)
        {
            OptionItem oi = (OptionItem)itemsList.elementAt(index);
            // A row is painted only if its bottom stays above the bottom bar and its top is not
            // above j. Otherwise the arrow flag is set. y moves on by one row either way.
            if((row + 1) * GameCanvas.overlayLayer.height(3, 0) + j + scrollOffset <= (208 - GameCanvas.backgroundLayer.height(3, 0)) - 2 && row * GameCanvas.overlayLayer.height(3, 0) + j + scrollOffset >= j)
                oi.paint(g, selectedIndex == index, style, y);
            else
                hidden = 1;
            y += GameCanvas.overlayLayer.height(3, 0);
            row++;
        }

        // arrows show that some items lie outside the visible area
        if(hidden != 0)
        {
            g.setClip(0, 0, 176, 208);
            g.drawImage(GameCanvas.hudImages[8], 83 - GameCanvas.hudImages[8].getWidth(), 207 - GameCanvas.hudImages[8].getHeight(), 0);
            g.drawImage(GameCanvas.hudImages[7], 83 + 10, 207 - GameCanvas.hudImages[7].getHeight(), 0);
        }
    }

    /**
     * A press sets a four-tick delay before tick repeats. 301 and 300 change the selection. On a
     * cyclic item, 302 steps its value back, and 303, 299 or 304 step it forward.
     */
    public void handleKey(int i)
    {
        keyHoldTimer = 4;
        if(itemsList.isEmpty())
            return;
        if(i == 301)
        {
            scrollingUp = false;
            scrollingDown = true;
            selectNext();
            return;
        }
        if(i == 300)
        {
            scrollingUp = true;
            scrollingDown = false;
            selectPrev();
            return;
        }
        if(selectedItem().cyclic)
            if(i == 302)
            {
                selectedItem().previous();
                return;
            } else
            if(i == 303 || i == 299 || i == 304)
            {
                selectedItem().next();
                return;
            }
    }

    /**
     * When the timer reaches zero it steps and sets the timer back to 2, so a held key repeats
     * every two ticks after the first delay. scrollSpeedAccum goes 0, 10, 20 and stops. The
     * selected item's own text scroll is advanced on every tick.
     */
    public void tick()
    {
        if(scrollingUp)
        {
            keyHoldTimer--;
            if(keyHoldTimer <= 0)
            {
                selectPrev();
                keyHoldTimer = 2;
            }
        } else
        if(scrollingDown)
        {
            keyHoldTimer--;
            if(keyHoldTimer <= 0)
            {
                selectNext();
                keyHoldTimer = 2;
            }
        }
        if(scrollSpeedAccum < 20)
            scrollSpeedAccum += 10;
        if(selectedIndex >= 0 && selectedIndex < itemsList.size())
            ((OptionItem)itemsList.elementAt(selectedIndex)).updateScroll();
    }

    /**
     * The loop stops only at an enabled item. Wrapping past the last item to 0 also scrolls back
     * to the top.
     */
    public void selectNext()
    {
        do
        {
            selectedIndex++;
            if(selectedIndex > itemsList.size() - 1)
            {
                selectedIndex = 0;
                scrollOffset = 0;
            }
        } while(!((OptionItem)GameCanvas.currentScreen.itemsList.elementAt(selectedIndex)).enabled);
        if(selectedIndex >= 0 && selectedIndex < itemsList.size())
            ((OptionItem)itemsList.elementAt(selectedIndex)).scrollOffset = 0;
        // Bottom edge of the new row on screen; if it falls below the bottom bar, the rows move up
        // one row height.
        int i = (selectedIndex + 1) * GameCanvas.overlayLayer.height(3, 0) + scrollOffset + GameCanvas.scrollOffset;
        if(i > (208 - GameCanvas.backgroundLayer.height(3, 0)) - 2)
        {
            scrollOffset -= GameCanvas.overlayLayer.height(3, 0);
            layout();
        }
    }

    /**
     * Wrapping to the last item moves scrollOffset up one row at a time from 0 until the last row
     * ends above the bottom bar, then lays out again.
     */
    public void selectPrev()
    {
        do
        {
            selectedIndex--;
            if(selectedIndex < 0)
            {
                selectedIndex = (byte)(GameCanvas.currentScreen.itemsList.size() - 1);
                if(needsScroll())
                {
                    int i = 0;
                    while(scrollOffset + (itemsList.size() * GameCanvas.overlayLayer.height(3, 0) + GameCanvas.scrollOffset) > (208 - GameCanvas.backgroundLayer.height(3, 0)) - 2) 
                    {
                        scrollOffset = (short)(-(i * GameCanvas.overlayLayer.height(3, 0)));
                        i++;
                    }
                    layout();
                }
            }
        } while(!((OptionItem)GameCanvas.currentScreen.itemsList.elementAt(selectedIndex)).enabled);
        if(selectedIndex >= 0 && selectedIndex < itemsList.size())
            ((OptionItem)itemsList.elementAt(selectedIndex)).scrollOffset = 0;
        // If the new row's top is above the view, the rows move down one row height.
        int i = selectedIndex * GameCanvas.overlayLayer.height(3, 0) + scrollOffset;
        // On the main menu with continueItem disabled, the first row also scrolls back into view.
        if(i < 0 || i < GameCanvas.overlayLayer.height(3, 0) && GameCanvas.currentScreen == GameCanvas.mainMenu && !GameCanvas.continueItem.enabled)
        {
            scrollOffset += GameCanvas.overlayLayer.height(3, 0);
            layout();
        }
    }

    /**
     * Stops any held-key repeat and sets the speed counter to 1.
     */
    public final void reset()
    {
        scrollingDown = false;
        scrollingUp = false;
        scrollSpeedAccum = 1;
    }

    public final boolean isFullScreen()
    {
        // True only for the screens drawn over the board.
        if(this == GameCanvas.pauseMenu || this == GameCanvas.pauseOptionsMenu || this == GameCanvas.pauseResetScoresPrompt || this == GameCanvas.pauseHelpPage2 || this == GameCanvas.pauseExitPrompt || this == GameCanvas.pauseHelpPage3 || this == GameCanvas.pauseHelpPage1)
            return true;
        return false;
    }

    public static void show(ListScreen ls)
    {
        GameCanvas.showScreen(ls, null, 100);
    }

    public Vector itemsList;
    public ListScreen parent;
    public int style;
    /**
     * Ticks left before a held key repeats a step.
     */
    public int keyHoldTimer;
    public int scrollSpeedAccum;
    public byte selectedIndex;
    public short itemsHeight;
    public short maxWidth;
    /**
     * Vertical shift of the rows, changed only in whole row heights or reset to 0.
     */
    public int scrollOffset;
    public boolean scrollingUp;
    public boolean scrollingDown;
    /**
     * Static and rewritten by needsScroll on every layout.
     */
    public static short contentHeight;
}
