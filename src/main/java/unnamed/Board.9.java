package unnamed;

import java.io.IOException;

public final class Board {
   private static final int[] cardOffsets;
   private int flags;
   private GameScreen renderer;
   private SessionState gameState;
   private int counter2;
   private int frameTime;
   private int timer;
   private int width;
   private int height;
   private int bottomBarHeight;
   private int columnCount;
   private int infoHeight;
   private int state;
   private int cursorRow;
   private int blinkTimer;
   private int bonus;
   private TrackRacer board;
   private CompactString textBuffer;
   private CompactString dialogTemplate;
   private CompactString compiledOp;
   private CompactString[] bufferArray;
   private CompactString[] args;
   private int baseX;
   private int animFrame;
   private CompactString current;
   private CompactString dialogTitle = new CompactString();
   private boolean dirty2;
   private Dialog dialogBody = new Dialog();
   private int dialogArg1;
   private int dialogArg2;
   private int delayedPhase;
   private int delayTimer;
   private int elapsedMarker;
   private int lastCount;
   private int maxRows;
   private boolean cursorAtEnd;
   private Dialog buffer = new Dialog();
   private AnimatedSprite backgroundSprite;
   private AnimatedSprite iconSprite;
   private AnimatedSprite bitmapC;
   private AnimatedSprite arrowSprite;
   private ImageSource tileImage;
   private ImageSource fillTile;
   private AnimatedSprite handSprite;
   private AnimatedSprite bitmapD;
   private ImageSource banner;
   private int[] displayedValues = new int[4];
   private ImageSource backdrop;
   private int partnerIndex;
   private int depth;
   private boolean reversed;
   private int[] itemCounts = new int[4];
   private int[] itemLevels = new int[4];
   private int[][] cellGrid = new int[4][2];
   private int cursorSlot;
   private int cursorSlot2;
   private int baseIndex;
   private Dialog cancelButton = new Dialog();
   private int blinkTick;
   private int blinkPhase;
   private boolean isFlashing;
   private Rect actionBounds = new Rect();
   /**
    * Indexed by piece id minus 1.
    */
   private static final int[] colorPalette = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};

   private void drawTileGrid(DrawContext graphics, int x, int y, int w, int h) {
      if(this.tileImage != null) {
         graphics.pushClip();
         graphics.setClipRect(x, y, w, h);
         int tileWidth = this.tileImage.getWidth();
         int tileHeight = this.tileImage.getHeight();

         // the first row uses the edge tile, the rest the plain tile
         for(int row = y; row < y + h; row += tileHeight) {
            for(int col = x; col < x + w; col += tileWidth) {
               graphics.drawImage(row == y?this.fillTile:this.tileImage, col, row);
            }
         }

         graphics.popClip();
      } else {
         // Without a tile image the area is filled with a solid colour instead.
         this.actionBounds.set(x, y, w, h);
         graphics.fillRegion(this.actionBounds, 15482);
      }

   }

   public final void drawBackdrop(DrawContext graphics) {
      if(this.backdrop != null) {
         graphics.drawImage(this.backdrop, 0, 0);
      }

   }

   private void drawBoardView(DrawContext graphics, boolean showAll) {
      graphics.setClipRect(0, 0, this.width, this.height);
      this.drawPanelBase(graphics);
      this.drawFramedBox(graphics, this.backgroundSprite, this.width - 106 >> 1, 22, 106, 21, true);
      // States 30 and 28 compare the current player with opponentIndex. State 29 always reveals
      // marks for both battle sides. reversed swaps which seat each side takes.
      if(this.state == 30 || this.state == 28) {
         this.drawCardRow(graphics, SessionState.getCurrentPlayerIndex(), this.reversed?1:0, showAll);
         this.drawCardRow(graphics, this.partnerIndex, this.reversed?0:1, showAll);
      } else if(this.state == 29) {
         this.drawCardRow(graphics, SessionState.getBattleSide(0), this.reversed?1:0, true);
         this.drawCardRow(graphics, SessionState.getBattleSide(1), this.reversed?0:1, true);
      } else {
         this.drawCardRow(graphics, SessionState.getBattleSide(0), this.reversed?1:0, showAll);
         this.drawCardRow(graphics, SessionState.getBattleSide(1), this.reversed?0:1, showAll);
      }

   }

   private void drawCardRow(DrawContext graphics, int player, int seat, boolean reveal) {
      int row = 0;
      int slot = 0;
      int dx = seat == 0?-23:23;
      int startX = seat == 0?48:this.width - 48 - 30;

      // Rows 0 and 7 hold 2 slots and the others hold 3, so slot runs over 22 indices. Empty slots
      // still use up an index, which keeps slot numbers fixed whatever the layout.
      for(int rowNum = 0; rowNum < 8; ++rowNum) {
         int slotsInRow = rowNum != 0 && rowNum != 7?3:2;
         int count = 0;

         for(int k = 0; k < slotsInRow; ++k) {
            if(SessionState.getPieceIndex(slot) == -1) {
               ++slot;
            } else {
               int owned;
               if(SessionState.getPlayer(player).ownsUnit(SessionState.getPieceIndex(slot))) {
                  owned = 1;
                  this.iconSprite.setSequence(rowNum + 21);
               } else {
                  this.iconSprite.setSequence(rowNum + 29);
                  owned = 0;
               }

               // dx is negative for seat 0, so cards step toward the screen edge, and each later
               // card in a row is raised 13 px.
               int x = startX + count * dx;
               int y = 46 + row * 25 - count * 13;
               this.iconSprite.drawSprite(graphics, x, y);
               if(reveal && SessionState.isSlotAccepted(slot) && owned != 0) {
                  this.iconSprite.setSequence(5);
                  if(seat == 1) {
                     this.iconSprite.drawWithFlags(graphics, x + 10, y, 536870912);
                  } else {
                     this.iconSprite.drawSprite(graphics, x, y);
                  }
               }

               ++count;
               ++slot;
            }
         }

         // A row with no cards drawn doesn't advance row, so empty rows collapse and the rows
         // below move up by 25 px.
         if(count != 0) {
            ++row;
         }
      }

      int x7 = seat == 0?99:this.width - 99;

      for(int i = 0; i < 4; ++i) {
         int owned2;
         if(SessionState.getPlayer(player).hasSlot(i)) {
            owned2 = 1;
            this.iconSprite.setSequence(i + 41);
         } else {
            owned2 = 0;
            this.iconSprite.setSequence(i + 37);
         }

         this.iconSprite.drawSprite(graphics, x7, 160 + i * 22);
         if(reveal && SessionState.isPlayerFlagged(i) && owned2 != 0) {
            this.iconSprite.setSequence(5);
            if(seat == 1) {
               this.iconSprite.drawWithFlags(graphics, x7 - 13, 160 + i * 22 - 4, 536870912);
            } else {
               this.iconSprite.drawSprite(graphics, x7 - 20, 160 + i * 22 - 4);
            }
         }
      }

   }

   private void drawCenteredCards(DrawContext graphics, int frame, int[] positions, boolean leftAligned) {
      int slot = this.depth;
      int rows = SessionState.getPieceId(SessionState.getPieceIndex(slot));
      int total = SessionState.findSlotIndex(rows, slot);
      int row = -1;

      // Counts the non-empty levels up to this card's level, starting from -1. The result is the
      // same collapsed row index that drawCardRow gives, because there empty rows don't advance
      // the row either.
      for(int level = 1; level <= rows; ++level) {
         int cols = level != 1 && level != 8?3:2;

         for(int col = 0; col < cols; ++col) {
            if(SessionState.getPieceIndex(SessionState.getSlotPiece(level, col)) != -1) {
               ++row;
               break;
            }
         }
      }

      int empty = 0;

      for(int i = 0; i < total; ++i) {
         if(SessionState.getPieceIndex(SessionState.getSlotPiece(rows, i)) == -1) {
            ++empty;
         }
      }

      // filled is how many occupied slots come before this one in its level. It feeds the same x/y
      // formula as drawCardRow's count. With leftAligned and filled 2, x = 48 - 46 = 2 and y is
      // lifted 26 px.
      int filled = total - empty;
      positions[0] = leftAligned?48 - filled * 23:this.width - 48 - 30 + filled * 23;
      positions[1] = 46 + row * 25 - filled * 13;
      this.iconSprite.setSequence(frame);
      if(!leftAligned && frame == 5) {
         this.iconSprite.drawWithFlags(graphics, positions[0] + 10, positions[1], 536870912);
      } else {
         this.iconSprite.drawSprite(graphics, positions[0], positions[1]);
      }

   }

   private void drawSeatCards(DrawContext graphics, int frame, boolean leftAligned) {
      int x = leftAligned?99:this.width - 99;
      // depth values 23..26 map to seat rows 0..3 at y 160..226. The -13/-20 and -4 shifts match
      // the marks drawn in drawCardRow.
      int y = 160 + (this.depth - 23) * 22;
      this.iconSprite.setSequence(frame);
      if(frame == 5) {
         if(!leftAligned) {
            this.iconSprite.drawWithFlags(graphics, x - 13, y - 4, 536870912);
         } else {
            this.iconSprite.drawSprite(graphics, x - 20, y - 4);
         }
      } else {
         this.iconSprite.drawSprite(graphics, x, y);
      }

   }

   private void drawScorePanel(DrawContext graphics, int index) {
      Sprite a1 = this.renderer.getTile(4);
      Sprite titleFont = this.renderer.getTile(3);
      int piece = SessionState.getPieceIndex(index);
      int top = this.height - 278 >> 1;
      int left = this.width - 178 >> 1;
      graphics.setClipRect(left, top, 178, 278);
      graphics.setOffset(left, top);
      this.actionBounds.set(0, 0, 178, 278);
      graphics.fillRegion(this.actionBounds, 16777215);
      this.actionBounds.set(9, 9, 160, 260);
      graphics.drawRegion(this.actionBounds);
      this.actionBounds.set(17, 17, 144, 52);
      // colorPalette has 8 entries, so the piece id must be 1..8.
      graphics.fillRegion(this.actionBounds, colorPalette[SessionState.getPieceId(piece) - 1]);
      this.actionBounds.set(16, 16, 146, 54);
      graphics.drawRegion(this.actionBounds);
      GameScreen.getText(210, this.dialogTemplate);
      a1.drawCenter(graphics, this.dialogTemplate, 89, 27);
      GameScreen.getText(index + 88, this.dialogTemplate);
      String title = this.dialogTemplate.toString().toUpperCase();
      this.textBuffer.setLength(0);
      this.textBuffer.appendString(title);
      titleFont.drawCenter(graphics, this.textBuffer, 89, 49);
      GameScreen.getText(211, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      int value = SessionState.getPieceNeighbor(piece, 0);
      appendNumber(value, this.bufferArray[0]);
      // join returns a new string that replaces dialogTemplate, so each later getText fills the
      // joined object. bufferArray[0] is cleared before every number so old digits don't carry
      // over.
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      a1.drawCenter(graphics, this.dialogTemplate, 89, 83);
      GameScreen.getText(212, this.dialogTemplate);
      a1.drawMiddle(graphics, this.dialogTemplate, 20, 97);
      GameScreen.getText(213, this.dialogTemplate);
      a1.drawRightMiddle(graphics, this.dialogTemplate, 158, 97);

      int row;
      for(row = 0; row < 8; ++row) {
         this.textBuffer.setLength(0);
         this.textBuffer.appendInt(row + 1);
         a1.drawCenter(graphics, this.textBuffer, 59, 111 + row * 13);
         this.textBuffer.setLength(0);
         value = SessionState.getPieceNeighbor(piece, row + 1);
         appendNumber(value, this.textBuffer);
         a1.drawRightMiddle(graphics, this.textBuffer, 144, 111 + row * 13);
      }

      GameScreen.getText(214, this.dialogTemplate);
      a1.drawCenter(graphics, this.dialogTemplate, 89, 218);
      GameScreen.getText(215, this.dialogTemplate);
      a1.drawMiddle(graphics, this.dialogTemplate, 16, 231);
      GameScreen.getText(216, this.dialogTemplate);
      a1.drawMiddle(graphics, this.dialogTemplate, 16, 243);
      GameScreen.getText(217, this.dialogTemplate);
      a1.drawMiddle(graphics, this.dialogTemplate, 16, 255);
      this.textBuffer.setLength(0);
      this.textBuffer.appendString("=");

      for(row = 0; row < 3; ++row) {
         a1.drawCenter(graphics, this.textBuffer, 71, 231 + row * 12);
      }

      GameScreen.getText(218, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      int stat = SessionState.getPieceStat(piece, 0);
      appendNumber(stat, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      a1.drawRightMiddle(graphics, this.dialogTemplate, 154, 231);
      GameScreen.getText(218, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      stat = SessionState.getPieceStat(piece, 1);
      appendNumber(stat, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      a1.drawRightMiddle(graphics, this.dialogTemplate, 154, 243);
      GameScreen.getText(219, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      stat = SessionState.getPieceStat(piece, 2);
      appendNumber(stat, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      a1.drawRightMiddle(graphics, this.dialogTemplate, 154, 255);
      // Offset and clip are reset so later drawing isn't confined to the panel.
      graphics.setOffset(0, 0);
      graphics.setClipRect(0, 0, this.width, this.height);
   }

   private void drawGameOver(DrawContext graphics) {
      int top = this.height - 278 >> 1;
      int left = this.width - 178 >> 1;
      graphics.setOffset(0, 0);
      // Redraws only the centred 178x278 part of the backdrop, so backdrop must be loaded first.
      graphics.setClipRect(left, top, 178, 278);
      graphics.drawImage(this.backdrop, 0, 0);
      graphics.setClipRect(0, 0, this.width, this.height);
      graphics.setOffset(0, 0);
   }

   private void drawOverlay(DrawContext graphics, int mode) {
      int offsetY = 0;
      int panelTop = this.height - 153 - 20;
      // Slides the panel down over 600 timer units. Timer 600 gives an offset of -height, timer
      // 300 gives -height/2, and at 0 or below no slide is applied. The clip is shifted by the
      // same amount.
      if(this.timer > 0) {
         offsetY = GameUtil.interpolate(-this.height, 0, 600 - this.timer, 600);
      }

      graphics.setClipRect(this.width - 236 >> 1, panelTop + offsetY, 236, 153);
      graphics.setOffset(0, offsetY);
      Sprite a1 = this.renderer.getTile(3);
      Sprite bodyFont = this.renderer.getTile(4);
      int top = this.height - 153 - 20;
      graphics.fillRectAt(this.width - 236 >> 1, top, 236, 153, 16777215);
      this.actionBounds.set((this.width - 236 >> 1) + 7, top + 7, 222, 139);
      graphics.drawRegion(this.actionBounds);
      this.bitmapC.setSequence(SessionState.getSequenceWeight(mode));
      int spriteY = top;
      // Modes 0 and 1 draw the sprite at the panel top. Every other mode draws it 20 px lower.
      if(mode != 0 && mode != 1) {
         spriteY += 20;
      }

      this.bitmapC.drawSprite(graphics, this.width >> 1, spriteY);
      GameScreen.getText(1, this.dialogTemplate);
      a1.drawCenter(graphics, this.dialogTemplate, this.width >> 1, top + 18);
      GameScreen.getText(SessionState.getSequenceType(mode), this.dialogTemplate);
      // Text is centred on x = 70 but clamped to 2 px inside the inner frame, so wide strings
      // can't spill past the left border.
      int textX = 70 - (bodyFont.width(this.dialogTemplate) >> 1);
      int minX = (this.width - 236 >> 1) + 7 + 2;
      if(textX < minX) {
         textX = minX;
      }

      bodyFont.drawMiddle(graphics, this.dialogTemplate, textX, top + 45);
      int second;
      // Text 17 takes an amount argument: 3000000 when the current player is stopped, otherwise
      // 2000000.
      if((second = SessionState.getSequenceSecond(mode)) == 17) {
         GameScreen.getText(second, this.dialogTemplate);
         if(SessionState.getCurrentPlayer().isStopped()) {
            this.args[0] = this.numberToText(3000000);
         } else {
            this.args[0] = this.numberToText(2000000);
         }

         this.compiledOp = this.dialogTemplate.join(this.args);
         this.cancelButton.setText(this.compiledOp);
      } else {
         GameScreen.getText(second, this.dialogTemplate);
         this.cancelButton.setText(this.dialogTemplate);
      }

      int n;
      // blinkPhase is consumed at most 2000 per frame. While flashing, blinkTick climbs, so
      // cancelButton updates several times per draw. Once it finishes, the tick counts back down
      // to 0 and flashing starts again.
      if(this.blinkPhase > 2000) {
         this.blinkPhase -= 2000;
         if(this.isFlashing) {
            ++this.blinkTick;
         } else {
            --this.blinkTick;
            if(this.blinkTick <= 0) {
               this.blinkTick = 0;
               this.isFlashing = true;
            }
         }
      }

      if(this.blinkTick > 0) {
         for(n = 0; n < this.blinkTick; ++n) {
            this.cancelButton.update();
         }

         if(this.cancelButton.isFinished()) {
            this.isFlashing = false;
         }
      }

      this.cancelButton.paint(graphics);
      graphics.setOffset(0, 0);
      graphics.setClipRect(0, 0, this.width, this.height);
   }

   private void drawPlayerList(DrawContext graphics) {
      Sprite a1 = this.renderer.getTile(1);
      Sprite a2 = this.renderer.getTile(2);
      graphics.drawImage(this.backdrop, 0, 0);
      graphics.drawImage(this.banner, this.width - this.banner.getWidth() >> 1, 6);
      int y = 0 + (6 + this.banner.getHeight());
      a2.drawCenter(graphics, GameScreen.getString(247), this.width >> 1, y + 10);
      int rowY = y + 22;

      int i;
      for(i = 0; i < 4; ++i) {
         // A zero count shows the empty string 250. Otherwise 249 is used for exactly one item and
         // 251 for more.
         if(this.itemCounts[i] == 0) {
            this.drawTiledRow(graphics, this.handSprite, 0, 1, 22, this.width - 200 >> 1, rowY, 200);
            a1.drawCenter(graphics, GameScreen.getString(250), 128, rowY + 14);
         } else {
            this.drawTiledRow(graphics, this.handSprite, 2 + (this.itemLevels[i] << 1), 3 + (this.itemLevels[i] << 1), 23 + this.itemLevels[i], this.width - 200 >> 1, rowY, 200);
            a1.drawCenter(graphics, GameScreen.getString(this.itemCounts[i] == 1?249:251), 128, rowY + 14);
            a1.drawCenter(graphics, GameScreen.getString(110 + this.itemLevels[i]), 128, rowY + 27);
         }

         rowY += 43;
      }

      this.drawTiledRow(graphics, this.handSprite, 14, 15, 29, this.width - 185 >> 1, this.height - this.bottomBarHeight - 26, 185);
      a1.drawCenter(graphics, GameScreen.getString(252 + this.cursorSlot), 128, this.height - this.bottomBarHeight - 26);
      int roll;
      if(this.state != 54) {
         this.backgroundSprite.setSequence(19);
         int offsetX = 59;
         // Slot 8 is the bottom bar. Other slots address row slot>>1, and the low bit picks the
         // first (y+14) or second (y+27) text line of that row.
         if(this.cursorSlot2 == 8) {
            rowY = this.height - this.bottomBarHeight - 26 - (this.backgroundSprite.frameBounds.height >> 1);
            offsetX = 68;
         } else {
            rowY = y + 22 + (this.cursorSlot2 >> 1) * 43 + ((this.cursorSlot2 & 1) != 0?27:14) - (this.backgroundSprite.frameBounds.height >> 1);
         }

         this.backgroundSprite.drawSprite(graphics, 128 - offsetX, rowY);
         this.backgroundSprite.drawWithFlags(graphics, offsetX + 128, rowY, Integer.MIN_VALUE);
      } else {
         int playerCount = SessionState.getPlayerCount();
         // Each player's roll takes 1000 timer units, and remaining counts up as the timer runs
         // down. With 2 players and timer 1500, remaining is 1500, so player 0 shows final dice
         // and player 1 is still rolling with 500 left.
         int remaining = playerCount * 1000 + 1000 - this.timer;

         int j;
         // players whose roll has finished show their final dice
         for(i = 0; remaining > 1000 && i < playerCount; ++i) {
            for(j = 0; j < 2; ++j) {
               this.arrowSprite.setSequence(18 + this.cellGrid[i][j] - 1);
               this.arrowSprite.drawSprite(graphics, 198 + j * -30, y + 54 + i * 43);
            }

            remaining -= 1000;
         }

         // the player currently rolling shows cycling dice faces
         if(i < playerCount) {
            for(j = 0; j < 2; ++j) {
               // The face keeps changing as remaining grows. The first die is offset by 3 so the
               // two dice don't show the same face, and % 5 keeps sequences in 24..28.
               roll = GameUtil.fixedToInt(GameUtil.fixedMultiply(GameUtil.intToFixed(remaining), 790));
               if(j == 0) {
                  roll += 3;
               }

               int face = roll % 5;
               this.arrowSprite.setSequence(face + 24);
               this.arrowSprite.drawSprite(graphics, 198 + j * -30, y + 54 + i * 43);
            }
         }
      }

      this.drawFooter(graphics);
   }

   private void drawHandRow(DrawContext graphics) {
      int left = this.width - 232 >> 1;
      Sprite a1 = this.renderer.getTile(1);
      Sprite a2 = this.renderer.getTile(2);
      this.drawFrame(graphics, this.backgroundSprite, 1, 0, 2, 15482, left, 56, 232, 208, true, false);
      this.drawTileGrid(graphics, left + 3, 59, 226, 202);
      this.compiledOp = GameScreen.getString(151);
      a2.drawCenter(graphics, this.compiledOp, this.width >> 1, 66);
      this.bitmapD.setSequence(0);
      int frameW = this.bitmapD.frameBounds.width;
      int frameH = this.bitmapD.frameBounds.height;

      // Two columns at 58 and 174 px from the left, with rows every 78 px. The last player uses
      // sequence 3 and strings 289/288 in place of a number and a name.
      for(int i = 0; i < SessionState.getPlayerCount(); ++i) {
         boolean last = i == SessionState.getPlayerCount() - 1;
         int x = SessionState.getSideSelection(i);
         int px = left + ((i & 1) == 0?58:174);
         int py = 134 + (i >> 1) * 78;
         this.bitmapD.setSequence(last?3:i);
         this.bitmapD.drawSprite(graphics, px - (frameW >> 1), py);
         if(!last) {
            this.compiledOp = numberToText(this.displayedValues[x]);
         } else {
            this.compiledOp = GameScreen.getString(289);
         }

         this.drawItemButton(graphics, px - 48, py + (frameH - this.infoHeight >> 1), 96, SessionState.getPlayer(x).getScore(), i, this.compiledOp, 1);
         if(!last) {
            this.compiledOp = GameScreen.getString(i + 285);
         } else {
            this.compiledOp = GameScreen.getString(288);
         }

         a1.drawAt(graphics, this.compiledOp, px - 48, py - 7);
         this.board.paintCarSprite(graphics, x, px, py);
      }

   }

   private void drawDialog(DrawContext graphics) {
      if(this.dirty2) {
         int h2 = this.dialogBody.getBounds().height;
         int y = 150;
         if(this.dialogTitle != null) {
            this.dialogBody.getBounds().y = 155 + 13;
            h2 += 18;
         } else {
            this.dialogBody.getBounds().y = 155;
            h2 += 10;
         }

         // The box is never less than 30 px high, even for an empty body.
         if(h2 < 30) {
            h2 = 30;
         }

         // With a marker set, the overlay panel fills height-173 to height-20, and the dialog is
         // placed directly above it.
         if(this.elapsedMarker != -1) {
            y = this.height - 153 - 20 - h2;
            this.drawOverlay(graphics, this.elapsedMarker);
         }

         this.drawFramedBox(graphics, this.backgroundSprite, this.width - 200 >> 1, y, 200, h2, true);
         if(this.dialogTitle != null) {
            graphics.fillRectAt((this.width - 200 >> 1) + 2, y + 2, 200 - 4, 18, 2960685);
         }

         // The body is laid out against a base of y = 150. This offset moves it to wherever the
         // box really sits.
         graphics.setOffset(0, y - 150);
         if(this.dialogTitle != null) {
            Sprite a1 = this.renderer.getTile(2);
            CompactString title = this.dialogTitle;
            int titleWidth = a1.width(title);
            a1.drawAt(graphics, title, this.width - titleWidth >> 1, 155 - 2);
         }

         this.dialogBody.paint(graphics);
         graphics.setOffset(0, 0);
      }
   }

   private void showMenuPrompt() {
      this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
      switch(SessionState.getLastEventType()) {
      case -19:
         GameScreen.getText(166, this.dialogTemplate);
         break;
      case -10:
         GameScreen.getText(165, this.dialogTemplate);
         // Maps the event type to a string id. Type -10 gives 127.
         this.args[1] = GameScreen.getString(SessionState.getLastEventType() - -16 + 121);
         break;
      default:
         GameScreen.getText(164, this.dialogTemplate);
         this.args[1] = GameScreen.getString(SessionState.getLastEventType() - -16 + 121);
      }

      this.compiledOp = this.dialogTemplate.join(this.args);
      this.showPrompt((CompactString)null, this.compiledOp, -1);
   }

   private void showSumResult() {
      CompactString result;
      if(SessionState.getActiveDice() > 1) {
         CompactString sum = new CompactString("" + SessionState.getDiceValue(0));
         int total = 0 + SessionState.getDiceValue(0);

         for(int i = 1; i < SessionState.getActiveDice(); ++i) {
            // Builds text such as "3 + 4 = 7"; a single die shows just its value.
            sum = sum.concatString(" + ").concatInt(SessionState.getDiceValue(i));
            total += SessionState.getDiceValue(i);
         }

         result = sum.concatString(" = ").concatInt(total);
      } else {
         int single = SessionState.getDiceValue(0);
         result = new CompactString("" + single);
      }

      if(SessionState.isDoubleRolled()) {
         // The doubles text is 149 for exactly two dice and 150 for any other count.
         if(SessionState.getActiveDice() == 2) {
            GameScreen.getText(149, this.dialogTemplate);
         } else {
            GameScreen.getText(150, this.dialogTemplate);
         }

         result = result.concatString(" ").concat(this.dialogTemplate);
      }

      this.queueDialog(GameScreen.getString(148), result, 1000, 225);
   }

   /**
    * When at least two players are active, the first choice of a marked seat only asks for
    * confirmation and remembers the seat in bonus. Choosing the same seat again dispatches arg,
    * unless arg is -1. Returns true only when the prompt was shown.
    */
   private boolean selectSeat(int seat, int arg) throws IOException {
      if(SessionState.countActivePlayers() >= 2 && SessionState.getPlayer(seat).isMarked()) {
         if(this.bonus == seat) {
            if(arg != -1) {
               this.dispatch(arg);
            }

            return false;
         } else {
            this.bonus = seat;
            int score = SessionState.getPlayer(seat).getScore();
            GameScreen.getText(220, this.dialogTemplate);
            this.args[0] = GameScreen.getString(score + 110);
            this.compiledOp = this.dialogTemplate.join(this.args);
            this.showPrompt((CompactString)null, this.compiledOp, arg);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Unlike showPrompt, this has no delayed phase and carries two arguments. Both record
    * lastPosition and animFrame so the caller's state can be compared later.
    */
   private void showDialog(CompactString title, CompactString body, int arg1, int arg2) {
      if(title != null) {
         this.dialogTitle = new CompactString();
      }

      this.dialogTitle = title;
      this.dialogBody.setText(body);
      this.dirty2 = true;
      this.dialogArg1 = arg1;
      this.dialogArg2 = arg2;
      this.delayedPhase = -1;
      this.lastCount = this.baseX;
      this.maxRows = this.animFrame;
      this.setIconIndices(259, 260);
   }

   private void showPrompt(CompactString title, CompactString body, int target) {
      if(title != null) {
         this.dialogTitle = new CompactString();
      }

      this.dialogTitle = title;
      this.dialogBody.setText(body);
      this.dirty2 = true;
      this.delayedPhase = target;
      this.dialogArg1 = -1;
      this.dialogArg2 = -1;
      this.lastCount = this.baseX;
      this.maxRows = this.animFrame;
      this.setIconIndices(56, -1);
   }

   /**
    * showPrompt leaves delayTimer as it is, so the delay set here survives it. Only clearDialog
    * resets it to 0.
    */
   private void queueDialog(CompactString title, CompactString body, int delay, int arg) {
      this.delayTimer = delay;
      this.showPrompt(title, body, arg);
   }

   /**
    * -1 marks each field unset. An elapsedMarker of -1 also stops drawDialog from drawing the
    * overlay.
    */
   private void clearDialog() {
      this.dirty2 = false;
      this.dialogArg1 = -1;
      this.dialogArg2 = -1;
      this.delayedPhase = -1;
      this.delayTimer = 0;
      this.elapsedMarker = -1;
   }

   private void appendLog(CompactString text) {
      this.buffer.setText(text);
      this.cursorAtEnd = true;
   }

   public final int getRoundId() {
      return this.baseIndex;
   }
}
