package unnamed;

public final class Board {
    private int state;
    private GameScreen renderer;
    private SessionState gameState;
    private int width;
    private int height;
    private int bottomBarHeight;
    private TrackRacer board;
    private int selectedSetting;
    private CompactString textBuffer;
    private CompactString dialogTemplate;
    private CompactString[] bufferArray;
    private CompactString[] args;
    private AnimatedSprite bitmapA;
    private AnimatedSprite backgroundSprite;
    private AnimatedSprite iconSprite;
    private AnimatedSprite barSprite;
    private MenuScreen footer;
    private AnimatedSprite quitButton;
    private int[] displayedValues = new int[4];
    private int chosenIndex;
    private ImageSource backdrop;
    private int partnerIndex;
    private int depth;
    private boolean hasOption;
    private boolean dualPanel;
    private boolean counterEnabled;
    private boolean reversed;
    private int activeSlot;
    private int colorIndex;
    private int baseIndex;
    private int alignment;
    private int direction;
    private static final int[] colorPalette = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
    private static final int[] codes = {29372, 9786422, 41297, 16225309, 15539236, 16773632};

    private void drawSlotRows(DrawContext gr) {
        Sprite tiles = this.renderer.getTile(2);
        // A single side is shown unless the second side is active; the upgrade row is read only
        // for two sides, so its count and cost stay 0 otherwise.
        boolean singleSide = SessionState.isSecondSideActive() ? false : true;
        // The 148 px panel sits directly above the bottom bar.
        int y = this.height - (148 + this.bottomBarHeight);
        int reinforceCount = SessionState.getPendingStat(this.baseIndex, 0);
        // Cost is the per-unit stat times the pending count, e.g. 5 × 3 = 15.
        int reinforceCost = SessionState.getPieceStat(this.baseIndex, 0) * reinforceCount;
        int upgradeCount = 0;
        int upgradeCost = 0;
        if (!singleSide) {
            upgradeCount = SessionState
                .getPendingStat(this.baseIndex, 1);
            upgradeCost = SessionState.getPieceStat(this.baseIndex, 1)
                * upgradeCount;
        }
        int totalCost = SessionState.getTrialCost();
        drawFramedBox(gr, this.backgroundSprite, -2, y, this.width + 4, 148, false);
        int slots = singleSide ? 1 : 2;
        if (slots == 1) {
            gr.fillRectAt(0, y + 2 + 18, 152, 128, 2515616);
        } else {
            // Highlights the 76 px column of the aligned slot, or the whole 152 px area when there
            // is one slot.
            gr.fillRectAt(this.alignment == 0 ? 0 : 76, y + 2 + 18, 76, 128,
                    2515616);
        }
        gr.fillRectAt(0, y + 2, this.width, 18, 2960685);

        GameScreen.getText(88 + SessionState.resolveSlot(this.baseIndex), this.dialogTemplate);
        tiles.drawCenter(gr, this.dialogTemplate, this.width >> 1, y + 2 + 9);

        GameScreen.getText(119, this.dialogTemplate);
        tiles.drawCenter(gr, this.dialogTemplate, 196, y + 41);
        this.textBuffer.setLength(0);
        int cost = SessionState.getSlotValue(this.baseIndex);
        appendNumber(cost, this.textBuffer);
        tiles.drawCenter(gr, this.textBuffer, 196, y + 53);

        GameScreen.getText(120, this.dialogTemplate);
        tiles.drawCenter(gr, this.dialogTemplate, 196, y + 77);
        this.textBuffer.setLength(0);
        int bonus = SessionState.getTrialSlotValue(this.baseIndex);
        appendNumber(bonus, this.textBuffer);
        tiles.drawCenter(gr, this.textBuffer, 196, y + 89);

        GameScreen.getText(118, this.dialogTemplate);
        tiles.drawCenter(gr, this.dialogTemplate, 196, y + 117);
        this.textBuffer.setLength(0);
        appendNumber(totalCost, this.textBuffer);
        tiles.drawCenter(gr, this.textBuffer, 196, y + 129);

        for (int i = 0; i < slots; ++i) {
            // One slot is centered at 76 in the 152 px area; two are centered at 38 and 114 in 76
            // px columns.
            int sx = (slots == 1) ? 76 : (i * 76 + 38);
            // Only the arrow matching both the aligned slot and the current direction (1 up, -1
            // down) uses the highlighted sequence 10.
            this.backgroundSprite.setSequence(this.alignment == i
                    && this.direction == 1 ? 10 : 9);
            this.backgroundSprite.drawSprite(gr, sx, y + 35);

            this.textBuffer.setLength(0);

            int startRes = SessionState.getPieceStat(this.baseIndex, i);
            appendNumber(startRes, this.textBuffer);
            tiles.drawCenter(gr, this.textBuffer, sx, y + 55);

            gr.fillRectAt(sx - 9, y + 69, 32, 19, 2960685);
            this.board.paintDirectionArrow(gr, i, sx - 15, y + 90);
            this.textBuffer.setLength(0);
            this.textBuffer.appendInt(SessionState.getSideResource(i));
            tiles.drawCenter(gr, this.textBuffer, sx + 14 - 1, y + 69 + 9);

            GameScreen.getText(116, this.dialogTemplate);
            this.bufferArray[0].setLength(0);
            this.bufferArray[0]
                .appendInt(i == 0 ? reinforceCount : upgradeCount);
            // join's result replaces dialogTemplate, so the next loadText writes into the joined
            // string.
            this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
            tiles.drawCenter(gr, this.dialogTemplate, sx, y + 99);

            GameScreen.getText(117, this.dialogTemplate);
            this.bufferArray[0].setLength(0);
            int cost2 = (i == 0 ? reinforceCost : upgradeCost);
            appendNumber(cost2, this.bufferArray[0]);
            this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
            tiles.drawCenter(gr, this.dialogTemplate, sx, y + 112);

            this.backgroundSprite.setSequence(this.alignment == i
                    && this.direction == -1 ? 10 : 9);
            this.backgroundSprite.drawWithFlags(gr, sx, y + 133, 1 << 30);
        }
    }

