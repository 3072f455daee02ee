package unnamed;

public final class Board {
    /**
     * Remembers the previous choice in state 50 so the arrow on the side of the last move can be
     * highlighted. It is shared by all instances.
     */
    private static int lastChoice = 1;
    private static final int[] cardOffsets = new int[]{0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43, 47, 49, 51};
    private int flags;
    private GameScreen renderer;
    private SessionState gameState;
    private int counter2;
    private int columnWidth;
    private int buffer2;
    private int frameTime;
    private int timer;
    private int cooldown;
    private int width;
    private int height;
    private int bottomBarHeight;
    private int columnCount;
    private int state;
    private int column;
    private boolean dirty;
    private TrackRacer board;
    private CompactString textBuffer;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private int baseX;
    private int animFrame;
    private CompactString current;
    private CompactString pendingText;
    private boolean dirty2;
    private int dialogArg1;
    private boolean cursorAtEnd;
    private Dialog buffer = new Dialog();
    private AnimatedSprite bitmapA;
    private AnimatedSprite backgroundSprite;
    private AnimatedSprite arrowSprite;
    private MenuScreen footer;
    private ImageSource bgImage;
    private ImageSource ambientTrack;
    private AnimatedSprite handSprite;
    private ImageSource banner;
    private int animFrame2;
    private int animTick;
    private int animMax;
    private Rect clipRect = new Rect();
    private int clipRegion;
    /**
     * Filled by drawItemButton with the centre x of each highlighted column, one entry for each of
     * the first four indices.
     */
    private int[] highScores = new int[4];
    private int[] displayedValues = new int[4];
    private int chosenIndex;
    private ImageSource backdrop;
    private boolean flagged;
    private boolean reversed;
    private int caretOffset;
    private int menuIndex;
    private int dayOfWeek;
    private Dialog actionPanel;
    private Dialog listPanel = new Dialog();
    private boolean alertShown;
    private boolean demoFlip;
    private AnimatedSprite bannerSprite;
    private Dialog errorBox;
    private int pendingIconLeft;
    private int endTick;
    private int listHeight;
    private int listOffset;
    private int chosenSlot;
    private int baseIndex;
    private int direction;
    private int fieldType;
    private boolean changed;
    private int choiceCount;
    private static TextBox audioMixer;
    private ParticleSystem canvas;
    private boolean bottomVisible;
    private int loadStep;
    private static final int[] codes = new int[]{29372, 9786422, 41297, 16225309, 15539236, 16773632};

