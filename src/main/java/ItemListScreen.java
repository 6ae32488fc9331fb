/*
 * Shows a block of wrapped text from BitmapFont group itemGroup inside a white frame, scrolled by
 * whole rows, with a scrollbar; a special mode draws the high-score table instead. activate calls
 * initScroll, which wraps the text, sets rowTotal, calls layout to put a top position in
 * GameCanvas.scrollOffset, then fixes listTop, listHeight and the opening speed. paintList grows
 * the frame from its middle until it reaches listHeight, then draws the text and scrollbar and
 * stores drawWrapped's result as maxScroll. handleKey and tick move scrollPos within 0..maxScroll.
 * Most geometry fields are static, so they describe whichever instance last ran initScroll or
 * paint.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends ListScreen
{

    /**
     * k goes both to the base class as style and to the static contentSpacing; i picks the text
     * group, and itemCount is that group's number of page runs.
     */
    public ItemListScreen(int i, ListScreen parentScreen, int j, int k, int l, boolean flag)
    {
        super(k, parentScreen);
        // contentSpacing is static, so building any instance changes the row gap used by every
        // other instance.
        contentSpacing = k;
        centered = flag;
        scrollingUp = false;
        super.scrollingDown = false;
        itemGroup = i;
        scrollPos = 0;
        itemCount = BitmapFont.pageRuns[itemGroup].length;
    }

    /**
     * While a scroll key is held, tick steps once the timer reaches zero. The timer is never reset
     * here, so after the first delay it steps on every tick. scrollSpeedAccum runs 0, 3, 6 … 18,
     * 21 and stops, so the step scrollSpeedAccum / 8 + 1 grows from 1 row to 3.
     */
    public final void tick()
    {
        // No stepping while the frame's opening animation runs.
        if(scrolling)
            return;
        if(scrollingUp)
        {
            if(keyHoldTimer <= 0)
                selectPrev();
        } else
        if(super.scrollingDown)
            if(keyHoldTimer <= 0)
                selectNext();
        // Counts down on every tick, even with no key held; handleKey sets it again before the
        // next hold.
        keyHoldTimer--;
        if(scrollSpeedAccum < 20)
            scrollSpeedAccum += 3;
    }

    /**
     * Empty, so the base class's OptionItem label refresh does not run for this screen.
     */
    public final void update()
    {
    }

    public final void layout()
    {
        // Centres the block on y = 104, half the 208-pixel height used throughout. Block height is
        // (line spacing + contentSpacing) × rowTotal; for example (12 + 2) × 7 = 98, halved 49,
        // gives a top of 55.
        GameCanvas.scrollOffset = 104 - ((BitmapFont.getLineSpacing(itemGroup) + contentSpacing) * rowTotal >> 1);
        // These four screens centre the block in the space between the header (overlay frame 0)
        // and the bottom bar (background frame 13), then move it down by the header height.
        if(this == GameCanvas.soundPrompt || this == GameCanvas.highScoreTable || this == GameCanvas.exitPrompt || this == GameCanvas.submitPrompt)
            GameCanvas.scrollOffset = (208 - GameCanvas.overlayLayer.height(0, 0) - GameCanvas.backgroundLayer.height(13, 0) >> 1) + GameCanvas.overlayLayer.height(0, 0) - ((BitmapFont.getLineSpacing(itemGroup) + contentSpacing) * rowTotal >> 1);
    }

    /**
     * Key 303 or 302 on the high-score table moves selectedRank through 0..2 with wrap-around.
     * Keys 300 and 301 scroll. Keys 299, 304 and 305 close the screen, except on the locked boxes
     * and, while GameScreen.menuShown is set, on screens other than the pause pages.
     */
    public final void handleKey(int i)
    {
        if(scrolling)
            return;
        if(this == GameCanvas.highScoreTable)
            if(i == 303)
            {
                GameCanvas.selectedRank++;
                if(GameCanvas.selectedRank >= 3)
                    GameCanvas.selectedRank = 0;
                // activate recomputes the layout for the new rank; clearing scrolling right after
                // means the table is redrawn without replaying the opening animation.
                activate();
                scrolling = false;
            } else
            if(i == 302)
            {
                GameCanvas.selectedRank--;
                if(GameCanvas.selectedRank <= -1)
                    GameCanvas.selectedRank = 2;
                activate();
                scrolling = false;
            }
        // Every key press sets this back to zero, so the first step after a press is always one
        // row.
        scrollSpeedAccum = 0;
        if(i == 300)
        {
            scrollingUp = true;
            super.scrollingDown = false;
            selectPrev();
            // Three ticks pass before tick starts repeating the step.
            keyHoldTimer = 3;
            return;
        }
        if(i == 301)
        {
            scrollingUp = false;
            super.scrollingDown = true;
            selectNext();
            keyHoldTimer = 3;
            return;
        }
        // Locked boxes only respond to scrolling.
        if(this == GameCanvas.lockedLevelButton || this == GameCanvas.modeLockedBox || this == GameCanvas.setLockedBox)
            return;
        if(this != GameCanvas.pauseHelpPage2 && this != GameCanvas.pauseHelpPage3 && this != GameCanvas.pauseHelpPage1 && this != GameCanvas.pauseResetScoresPrompt && this != GameCanvas.pauseExitPrompt && GameScreen.menuShown)
            return;
        if(i == 299 || i == 304 || i == 305)
        {
            scrollingUp = false;
            super.scrollingDown = false;
            scrollPos = 0;
            // The three pause pages call showScreen directly; the rest go through ListScreen.show,
            // which makes the same call. Both reopen parent.
            if(this == GameCanvas.pauseHelpPage2 || this == GameCanvas.pauseExitPrompt || this == GameCanvas.pauseResetScoresPrompt)
                GameCanvas.showScreen(parent, null, 100);
            else
                ListScreen.show(parent);
            return;
        } else
        {
            return;
        }
    }

    /**
     * The step is scrollSpeedAccum / 8 + 1, clamped to maxScroll. For example, at scrollPos 9 with
     * maxScroll 10, a step of 3 gives 10.
     */
    public final void selectNext()
    {
        int step = scrollSpeedAccum / 8 + 1;
        if(scrollPos + step > maxScroll)
            scrollPos = maxScroll;
        else
            scrollPos += step;
    }

    /**
     * Same step as selectNext, clamped at row 0.
     */
    public final void selectPrev()
    {
        int step = scrollSpeedAccum / 8 + 1;
        scrollPos -= step;
        if(scrollPos < 0)
            scrollPos = 0;
    }

    public final void paint(Graphics g, int i, int j)
    {
        // A height of -1 tells paintList to use the full view height.
        paintList(g, i, j, -1);
    }

    public final void paintList(Graphics g, int i, int j, int k)
    {
        // The pause and in-game boxes are drawn over the board, so they skip the full menu frame.
        if(this != GameCanvas.pauseHelpPage2 && this != GameCanvas.pauseHelpPage3 && this != GameCanvas.pauseHelpPage1 && this != GameCanvas.pauseResetScoresPrompt && this != GameCanvas.pauseExitPrompt && this != GameCanvas.messageBox && this != GameCanvas.ceilingIntroBox && this != GameCanvas.infinityIntroBox && this != GameCanvas.continueBox && this != GameCanvas.bonusUnlockedBox && this != GameCanvas.pauseHelpMenu)
            GameCanvas.drawMenuFrame(g);
        if(this == GameCanvas.soundPrompt || this == GameCanvas.highScoreTable || this == GameCanvas.exitPrompt || this == GameCanvas.submitPrompt)
            GameCanvas.overlayLayer.draw(0, 0, 176 - GameCanvas.overlayLayer.width(0, 0) >> 1, 0, 0, g);
        // margin is the frame's top cap (overlay frame 2) plus background frame 2 plus 4 pixels.
        // viewHeight is what is left of 208 after a margin at the top and bottom.
        int margin = GameCanvas.overlayLayer.height(2, 0) + GameCanvas.backgroundLayer.height(2, 0) + 4;
        int viewHeight = 208 - margin * 2;
        if(this == GameCanvas.highScoreTable)
        {
            if(scrolling)
            {
                // Half-height of the opening frame is scrollStep × scrollSpeed × 2. Here
                // scrollStep grows by 3 per paint, against 1 for other screens. With scrollSpeed
                // 2, half goes 0, 12, 24 …. Once the full height would pass listHeight, the
                // animation ends and the whole frame is drawn.
                int half = scrollStep * scrollSpeed * 2;
                if(half * 2 > listHeight)
                    scrolling = false;
                else
                {
                    // The first clip covers the frame and its caps so drawFrame can paint them.
                    // The second covers only the inside, so text shows only through the growing
                    // opening.
                    g.setClip(0, (listTop + listHeight / 2) - half - GameCanvas.overlayLayer.height(2, 0) - 2, 176, half * 2 + GameCanvas.overlayLayer.height(2, 0) * 2 + 4);
                    drawFrame(g, 6, (listTop + listHeight / 2) - half, half * 2);
                    scrollStep += 3;
                    g.setClip(0, (listTop + listHeight / 2) - half, 176, half * 2);
                }
            }
            if(!scrolling)
                drawFrame(g, 6, listTop, listHeight);
            // The title text run depends on the selected rank.
            int titleRun = 0;
            if(GameCanvas.selectedRank == 0)
                titleRun = 41;
            else
            if(GameCanvas.selectedRank == 1)
                titleRun = 52;
            else
                titleRun = 68;
            int titleWidth = BitmapFont.measureRun(titleRun, 0);
            // a title wider than the frame slides sideways
            if(titleWidth > 148)
            {
                // A wide title moves 5 pixels left per paint. When it has moved its full width
                // out, it jumps to +width and re-enters from the right. It is clipped to 148
                // pixels starting at x = 14.
                slideOffset -= 5;
                if(-slideOffset > titleWidth)
                    slideOffset = (short)titleWidth;
                g.setClip(14, g.getClipY(), 148, g.getClipHeight());
            }
            j += 2;
            BitmapFont.drawBlock(titleRun, 0, 88 + slideOffset, j, g, 1);
            // Rows start two line spacings below the title. That is why initScroll counts 7 rows
            // for this table: title, gap and five scores.
            int rowY = j + BitmapFont.getLineSpacingAt(0) * 2;
            for(int row = 0; row < 5; row++)
            {
                // Scores below 1000 are padded to four digits, so 7 becomes "0007" and 42 becomes
                // "0042"; larger scores are shown as they are.
                String score = "" + GameCanvas.highScores[GameCanvas.selectedRank][row];
                if(GameCanvas.highScores[GameCanvas.selectedRank][row] <= 9)
                    score = "000" + GameCanvas.highScores[GameCanvas.selectedRank][row];
                else
                if(GameCanvas.highScores[GameCanvas.selectedRank][row] <= 99)
                    score = "00" + GameCanvas.highScores[GameCanvas.selectedRank][row];
                else
                if(GameCanvas.highScores[GameCanvas.selectedRank][row] <= 999)
                    score = "0" + GameCanvas.highScores[GameCanvas.selectedRank][row];
                BitmapFont.drawText(GameCanvas.highScoreNames[GameCanvas.selectedRank][row], 45, rowY, 0, 0, g, 0);
                BitmapFont.drawText(score, 141, rowY, 0, 0, g, 8);
                rowY += BitmapFont.getLineSpacingAt(0);
            }

            // The first soft-key value depends on whether the top score for this rank is non-zero.
            if(GameCanvas.highScores[GameCanvas.selectedRank][0] != 0)
                GameCanvas.drawHud(g, 2, 0);
            else
                GameCanvas.drawHud(g, -100, 0);
            g.drawImage(GameCanvas.hudImages[3], 83 - GameCanvas.hudImages[3].getWidth(), 207 - GameCanvas.hudImages[3].getHeight(), 0);
            g.drawImage(GameCanvas.hudImages[6], 93, 207 - GameCanvas.hudImages[6].getHeight(), 0);
            return;
        }
        // Soft-key values handed to drawHud at the end; each branch below picks them for one kind
        // of screen.
        int leftButton = 4;
        int rightButton = 0;
        if(this == GameCanvas.messageBox || this == GameCanvas.scoreSentScreen)
            leftButton = -100;
        if(this == GameCanvas.soundPrompt || this == GameCanvas.highScoreTable || this == GameCanvas.exitPrompt || this == GameCanvas.submitPrompt || this == GameCanvas.overwritePrompt || this == GameCanvas.pauseResetScoresPrompt || this == GameCanvas.pauseExitPrompt)
            rightButton = 1;
        else
        if(this == GameCanvas.lockedLevelButton || this == GameCanvas.modeLockedBox || this == GameCanvas.setLockedBox)
        {
            leftButton = 4;
            rightButton = -100;
        } else
        if(this == GameCanvas.submitPrompt)
        {
            leftButton = 4;
            rightButton = 1;
        } else
        if(centered)
            leftButton = -100;
        // skipAnimation leaves out both the frame and the scrollbar.
        if(!skipAnimation)
        {
            if(scrolling)
            {
                int half = scrollStep * scrollSpeed * 2;
                if(half * 2 > listHeight)
                    scrolling = false;
                else
                {
                    g.setClip(0, (listTop + listHeight / 2) - half - GameCanvas.overlayLayer.height(2, 0) - 2, 176, half * 2 + GameCanvas.overlayLayer.height(2, 0) * 2 + 4);
                    drawFrame(g, 6, (listTop + listHeight / 2) - half, half * 2);
                    scrollStep++;
                    g.setClip(0, (listTop + listHeight / 2) - half, 176, half * 2);
                }
            }
            if(!scrolling)
                drawFrame(g, 6, listTop, listHeight);
        }
        if(!centered)
        {
            if(k == -1)
                k = 208 - margin * 2;
            // Text is drawn moved up by scrollPos rows of (line spacing + contentSpacing).
            // drawWrapped's return becomes maxScroll, the limit used by selectNext.
            maxScroll = BitmapFont.drawWrapped(itemGroup, 0, -(scrollPos * (BitmapFont.getLineSpacing(itemGroup) + contentSpacing)), i, j, k, g, 1, contentSpacing);
        } else
        {
            // Narrows the current clip to the list area: its top is no higher than listTop and its
            // height no more than viewHeight. The full 208-pixel vertical clip is restored after
            // drawing.
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            if(listTop > clipY)
                clipY = listTop;
            if(viewHeight < clipHeight)
                clipHeight = viewHeight;
            g.setClip(g.getClipX(), clipY, g.getClipWidth(), clipHeight);
            maxScroll = BitmapFont.drawWrapped(itemGroup, labelX, -(scrollPos * (BitmapFont.getLineSpacing(itemGroup) + contentSpacing)), contentX, listTop, viewHeight, g, 1, contentSpacing);
            g.setClip(g.getClipX(), 0, g.getClipWidth(), 208);
        }
        // The scrollbar appears only when there is something to scroll and the frame is fully
        // open.
        if(maxScroll > 0 && !scrolling && !skipAnimation)
        {
            // (176 + frame width) / 2 is the right edge of the centred frame.
            int barX = (176 + GameCanvas.overlayLayer.width(2, 0)) / 2;
            g.setClip(0, 0, 176, 208);
            int barY = listTop - 3;
            int barHeight = listHeight + 6;
            GameCanvas.backgroundLayer.draw(6, 0, barX, barY, 0, g);
            g.setClip(0, barY, 176, barHeight);
            int trackY = -GameCanvas.backgroundLayer.height(4, 0) + GameCanvas.backgroundLayer.height(6, 0);
            int trackHeight = barHeight - GameCanvas.backgroundLayer.height(6, 0) * 2;
            // Track tiles (background frame 4) are stacked from just below the top cap until they
            // cover trackHeight. trackY starts one tile above that point so the first increment
            // lands on it, and the do-while always draws at least one tile.
            do
                GameCanvas.backgroundLayer.draw(4, 0, barX, barY + (trackY += GameCanvas.backgroundLayer.height(4, 0)), 0, g);
            while(trackY < trackHeight);
            g.setClip(0, 0, 176, 208);
            GameCanvas.backgroundLayer.draw(7, 0, barX, (barY + barHeight) - GameCanvas.backgroundLayer.height(7, 0), 0, g);
            int thumbY = 0;
            // The thumb offset is proportional to scrollPos / maxScroll over the track less the
            // thumb height. With a track of 100, a thumb of 10 and scrollPos 5 of 10, the offset
            // is 45. maxScroll is already known to be positive here.
            if(scrollPos > 0)
                thumbY = ((trackHeight - GameCanvas.backgroundLayer.height(5, 0)) * scrollPos) / maxScroll;
            GameCanvas.backgroundLayer.draw(5, 0, barX, barY + GameCanvas.backgroundLayer.height(6, 0) + thumbY, 0, g);
        }
        if(this == GameCanvas.lockedLevelButton || this == GameCanvas.modeLockedBox || this == GameCanvas.setLockedBox)
            rightButton = -100;
        if(!hideOverlay)
            GameCanvas.drawHud(g, leftButton, rightButton);
    }

    /**
     * Fills a white box as wide as overlay frame 2, centred across 176 pixels, from j - 3 to j + k
     * + 3. It then draws the top cap above the box and overlay frame 4 below it.
     */
    public static void drawFrame(Graphics g, int i, int j, int k)
    {
        g.setColor(0xffffff);
        int x = (176 - GameCanvas.overlayLayer.width(2, 0)) / 2;
        g.fillRect(x, j - 3, GameCanvas.overlayLayer.width(2, 0), k + 6);
        GameCanvas.overlayLayer.draw(2, 0, x, j - GameCanvas.overlayLayer.height(2, 0) - 3, 0, g);
        GameCanvas.overlayLayer.draw(4, 0, x, j + k + 3, 0, g);
    }

    /**
     * Replaces the base activate, so no music change happens here. It lays the screen out and
     * restarts the opening animation from zero.
     */
    public final void activate()
    {
        initScroll(-1);
        scrolling = true;
        scrollStep = 0;
    }

    /**
     * i is the wrap width. -1 means twice (valueX - labelX): 2 × (140 - 69) = 142. Style 1 wraps
     * to that width and style 8 wraps to labelX; no wrapping happens while sendingScreen is
     * current.
     */
    public final void initScroll(int i)
    {
        GameScreen.menuShown = false;
        if(this != GameCanvas.messageBox && this != GameCanvas.ceilingIntroBox && this != GameCanvas.infinityIntroBox && this != GameCanvas.continueBox)
            slideOffset = 0;
        if(GameCanvas.currentScreen != GameCanvas.sendingScreen)
        {
            if(i == -1)
                i = valueX - labelX << 1;
            if(style == 1)
                BitmapFont.wrapRun(itemGroup, i, true);
            if(style == 8)
                BitmapFont.wrapRun(itemGroup, labelX, true);
        }
        rowTotal = this != GameCanvas.highScoreTable ? BitmapFont.pageRuns[itemGroup].length : 7;
        layout();
        int margin = GameCanvas.overlayLayer.height(2, 0) + GameCanvas.backgroundLayer.height(2, 0) + 4;
        int viewHeight = 208 - margin * 2;
        int spacing = contentSpacing;
        // The gap after the last row is not counted, so the height is rows × (spacing + gap) -
        // gap.
        int fullHeight = rowTotal * (BitmapFont.getLineSpacing(itemGroup) + spacing) - spacing;
        int visibleRows = viewHeight / (BitmapFont.getLineSpacing(itemGroup) + spacing);
        if(centered && this != GameCanvas.highScoreTable)
        {
            // If the text fits, it is centred in the view. Otherwise only whole rows are shown and
            // the leftover pixels are split evenly. For example, a view of 150 with 14-pixel rows
            // shows 10 rows (140 pixels) and starts at margin + 5.
            if(fullHeight < viewHeight)
            {
                listTop = (short)(margin + (viewHeight - fullHeight >> 1));
                listHeight = (short)fullHeight;
            } else
            {
                listHeight = (short)(visibleRows * (BitmapFont.getLineSpacing(itemGroup) + spacing));
                listTop = (short)(margin + (viewHeight % (BitmapFont.getLineSpacing(itemGroup) + spacing)) / 2);
            }
        } else
        {
            // Screens that are not centred take their top from the position layout wrote into
            // GameCanvas.scrollOffset.
            listTop = (short)GameCanvas.scrollOffset;
            listHeight = (short)fullHeight;
        }
        scrollingUp = false;
        super.scrollingDown = false;
        int rows = visibleRows;
        if(visibleRows > rowTotal)
            rows = rowTotal;
        // Opening speed grows with the rows shown: 1–3 rows give 1, 4–7 give 2, and so on, so
        // taller frames open in a similar number of paints.
        scrollSpeed = (byte)(rows / 4 + 1);
    }

    public int itemCount;
    public int itemGroup;
    /**
     * Index of the first row shown; kept within 0..maxScroll.
     */
    public int scrollPos;
    public int maxScroll;
    /**
     * Static flag that is true while the frame's opening animation runs; it blocks keys and ticks.
     */
    public static boolean scrolling;
    public boolean centered;
    public static int rowTotal;
    public static int contentSpacing;
    /**
     * Horizontal offset of a high-score title that is too wide, changed on each paint.
     */
    public static short slideOffset;
    public static byte scrollSpeed;
    public static short scrollStep;
    public static short listTop;
    public static short listHeight;
    public static int contentX = 17;
    /**
     * These are computed once when the class loads, from contentX 17: labelX is 69 and valueX is
     * 140.
     */
    public static int labelX = 52 + contentX;
    public static int valueX = 123 + contentX;
    public static boolean hideOverlay = false;
    public static boolean skipAnimation = false;
}
