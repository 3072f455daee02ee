/*
 * Implements a menu panel that slides up over the board. Callers reset it and fill up to six rows
 * with addItem, addDefaultItem or addAnimatedItem, and can add a title and a strip of four header
 * icons. setActive then starts a timed slide. updateTransition is fed elapsed time each frame; it
 * counts the slide down and moves scrollOffset between the screen height and zero, and paint draws
 * the whole panel shifted by that offset. handleKey moves a wrapping cursor, steps animated rows
 * and passes ids to the board's dispatch. It ignores input while the menu is hidden or sliding.
 */
package unnamed;

import java.io.IOException;

final class MenuScreen
{
    /**
     * The values stored in pressedArrow, compared in paint to choose the held arrow sprite; -1
     * means no arrow is held.
     */
    private static final int LEFT_ARROW = 6;
    
    private static final int RIGHT_ARROW = 7;
    
    /**
     * Header icon i uses sequence 11 + i, so the four icons use sequences 11 through 14.
     */
    private static final int HEADER_SPRITE_BASE = 11;
    
    private static final int HEADER_HIGHLIGHT_SPRITE = 16;
    
    /**
     * Sequence 20 is drawn for an arrow held on the cursor row, and 19 otherwise.
     */
    private static final int ITEM_ACTION_SPRITE_NORMAL = 19;
    private static final int ITEM_ACTION_SPRITE_ACTIVE = 20;
    
    /**
     * Rows start 16 pixels in from the box edge. Their text is centred 100 pixels further right,
     * and the arrows sit 65 pixels either side of that centre.
     */
    private static final int ITEM_TEXT_OFFSET_X = 16;
    
    private static final int ITEM_ACTION_LEFT_OFFSET = 65;
    
    private static final int ITEM_ACTION_RIGHT_OFFSET = 65;
    
    private static final int TRANSITION_DIR_IN = 0;
    
    private static final int TRANSITION_DIR_OUT = 1;
    
    private static final int TRANSITION_DIR_NONE = -1;
    
    private static final int MENU_HEIGHT_GAP = 3;
    
    private static final int MENU_HEIGHT_TOP_MARGIN = 6;
    
    private static final int MENU_WIDTH = 185;
    
    private static final int MENU_TITLE_HEIGHT = 18;
    
    private static final int MENU_HEADER_HEIGHT = 31;
    
    private static final int MENU_ITEM_WIDTH = 100;
    
    private static final int MENU_ITEMS_MAX = 6;
    
    /**
     * Length of a full slide, in the same units passed to updateTransition.
     */
    private static final int MENU_TRANSITION_DELAY = 150;
    
    static
    {
        // Unused tables
        int[] colors = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
        int[] shuffledColors = {29372, 9786422, 41297, 16225309, 15539236, 16773632};
    }
    
    private CompactString titleBuffer = null;
    
    /**
     * itemBuffers and the arrays below are parallel and indexed by row 0..itemCount-1; slots past
     * itemCount keep stale data until reused.
     */
    private CompactString[] itemBuffers = null;
    
    private int[] itemIds = null;
    
    private int itemCount;
    
    private int cursor;
    
    private int pressedArrow = -1;
    
    /**
     * Non-null only for animated rows; a frameCounts entry above zero marks a row whose text comes
     * from itemFrames.
     */
    private CompactString[][] itemFrames = null;
    
    private int[] frameCounts = null;
    
    private int[] frameIndices = null;
    
    private int[] itemActions = null;
    
    /**
     * Bit 1 draws a left arrow and bit 2 a right arrow, while any nonzero value enables the side
     * keys on that row.
     */
    private int[] itemFlags = null;
    
    /**
     * Slide time still remaining; zero when the menu is at rest.
     */
    private int transitionTicks = 0;
    
    /**
     * Vertical paint offset: height means fully hidden below the screen, and 0 means fully shown.
     */
    private int scrollOffset;
    
    private int transitionDirection;
    
    private boolean active = false;
    
    private boolean showTopBar;
    
    private boolean showTitle = false;

    /**
     * Index of the header icon drawn over the highlight sprite; reset sets it to -1 so no icon
     * matches.
     */
    private int highlight;
    
