/*
 * A scrolling text page that draws a block of lines from Text.lines[itemSet] inside a frame, with
 * its own layout for the high-score table. enter wraps the text and computes the shared static
 * layout (top, height, animSpeed). reset calls enter and starts an opening animation in which
 * paintRows grows the frame from its centre. After that, paintRows draws the text shifted by
 * scrollPos lines and a scroll bar. The value Text.drawBlock returns is stored in maxScroll, and
 * advance and retreat clamp scrollPos against the value from the last paint. The layout fields are
 * static and shared by all instances, so enter must run for the page being shown before it is
 * painted.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotMenu extends Menu
{
  public int itemSet;
  public int itemCount;
  public int scrollPos;
  /**
   * Column positions: text at 82 and the right edge at 144. enter doubles their difference into
   * the default wrap width of 124.
   */
  public static int rowX = 20;
  public static int textX = 62 + rowX;
  /**
   * Screen top and height of the framed content area, set by enter and shared by all instances.
   */
  public static short top;
  public static short height;
  /**
   * Speed of the opening animation; each paint grows the visible half-height by animStep *
   * animSpeed * 2.
   */
  public static byte animSpeed;
  public static int rightX = 124 + rowX;
  public static boolean cleared;
  public static boolean noBackground;
  public static boolean animating;
  public static short animStep;
  public static int visibleRows;
  /**
   * Last scroll limit returned by Text.drawBlock; it stays 0 until the first paint.
   */
  public int maxScroll;
  public static int rowGap;
  public boolean scrollable;
  /**
   * Horizontal shift of a high-score title too wide to fit, moved each paint.
   */
  public static short horizOffset;

  public SlotMenu(int itemSet, Menu parent, int x, int rowGap, int y, boolean scrollable)
  {
    // The superclass receives rowGap as its yPos, and enter tests yPos for 1 and 8.
    super(rowGap, parent);
    this.rowGap = rowGap;
    this.scrollable = scrollable;
    this.scrollingUp = (this.scrollingUp = false);
    this.scrollingDown = false;
    this.itemSet = itemSet;
    this.scrollPos = 0;
    this.itemCount = Text.lines[itemSet].length;
  }

  public final void paint(Graphics graphics, int x, int y)
  {
    // Width -1 tells paintRows to use the full width between the margins.
    paintRows(graphics, x, y, -1);
  }

  public final void paintRows(Graphics graphics, int x, int y, int width)
  {
    // The pages listed here draw over what is already on screen, without the background.
    if ((this != Game.quitPrompt) && (this != Game.pauseHelp) && (this != Game.pauseAbout) && (this != Game.introScreen) && (this != Game.outroScreen) && (this != Game.rulesPage) && (this != Game.controlsPage) && (this != Game.scoringPage) && (this != Game.tipsPage) && (this != Game.creditsPage) && (this != Game.restartPrompt))
    {
      Game.drawBackground(graphics);
    }
    if ((this == Game.helpMenu) || (this == Game.aboutMenu) || (this == Game.optionsMenu) || (this == Game.soundMenu))
    {
      Game.frameSprites.paintFrame(0, 0, 208 - Game.frameSprites.frameWidth(0, 0) >> 1, 0, 0, graphics);
    }
    // Height taken by the top and bottom frame pieces plus 4 pixels; the text area is what remains
    // of 208 after both.
    int margin = Game.frameSprites.frameHeight(2, 0) + Game.uiSprites.frameHeight(2, 0) + 4;
    int areaHeight = 208 - 2 * margin;
    int spareOffset = 0;
    if (this == Game.highScoreMenu)
    {
      // opening animation: the frame grows from its centre
      if (animating)
      {
        // Half-height of the frame grown so far. For example, with animSpeed 2 at step 3 it is 12,
        // so a 24 pixel frame is drawn around the centre. The animation ends once the frame would
        // exceed height. The second clip limits later drawing to the revealed interior.
        int half = animStep * animSpeed * 2;
        if (2 * half > height)
        {
          animating = false;
        }
        else
        {
          graphics.setClip(0, top + height / 2 - half - Game.frameSprites.frameHeight(2, 0) - 2, 208, half * 2 + Game.frameSprites.frameHeight(2, 0) * 2 + 4);
          drawFrame(graphics, 6, top + height / 2 - half, half * 2);
          animStep += 1;
          graphics.setClip(0, top + height / 2 - half, 208, half * 2);
        }
      }
      if (!animating)
      {
        drawFrame(graphics, 6, top, height);
      }
      // The title text is chosen by Game.scoreCategory: 0, 1 or any other value.
      int titleId = Game.scoreCategory == 0 ? 41 : Game.scoreCategory == 1 ? 52 : 68;
      int titleWidth = Text.textWidth(titleId, 0);
      // A title wider than 180 pixels slides left 5 pixels per paint inside a 180 pixel clip at x
      // 14. Once it has fully left, horizOffset jumps to titleWidth so the title comes back from
      // the right.
      if (titleWidth > 180)
      {
        horizOffset = (short)( horizOffset - 5);
        if (-horizOffset > titleWidth)
        {
          horizOffset = (short) titleWidth;
        }
        graphics.setClip(14, graphics.getClipY(), 180, graphics.getClipHeight());
      }
      int rowY = y;
      rowY += 2;
      Text.drawText(titleId, 0, 104 + horizOffset, rowY, graphics, 1);
      rowY = rowY + Text.fontHeight(0) * 2;
      for (int row = 0; row < 5; row++)
      {
        String str = "" + Game.highScores[Game.scoreCategory][row];
        // Pads each score to four digits: 7 becomes 0007, 42 becomes 0042 and 512 becomes 0512,
        // while 1234 is unchanged.
        if (Game.highScores[Game.scoreCategory][row] <= 9)
        {
          str = "000" + Game.highScores[Game.scoreCategory][row];
        }
        else
        {
          if (Game.highScores[Game.scoreCategory][row] <= 99)
          {
            str = "00" + Game.highScores[Game.scoreCategory][row];
          }
          else
          {
            if (Game.highScores[Game.scoreCategory][row] > 999) {
              str = "" + Game.highScores[Game.scoreCategory][row];
            }
            else
            {
              str = "0" + Game.highScores[Game.scoreCategory][row];
            }
          }
        }
        Text.drawString(Game.highScoreNames[Game.scoreCategory][row], 45, rowY, 0, 0, graphics, 0);
        Text.drawString(str, 173, rowY, 0, 0, graphics, 8);
        rowY += Text.fontHeight(0);
      }
      // The left soft key gets 2 only when the top score is nonzero; otherwise -100 is passed.
      Game.drawSoftKeys(graphics, Game.highScores[Game.scoreCategory][0] != 0 ? 2 : -100, 0);
      graphics.drawImage(Game.icons[3], 99 - Game.icons[3].getWidth(), 207 - Game.icons[3].getHeight(), 0);
      graphics.drawImage(Game.icons[6], 109, 207 - Game.icons[6].getHeight(), 0);
      return;
    }
    // Soft key values chosen by which page this is; splash, legal and version pages get -100 on
    // the right, and so do scrollable pages not matched earlier on the left.
    int leftKey = 4;
    int rightKey = 0;
    if ((this == Game.resetScoresPrompt) || (this == Game.confirmPrompt))
    {
      leftKey = -100;
    }
    if ((this == Game.helpMenu) || (this == Game.aboutMenu) || (this == Game.optionsMenu) || (this == Game.soundMenu) || (this == Game.instructionsMenu) || (this == Game.introScreen) || (this == Game.outroScreen))
    {
      rightKey = 1;
    }
    else if ((this == Game.splashText) || (this == Game.legalText) || (this == Game.versionText))
    {
      leftKey = 4;
      rightKey = -100;
    }
    else if (this == Game.soundMenu)
    {
      leftKey = 4;
      rightKey = 1;
    }
    else if (this.scrollable)
    {
      leftKey = -100;
    }
    int half = 0;
    int spareX = 0;
    int spareY = 0;
    if (!noBackground)
    {
      half = 0;
      if (animating)
      {
        half = animStep * animSpeed * 2;
        if (2 * half > height)
        {
          animating = false;
        }
        else
        {
          graphics.setClip(0, top + height / 2 - half - Game.frameSprites.frameHeight(2, 0) - 2, 208, half * 2 + Game.frameSprites.frameHeight(2, 0) * 2 + 4);
          drawFrame(graphics, 6, top + height / 2 - half, half * 2);
          animStep += 1;
          graphics.setClip(0, top + height / 2 - half, 208, half * 2);
        }
      }
      if (!animating)
      {
        drawFrame(graphics, 6, top, height);
      }
    }
    // Text is shifted up by whole lines plus gaps; with line height 14, rowGap 2 and scrollPos 3
    // the shift is -48. Scrollable pages are clipped to the frame area, and the clip is widened to
    // the full height again afterwards.
    if (!this.scrollable)
    {
      int blockWidth = width == -1 ? 208 - margin * 2 : width;
      this.maxScroll = Text.drawBlock(this.itemSet, 0, -(this.scrollPos * (Text.lineHeight(this.itemSet) + rowGap)), x, y, blockWidth, graphics, 1, rowGap);
    }
    else
    {
      int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();
      if (top > clipY) {
        clipY = top;
      }
      if (areaHeight < clipHeight) {
        clipHeight = areaHeight;
      }
      graphics.setClip(graphics.getClipX(), clipY, graphics.getClipWidth(), clipHeight);
      this.maxScroll = Text.drawBlock(this.itemSet, textX, -(this.scrollPos * (Text.lineHeight(this.itemSet) + rowGap)), rowX, top, areaHeight, graphics, 1, rowGap);
      graphics.setClip(graphics.getClipX(), 0, graphics.getClipWidth(), 208);
    }
    // scroll bar: top cap, repeated track segments, bottom cap and thumb
    if ((this.maxScroll > 0) && (!animating) && (!noBackground))
    {
      // The scroll bar sits at the right edge of the frame and runs 3 pixels past the content at
      // each end. The do loop tiles track segments until the space between the caps is covered.
      int barX = (208 + Game.frameSprites.frameWidth(2, 0)) / 2;
      int screenHeight = 208;
      graphics.setClip(0, 0, 208, screenHeight);
      int barTop = top - 3;
      int barHeight = height + 6;
      Game.uiSprites.paintFrame(6, 0, barX, barTop + 0, 0, graphics);
      graphics.setClip(0, barTop + 0, 208, barHeight);
      int segmentHeight = Game.uiSprites.frameHeight(4, 0);
      int segmentY = 0 - segmentHeight + Game.uiSprites.frameHeight(6, 0);
      int trackHeight = barHeight - Game.uiSprites.frameHeight(6, 0) * 2;
      do
      {
        segmentY += segmentHeight;
        Game.uiSprites.paintFrame(4, 0, barX, barTop + segmentY, 0, graphics);
      } while (segmentY < trackHeight);
      int trackLength = trackHeight;
      graphics.setClip(0, 0, 208, screenHeight);
      Game.uiSprites.paintFrame(7, 0, barX, barTop + barHeight - Game.uiSprites.frameHeight(7, 0), 0, graphics);
      int thumbOffset = 0;
      if (this.scrollPos > 0) {
        // The thumb moves in proportion to scrollPos; with a 100 pixel track, a 10 pixel thumb,
        // scrollPos 2 and maxScroll 6 it sits 90 * 2 / 6 = 30 pixels down.
        thumbOffset = (trackLength - Game.uiSprites.frameHeight(5, 0)) * this.scrollPos / this.maxScroll;
      }
      Game.uiSprites.paintFrame(5, 0, barX, barTop + Game.uiSprites.frameHeight(6, 0) + thumbOffset, 0, graphics);
    }
    if ((this == Game.splashText) || (this == Game.legalText) || (this == Game.versionText))
    {
      rightKey = -100;
    }
    // While cleared is set, no soft keys are drawn.
    if (!cleared) {
      Game.drawSoftKeys(graphics, leftKey, rightKey);
    }
  }

  public final void onKey(int key)
  {
    // Keys are ignored until the opening animation finishes.
    if (animating) {
      return;
    }
    if (this == Game.highScoreMenu)
    {
      // 303 and 302 cycle through score categories 0 to 2 in both directions. reset then redoes
      // the layout, and clearing animating straight away shows the new table without the opening
      // animation.
      if (key == 303)
      {
        Game.scoreCategory += 1;
        if (Game.scoreCategory >= 3) {
          Game.scoreCategory = 0;
        }
        reset();
        animating = false;
      }
      else if (key == 302)
      {
        Game.scoreCategory -= 1;
        if (Game.scoreCategory <= -1) {
          Game.scoreCategory = 2;
        }
        reset();
        animating = false;
      }
    }
    // A fresh press scrolls one line per step; tick raises scrollSpeed toward 8, at which point
    // steps become two lines.
    this.scrollSpeed = 0;
    if (key == 300)
    {
      this.scrollingUp = true;
      this.scrollingDown = false;
      retreat();
      this.repeatDelay = 3;
      return;
    }
    else if (key == 301)
    {
      this.scrollingUp = false;
      this.scrollingDown = true;
      advance();
      this.repeatDelay = 3;
      return;
    }
    if ((this == Game.splashText) || (this == Game.legalText) || (this == Game.versionText)) {
      return;
    }
    // Keys 299, 304 and 305 leave the page for its parent, on the listed pages or whenever no
    // popup is visible. The scroll position is cleared first, so the page reopens at the top.
    if (((this == Game.quitPrompt) || (this == Game.pauseHelp) || (this == Game.pauseAbout) || (this == Game.introScreen) || (this == Game.outroScreen) || ((!Popup.visible))) && (
      (key == 299) || (key == 304) || (key == 305)))
    {
      this.scrollingDown = (this.scrollingUp = false);
      this.scrollPos = 0;
      if ((this == Game.quitPrompt) || (this == Game.outroScreen) || (this == Game.introScreen))
      {
        Game.showMenu(this.parent, null, 100);
      }
      else
      {
        open(this.parent);
      }
    }
  }

  public final void tick()
  {
    if (animating) {
      return;
    }
    if (this.scrollingUp)
    {
      if (this.repeatDelay <= 0) {
        retreat();
      }
    }
    else if (this.scrollingDown) {
      if (this.repeatDelay <= 0) {
        advance();
      }
    }
    // The delay counts down every tick and is never reset here. After onKey sets 3, the fourth
    // tick scrolls again, and so does each tick after it while the key is held.
    this.repeatDelay -= 1;
    if (this.scrollSpeed < 8) {
      this.scrollSpeed += 1;
    }
  }

  public final void advance()
  {
    // Step is 1 line until scrollSpeed reaches 8, then 2; the position is clamped to maxScroll.
    int i = this.scrollSpeed / 8 + 1;
    if (this.scrollPos + i > this.maxScroll)
    {
      this.scrollPos = this.maxScroll;
    }
    else
    {
      this.scrollPos += i;
    }
  }

  public final void retreat()
  {
    int i = this.scrollSpeed / 8 + 1;
    this.scrollPos -= i;
    if (this.scrollPos < 0) {
      this.scrollPos = 0;
    }
  }

  public final void updatePosition()
  {
    // Centres visibleRows rows on y 104. The four menus with a title instead centre them in the
    // space between the title frame and uiSprites frame 13.
    Game.menuTop = 104 - ((Text.lineHeight(this.itemSet) + this.rowGap) * this.visibleRows >> 1);
    if ((this == Game.helpMenu) || (this == Game.aboutMenu) || (this == Game.optionsMenu) || (this == Game.soundMenu)) {
      Game.menuTop = Game.frameSprites.frameHeight(0, 0) + (208 - Game.frameSprites.frameHeight(0, 0) - Game.uiSprites.frameHeight(13, 0) >> 1) - ((Text.lineHeight(this.itemSet) + this.rowGap) * this.visibleRows >> 1);
    }
  }

  public final void updateItems() {}

  public final void reset()
  {
    // enter recomputes the layout first, so the animation starts from the new top and height.
    enter(-1);
    animating = true;
    animStep = 0;
  }

  public final void enter(int width)
  {
    Popup.visible = false;
    if ((this != Game.rulesPage) && (this != Game.controlsPage) && (this != Game.scoringPage) && (this != Game.tipsPage)) {
      // The four instruction pages keep their horizontal offset across a reset.
      this.horizOffset = 0;
    }
    if (Game.currentMenu != Game.languageMenu)
    {
      if (width == -1) {
        // Default wrap width: (144 - 82) * 2 = 124 pixels.
        width = rightX - textX << 1;
      }
      if (this.yPos == 1) {
        Text.wrap(this.itemSet, width, true);
      }
      if (this.yPos == 8) {
        Text.wrap(this.itemSet, textX, true);
      }
    }
    // The high-score table always lays out 7 rows; other pages use one row per wrapped line.
    this.visibleRows = this == Game.highScoreMenu ? 7 : Text.lines[this.itemSet].length;
    updatePosition();
    int margin = Game.frameSprites.frameHeight(2, 0) + Game.uiSprites.frameHeight(2, 0) + 4;
    int areaHeight = 208 - 2 * margin;
    // The last row has no gap after it; for example, 5 rows of 14 with gap 2 give 5 * 16 - 2 = 78.
    int contentHeight = this.visibleRows * (Text.lineHeight(this.itemSet) + this.rowGap) - this.rowGap;
    int fitRows = areaHeight / (Text.lineHeight(this.itemSet) + this.rowGap);
    if (this.scrollable)
    {
      if (this == Game.highScoreMenu)
      {
        top = (short) Game.menuTop;
        height = (short) contentHeight;
      }
      else if (contentHeight < areaHeight)
      {
        top = (short)(margin + (areaHeight - contentHeight) / 2);
        height = (short) contentHeight;
      }
      else
      {
        height = (short)(fitRows * (Text.lineHeight(this.itemSet) + this.rowGap));
        top = (short)(margin + areaHeight % (Text.lineHeight(this.itemSet) + this.rowGap) / 2);
      }
    }
    else
    {
      top = (short) Game.menuTop;
      height = (short) contentHeight;
    }
    this.scrollingUp = (this.scrollingDown = false);
    int shownRows = fitRows;
    if (fitRows > this.visibleRows) {
      shownRows = this.visibleRows;
    }
    // Pages showing more rows open faster: 9 rows give 9 / 4 + 1 = 3.
    animSpeed = (byte)(shownRows / 4 + 1);
  }

  public static void drawFrame(Graphics graphics, int unused, int y, int frameHeight)
  {
    // Fills the content area and 3 pixels beyond it with white, then puts the frame caps just
    // above and below that fill.
    graphics.setColor(16777215);
    int x = (208 - Game.frameSprites.frameWidth(2, 0)) / 2;
    graphics.fillRect(x, y - 3, Game.frameSprites.frameWidth(2, 0), frameHeight + 6);
    Game.frameSprites.paintFrame(2, 0, x, y - Game.frameSprites.frameHeight(2, 0) - 3, 0, graphics);
    Game.frameSprites.paintFrame(4, 0, x, y + frameHeight + 3, 0, graphics);
  }
}