    public final void paint(DrawContext ctx) {
        switch (this.state) {
            case 1:
            case 2:
                if (this.bgImage != null) {
                    ctx.fillRectAt(0, 0, this.width, this.height, 16777215);
                    // Subtraction binds tighter than >>, so this computes (width - imageWidth) / 2
                    // and centres the image.
                    ctx.drawImage(this.bgImage, this.width - this.bgImage.getWidth() >> 1, this.height - this.bgImage.getHeight() >> 1);
                    break;
                }
                break;
            case 4:
                ctx.drawImage(this.backdrop, 0, 0);
                this.renderer.setProgress(this.loadStep);
                this.renderer.drawProgress(ctx);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 40:
            case 41:
            case 43:
            case 60:
            case 61:
            case 62:
            case 63:
            case 100:
                this.board.paint(ctx);
                this.drawStatus(ctx);
                this.drawFooter(ctx);
                break;
            case 17:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 44:
                this.board.paint(ctx);
                this.drawStatus(ctx);
                // && binds tighter than ||, so state 44 always draws the slot box, while state 17
                // draws it only when no dialog is pending.
                if (!this.dirty2 && this.state == 17 || this.state == 44) {
                    DrawContext ctx2 = ctx;
                    Board self = this;
                    int iconIndex = -1;
                    if (self.baseIndex >= 0) {
                        int slot;
                        if ((slot = SessionState.resolveSlot(self.baseIndex)) >= 0) {
                            // A non-negative slot maps to text id slot+88. A negative slot maps to
                            // slot+137, so slot -1 gives 136. A negative baseIndex leaves
                            // iconIndex at -1 and no text is drawn.
                            iconIndex = slot + 88;
                        } else {
                            iconIndex = slot + 121 - -16;
                        }
                    }

                    self.drawFrame(ctx2, self.backgroundSprite, 1, 0, 2, 15482, self.width - 200 >> 1, self.chosenIndex, 200, 22, true, false);
                    // The dark fill is inset 2 px on every side of the 200x22 frame, which gives
                    // 196x18.
                    ctx2.fillRectAt((self.width - 200 >> 1) + 2, self.chosenIndex + 2, 196, 18, 2960685);
                    if (iconIndex != -1) {
                        self.renderer.getTile(2).drawCenter(ctx2, GameScreen.getString(iconIndex), self.width >> 1, self.chosenIndex + 9 + 2);
                    }
                }

                this.drawFooter(ctx);
                break;
            case 19:
                this.board.paint(ctx);
                this.drawSlotRows(ctx);
                this.drawStatus(ctx);
                this.drawFooter(ctx);
                break;
            case 20:
            case 26:
            case 27: {
                this.board.paint(ctx);
                DrawContext ctx2 = ctx;
                Board self = this;
                // State 20 always shows the panel. States 26 and 27 show it only while count is
                // non-zero.
                if (self.state != 26 && self.state != 27 || self.choiceCount != 0) {
                    Sprite sprite = self.renderer.getTile(2);
                    int rowY = self.height - (168 + self.bottomBarHeight);
                    // The box starts at x -2 and is width+4 wide, so the frame overhangs both
                    // screen edges by 2 px.
                    self.drawFramedBox(ctx2, self.backgroundSprite, -2, rowY, self.width - -4, 168, false);
                    ctx2.fillRectAt(0, rowY + 2, self.width, 18, 2960685);
                    self.board.paintHazardMarker(ctx2, self.fieldType, self.width >> 1, rowY + 79);
                    if (self.changed) {
                        AnimatedSprite bg = self.backgroundSprite;
                        int seq = self.direction == 1 ? 20 : 19;
                        AnimatedSprite anim1 = bg;
                        bg.setSequence(seq);
                        self.backgroundSprite.drawSprite(ctx2, 55, rowY + 79);
                        bg = self.backgroundSprite;
                        seq = self.direction == -1 ? 20 : 19;
                        anim1 = bg;
                        bg.setSequence(seq);
                        self.backgroundSprite.drawWithFlags(ctx2, self.width - 55, rowY + 79, Integer.MIN_VALUE);
                    }

                    // The title text id is fieldType+137. The negative field types handled below
                    // map to ids 127 to 129.
                    GameScreen.getText(self.fieldType + 16 + 121, self.dialogTemplate);
                    if (self.state == 20) {
                        // compiledOp is rebuilt on every paint from the template, a space and the
                        // number for the field type.
                        self.compiledOp = self.dialogTemplate.concatString(" ");
                        switch(self.fieldType) {
                            case -10:
                                // Sequence 21 is drawn over the hazard marker when the
                                // SessionState check for this field type fails.
                                if (!SessionState.canTakeSlot(self.baseIndex)) {
                                    AnimatedSprite bg = self.backgroundSprite;
                                    int seq = 21;
                                    AnimatedSprite anim1 = bg;
                                    bg.setSequence(seq);
                                    self.backgroundSprite.drawSprite(ctx2, self.width >> 1, rowY + 79);
                                }

                                self.compiledOp = self.compiledOp.concat(self.numberToText(SessionState.getPieceStat(self.baseIndex, 2)));
                                break;
                            case -9:
                                if (!SessionState.canUpgradeSlot(self.baseIndex)) {
                                    AnimatedSprite bg = self.backgroundSprite;
                                    int seq = 21;
                                    AnimatedSprite anim1 = bg;
                                    bg.setSequence(seq);
                                    self.backgroundSprite.drawSprite(ctx2, self.width >> 1, rowY + 79);
                                }

                                self.compiledOp = self.compiledOp.concat(self.numberToText(7000000));
                                break;
                            case -8:
                                if (!SessionState.canFortifySlot(self.baseIndex)) {
                                    AnimatedSprite bg = self.backgroundSprite;
                                    int seq = 21;
                                    AnimatedSprite anim1 = bg;
                                    bg.setSequence(seq);
                                    self.backgroundSprite.drawSprite(ctx2, self.width >> 1, rowY + 79);
                                }

                                self.compiledOp = self.compiledOp.concat(self.numberToText(2000000));
                                break;
                            default:
                                break;
                        }

                        sprite.drawCenter(ctx2, self.compiledOp, self.width >> 1, rowY + 2 + 9);
                    } else {
                        sprite.drawCenter(ctx2, self.dialogTemplate, self.width >> 1, rowY + 2 + 9);
                    }

                    self.listPanel.paint(ctx2);
                }

                this.drawStatus(ctx);
                this.drawFooter(ctx);
                break;
            }
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                this.drawMatchScreen(ctx);
                this.drawFooter(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }
                break;
            case 34:
                this.board.paint(ctx);
                this.drawGameOver(ctx);
                this.drawStatus(ctx);
                this.drawFooter(ctx);
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                this.drawDetailPanel(ctx);
                this.footer.paint(ctx);
                this.drawFooter(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }
                break;
            case 42:
                this.board.paint(ctx);
                if (!this.dirty2) {
                    this.drawOverlay(ctx, SessionState.getCurrentEvent());
                }

                this.drawStatus(ctx);
                this.drawFooter(ctx);
                break;
            case 45:
                this.board.paint(ctx);
                this.drawHandRow(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 48:
                ctx.drawImage(this.backdrop, 0, 0);
                this.footer.paint(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 49:
                ctx.drawImage(this.backdrop, 0, 0);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 50: {
                ctx.drawImage(this.backdrop, 0, 0);
                if (this.canvas != null) {
                    this.canvas.draw(ctx);
                }

                ctx.drawImage(this.ambientTrack, this.width - this.ambientTrack.getWidth() >> 1, 1);
                AnimatedSprite hand = this.handSprite;
                int seq = 3;
                AnimatedSprite anim1 = hand;
                hand.setSequence(seq);
                int rowY = this.height - (this.bottomBarHeight + 2 + this.handSprite.frameBounds.height);
                this.drawTiledRow(ctx, this.handSprite, 30, 31, 32, 21, rowY, 198);
                System.out.println(" " + lastChoice + " " + this.menuIndex);
                // treat a wrap-around between the first and last choice as a single step
                if (SessionState.isRunning()) {
                    // The static lastChoice is remapped so that moving between the first and last
                    // choice counts as one step. While running, choices span 0 to 6. Going from 6
                    // to 0 sets lastChoice to -1, so currentChoice 0 is greater and the right
                    // arrow is lit.
                    if (lastChoice == 6 && this.menuIndex == 0) {
                        lastChoice = -1;
                    }

                    if (lastChoice == 0 && this.menuIndex == 6) {
                        lastChoice = 7;
                    }
                } else {
                    // When not running, choices start at 1, so the wrap is between 6 and 1. Going
                    // from 6 to 1 sets lastChoice to 0, which lights the right arrow.
                    if (lastChoice == 6 && this.menuIndex == 1) {
                        lastChoice = 0;
                    }

                    if (lastChoice == 1 && this.menuIndex == 6) {
                        lastChoice = 7;
                    }
                }

                AnimatedSprite bg = this.backgroundSprite;
                seq = this.menuIndex < lastChoice ? 20 : 19;
                AnimatedSprite anim2 = bg;
                bg.setSequence(seq);
                // The two arrows at x 58 and 212 and the text at x 135 are symmetric about 135, 77
                // px to each side.
                this.backgroundSprite.drawSprite(ctx, 58, rowY + 15 - (this.columnCount >> 1));
                bg = this.backgroundSprite;
                seq = this.menuIndex > lastChoice ? 20 : 19;
                anim2 = bg;
                bg.setSequence(seq);
                this.backgroundSprite.drawWithFlags(ctx, 212, rowY + 15 - (this.columnCount >> 1), Integer.MIN_VALUE);
                // lastChoice is updated after the arrows are chosen, so an arrow shows sequence 20
                // only on the first paint after a change. After that both sides fall back to 19.
                // The field is static, so every Board shares it.
                lastChoice = this.menuIndex;
                int text = 0;
                switch(this.menuIndex) {
                    case 0:
                        text = 232;
                        break;
                    case 1:
                        text = 231;
                        break;
                    case 2:
                        text = 234;
                        break;
                    case 3:
                        text = 59;
                        break;
                    case 4:
                        text = 60;
                        break;
                    case 5:
                        text = 61;
                        break;
                    case 6:
                        text = 233;
                        break;
                    // Any other choice leaves text id 0.
                    default:
                        break;
                }

                this.renderer.getTile(1).drawCenter(ctx, GameScreen.getString(text), 135, rowY + 15);
                this.drawFooter(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }
                break;
            }
            case 51:
            case 52:
                ctx.drawImage(this.backdrop, 0, 0);
                this.renderer.getTile(2).drawCenter(ctx, GameScreen.getString(236), this.width >> 1, 10);
                if (this.state == 51) {
                    ctx.pushClip();
                    ctx.setClipRect(0, 22, this.width, this.listHeight);
                    // The list is clipped to the band below the title. listOffset shifts its
                    // centre within that band.
                    this.board.paintRegion(ctx, false, this.width >> 1, 22 + (this.listHeight >> 1) + this.listOffset);
                    ctx.popClip();
                } else {
                    this.drawInfoPanel(ctx);
                }

                this.footer.paint(ctx);
                this.drawFooter(ctx);
                break;
            case 53:
            case 54:
                this.drawPlayerList(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }
                break;
            case 55:
            case 56: {
                DrawContext ctx2 = ctx;
                Board self = this;
                self.drawPanelBase(ctx2);
                ctx2.drawImage(self.banner, self.width - self.banner.getWidth() >> 1, 6);
                // Text rows start 17 px below the banner, which sits 6 px from the top.
                int rowY = 0 + (6 + self.banner.getHeight());
                rowY += 17;
                self.renderer.getTile(2).drawCenter(ctx2, GameScreen.getString(self.state == 55 ? 60 : 61), self.width >> 1, rowY);
                // The framed box runs from 28 px below the title down to the bottom of the screen.
                self.drawFramedBox(ctx2, self.backgroundSprite, self.width - 210 >> 1, rowY + 28, 210, self.height - (rowY + 28), false);
                self.actionPanel.paint(ctx2);
                if (self.state == 55) {
                    self.renderer.getTile(2).drawCenter(ctx2, GameScreen.getString(297 + self.dayOfWeek), self.width >> 1, self.height - self.bottomBarHeight - 10);
                    AnimatedSprite bg = self.backgroundSprite;
                    int seq = self.direction == 1 ? 20 : 19;
                    AnimatedSprite anim1 = bg;
                    bg.setSequence(seq);
                    self.backgroundSprite.drawSprite(ctx2, 26, self.height - self.bottomBarHeight - 18);
                    bg = self.backgroundSprite;
                    seq = self.direction == -1 ? 20 : 19;
                    anim1 = bg;
                    bg.setSequence(seq);
                    self.backgroundSprite.drawWithFlags(ctx2, self.width - 26, self.height - self.bottomBarHeight - 18, Integer.MIN_VALUE);
                }

                self.drawFooter(ctx2);
                break;
            }
            case 57:
                this.drawPanelBase(ctx);
                ctx.drawImage(this.banner, this.width - this.banner.getWidth() >> 1, 6);
                this.footer.paint(ctx);
                if (this.dirty2) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 58:
                // Drawing happens only once audioMixer exists and reports complete.
                if (audioMixer != null && audioMixer.isComplete()) {
                    audioMixer.setStyle(ctx.graphics);
                }
                break;
            default:
                break;
        }

        // The alert is painted after the state's own content, so it overlays it.
        if (this.alertShown) {
            DrawContext ctx2 = ctx;
            Board self = this;
            self.drawFramedBox(ctx2, self.backgroundSprite, self.width - 232 >> 1, 63, 232, 173, true);
            ctx2.fillRectAt(20, 73, 132, 152, 16777215);
            ctx2.drawRectAt(20, 73, 152, 73, 0);
            ctx2.drawRectAt(20, 225, 152, 225, 0);
            AnimatedSprite bannerSprite = self.bannerSprite;
            int seq = 2;
            AnimatedSprite anim1 = bannerSprite;
            bannerSprite.setSequence(seq);
            // The banner sprite is drawn once ending at x 20 and once starting at x 152 with a
            // transform flag, framing the white area between them.
            self.bannerSprite.drawSprite(ctx2, 20 - self.bannerSprite.frameBounds.width, 73);
            self.bannerSprite.drawWithFlags(ctx2, 152, 73, 536870912);
            bannerSprite = self.bannerSprite;
            seq = self.demoFlip ? 1 : 0;
            anim1 = bannerSprite;
            bannerSprite.setSequence(seq);
            self.bannerSprite.drawSprite(ctx2, 154, 95);
            self.errorBox.paint(ctx2);
        }

        // The canvas is painted exactly once per frame. State 50 paints it under the banner. When
        // dirty is set, drawStatus paints it before the bottom bar. Otherwise it is painted here,
        // on top of everything.
        if (this.state != 50 && !this.dirty && this.canvas != null) {
            this.canvas.draw(ctx);
        }

    }

    private void drawStatus(DrawContext ctx) {
        if (this.cursorAtEnd) {
            DrawContext ctx2 = ctx;
            Board self = this;
            if (self.cursorAtEnd) {
                self.drawFramedBox(ctx2, self.backgroundSprite, self.width - 216 >> 1, self.height - (28 + self.bottomBarHeight), 216, 28 + self.bottomBarHeight, false);
                self.buffer.paint(ctx2);
            }
        }

        if (this.dirty2) {
            this.drawDialog(ctx);
        }

        // With clipRegion set, the column before the current player is also highlighted, wrapping
        // to the last player. For example, with current player 0 of 3 the other column is 2.
        if (this.clipRegion > 0) {
            int y;
            if ((y = SessionState.getCurrentPlayerIndex() - 1) < 0) {
                y = SessionState.getPlayerCount() - 1;
            }

            this.drawColumns(ctx, this.clipRegion, SessionState.getCurrentPlayerIndex(), y);
        } else {
            int chosen;
            // Bit 262144 of flags makes the current player the selected column instead of
            // chosenSlot.
            if ((this.flags & 262144) == 0) {
                chosen = this.chosenSlot;
            } else {
                chosen = SessionState.getCurrentPlayerIndex();
            }

            this.drawColumns(ctx, -1, chosen, -1);
        }

        if (this.dirty && this.canvas != null) {
            this.canvas.draw(ctx);
        }

        this.footer.paint(ctx);
        if (this.bottomVisible) {
            DrawContext ctx2 = ctx;
            Board self = this;
            if (self.bottomVisible) {
                self.drawFramedBox(ctx2, self.backgroundSprite, self.width - 236 >> 1, 60, 236, 200, true);
                self.board.paintRegion(ctx2, true, self.width >> 1, 160);
            }
        }

    }

    private void drawItemButton(DrawContext ctx, int x, int y, int width, int style, int index, CompactString label, int mode, boolean highlight) {
        // Bit 2 of mode chooses the secondary look, which uses tile 0 and the same cap on both
        // sides. Bit 1 draws the label. Callers pass a null label only when bit 1 is clear.
        boolean primary = (mode & 2) == 0;
        Sprite sprite;
        if (primary) {
            sprite = this.renderer.getTile(1);
        } else {
            sprite = this.renderer.getTile(0);
        }

        AnimatedSprite bitmap = this.bitmapA;
        int bitmapSeq = primary ? 0 : 12;
        AnimatedSprite anim1 = bitmap;
        bitmap.setSequence(bitmapSeq);
        // The middle tile width is read from sequence 0 or 12 before the caps change the sequence.
        // The fill loop steps by this width.
        int frameW = this.bitmapA.frameBounds.width;
        bitmap = this.bitmapA;
        int seqIdx = primary ? style + 6 : 19;
        AnimatedSprite anim2 = bitmap;
        bitmap.setSequence(seqIdx);
        this.bitmapA.drawSprite(ctx, x, y);
        int leftW = this.bitmapA.frameBounds.width;
        int rightW;
        if (primary) {
            bitmap = this.bitmapA;
            seqIdx = 18;
            AnimatedSprite anim3 = bitmap;
            bitmap.setSequence(seqIdx);
            rightW = this.bitmapA.frameBounds.width;
            this.bitmapA.drawSprite(ctx, x + width - rightW, y);
        } else {
            bitmap = this.bitmapA;
            seqIdx = 19;
            AnimatedSprite anim3 = bitmap;
            bitmap.setSequence(seqIdx);
            rightW = this.bitmapA.frameBounds.width;
            this.bitmapA.drawWithFlags(ctx, x + width - rightW, y, 536870912);
        }

        // fill the middle between the two caps, clipped to the button body
        this.clipRect.set(x + leftW, 0, width - leftW - rightW, this.height);
        Rect clip = this.clipRect;
        DrawContext ctx2 = ctx;
        if (clip.intersects(ctx.clip)) {
            Rect clipRegion2 = this.clipRect;
            DrawContext ctx3 = ctx;
            ctx.pushClip();
            ctx3.applyClip(clipRegion2);
            bitmap = this.bitmapA;
            seqIdx = primary ? style : style + 12;
            AnimatedSprite anim3 = bitmap;
            bitmap.setSequence(seqIdx);
            int span = width - (leftW + rightW);

            for(int px = 0; px < span + frameW; px += frameW) {
                this.bitmapA.drawSprite(ctx, x + px + leftW, y);
            }

            ctx.popClip();
        }

        if ((mode & 1) != 0) {
            // The label is centred 7 px right of the button's centre.
            sprite.drawCenter(ctx, label, x + (width >> 1) + 7, y + 12);
        }

        // With highlight set, the button's centre x is recorded for indices 0 to 3 only, which is
        // the length of highScores.
        if (highlight && index >= 0 && index < 4) {
            this.highScores[index] = x + (width >> 1);
        }

    }

    private void drawItemButton(DrawContext ctx, int x, int y, int width, int style, int index, CompactString label, int mode) {
        this.drawItemButton(ctx, x, y, width, style, index, label, mode, false);
    }

    private void layoutColumns() {
        this.animMax = 96;
        this.animTick = 48;
        int total;
        if ((total = this.animTick * (SessionState.getPlayerCount() - 1) + this.animMax) >= this.width - 3) {
            // If the widest column plus the narrow ones would reach width-3, every narrow column
            // shrinks evenly. For example, with width 240 and 5 players the total is 288 against
            // 237, so animTick drops by 1+51/4 = 13 to 35, giving 236.
            this.animTick -= 1 + (total - this.width + 3) / (SessionState.getPlayerCount() - 1);
        }

    }

    private void computeColumnWidth() {
        // This reads animMax and animTick, so layoutColumns must run first. For example, with
        // width 240 and 3 players the gap is (240-96-96)/4 = 12.
        this.animFrame2 = this.width;
        this.animFrame2 -= this.animMax;
        this.animFrame2 -= this.animTick * (SessionState.getPlayerCount() - 1);
        this.animFrame2 /= SessionState.getPlayerCount() + 1;
    }

    private void drawColumns(DrawContext ctx, int viewY, int selected, int other) {
        int used = 0;
        int px = 0;
        // A selected value of -1 falls back to the first column.
        if (selected == -1) {
            selected = 0;
        }

        AnimatedSprite bitmap = this.bitmapA;
        int seq = 24;
        AnimatedSprite anim1 = bitmap;
        bitmap.setSequence(seq);
        int tileW = this.bitmapA.frameBounds.width;

        // The top strip is tiled with sequence 24 across the full width.
        for(int extra = px; extra < this.width; extra += tileW) {
            this.bitmapA.drawSprite(ctx, extra, 0);
        }

        if (viewY < 0) {
            viewY = 0;
        }

        if (viewY > 600) {
            viewY = 600;
        }

        // The clamped viewY from 0 to 600 scales the extra width px linearly. With animMax 96 and
        // animTick 48, viewY 0 gives px 48, viewY 300 gives px 24 and viewY 600 gives px 0.
        px = (this.animMax - this.animTick) * (600 - viewY) / 600;

        for(int idx = 0; idx < SessionState.getPlayerCount(); ++idx) {
            int score = SessionState.getPlayer(idx).getScore();
            // Each column starts after idx+1 gaps plus the widths already used. This matches
            // computeColumnWidth, which splits the free space into playerCount+1 gaps.
            int x = this.animFrame2 * (idx + 1) + used;
            if (idx == selected) {
                // The selected column grows by px while the other column shrinks by the same px,
                // so the total row width stays constant during the transition.
                this.drawItemButton(ctx, x, 0, this.animTick + px, score, idx, null, 0, true);
                // The number label is drawn only when the selected column is fully expanded, at
                // animMax width.
                if (viewY == 0) {
                    int value = this.displayedValues[idx];
                    CompactString text = this.textBuffer;
                    int v = value;
                    this.appendNumber(value, text);
                    this.drawItemButton(ctx, x, 0, this.animMax, score, idx, this.textBuffer, 1);
                }

                used += this.animTick + px;
            } else if (idx == other) {
                this.drawItemButton(ctx, x, 0, this.animMax - px, score, idx, null, 2, true);
                used += this.animMax - px;
            } else {
                this.drawItemButton(ctx, x, 0, this.animTick, score, idx, null, 2, true);
                used += this.animTick;
            }
        }

    }

    private void drawFooter(DrawContext ctx) {
        Sprite sprite = this.renderer.getTile(1);
        AnimatedSprite bg = this.backgroundSprite;
        int step = 22;
        AnimatedSprite anim1 = bg;
        bg.setSequence(step);
        int baseY = this.height - this.bottomBarHeight;
        int stepX = this.backgroundSprite.frameBounds.width;

        for(int x = 0; x < this.width; x += stepX) {
            this.backgroundSprite.drawSprite(ctx, x, baseY);
        }

        int imageHeight = sprite.getHeight();
        // The footer text is centred vertically in the bottom bar. For example, a bar of 20 and a
        // font of 12 put it 4 px below the bar's top.
        int y = this.height - this.bottomBarHeight + (this.bottomBarHeight - imageHeight >> 1);
        // A negative id hides that side of the footer. The left text is inset 4 px from the left
        // edge and the right text is aligned 4 px from the right edge.
        if (this.baseX >= 0) {
            sprite.drawAt(ctx, this.current, 4, y);
        }

        if (this.animFrame >= 0) {
            int textW = sprite.width(this.pendingText);
            sprite.drawAt(ctx, this.pendingText, this.width - textW - 4, y);
        }

    }

    private void setIconIndices(int left, int right) {
        // While the alert is shown, the new ids are only stored, so the footer keeps its current
        // texts.
        if (this.alertShown) {
            this.pendingIconLeft = left;
            this.endTick = right;
        } else {
            // Text is fetched again only when the id changes and is non-negative. A negative id
            // keeps the old text but hides it.
            if (this.baseX != left) {
                this.baseX = left;
                if (this.baseX >= 0) {
                    GameScreen.getText(this.baseX, this.current);
                }
            }

            if (this.animFrame != right) {
                this.animFrame = right;
                if (this.animFrame >= 0) {
                    GameScreen.getText(this.animFrame, this.pendingText);
                }
            }
        }

    }
}