    private AnimatedSprite spriteSheet;
    
    private GameScreen resources;
    
    private Board renderer;
    
    private int width;
    
    private int height;
    
    private int padding;
    
    public int fontHeight;
   
    public MenuScreen(AnimatedSprite spriteSheet, Board board, GameScreen res)
    {
        itemCount = 0;
        cursor = 0;
        pressedArrow = -1;
        transitionTicks = 0;
        showTitle = false;
        showTopBar = false;
        active = false;
        resources = res;
        renderer = board;
        width = renderer.getWidth();
        height = renderer.getHeight();
        padding = renderer.getBottomBarHeight();
        // The panel starts fully hidden.
        scrollOffset = height;
        transitionDirection = TRANSITION_DIR_NONE;
        this.spriteSheet = spriteSheet;
        this.spriteSheet.setSequence(4);
        // The row pitch is based on the frame height of sequence 4.
        fontHeight = this.spriteSheet.frameBounds.height;
        this.spriteSheet.setSequence(3);
        this.spriteSheet.setSequence(1);
        this.spriteSheet.setSequence(0);
        this.spriteSheet.setSequence(2);
        titleBuffer = new CompactString(24);
        itemBuffers = new CompactString[MENU_ITEMS_MAX];
        itemFrames = new CompactString[MENU_ITEMS_MAX][];
        itemIds = new int[MENU_ITEMS_MAX];
        itemActions = new int[MENU_ITEMS_MAX];
        frameCounts = new int[MENU_ITEMS_MAX];
        frameIndices = new int[MENU_ITEMS_MAX];
        itemFlags = new int[MENU_ITEMS_MAX];
        // Each slot gets its own buffer so getText can fill it in place.
        for (int i = 0; i < MENU_ITEMS_MAX; i++)
        {
            itemBuffers [i] = new CompactString(24);
            itemFrames [i] = null;
            frameCounts [i] = 0;
            itemFlags [i] = 0;
            frameIndices [i] = 0;
        }
    }

    /**
     * Clears only the rows in use. It drops their frame arrays, keeps the text buffers for the
     * next insertItem, and leaves active and any slide untouched.
     */
    public final void reset()
    {
        for (int i = 0; i < itemCount; i++)
        {
            itemFrames[i] = null;
        }
        itemCount = 0;
        showTitle = false;
        showTopBar = false;
        cursor = 0;
        highlight = -1;
        pressedArrow = -1;
    }

    public final void addItem(int id, int textId)
    {
        // A plain row: flags 0, so it shows no arrows and ignores side keys, and its action is -1.
        insertItem(id, textId, 0, -1);
    }

    public final void addDefaultItem()
    {
        // Row with id 553 and both arrow bits set (3); side keys dispatch 561. setDefaultFlags
        // finds this row by the same id.
        insertItem(553, 80, 3, 561);
    }

    private void insertItem(int id, int textId, int flags, int actionId)
    {
        // A full menu drops further items silently.
        if (itemCount == MENU_ITEMS_MAX)
        {
            return;
        }
        itemFlags[itemCount] = flags;
        itemIds[itemCount] = id;
        itemActions[itemCount] = actionId;
        frameCounts[itemCount] = 0;
        try 
        {
            // getText fills the slot's existing buffer. If it throws, the slot is replaced by the
            // object getString returns.
            GameScreen.getText(textId, itemBuffers[itemCount]);
        }
        catch (Exception exception) 
        {
            itemBuffers[itemCount] = GameScreen.getString(textId);
        }
        itemCount++;
    }

    /**
     * frames must hold at least frameCount entries, and startFrame is used unchecked, so it must
     * lie in 0..frameCount-1 for paint to index itemFrames. The id is -1, so a confirm key on this
     * row dispatches -1 and is reported unhandled.
     */
    public final void addAnimatedItem(int frameCount, int[] frames, int actionId, int startFrame)
    {
        if (itemCount == MENU_ITEMS_MAX)
        {
            return;
        }
        itemFlags[itemCount] = 3;
        frameCounts[itemCount] = frameCount;
        frameIndices[itemCount] = startFrame;
        itemFrames[itemCount] = new CompactString[frameCounts[itemCount]];
        for (int i = 0; i < frameCounts[itemCount]; i++)
        {
            itemFrames[itemCount][i] = new CompactString(24);
            GameScreen.getText(frames[i], itemFrames[itemCount][i]);
        }
        itemIds[itemCount] = -1;
        itemActions[itemCount] = actionId;
        itemCount++;
    }