    public final void drawFramedBox(DrawContext gr, AnimatedSprite spr, int x, int y,
            int width, int height, boolean nodivider) {
        drawFrame(gr, spr, 1, 0, 2, 15482, x, y, width, height, nodivider, true);
    }

    /**
     * Draws a frame from one corner, one edge and one side sprite, mirroring them via transform
     * flags for the other corners and edges. Offset and clip are changed on the way, so the
     * caller's offset is restored at the end but the clip is left at full screen.
     */
    private void drawFrame(DrawContext gr, AnimatedSprite spr, int corner,
            int rowTile, int colTile, int hover, int x, int y, int width, int height,
            boolean nodivider, boolean background) {
        int prevOffX = gr.offsetX, prevOffY = gr.offsetY;
        spr.setSequence(1);
        spr.drawSprite(gr, x, y);
        int ch = spr.frameBounds.height;
        int cw = spr.frameBounds.width;
        // When nodivider is false only the top corners and top edge are drawn, and the side
        // columns and fill run down to the screen bottom, leaving the frame open below.
        if (nodivider)
            spr.drawWithFlags(gr, x, y + height - cw, 1 << 30);
        spr.drawWithFlags(gr, x + width - ch, y, 1 << 29);
        // 3 << 29 sets both the 1 << 29 and 1 << 30 bits, combining the transforms used for the
        // right and the bottom corners.
        if (nodivider)
            spr.drawWithFlags(gr, x + width - ch, y + height - cw, 3 << 29);
        spr.setSequence(0);
        int sw = spr.frameBounds.width;
        int sh = spr.frameBounds.height;
        int x2 = x + ch;
        int w2 = width - (ch << 1);
        // The last edge tile may overrun the inner width, so the clip trims it before it covers
        // the right corner.
        gr.setClipRect(x2, 0, w2, this.height);
        int xseg = x2;
        for (x2 += w2; xseg < x2; xseg += sh) {
            spr.drawSprite(gr, xseg, y);
            if (nodivider)
                spr.drawWithFlags(gr, xseg, y + height - cw, 1 << 30);
        }
        spr.setSequence(2);
        int rh = spr.frameBounds.width;
        int rw = spr.frameBounds.height;
        // the side columns are drawn with the offset cleared, so the vertical offset is added by hand
        int yTop = y + cw + prevOffY;
        int yBottom = (nodivider ? y + height - cw : this.height) + prevOffY;
        gr.setOffset(0, 0);
        // The clip is set in screen coordinates because the offset was cleared just before.
        gr.setClipRect(0, yTop, this.width, yBottom - yTop);
        for (int yseg = yTop; yseg < yBottom; yseg += rh) {
            spr.drawSprite(gr, x, yseg);
        }
        for (int yseg2 = y + cw + prevOffY; yseg2 < yBottom; yseg2 += rh) {
            spr.drawWithFlags(gr, x + width - ch, yseg2, 1 << 29);
        }
        // This resets to the whole screen rather than restoring the caller's clip.
        gr.setClipRect(0, 0, this.width, this.height);
        if (background)
            gr.fillRectAt(x + rw, y + sw + prevOffY, width
                            - (ch << 1), (nodivider ? y + height - cw : this.height)
                            - (y + sw), 15482);
        // Must run last: the side columns and fill above rely on the offset being zero.
        gr.setOffset(prevOffX, prevOffY);
    }

