/*
 * Shows a wrapped block of Font text lines, chosen by kind, inside a white box, or the high-score
 * table when it is the high-score menu. reset wraps the text and works out the box position and
 * size in static fields through initLayout and layout, then starts an opening animation that each
 * paint advances; keys and ticks are ignored until it ends. Instead of moving a selection, advance
 * and retreat change scrollIndex by a step that grows with holdSpeed, clamped to the maxScroll
 * value from the last drawBlock call, so a page must be painted before it can scroll past zero.
 * Most layout state is static and shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class SliderMenu extends ItemMenu
{

    /**
     * rowGap is static and takes this style, so each new SliderMenu changes the line spacing for
     * all of them; itemCount is the line count of block kind before any wrapping by initLayout.
     */
    public SliderMenu(int kind, ItemMenu parent, int x, int style, int y, boolean compact)
    {
        super(style, parent);
        rowGap = style;
        this.compact = compact;
        super.scrollingUp = false;
        super.scrollingDown = false;
        this.kind = kind;
        scrollIndex = 0;
        itemCount = Font.lines[kind].length;
    }

    public final void paint(Graphics g, int x, int y)
    {
        // A width of -1 means the default of 128 minus both margins.
        paintRows(g, x, y, -1);
    }

    public final void paintRows(Graphics g, int x, int y, int w)
    {
        if(this != Game.textPopup && this != Game.messagePopup && this != Game.alertPopup && this != Game.helpPopup && this != Game.infoPopup && this != Game.storyMenu && this != Game.briefingMenu && this != Game.missionMenu && this != Game.tutorialMenu && this != Game.overlayMenu && this != Game.noticePopup)
            Game.drawBackground(g);
        if(this == Game.mainMenu || this == Game.optionsMenu || this == Game.helpMenu || this == Game.aboutMenu)
            Game.menuSprites.drawFrame(0, 0, 128 - Game.menuSprites.getFrameWidth(0, 0) >> 1, 0, 0, g);
        // margin is the box's top decoration plus a uiSprites frame plus 4 pixels; with a 24-pixel
        // margin, viewHeight is 128-48 = 80.
        int margin = Game.menuSprites.getFrameHeight(2, 0) + Game.uiSprites.getFrameHeight(2, 0);
        margin += 4;
        int viewHeight = 128 - margin * 2;
        int titleId = 0;
        if(this == Game.highScoreMenu)
        {
            // the box opens from its middle until it reaches the full list height
            if(animating)
            {
                int half;
                // half grows by 2*animScale per frame; with animScale 2, listHeight 60 and animPos
                // rising by 3, half goes 0, 12, 24, then 36*2 = 72 > 60 ends the animation.
                if((half = animPos * animScale * 2) * 2 > listHeight)
                    animating = false;
                else
                {
                    // The first clip lets the box's top and bottom decorations through; the second
                    // limits later drawing to the opened interior.
                    g.setClip(0, (listTop + listHeight / 2 - half) - Game.menuSprites.getFrameHeight(2, 0) - 2, 128, half * 2 + Game.menuSprites.getFrameHeight(2, 0) * 2 + 4);
                    drawBox(g, 6, (listTop + listHeight / 2) - half, half * 2);
                    animPos += 3;
                    g.setClip(0, listTop + listHeight / 2 - half, 128, half * 2);
                }
            }
            if(!animating)
                drawBox(g, 6, listTop, listHeight);
            int titleWidth = Font.textWidth(titleId = Game.scoreCategory == 0 ? 41 : Game.scoreCategory == 1 ? 52 : 68, 0);
            // titles wider than the box scroll sideways
            if(titleWidth > 100)
            {
                // slideX moves 5 pixels left per frame and jumps to +titleWidth once the title has
                // fully left, so the title loops through the band from x 8 to 121.
                slideX -= 5;
                if(-slideX > titleWidth)
                    slideX = (short)titleWidth;
                g.setClip(8, 0, 113, 128);
            }
            y += 2;
            Font.drawText(titleId, 0, 64 + slideX, y, g, 1);
            y += Font.lineHeight(0) * 2;
            for(int row = 0; row < 5; row++)
            {
                String pts = ((new StringBuffer()).append("").append(Game.highScores[Game.scoreCategory][row]).toString()).toString();
                String word = null;
                // scores are padded to four digits
                if(Game.highScores[Game.scoreCategory][row] <= 9)
                    word = ((new StringBuffer()).append("000").append(Game.highScores[Game.scoreCategory][row]).toString()).toString();
                else
                if(Game.highScores[Game.scoreCategory][row] <= 99)
                    word = ((new StringBuffer()).append("00").append(Game.highScores[Game.scoreCategory][row]).toString()).toString();
                else
                if(Game.highScores[Game.scoreCategory][row] <= 999)
                    word = ((new StringBuffer()).append("0").append(Game.highScores[Game.scoreCategory][row]).toString()).toString();
                else
                    word = ((new StringBuffer()).append("").append(Game.highScores[Game.scoreCategory][row]).toString()).toString();
                // Names are drawn at x 12 and the padded score at x 115, for example 7 as 0007 and
                // 42 as 0042; each row moves down one font line.
                Font.drawString(Game.highScoreNames[Game.scoreCategory][row], 12, y, 0, 0, g, 0);
                Font.drawString(word, 115, y, 0, 0, g, 8);
                y += Font.lineHeight(0);
            }

            Graphics graphics;
            int scoresKey;
            // The left soft key is 2 only when the top score of this category is non-zero,
            // otherwise -100.
            if(Game.highScores[Game.scoreCategory][0] != 0)
            {
                graphics = g;
                scoresKey = 2;
            } else
            {
                graphics = g;
                scoresKey = -100;
            }
            Game.drawSoftKeys(graphics, scoresKey, 0);
            // The return skips the text-block path below.
            g.drawImage(Game.icons[3], 59 - Game.icons[3].getWidth(), 128 - Game.icons[3].getHeight(), 0);
            g.drawImage(Game.icons[6], 69, 128 - Game.icons[6].getHeight(), 0);
            return;
        }
        // Text pages start with left 4 and right 0, with overrides per menu; compact pages drop
        // the left key only when no earlier branch matched.
        int leftKey = 4;
        int rightKey = 0;
        if(this == Game.instructionsMenu || this == Game.creditsMenu)
            leftKey = -100;
        if(this == Game.mainMenu || this == Game.optionsMenu || this == Game.helpMenu || this == Game.aboutMenu || this == Game.pauseMenu || this == Game.helpPopup || this == Game.infoPopup)
            rightKey = 1;
        else
        if(this == Game.splashMenu || this == Game.loadingMenu || this == Game.legalMenu)
        {
            leftKey = 4;
            rightKey = -100;
        } else
        if(this == Game.aboutMenu)
        {
            leftKey = 4;
            rightKey = 1;
        } else
        if(compact)
            leftKey = -100;
        // When locked, neither the box nor its animation is drawn; here animPos rises by 1 per
        // frame, slower than the 3 of the high-score table.
        if(!locked)
        {
            if(animating)
            {
                int half;
                if((half = animPos * animScale * 2) * 2 > listHeight)
                    animating = false;
                else
                {
                    g.setClip(0, (listTop + listHeight / 2 - half) - Game.menuSprites.getFrameHeight(2, 0) - 2, 128, half * 2 + Game.menuSprites.getFrameHeight(2, 0) * 2 + 4);
                    drawBox(g, 6, (listTop + listHeight / 2) - half, half * 2);
                    animPos++;
                    g.setClip(0, listTop + listHeight / 2 - half, 128, half * 2);
                }
            }
            if(!animating)
                drawBox(g, 6, listTop, listHeight);
        }
        if(!compact)
        {
            if(w == -1)
                w = 128 - margin * 2;
            // Each scrollIndex step lifts the text by one line height plus rowGap, and drawBlock's
            // return becomes the scroll limit.
            maxScroll = Font.drawBlock(kind, 0, -(scrollIndex * (Font.blockLineHeight(kind) + rowGap)), x, y, w, g, 1, rowGap);
        } else
        {
            // Compact text is clipped to the box: the clip top is raised to listTop and its height
            // capped at viewHeight, then the full height is restored.
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            if(listTop > clipY)
                clipY = listTop;
            if(viewHeight < clipHeight)
                clipHeight = viewHeight;
            g.setClip(g.getClipX(), clipY, g.getClipWidth(), clipHeight);
            maxScroll = Font.drawBlock(kind, valueX, -(scrollIndex * (Font.blockLineHeight(kind) + rowGap)), labelX, listTop, viewHeight, g, 1, rowGap);
            g.setClip(g.getClipX(), 0, g.getClipWidth(), 128);
        }
        // scrollbar on the right edge of the box
        if(maxScroll > 0 && !animating && !locked)
        {
            // barX is the right edge of the centred box; with a 100-pixel frame, (128+100)/2 =
            // 114.
            int barX = (128 + Game.menuSprites.getFrameWidth(2, 0)) / 2;
            g.setClip(0, 0, 128, 128);
            int barTop = listTop - 3;
            int barHeight = listHeight + 6;
            Game.uiSprites.drawFrame(6, 0, barX, barTop, 0, g);
            g.setClip(0, barTop, 128, barHeight);
            int segment = Game.uiSprites.getFrameHeight(4, 0);
            // Frame 4 tiles run from below the top cap until they cover trackHeight, under a clip
            // so the last tile stays within the bar; frame 7 then caps the bottom.
            int offset = -segment + Game.uiSprites.getFrameHeight(6, 0);
            int trackHeight = barHeight - Game.uiSprites.getFrameHeight(6, 0) * 2;
            do
            {
                offset += segment;
                Game.uiSprites.drawFrame(4, 0, barX, barTop + offset, 0, g);
            } while(offset < trackHeight);
            g.setClip(0, 0, 128, 128);
            Game.uiSprites.drawFrame(7, 0, barX, (barTop + barHeight) - Game.uiSprites.getFrameHeight(7, 0), 0, g);
            int thumbY = 0;
            if(scrollIndex > 0)
                thumbY = ((trackHeight - Game.uiSprites.getFrameHeight(5, 0)) * scrollIndex) / maxScroll;
            Game.uiSprites.drawFrame(5, 0, barX, barTop + Game.uiSprites.getFrameHeight(6, 0) + thumbY, 0, g);
        }
        // Splash, loading and legal pages end with right key -100 whatever was chosen above.
        if(this == Game.splashMenu || this == Game.loadingMenu || this == Game.legalMenu)
            rightKey = -100;
        // When hideHud is set, no soft keys are drawn.
        if(!hideHud)
            Game.drawSoftKeys(g, leftKey, rightKey);
    }

    public final void onKey(int key)
    {
        if(animating)
            return;
        // On the high-score menu, 303 and 302 cycle the category through 0 to 2 and redo the
        // layout, with animating cleared so the new table shows at once.
        if(this == Game.highScoreMenu)
            if(key == 303)
            {
                if(++Game.scoreCategory >= 3)
                    Game.scoreCategory = 0;
                reset();
                animating = false;
            } else
            if(key == 302)
            {
                if(--Game.scoreCategory <= -1)
                    Game.scoreCategory = 2;
                reset();
                animating = false;
            }
        // A fresh press restarts holdSpeed at 0, so the first step is one line, and holdTimer 3
        // delays the first repeat.
        holdSpeed = 0;
        if(key == 300)
        {
            super.scrollingUp = true;
            super.scrollingDown = false;
            retreat();
            holdTimer = 3;
            return;
        }
        if(key == 301)
        {
            super.scrollingUp = false;
            super.scrollingDown = true;
            advance();
            holdTimer = 3;
            return;
        }
        if(this == Game.splashMenu || this == Game.loadingMenu || this == Game.legalMenu)
            return;
        // On these popups, or while GameBoard.menuShown is false, keys 299, 304 and 305 close the
        // page: scrolling stops, scrollIndex returns to 0 and the parent is shown again through
        // Game.showMenu.
        if((this == Game.textPopup || this == Game.messagePopup || this == Game.alertPopup || this == Game.helpPopup || this == Game.infoPopup || !GameBoard.menuShown) && (key == 299 || key == 304 || key == 305))
        {
            super.scrollingUp = false;
            super.scrollingDown = false;
            scrollIndex = 0;
            if(this == Game.textPopup || this == Game.infoPopup)
            {
                Game.showMenu(parent, null, 100);
                return;
            }
            if(this == Game.helpPopup)
                Game.showMenu(parent, null, 100);
            else
                openScreen(parent);
        }
    }

    public final void tick()
    {
        // holdTimer keeps counting below zero, so after the first repeat on the 4th tick the move
        // happens every tick while held; holdSpeed rises by 3 per tick until it reaches 20 or
        // more, ending at 21 from 0.
        if(animating)
            return;
        if(super.scrollingUp)
        {
            if(holdTimer <= 0)
                retreat();
        } else
        if(super.scrollingDown && holdTimer <= 0)
            advance();
        holdTimer--;
        if(holdSpeed < 20)
            holdSpeed += 3;
    }

    public final void advance()
    {
        // The step is holdSpeed/8+1 lines: 1 at first, 2 from holdSpeed 8 and 3 from 16, capped at
        // maxScroll.
        int step = holdSpeed / 8 + 1;
        if(scrollIndex + step > maxScroll)
            scrollIndex = maxScroll;
        else
            scrollIndex += step;
    }

    public final void retreat()
    {
        // Same step size, clamped at 0.
        scrollIndex -= holdSpeed / 8 + 1;
        if(scrollIndex < 0)
            scrollIndex = 0;
    }

    public final void layout()
    {
        // Centres the block on y 64: 6 rows of 10 with gap 2 give 64-36 = 28; title menus centre
        // instead between the title frame and uiSprites frame 13.
        Game.menuTop = 64 - (rowCount * (Font.blockLineHeight(kind) + rowGap) >> 1);
        if(this == Game.mainMenu || this == Game.optionsMenu || this == Game.helpMenu || this == Game.aboutMenu)
            Game.menuTop = (128 - Game.menuSprites.getFrameHeight(0, 0) - Game.uiSprites.getFrameHeight(13, 0) >> 1) + Game.menuSprites.getFrameHeight(0, 0) - (rowCount * (Font.blockLineHeight(kind) + rowGap) >> 1);
    }

    /**
     * Text pages have no option items to refresh.
     */
    public final void updateItems()
    {
    }

    public final void reset()
    {
        // animating and animPos are static, so the animation restarts for every SliderMenu.
        initLayout(-1);
        animating = true;
        animPos = 0;
    }

    public final void initLayout(int width)
    {
        // Clears the flag that onKey checks before letting confirm keys close a page.
        GameBoard.menuShown = false;
        if(this != Game.storyMenu && this != Game.briefingMenu && this != Game.missionMenu && this != Game.tutorialMenu)
            slideX = 0;
        if(Game.currentMenu != Game.languageMenu)
        {
            // With the static values the default width is (101-50)*2 = 102; style 1 wraps to that
            // width and style 8 to valueX, and no wrapping happens while the language menu is
            // current.
            if(width == -1)
                width = (rightX - valueX) << 1;
            if(style == 1)
                Font.wrap(kind, width, true);
            if(style == 8)
                Font.wrap(kind, valueX, true);
        }
        // Seven rows match the two title lines and five score rows drawn by paintRows.
        rowCount = this == Game.highScoreMenu ? 7 : Font.lines[kind].length;
        layout();
        int start = 0;
        int margin = Game.menuSprites.getFrameHeight(2, 0) + Game.uiSprites.getFrameHeight(2, 0);
        margin += 4;
        int viewHeight = 128 - margin * 2;
        // fullHeight drops the trailing gap: 6 rows of 10 with gap 2 give 72-2 = 70; with
        // viewHeight 80, visibleRows is 80/12 = 6.
        int fullHeight = rowCount * (Font.blockLineHeight(kind) + rowGap) - rowGap;
        int visibleRows = viewHeight / (Font.blockLineHeight(kind) + rowGap);
        if(compact && this != Game.highScoreMenu)
        {
            // A short block is centred in the view; a long one gets a box of whole rows with the
            // leftover centred, so 10 rows of 12 in 80 pixels give height 72 and top margin+4.
            if(fullHeight < viewHeight)
            {
                listTop = (short)(margin + (viewHeight - fullHeight) / 2);
                listHeight = (short)fullHeight;
            } else
            {
                listHeight = (short)(visibleRows * (Font.blockLineHeight(kind) + rowGap));
                listTop = (short)(margin + viewHeight % (Font.blockLineHeight(kind) + rowGap) / 2);
            }
        } else
        {
            listTop = (short)Game.menuTop;
            listHeight = (short)fullHeight;
        }
        super.scrollingUp = false;
        super.scrollingDown = false;
        int shownRows = visibleRows;
        if(visibleRows > rowCount)
            shownRows = rowCount;
        // The box opens faster for more rows: 6 shown rows give 6/4+1 = 2.
        animScale = (byte)(shownRows / 4 + 1);
    }

    /**
     * Fills a white rectangle as wide as menuSprites frame 2 and centred, extending 3 pixels above
     * and below the band, then draws frame 2 above it and frame 4 below it.
     */
    public static void drawBox(Graphics g, int x, int top, int height)
    {
        g.setColor(0xffffff);
        int left;
        g.fillRect(left = (128 - Game.menuSprites.getFrameWidth(2, 0)) / 2, top - 3, Game.menuSprites.getFrameWidth(2, 0), height + 6);
        Game.menuSprites.drawFrame(2, 0, left, (top - Game.menuSprites.getFrameHeight(2, 0)) - 3, 0, g);
        Game.menuSprites.drawFrame(4, 0, left, top + height + 3, 0, g);
    }

    public static boolean hideHud;
    /**
     * When true, paintRows skips the box, its animation and the scrollbar.
     */
    public static boolean locked = false;
    /**
     * Shared by all instances; while true, onKey and tick return at once.
     */
    public static boolean animating = false;
    public static short animPos = 0;
    public static byte animScale = 0;
    public int kind;
    public int itemCount;
    /**
     * Index of the first text line shown, kept between 0 and maxScroll.
     */
    public int scrollIndex;
    public static int labelX = 12;
    public static int valueX;
    public static short listTop;
    public static short listHeight;
    public static int rightX;
    public int maxScroll;
    public static int rowCount;
    /**
     * Extra pixels between lines, set by the most recently constructed instance.
     */
    public static int rowGap;
    public boolean compact;
    public static short slideX = 0;

    static 
    {
        // With labelX 12, valueX is 50 and rightX is 101.
        valueX = labelX + 38;
        rightX = labelX + 89;
    }
}
