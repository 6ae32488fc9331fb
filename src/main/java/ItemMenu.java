/*
 * Holds a vertical list of OptionItem rows inside a 128x128 drawing area and handles selection,
 * scrolling and drawing, with row heights taken from menuSprites frame 3. addItem grows
 * contentHeight by one row per item, and layout and needsScroll turn that total into the visible
 * list height and the global Game.menuTop. onKey moves once and starts a hold, and tick repeats
 * the move while the hold lasts. advance and retreat skip invisible items, wrap at the ends and
 * shift scrollOffset by whole rows to keep the selection on screen. Several methods read
 * Game.currentMenu rather than this, so they assume this menu is the current one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemMenu
{

    /**
     * Starts with no items and the first index selected; style is handed to each item's paint, and
     * parent is the menu that SliderMenu returns to.
     */
    public ItemMenu(int style, ItemMenu parent)
    {
        items = new Vector();
        holdTimer = 0;
        holdSpeed = 0;
        selected = 0;
        contentHeight = 0;
        maxItemWidth = 0;
        scrollOffset = 0;
        this.style = style;
        this.parent = parent;
    }

    public final void addItem(OptionItem item)
    {
        // Each item adds one row height, so while only addItem changes it, contentHeight equals
        // the item count times the row height; with five items and 16-pixel rows that is 80.
        contentHeight += Game.menuSprites.getFrameHeight(3, 0);
        items.addElement(item);
        // maxItemWidth keeps the widest text seen so far.
        if(item.textWidth > maxItemWidth)
            maxItemWidth = (short)item.textWidth;
    }

    /**
     * Returns whether the current menu's rows overflow the space above the soft-key bar, and as a
     * side effect stores the visible list height in the static contentWidth, which layout reads.
     */
    public final boolean needsScroll()
    {
        int height = 0;
        // Full-screen menus reserve 3 pixels plus the title frame height at the top; the popups
        // listed next start at 0 instead.
        int top = 3 + Game.menuSprites.getFrameHeight(0, 0);
        if(this == Game.choicePopup || this == Game.questionPopup || this == Game.textPopup || this == Game.noticePopup || this == Game.noticePopup || this == Game.messagePopup || this == Game.alertPopup)
            top = 0;
        // available is the height left above the bar with a 2-pixel gap; with a 20-pixel title and
        // a 16-pixel bar, 128-23-16-2 = 87.
        int available = 128 - top - Game.uiSprites.getFrameHeight(3, 0) - 2;
        boolean scroll = false;
        // The height comes from Game.currentMenu, not from this menu.
        if(!items.isEmpty() && Game.currentMenu.contentHeight >= available)
        {
            scroll = true;
            // Integer division rounds down to whole rows: 87/16 gives 5 rows, so 80 pixels.
            height = available / Game.menuSprites.getFrameHeight(3, 0) * Game.menuSprites.getFrameHeight(3, 0);
        } else
        {
            height = Game.currentMenu.contentHeight;
        }
        contentWidth = (short)height;
        return scroll;
    }

    public void layout()
    {
        int count = 0;
        int top = 3 + Game.menuSprites.getFrameHeight(0, 0);
        if(this == Game.choicePopup || this == Game.questionPopup || this == Game.noticePopup || this == Game.textPopup || this == Game.messagePopup || this == Game.alertPopup)
            top = 0;
        needsScroll();
        // Centres the list between the header and the bar; with top 23, bar 16 and an 80-pixel
        // list, (128-23-16)>>1 = 44, minus 40, plus 23 gives 27.
        Game.menuTop = (128 - top - Game.uiSprites.getFrameHeight(3, 0) >> 1) - (contentWidth >> 1) + top;
        // Clamped so that the list never starts above the header.
        if(Game.menuTop < top)
            Game.menuTop = top;
    }

    /**
     * Returns null for an empty menu; otherwise selected must be a valid index.
     */
    public final OptionItem selectedItem()
    {
        if(items.size() > 0)
            return (OptionItem)items.elementAt(selected);
        else
            return null;
    }

    public void reset()
    {
        // Opening any non-popup menu switches Game back to mode 0 first, unless it is already 0.
        if(Game.mode != 0 && this != Game.choicePopup && this != Game.questionPopup && this != Game.textPopup && this != Game.helpPopup && this != Game.infoPopup && this != Game.noticePopup && this != Game.messagePopup && this != Game.alertPopup)
            Game.setMode(0);
        layout();
    }

    /**
     * Asks every item to rebuild its label.
     */
    public void updateItems()
    {
        for(int i = 0; i < items.size(); i++)
            ((OptionItem)items.elementAt(i)).updateLabel();

    }

    public void paint(Graphics graphics, int x, int y)
    {
        if(this == Game.choicePopup || this == Game.questionPopup || this == Game.helpPopup || this == Game.noticePopup || this == Game.textPopup || this == Game.textPopup || this == Game.messagePopup || this == Game.alertPopup)
        {
            // Popups get only a frame around the rows, centred on the row sprite width and padded
            // by 8 pixels on each side.
            GameBoard.drawFrame(graphics, (128 - Game.menuSprites.getFrameWidth(1, 0)) / 2 - 8, y - 8, Game.menuSprites.getFrameWidth(1, 0) + 16, contentHeight + 16);
        } else
        {
            // Full-screen menus draw the background, title and side frames, then frame 3 at y 128,
            // followed by two 16-pixel black lines at the outer edges one pixel below the bar's
            // top.
            Game.uiSprites.drawFrame(9, 0, 0, 0, 0, graphics);
            Game.menuSprites.drawFrame(0, 0, (128 - Game.menuSprites.getFrameWidth(0, 0)) / 2, 0, 0, graphics);
            Game.uiSprites.drawFrame(11, 0, 0, 0, 0, graphics);
            Game.uiSprites.drawFrame(12, 0, 128, 0, 0, graphics);
            int barHeight = 0;
            Game.uiSprites.drawFrame(3, 0, 0, 128, 0, graphics);
            barHeight = Game.uiSprites.getFrameHeight(3, 0);
            int offset = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 128 - barHeight + 1, 16, 1);
            graphics.fillRect(112, 128 - barHeight + 1, 16, 1);
        }
        Graphics target;
        int leftKey;
        int rightKey;
        // The right soft key is 0 for high scores, -100 for the settings menu and for a confirm
        // dialog whose parent is the main menu, and otherwise 1 when this is the settings menu,
        // else 0.
        if(Game.currentMenu == Game.highScoreMenu)
        {
            target = graphics;
            leftKey = 4;
            rightKey = 0;
        } else
        if((Game.currentMenu == Game.confirmMenu && Game.currentMenu.parent == Game.mainMenu) || Game.currentMenu == Game.settingsMenu)
        {
            target = graphics;
            leftKey = 4;
            rightKey = -100;
        } else
        {
            int settingsKey = 0;
            if(this == Game.settingsMenu)
                settingsKey = 1;
            target = graphics;
            leftKey = 4;
            rightKey = settingsKey;
        }
        Game.drawSoftKeys(target, leftKey, rightKey);
        // rowY advances one row per item, drawn or not, so skipped rows keep their slot and a
        // negative scrollOffset lifts the whole list.
        int rowY = y + scrollOffset;
        boolean clipped = false;
        int row = 0;
        for(int i = 0; i < items.size(); i++)
        {
            OptionItem item = (OptionItem)items.elementAt(i);
            // only rows that fit between the header and the soft key bar are drawn
            if(y + (row + 1) * Game.menuSprites.getFrameHeight(3, 0) + scrollOffset <= (128 - Game.uiSprites.getFrameHeight(3, 0) - 2) && y + row * Game.menuSprites.getFrameHeight(3, 0) + scrollOffset >= y)
                item.paint(graphics, selected == i, style, rowY);
            else
                clipped = true;
            rowY += Game.menuSprites.getFrameHeight(3, 0);
            row++;
        }

        // If any row was skipped, the clip is reset to the full area and icons 8 and 7 are drawn
        // at the bottom, ending at x 59 and starting at x 69.
        if(clipped)
        {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(Game.icons[8], 59 - Game.icons[8].getWidth(), 128 - Game.icons[8].getHeight(), 0);
            graphics.drawImage(Game.icons[7], 69, 128 - Game.icons[7].getHeight(), 0);
        }
    }

    public void onKey(int key)
    {
        // Any key resets the repeat delay to 4 ticks, even on an empty menu.
        holdTimer = 4;
        if(!items.isEmpty())
        {
            if(key == 301)
            {
                scrollingUp = false;
                scrollingDown = true;
                advance();
                return;
            } else
            if(key == 300)
            {
                scrollingUp = true;
                scrollingDown = false;
                retreat();
                return;
            }
            // On a cyclic item, 302 steps its value back and 303, 299 or 304 step it forward.
            if(selectedItem().cyclic)
                if(key == 302)
                    selectedItem().previous();
                else
                if(key == 303 || key == 299 || key == 304)
                    selectedItem().next();
        }
    }

    /**
     * A held move first repeats on the 4th tick after onKey and then every 2 ticks (ticks 4, 6, 8
     * …); holdSpeed rises by 10 per tick until it reaches 20 or more.
     */
    public void tick()
    {
        if(scrollingUp)
        {
            holdTimer--;
            if(holdTimer <= 0)
            {
                retreat();
                holdTimer = 2;
            }
        } else
        if(scrollingDown)
        {
            holdTimer--;
            if(holdTimer <= 0)
            {
                advance();
                holdTimer = 2;
            }
        }
        if(holdSpeed < 20)
            holdSpeed += 10;
        if(selected >= 0 && selected < items.size())
            ((OptionItem)items.elementAt(selected)).updateScroll();
    }

    /**
     * Requires at least one visible item in Game.currentMenu for the skip loop to stop; wrapping
     * to the first item also resets scrollOffset.
     */
    public void advance()
    {
        // skip items that are not visible
        do
        {
            selected++;
            if(selected > items.size() - 1)
            {
                selected = 0;
                scrollOffset = 0;
            }
        } while(!((OptionItem)((ItemMenu)Game.currentMenu).items.elementAt(selected)).visible);
        // Restarts the new item's own text scroll.
        if(selected >= 0 && selected < items.size())
            ((OptionItem)items.elementAt(selected)).scrollOffset = 0;
        int rowBottom;
        // With 16-pixel rows, menuTop 27 and selected 5: 6*16+0+27 = 123 > 110, so scrollOffset
        // becomes -16 and the bottom lands at 107.
        if((rowBottom = (selected + 1) * Game.menuSprites.getFrameHeight(3, 0) + scrollOffset + Game.menuTop) > (128 - Game.uiSprites.getFrameHeight(3, 0) - 2))
        {
            scrollOffset -= Game.menuSprites.getFrameHeight(3, 0);
            layout();
        }
    }

    /**
     * Moves to the previous visible item; wrapping to the last item in a scrolling menu scrolls
     * far enough to show the last row.
     */
    public void retreat()
    {
        // skip items that are not visible; wrapping to the end scrolls to the last row
        do
        {
            selected--;
            if(selected < 0)
            {
                selected = (byte)(((ItemMenu)Game.currentMenu).items.size() - 1);
                if(needsScroll())
                {
                    int step = 0;
                    // Each pass sets the offset from the previous step: with 8 rows of 16 and
                    // menuTop 27, the bottoms are 155, 155, 139, 123 and then 107, leaving -48.
                    while(scrollOffset + items.size() * Game.menuSprites.getFrameHeight(3, 0) + Game.menuTop > (128 - Game.uiSprites.getFrameHeight(3, 0) - 2)) 
                    {
                        scrollOffset = (short)-(step * Game.menuSprites.getFrameHeight(3, 0));
                        step++;
                    }
                    layout();
                }
            }
        } while(!((OptionItem)((ItemMenu)Game.currentMenu).items.elementAt(selected)).visible);
        if(selected >= 0 && selected < items.size())
            ((OptionItem)items.elementAt(selected)).scrollOffset = 0;
        int rowTop;
        // Shifts the list down a row when the selected row's top goes above the list start; on the
        // settings menu with Game.optionalItem hidden, it also shifts while the top is still
        // inside the first row.
        if((rowTop = scrollOffset + selected * Game.menuSprites.getFrameHeight(3, 0)) < 0 || (rowTop < Game.menuSprites.getFrameHeight(3, 0) && Game.currentMenu == Game.settingsMenu && !Game.optionalItem.visible))
        {
            scrollOffset += Game.menuSprites.getFrameHeight(3, 0);
            layout();
        }
    }

    /**
     * Ends any held repeat; the next hold speed starts from 1.
     */
    public final void stopHold()
    {
        scrollingUp = false;
        scrollingDown = false;
        holdSpeed = 1;
    }

    public final boolean isFullScreen()
    {
        if(this == Game.choicePopup || this == Game.questionPopup || this == Game.helpPopup || this == Game.textPopup || this == Game.infoPopup || this == Game.textPopup || this == Game.messagePopup || this == Game.alertPopup)
            return true;
        return false;
    }

    public static void openScreen(ItemMenu menu)
    {
        Game.showMenu(menu, null, 100);
    }

    /**
     * Vector of OptionItem; every cast here assumes that element type.
     */
    public Vector items;
    public boolean scrollingUp;
    public boolean scrollingDown;
    /**
     * Ticks left before the next repeated move.
     */
    public int holdTimer;
    /**
     * Grows while a key is held; SliderMenu turns it into a larger scroll step.
     */
    public int holdSpeed;
    /**
     * Stored as a byte, so indices above 127 would wrap.
     */
    public byte selected;
    public short contentHeight;
    public short maxItemWidth;
    /**
     * Static, so one value is shared by every menu; needsScroll writes the visible list height
     * into it.
     */
    public static short contentWidth;
    public ItemMenu parent;
    /**
     * Pixel shift of the rows, changed by advance and retreat in whole row heights.
     */
    public int scrollOffset;
    public int style;
}