    /**
     * Tiles the inner sequence between two caps. If width is smaller than both caps, the clip
     * width is negative and no inner tile is drawn.
     */
    public final void drawTiledRow(DrawContext gr, AnimatedSprite spr, int leftTile,
            int inner, int rightTile, int x, int y, int width) {
        spr.setSequence(leftTile);
        int ci = spr.frameBounds.height;
        spr.drawSprite(gr, x, y);
        spr.setSequence(rightTile);
        int cj = spr.frameBounds.height;
        spr.drawSprite(gr, x + width - cj, y);
        spr.setSequence(inner);
        int cm = spr.frameBounds.height;
        // The clip is pushed and popped so the caller's clip survives, unlike in drawFrame.
        gr.pushClip();
        gr.setClipRect(x + ci, 0, width - (ci + cj), this.height);
        for (int i = x + ci; i < x + width - cj; i += cm) {
            spr.drawSprite(gr, i, y);
        }
        gr.popClip();
    }

    private void drawInfoPanel(DrawContext gr) {
        Sprite tiles = this.renderer.getTile(1);
        // `-` binds tighter than `>>`, so this centers the 215 px box.
        drawFramedBox(gr, this.backgroundSprite, this.width - 215 >> 1, 27, 215, 144,
                true);
        // Drawing below is relative to the box's top-left corner; the offset is reset to 0,0 at
        // the end, not to its previous value.
        gr.setOffset(this.width - 215 >> 1, 27);

        this.quitButton.setSequence(10);
        this.quitButton.drawSprite(gr, 23, 19);
        GameScreen.getText(365 + this.selectedSetting, this.dialogTemplate);
        tiles.drawCenter(gr, this.dialogTemplate, 74, 19);

        this.quitButton.setSequence(1);
        this.quitButton.drawSprite(gr, 23, 63);
        if (SessionState.getActiveDice() == 2) {
            this.quitButton.setSequence(2);
            this.quitButton.drawSprite(gr, 43, 63);
        }
        int count0 = SessionState.getExtraSlots();
        this.quitButton.setSequence(3);
        for (int i = 0; i < count0; ++i) {
            this.quitButton.drawSprite(gr, 23 + i * 20, 105);
        }
        int count1 = SessionState.getSideCount();
        this.quitButton.setSequence(0);
        for (int i = 0; i < count1; ++i) {
            this.quitButton.drawSprite(gr, 23 + i * 20, 130);
        }

        this.quitButton.setSequence(6);
        this.quitButton.drawSprite(gr, 137, 19);
        this.textBuffer.setLength(0);
        int colorCosts = SessionState.getWarnTime();
        appendNumber(colorCosts, this.textBuffer);
        tiles.drawCenter(gr, this.textBuffer, 177, 19);

        this.quitButton.setSequence(7);
        this.quitButton.drawSprite(gr, 137, 54);
        this.textBuffer.setLength(0);
        this.textBuffer.appendInt(SessionState.getStartResource(0));
        tiles.drawCenter(gr, this.textBuffer, 177, 54);

        this.quitButton.setSequence(4);
        this.quitButton.drawSprite(gr, 137, 81);
        this.textBuffer.setLength(0);
        this.textBuffer.appendInt(SessionState.getStartResource(1));
        tiles.drawCenter(gr, this.textBuffer, 177, 81);

        int count3 = SessionState.getBoardHeight();
        this.quitButton.setSequence(5);
        for (int i = 0; i < count3; ++i) {
            // Centers the row on x 137 at 13 px steps, e.g. count 3 gives 124, 137, 150.
            this.quitButton.drawSprite(gr, 137 - ((count3 - 1) * 13 >> 1) + i * 13, 105);
        }
        int count4 = SessionState.getBoardWidth();
        this.quitButton.setSequence(8);
        for (int i = 0; i < count4; ++i) {
            this.quitButton.drawSprite(gr, 177 - ((count4 - 1) * 13 >> 1) + i * 13, 105);
        }

        if (SessionState.hasHandSize()) {
            this.quitButton.setSequence(9);
            this.quitButton.drawSprite(gr, 137, 130);
        }
        gr.setOffset(0, 0);
    }