    public final void setTitle(int textId)
    {
        showTitle = true;
        GameScreen.getText(textId, titleBuffer);
    }

    public final void enableHeader()
    {
        showTopBar = true;
    }

    public final void setHighlight(int index)
    {
        highlight = index;
    }

    /**
     * Frame of the cursor row; plain rows report 0.
     */
    public final int getFrameIndex()
    {
        if (frameCounts[cursor] > 0)
        {
            return frameIndices[cursor];
        }
        return 0;
    }

    /**
     * Only the first row with a matching id changes; no match leaves the menu as it was.
     */
    public final void replaceItemText(int id, CompactString text)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (itemIds[i] == id)
            {
                itemBuffers[i] = text.copy();
                return;
            }
        }
    }

    /**
     * Passing 0 hides both arrows on row 553 and makes it ignore side keys.
     */
    public final void setDefaultFlags(int flags)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (itemIds[i] == 553)
            {
                itemFlags[i] = flags;
                return;
            }
        }
    }

    public final void setActive(boolean state)
    {
        // An open request during the out-slide, while active is still true, reverses the slide.
        if (active == state && !isClosing())
        {
            return;
        }
        if (!state)
        {
            if (transitionDirection == TRANSITION_DIR_OUT)
            {
                return;
            }
        }
        // Reverses the remaining time. At rest, 0 becomes 150 for a full slide. Mid-slide with 40
        // left, it becomes 110, so the reversal takes as long as the slide had already run.
        transitionTicks = MENU_TRANSITION_DELAY - transitionTicks;
        if (transitionTicks == 0)
        {
            // Zero only when 150 ticks were still pending, with no time consumed, so the state
            // snaps at once.
            active = state;
            transitionTicks = 0;
            scrollOffset = (active ? 0 : height);
            transitionDirection = TRANSITION_DIR_NONE;
            cursor = 0;
            return;
        }
        // active stays true during an out-slide so paint keeps drawing until updateTransition
        // finishes and clears it.
        active = true;
        transitionDirection = (state ? TRANSITION_DIR_IN : TRANSITION_DIR_OUT);
        // Passing zero time sets scrollOffset for the new tick count without advancing the slide.
        updateTransition(0);
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * While this is true, active is still true.
     */
    public final boolean isClosing()
    {
        if (transitionTicks != 0)
        {
            if (transitionDirection == TRANSITION_DIR_OUT)
            {
                return true;
            }
        }
        return false;
    }

    public final int getPressedArrow()
    {
        return pressedArrow;
    }

    /**
     * Returns true when the key was consumed. Each case accepts two key codes.
     */
    public final boolean handleKey(int key) throws IOException
    {
        if (!active)
        {
            return false;
        }
        if (transitionTicks != 0)
        {
            return false;
        }
        // An empty menu takes no keys: with zero items the wrap would give cursor -1.
        if (itemCount <= 0)
        {
            return false;
        }

        switch (key)
        {
            case 1:
            case 512:
            {
                // Wraps upward, so from row 0 the cursor moves to itemCount - 1.
                cursor--;
                if (cursor < 0)
                {
                    cursor = itemCount - 1;
                }
                return true;
            }
            case 2:
            case 32768:
            {
                cursor++;
                if (cursor >= itemCount)
                {
                    cursor = 0;
                }
                return true;
            }
            case 4:
            case 2048:
            {
                // Rows with flags 0 fall through and return false.
                if (itemFlags[cursor] != 0)
                {
                    pressedArrow = LEFT_ARROW;
                    if (frameCounts[cursor] > 0)
                    {
                        // For frameCount 3, frame 0 wraps to 2, and on the right key frame 2 wraps
                        // to 0.
                        frameIndices[cursor]--;
                        if (frameIndices[cursor] < 0)
                        {
                            frameIndices[cursor] = frameCounts[cursor] - 1;
                        }
                    }
                    // Dispatch comes after the frame step, so a handler reading getFrameIndex sees
                    // the new frame.
                    renderer.dispatch(itemActions[cursor]);
                    return true;
                }
                break;
            }
            case 8:
            case 8192:
            {
                if (itemFlags[cursor] != 0)
                {
                    pressedArrow = RIGHT_ARROW;
                    if (frameCounts[cursor] > 0)
                    {
                        frameIndices[cursor]++;
                        if (frameIndices[cursor] == frameCounts[cursor])
                        {
                            frameIndices[cursor] = 0;
                        }
                    }
                    renderer.dispatch(itemActions[cursor]);
                    return true;
                }
                break;
            }
            case 16:
            case 32:
            case 4096:
            {
                // The id is dispatched even when it is -1, as on animated rows, but only
                // non-negative ids count as handled.
                renderer.dispatch(itemIds[cursor]);
                if (itemIds[cursor] >= 0)
                {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Releasing a side key clears pressedArrow so the pressed arrow sprite returns to its normal
     * frame.
     */
    public final void handleKeyReleased(int key)
    {
        switch (key)
        {
            case 4:
            case 8:
            case 2048:
            case 8192:
            {
                pressedArrow = -1;
                break;
            }
        }
    }

    public final void updateTransition(int elapsedTime)
    {
        if (transitionTicks > 0)
        {
            // When transitionTicks is zero, the method does nothing.
            transitionTicks -= elapsedTime;
            if (transitionTicks <= 0)
            {
                // Only a finished out-slide hides the menu and returns the cursor to the top row.
                if (transitionDirection == TRANSITION_DIR_OUT)
                {
                    active = false;
                    cursor = 0;
                }
                transitionTicks = 0;
                scrollOffset = (active ? 0 : height);
                transitionDirection = TRANSITION_DIR_NONE;
                return;
            }
            if (transitionDirection == TRANSITION_DIR_IN)
            {
                // Progress is the time already spent, out of 150. For example, 60 elapsed from a
                // fresh in-slide gives ticks 90 and interpolate(height, 0, 60, 150).
                scrollOffset = GameUtil.interpolate(height, 0, MENU_TRANSITION_DELAY - transitionTicks, MENU_TRANSITION_DELAY);
            }
            else
            {
                scrollOffset = GameUtil.interpolate(0, height, MENU_TRANSITION_DELAY - transitionTicks, MENU_TRANSITION_DELAY);
            }
        }
    }

    public final void paint(DrawContext graphics)
    {
        if (!active)
        {
            return;
        }
        Sprite itemFont = resources.getFont(1);
        Sprite titleFont = resources.getFont(2);
        // Everything below is shifted down by scrollOffset, which is how the slide is shown.
        graphics.setOffset(0, scrollOffset);
        // Places the box so it ends at the screen bottom, since its height is height - y. For
        // height 320, padding 20, fontHeight 14, three rows and a title only: 320 - (20 + 3*17 +
        // 6) - 18 = 225.
        int y = height - (padding + itemCount * (fontHeight + MENU_HEIGHT_GAP) + MENU_HEIGHT_TOP_MARGIN) - (showTitle ? MENU_TITLE_HEIGHT : 0) - (showTopBar ? MENU_HEADER_HEIGHT : 0);
        // Centres a box MENU_WIDTH + 32 wide; for width 240, x = 23 >> 1 = 11 and the box is 218
        // wide.
        int x = (width - MENU_WIDTH - 32) >> 1;
        renderer.drawFramedBox(graphics, spriteSheet, x, y, width - (x << 1), height - y, false);
        y += 2;
        if (showTopBar)
        {
            // The header band is a top line, a fill and a bottom line, inset 2 pixels from the
            // box's sides.
            graphics.drawLineAt(x + 2, y, width - x - 2 - 1, y, 0x4E4E4E);
            graphics.fillRectAt(x + 2, y + 1, width - (x + 2 << 1), MENU_HEADER_HEIGHT - 2, 0x2D2D2D);
            graphics.drawLineAt(x + 2, y + MENU_HEADER_HEIGHT - 1, width - x - 2 - 1, y + MENU_HEADER_HEIGHT - 1, 0x4E4E4D);
            int iconY = y + MENU_HEADER_HEIGHT / 2;
            // Four 36-pixel header icons take 144 pixels; starting at (width - 108) / 2 places the
            // first icon's centre-based drawSprite 36 pixels left of the middle icon pair.
            int iconX = (width - (108)) >> 1;
            for (int i = 0; i < 4; i++)
            {
                // The highlight sprite is drawn first, so the icon appears on top of it.
                if (highlight == i)
                {
                    spriteSheet.setSequence(HEADER_HIGHLIGHT_SPRITE);
                    spriteSheet.drawSprite(graphics, iconX, iconY);
                }
                spriteSheet.setSequence(HEADER_SPRITE_BASE + i);
                spriteSheet.drawSprite(graphics, iconX, iconY);
                iconX += 36;
            }
            y += MENU_HEADER_HEIGHT;
        }
        if (showTitle)
        {
            graphics.fillRectAt(x + 2, y, width - (x + 2 << 1), MENU_TITLE_HEIGHT, 0x2D2D2D);
            titleFont.drawCenter(graphics, titleBuffer, width >> 1, y + MENU_TITLE_HEIGHT / 2);
            y += MENU_TITLE_HEIGHT;
        }
        for (int i = 0; i < itemCount; i++)
        {
            int textX = x + ITEM_TEXT_OFFSET_X;
            // Rows step down by fontHeight + 3 below the title or header area.
            int textY = y + MENU_HEIGHT_TOP_MARGIN + (fontHeight + MENU_HEIGHT_GAP) * i;
            // The cursor row uses tile sequences 5, 6 and 8; other rows use 3, 4 and 7.
            renderer.drawTiledRow(graphics, spriteSheet, (cursor == i ? 5 : 3), (cursor == i ? 6 : 4), (cursor == i ? 8 : 7), textX, textY, MENU_WIDTH);
            textX += MENU_ITEM_WIDTH;
            if (itemFlags[i] != 0)
            {
                if ((itemFlags[i] & 1) != 0)
                {
                    spriteSheet.setSequence(((cursor == i) && (pressedArrow == LEFT_ARROW) ? ITEM_ACTION_SPRITE_ACTIVE : ITEM_ACTION_SPRITE_NORMAL));
                    // Centres the arrow vertically using the frame height of the sequence just
                    // selected.
                    spriteSheet.drawSprite(graphics, textX - ITEM_ACTION_LEFT_OFFSET, textY + ((fontHeight - spriteSheet.frameBounds.height) >> 1));
                }
                if ((itemFlags[i] & 2) != 0)
                {
                    spriteSheet.setSequence(((cursor == i) && (pressedArrow == RIGHT_ARROW) ? ITEM_ACTION_SPRITE_ACTIVE : ITEM_ACTION_SPRITE_NORMAL));
                    // The right arrow uses drawWithFlags with Integer.MIN_VALUE, unlike the left
                    // one drawn with drawSprite.
                    spriteSheet.drawWithFlags(graphics, textX + ITEM_ACTION_RIGHT_OFFSET, textY + ((fontHeight - spriteSheet.frameBounds.height) >> 1), Integer.MIN_VALUE);
                }
                if (frameCounts[i] > 0)
                {
                    // Animated rows show the text of their current frame instead of itemBuffers.
                    itemFont.drawCenter(graphics, itemFrames[i][frameIndices[i]], textX, textY + (fontHeight >> 1));
                }
                else
                {
                    itemFont.drawCenter(graphics, itemBuffers[i], textX, textY + (fontHeight >> 1));
                }
            }
            else
            {
                itemFont.drawCenter(graphics, itemBuffers[i], textX, textY + (fontHeight >> 1));
            }
        }
        // Restores the offset so later painting is not shifted.
        graphics.setOffset(0, 0);
    }
}
