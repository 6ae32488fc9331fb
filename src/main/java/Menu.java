/*
 * A vertical list of MenuItem rows with a selection cursor that wraps around, key repeat while a
 * direction is held, and a pixel offset that scrolls rows into view. addItem builds up totalHeight
 * and maxItemWidth. needsScroll and updatePosition turn these into a visible height in the static
 * contentWidth and a centred Game.menuTop, and paint then draws only the rows that fit between the
 * list top and the bottom bar. onKey starts a direction and tick repeats it after a countdown.
 * advance and retreat read rows from Game.currentMenu, so they expect this menu to be the current
 * one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu
{
  /**
   * Shared by every menu: needsScroll writes the visible list height here in pixels, and
   * updatePosition reads it straight afterwards.
   */
  public static short contentWidth;
  public Vector items = new Vector();
  public boolean scrollingUp;
  public boolean scrollingDown;
  /**
   * Ticks left before a held direction repeats; onKey sets 12 and tick sets 6 after each repeat,
   * so the first repeat is slower than the later ones.
   */
  public int repeatDelay = 0;
  public int scrollSpeed = 0;
  /**
   * Index into items; advance and retreat wrap it at both ends.
   */
  public byte selected = 0;
  public short totalHeight = 0;
  public short maxItemWidth = 0;
  /**
   * Pixel shift added to every row's y. advance lowers it by one row height to scroll down, and
   * retreat raises it to scroll back up.
   */
  public int offset = 0;
  public Menu parent;
  /**
   * Passed through to MenuItem.paint; SlotMenu also tests it in enter to pick a wrap width.
   */
  public int yPos;

  public Menu(int yPos, Menu parentMenu)
  {
    this.yPos = yPos;
    this.parent = parentMenu;
  }

  public final void addItem(MenuItem menuItem)
  {
    // Each item adds one row of frameSprites frame 3 height, so totalHeight is always row count
    // times row height.
    this.totalHeight = (short)( this.totalHeight + Game.frameSprites.frameHeight(3, 0));
    this.items.addElement(menuItem);
    if (menuItem.width > this.maxItemWidth) {
      this.maxItemWidth = (short)(menuItem.width);
    }
  }

  public final boolean needsScroll()
  {
    // Leaves room for the title frame plus 3 pixels; the popup menus listed below have no title
    // and reserve nothing.
    int topBar = Game.frameSprites.frameHeight(0, 0) + 3;
    if ((this == Game.pauseMenu) || (this == Game.gameOverMenu) || (this == Game.quitPrompt) || (this == Game.restartPrompt) || (this == Game.restartPrompt) || (this == Game.pauseHelp) || (this == Game.pauseAbout)) {
      topBar = 0;
    }
    boolean bool = false;
    // Space left for rows: 208 minus the top bar, the bottom bar and a 2 pixel gap. For example a
    // 30 pixel top bar and a 20 pixel bottom bar leave 156.
    int availH = 208 - topBar - Game.uiSprites.frameHeight(3, 0) - 2;
    if ((!this.items.isEmpty()) && (Game.currentMenu.totalHeight >= availH)) {
      bool = true;
    }
    // When scrolling, the visible height is rounded down to whole rows; with 20 pixel rows, 156
    // becomes 7 rows, or 140 pixels.
    contentWidth = bool ? (short)( (availH / Game.frameSprites.frameHeight(3, 0) * Game.frameSprites.frameHeight(3, 0))) : Game.currentMenu.totalHeight;
    return bool;
  }

  public void updatePosition()
  {
    int topBar = Game.frameSprites.frameHeight(0, 0) + 3;
    if ((this == Game.pauseMenu) || (this == Game.gameOverMenu) || (this == Game.restartPrompt) || (this == Game.quitPrompt) || (this == Game.pauseHelp) || (this == Game.pauseAbout)) {
      topBar = 0;
    }
    needsScroll();
    // Centres the visible height in the band below the top bar; with band 158, height 140 and top
    // bar 30, menuTop is 79 - 70 + 30 = 39. The clamp keeps the list from starting under the
    // title.
    Game.menuTop = ( (208 - topBar - Game.uiSprites.frameHeight(3, 0) >> 1) - (contentWidth >> 1) + topBar);
    if (Game.menuTop < topBar) {
      Game.menuTop = topBar;
    }
  }

  public final MenuItem getSelected()
  {
    // An empty menu yields null, so callers must check for that; onKey returns earlier when items
    // is empty.
    if (this.items.size() > 0) {
      return (MenuItem)this.items.elementAt(this.selected);
    }
    return null;
  }

  public void reset()
  {
    if (Game.musicId != 0) {
      // When Game.musicId is nonzero, every menu except the popups and screens listed here calls
      // Game.playMusic(0) on reset.
      if ((this != Game.pauseMenu) && (this != Game.gameOverMenu) && (this != Game.quitPrompt) && (this != Game.introScreen) && (this != Game.outroScreen) && (this != Game.restartPrompt) && (this != Game.pauseHelp) && (this != Game.pauseAbout)) {
        Game.playMusic(0);
      }
    }
    updatePosition();
  }

  public void updateItems()
  {
    int i = 0;
    while (i < this.items.size())
    {
      ((MenuItem)this.items.elementAt(i)).refresh();
      i++;
    }
  }

  public void paint(Graphics graphics, int x, int y)
  {
    // Full-screen menus draw the background, the centred title, corner pieces and the bottom bar.
    // The listed popups instead get a box around totalHeight with 8 pixels of padding on each
    // side.
    if ((this != Game.pauseMenu) && (this != Game.gameOverMenu) && (this != Game.introScreen) && (this != Game.restartPrompt) && (this != Game.quitPrompt) && (this != Game.quitPrompt) && (this != Game.pauseHelp) && (this != Game.pauseAbout))
    {
      Game.uiSprites.paintFrame(9, 0, 0, 0, 0, graphics);
      Game.frameSprites.paintFrame(0, 0, (208 - Game.frameSprites.frameWidth(0, 0)) / 2, 0, 0, graphics);
      Game.uiSprites.paintFrame(11, 0, 0, 0, 0, graphics);
      Game.uiSprites.paintFrame(12, 0, 208, 0, 0, graphics);
      Game.uiSprites.paintFrame(3, 0, 0, 208, 0, graphics);
      int barHeight = Game.uiSprites.frameHeight(3, 0);
      graphics.setColor(0);
      graphics.fillRect(0, 208 - barHeight + 1, 26, 1);
      graphics.fillRect(182, 208 - barHeight + 1, 26, 1);
    }
    else
    {
      Popup.drawBox(graphics, (208 - Game.frameSprites.frameWidth(1, 0)) / 2 - 8, y - 8, Game.frameSprites.frameWidth(1, 0) + 16, this.totalHeight + 16);
    }
    if (Game.currentMenu == Game.highScoreMenu) {
      Game.drawSoftKeys(graphics, 4, 0);
    } else {
      Game.drawSoftKeys(graphics, 4, ((Game.currentMenu == Game.helpTopicMenu) && (Game.currentMenu.parent == Game.helpMenu)) || (Game.currentMenu == Game.mainMenu) ? -100 : this == Game.mainMenu ? 1 : 0);
    }
    int itemY = y + this.offset;
    boolean clipped = false;
    int i = 0;
    while (i < this.items.size())
    {
      MenuItem localMenuItem = (MenuItem)this.items.elementAt(i);
      // A row is drawn only if it lies fully between y and the bottom limit; any row left out sets
      // clipped, which makes the scroll arrows appear.
      if (((i + 1) * Game.frameSprites.frameHeight(3, 0) + y + this.offset <= 208 - Game.uiSprites.frameHeight(3, 0) - 2) && (i * Game.frameSprites.frameHeight(3, 0) + y + this.offset >= y))
      {
        localMenuItem.paint(graphics, this.selected == i, this.yPos, itemY);
      }
      else
      {
        clipped = true;
      }
      itemY += Game.frameSprites.frameHeight(3, 0);
      i++;
    }
    // some items are out of view: show the scroll arrows
    if (clipped)
    {
      graphics.setClip(0, 0, 208, 208);
      graphics.drawImage(Game.icons[8], 99 - Game.icons[8].getWidth(), 207 - Game.icons[8].getHeight(), 0);
      graphics.drawImage(Game.icons[7], 109, 207 - Game.icons[7].getHeight(), 0);
    }
  }

  public void onKey(int key)
  {
    // Set before the empty check, so holding a key always restarts the 12 tick delay.
    this.repeatDelay = 12;
    if (this.items.isEmpty()) {
      return;
    }
    if (key == 301)
    {
      this.scrollingUp = false;
      this.scrollingDown = true;
      advance();
      return;
    }
    else if (key == 300)
    {
      this.scrollingUp = true;
      this.scrollingDown = false;
      retreat();
      return;
    }
    // Left and right keys only act on adjustable items: 302 decreases the value and 303, 299 or
    // 304 increase it.
    if (getSelected().adjustable)
    {
      if (key == 302)
      {
        getSelected().decrease();
        return;
      }
      if ((key == 303) || (key == 299) || (key == 304)) {
        getSelected().increase();
      }
    }
  }

  public void tick()
  {
    if (this.scrollingUp)
    {
      this.repeatDelay -= 1;
      if (this.repeatDelay <= 0)
      {
        retreat();
        this.repeatDelay = 6;
      }
    }
    else if (this.scrollingDown)
    {
      this.repeatDelay -= 1;
      if (this.repeatDelay <= 0)
      {
        advance();
        this.repeatDelay = 6;
      }
    }
    // Rises in steps of 10 to 20 or above; resetState sets it back to 1.
    if (this.scrollSpeed < 20) {
      this.scrollSpeed += 10;
    }
    if ((this.selected >= 0) && (this.selected < this.items.size())) {
      ((MenuItem)this.items.elementAt(this.selected)).tick();
    }
  }

  public void advance()
  {
    // move to the next selectable item, wrapping to the top
    for (;;)
    {
      // Steps past rows that are not selectable. Wrapping to row 0 also clears offset so the first
      // row is back in view.
      this.selected = ((byte)(this.selected + 1));
      if (this.selected > this.items.size() - 1)
      {
        this.selected = 0;
        this.offset = 0;
      }
      MenuItem localMenuItem = (MenuItem)((Menu)Game.currentMenu).items.elementAt(this.selected);
      if (localMenuItem.selectable) {
        break;
      }
    }
    if ((this.selected >= 0) && (this.selected < this.items.size())) {
      ((MenuItem)this.items.elementAt(this.selected)).animTicks = 0;
    }
    // Screen bottom of the new row. With 20 pixel rows, selected 7, offset 0 and menuTop 39 it is
    // 199; against a limit of 186 that scrolls up by one row.
    int bottom = (this.selected + 1) * Game.frameSprites.frameHeight(3, 0) + this.offset + Game.menuTop;
    if (bottom > 208 - Game.uiSprites.frameHeight(3, 0) - 2)
    {
      this.offset -= Game.frameSprites.frameHeight(3, 0);
      updatePosition();
    }
  }

  public void retreat()
  {
    // move to the previous selectable item, wrapping to the bottom
    for (;;)
    {
      this.selected = ((byte)(this.selected - 1));
      if (this.selected < 0)
      {
        // Wrapping to the last row steps offset down in whole rows until the last row fits. With
        // 10 rows of 20, menuTop 39 and limit 186, offset ends at -60, since 0 - 60 + 200 + 39 =
        // 179.
        this.selected = ((byte)(((Menu)Game.currentMenu).items.size() - 1));
        if (needsScroll())
        {
          int j = 0;
          while (this.offset + this.items.size() * Game.frameSprites.frameHeight(3, 0) + Game.menuTop > 208 - Game.uiSprites.frameHeight(3, 0) - 2)
          {
            this.offset = ((short)( -j * Game.frameSprites.frameHeight(3, 0)));
            j++;
          }
          updatePosition();
        }
      }
      MenuItem localMenuItem = (MenuItem)((Menu)Game.currentMenu).items.elementAt(this.selected);
      if (localMenuItem.selectable) {
        break;
      }
    }
    if ((this.selected >= 0) && (this.selected < this.items.size())) {
      ((MenuItem)this.items.elementAt(this.selected)).animTicks = 0;
    }
    // Top of the new row relative to the list top. When it is above the view, scroll down one row.
    // On the main menu with continueItem not selectable, this also happens when the row sits in
    // the first visible slot.
    int itemTop = this.selected * Game.frameSprites.frameHeight(3, 0) + this.offset;
    if ((itemTop < 0) || ((itemTop < Game.frameSprites.frameHeight(3, 0)) && (Game.currentMenu == Game.mainMenu) && (!Game.continueItem.selectable)))
    {
      this.offset += Game.frameSprites.frameHeight(3, 0);
      updatePosition();
    }
  }

  public final void resetState()
  {
    // Stops any held-direction repeat.
    this.scrollingUp = (this.scrollingDown = false);
    this.scrollSpeed = 1;
  }

  public static void open(Menu menu)
  {
    // Shows the menu through Game.showMenu with no extra argument and the value 100.
    Game.showMenu(menu, null, 100);
  }
}