    private void drawDetailPanel(DrawContext gr) {
        int mySlot = SessionState.getPieceIndex(this.colorIndex);
        int count = SessionState.getPieceId(mySlot);
        int shopId = SessionState.findSlotIndex(count, this.colorIndex);
        Sprite tiles = this.renderer.getTile(2);

        drawPanelBase(gr);
        // Board 39 shows only the game over view on top of the panel base.
        if (this.state == 39) {
            drawGameOver(gr);
            return;
        }

        int col;
        int owner = SessionState.getSlotOwner(mySlot);
        if (owner < 0) {
            col = 0xffffff;
        } else {
            // codes has six entries, so a player's score must stay in 0..5 here.
            col = codes[SessionState.getPlayer(owner).getScore()];
        }
        gr.fillRectAt(41, 108, 64, 21, col);
        // colorPalette has eight entries, so count must be 1..8.
        gr.fillRectAt(48, 90, 50, 18, colorPalette[count - 1]);
        this.barSprite.setSequence(0);
        this.barSprite.drawSprite(gr, 36, 82);

        int fx = 113;
        int rank = 0;
        // Visits the other two of the three slots; rank counts only drawn ones, so bars stay
        // packed at 47 px steps and bar sequence 0 stays reserved for this piece.
        for (int i = 0; i < 3; ++i) {
            if (i == shopId)
                continue;
            int slot = SessionState.getSlotPiece(count, i);
            if (slot == -1)
                continue;
            owner = SessionState.getSlotOwner(SessionState.getPieceIndex(slot));
            if (owner < 0) {
                col = 0xffffff;
            } else {
                col = codes[SessionState.getPlayer(owner).getScore()];
            }
            gr.fillRectAt(fx + 5, 112, 34, 14, col);
            gr.fillRectAt(fx + 9, 103, 26, 8, colorPalette[count - 1]);
            this.barSprite.setSequence(rank + 1);
            this.barSprite.drawSprite(gr, fx, 94);
            fx += 47;
            ++rank;
        }

        drawFramedBox(gr, this.backgroundSprite, this.width - 198 >> 1, 44, 198, 40,
                true);
        gr.fillRectAt((this.width - 198 >> 1) + 2, 46, 194,
                18, 2960685);
        GameScreen.getText(228, this.dialogTemplate);
        this.args[0] = GameScreen.getString(88 + this.colorIndex);
        this.args[1] = numberToText(SessionState.getPieceLevel(mySlot));
        this.dialogTemplate = this.dialogTemplate.join(this.args);
        tiles.drawCenter(gr, this.dialogTemplate, this.width >> 1, 55);
        GameScreen.getText(229, this.dialogTemplate);
        this.args[0] = numberToText(SessionState.getBestScore());
        this.dialogTemplate = this.dialogTemplate.join(this.args);
        tiles.drawCenter(gr, this.dialogTemplate, this.width >> 1, 73);

        int idx = 0;

        this.bitmapA.setSequence(24);
        int w = this.bitmapA.frameBounds.height;
        // Lays out at most four player buttons, two per row, stopping once every player has one.
        // The selected player's button lacks the 1 << 1 flag.
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < this.width; x += w) {
                this.bitmapA.setSequence(24);
                this.bitmapA.drawSprite(gr, x, 0 + y * 22);
            }
            for (int x = 0; x < 2; ++x, ++idx) {
                if (idx >= SessionState.getPlayerCount())
                    break;
                int slot = this.displayedValues[idx];
                appendNumber(slot, this.textBuffer);
                // width/4 - 48 centers a 96 px button in the left half; x adds half a screen for
                // the right one.
                drawItemButton(gr, (this.width >> 2) - 48 + x * (this.width >> 1),
                        0 + y * 22, 96, SessionState.getPlayer(idx).getScore(),
                        idx, this.textBuffer, 1
                                | (idx != this.activeSlot ? 1 << 1 : 0));
            }
            if (idx >= SessionState.getPlayerCount())
                break;
        }
    }

    private void drawMatchScreen(DrawContext gr) {
        gr.drawImage(this.backdrop, 0, 0);
        Sprite smallTiles = this.renderer.getTile(1);
        Sprite tiles = this.renderer.getTile(2);
        int[] cursorPos = new int[2];
        if (this.hasOption) {
            Sprite buttonTiles = this.renderer.getTile(1);
            int by = this.height - (this.bottomBarHeight + this.footer.fontHeight + 3);
            // With two buttons, bx starts 116 px (one step) left of the middle; with one, the 110
            // px button plus 32 px margin is centered. The `-` binds tighter than `>>`.
            int bx = this.dualPanel ? (this.width - 6 >> 1) - 110 - 16 : this.width - 110 - 32 >> 1;
            for (int i = 0; i < (this.dualPanel ? 2 : 1); ++i) {
                // With one button, focus 27 or 28 presses it; with two, focus 27 + i presses
                // button i.
                boolean pressed = !this.dualPanel && (this.depth == 27 || this.depth == 28)
                        || this.dualPanel && i == this.depth - 27;
                drawTiledRow(gr, this.backgroundSprite, pressed ? 5 : 3, pressed ? 6 : 4,
                        pressed ? 8 : 7, bx + 16, by, 110);
                int label;
                if (!this.dualPanel) {
                    label = 201;
                } else if (this.counterEnabled) {
                    label = i == 0 ? 201 : 203;
                } else {
                    label = i == 0 ? 202 : 204;
                }
                buttonTiles.drawCenter(gr, GameScreen.getString(label), bx + 16 + 55 + 11,
                        by + (this.footer.fontHeight >> 1));
                bx += 116;
            }
        }

        this.bitmapA.setSequence(24);
        int w = this.bitmapA.frameBounds.height;
        for (int x = 0; x < this.width; x += w) {
            this.bitmapA.drawSprite(gr, x, 0);
        }

        // Centers a 96 px button in each screen half, e.g. width 240 gives px 12, then 132.
        int px = (this.width >> 1) - 96 >> 1;
        for (int i = 0; i < 2; ++i) {
            Player player;
            // On board 30 the left button is always the current player and the right is the viewed
            // one, marked with arrows on both sides.
            if (this.state == 30) {
                player = i == 0 ? SessionState.getCurrentPlayer() : SessionState.getPlayer(this.partnerIndex);
            } else if (this.reversed) {
                player = SessionState.getBattlePlayer(i == 0 ? 1 : 0);
            } else {
                player = SessionState.getBattlePlayer(i);
            }
            int value = this.displayedValues[player.getOwner()];
            appendNumber(value, this.textBuffer);
            drawItemButton(gr, px, 0, 96, player.getScore(), player.getOwner(),
                    this.textBuffer, 1, true);
            if (this.state == 30 && i == 1) {
                this.iconSprite.setSequence(6);
                this.iconSprite.drawWithFlags(gr, px + 48 - 42 + 7, this.chosenIndex >> 1,
                        Integer.MIN_VALUE);
                this.iconSprite.drawSprite(gr, px + 48 + 42 + 7, this.chosenIndex >> 1);
            }
            px += this.width >> 1;
        }

        if (this.state != 30) {
            if ((this.state == 31 || this.state == 32) && this.depth == 22) {
                // tiled strip whose right cap is the mirrored left cap
                int sx = this.width - 106 >> 1;
                this.iconSprite.setSequence(47);
                int capW = this.iconSprite.frameBounds.height;
                this.iconSprite.drawSprite(gr, sx, 43);
                this.iconSprite.drawWithFlags(gr, sx + 106, 43, Integer.MIN_VALUE);
                this.iconSprite.setSequence(46);
                int stepW = this.iconSprite.frameBounds.height;
                gr.pushClip();
                gr.setClipRect(sx + capW, 0, 106 - (capW << 1), this.height);
                for (int x = sx + capW; x < sx + 106 - capW; x += stepW) {
                    this.iconSprite.drawSprite(gr, x, 43);
                }
                gr.popClip();
            }
            int balance = SessionState.getTransferAmount();
            if (balance != 0) {
                // The arrow points to the left side when balance favours it after any swap; only
                // the magnitude is printed below.
                if (balance < 0 && !this.reversed || balance > 0 && this.reversed) {
                    this.iconSprite.setSequence(6);
                    this.iconSprite.drawWithFlags(gr, (this.width >> 1) - 44, 33,
                            Integer.MIN_VALUE);
                } else {
                    this.iconSprite.setSequence(6);
                    this.iconSprite.drawSprite(gr, (this.width >> 1) + 44, 33);
                }
            }
            if (balance < 0) {
                balance = -balance;
            }
            this.textBuffer.setLength(0);
            appendNumber(balance, this.textBuffer);
            smallTiles.drawCenter(gr, this.textBuffer, this.width >> 1, 33);
        }

        // Focus ranges: 22 is the strip above, 23 to 26 open the side menu, 27 and 28 are the
        // bottom buttons, and any other value shows the selection cursor.
        if ((this.state == 31 || this.state == 32) && this.depth != 22) {
            if (this.depth >= 23 && this.depth < 27) {
                drawSeatCards(gr, 45, isOpposite());
            } else if (this.depth != 27 && this.depth != 28) {
                drawCenteredCards(gr, 20, cursorPos, isOpposite());
                if (this.state == 31) {
                    boolean below = cursorPos[1] > this.height >> 1;
                    int bx = isOpposite() ? 4 : this.width - 4 - 110;
                    // Works out to cursorPos[1] - 20, placing the 22 px label box just above the
                    // cursor.
                    int by = below ? cursorPos[1] - 116 + 118 - 22 : cursorPos[1] + 23;
                    drawFramedBox(gr, this.backgroundSprite, bx, by, 110, 22, true);
                    gr.fillRectAt(bx + 2, by + 2, 106, 18, 2960685);
                    tiles.drawCenter(gr, GameScreen.getString(88 + this.depth),
                            isOpposite() ? 59 : this.width - 59,
                            below ? cursorPos[1] - 9 : cursorPos[1] + 33);
                }
            }
        }

        if (this.state == 32 && (this.depth < 23 || this.depth >= 27)) {
            boolean below = cursorPos[1] > this.height >> 1;
            int bx = isOpposite() ? 4 : this.width - 4 - 110;
            // A cursor in the lower half puts the 118 px box above it, with the header strip at
            // its bottom (offset 98); otherwise the box goes below and the content shifts down 17
            // past the top header.
            int by = below ? cursorPos[1] - 116 : cursorPos[1] + 23;
            int piece = SessionState.getPieceIndex(this.depth);
            drawFramedBox(gr, this.backgroundSprite, bx, by, 110, 118, true);
            gr.fillRectAt(bx + 2, by + (below ? 98 : 2), 106, 18, 2960685);
            tiles.drawCenter(gr, GameScreen.getString(88 + this.depth),
                    isOpposite() ? 59 : this.width - 59,
                    below ? cursorPos[1] - 9 : cursorPos[1] + 33);
            if (!below) {
                by += 17;
            }

            this.iconSprite.setSequence(8);
            this.iconSprite.drawSprite(gr, bx + 48, by + 11);
            this.textBuffer.setLength(0);
            this.textBuffer.appendString(":");
            this.textBuffer.appendInt(SessionState.getSlotStat(piece, 0));
            tiles.drawMiddle(gr, this.textBuffer, bx + 67, by + 11);

            this.iconSprite.setSequence(7);
            this.iconSprite.drawSprite(gr, bx + 48, by + 27);
            this.textBuffer.setLength(0);
            this.textBuffer.appendString(":");
            this.textBuffer.appendInt(SessionState.getSlotStat(piece, 1));
            tiles.drawMiddle(gr, this.textBuffer, bx + 67, by + 27);

            int iconCount = 0;
            int[] icons = new int[3];
            if (SessionState.isSlotBlocked(piece)) {
                icons[0] = 13;
                ++iconCount;
            }
            int marked;
            // A piece marked under -9 shows icon 9 in place of the boost icon 10, never both, so
            // at most three icons fit the array.
            if ((marked = SessionState.findExtraIndex(-9)) >= 0 && SessionState.getExtraOwner(marked) == piece) {
                icons[iconCount] = 9;
                ++iconCount;
            } else if (SessionState.isSlotUpgraded(piece)) {
                icons[iconCount] = 10;
                ++iconCount;
            }
            if (SessionState.isSlotAtRisk(piece)) {
                icons[iconCount] = 12;
                ++iconCount;
            }
            for (int i = 0; i < iconCount; ++i) {
                this.iconSprite.setSequence(icons[i]);
                // Centers the icon row on bx + 55 at 21 px spacing, e.g. iconCount 3 gives bx+34,
                // bx+55 and bx+76.
                this.iconSprite.drawSprite(gr, bx + (110 - 21 * (iconCount - 1) >> 1) + i * 21, by + 37);
            }

            GameScreen.getText(196, this.dialogTemplate);
            tiles.drawCenter(gr, this.dialogTemplate, bx + 55, by + 73);
            int value = SessionState.getSlotValue(piece);
            appendNumber(value, this.textBuffer);
            tiles.drawCenter(gr, this.textBuffer, bx + 55, by + 86);
        }
    }

    private void drawPanelBase(DrawContext gr) {
        drawTileGrid(gr, 0, 0, this.width, this.height);
    }
}
