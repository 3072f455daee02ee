package unnamed;
import java.io.IOException;

/**
 * Holds screen and game state and turns numeric action codes into state changes, dialogs and calls
 * on SessionState, the board and the renderer.
 */
public final class Board {
    /**
     * Strictly increasing thresholds, read by case 237 as cardOffsets[bitIndex + 1]. The gap
     * between neighbouring entries is the number of 237 steps needed for that bit, so inserting or
     * removing an entry shifts every later bit.
     */
    private static final int[] cardOffsets = new int[] {
        0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43, 47, 49, 51
    };
    private int    flags;
    private GameScreen renderer;
    private int    timer;
    private int    state;
    private int    count2;
    private int    column;
    private int    cursorRow;
    private int    cursorCol;
    private boolean dirty;
    private int    selectedSetting;
    private boolean settingEnabled;
    private TrackRacer board;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private CompactString[] bufferArray;
    private CompactString[] args;
    private int    baseX;
    private int    animFrame;
    private boolean cursorAtEnd;
    private MenuScreen footer;
    private int    clipRegion;
    private DrawContext position;
    private int    partnerIndex;
    private int    tradeSide;
    private int    depth;
    private boolean hasOption;
    private boolean dualPanel;
    private boolean counterEnabled;
    private boolean reversed;
    private int    activeSlot;
    private int    colorIndex;
    private int    pageCount;
    private boolean[] playerFlags = new boolean[4];
    private int    dragStep;
    private int    caretOffset;
    private int    menuIndex;
    private int    homeIndex;
    private int    bitIndex;
    private int    effectValue;
    private boolean alertShown;
    private int    activeFlags;
    private Dialog errorBox;
    private int    pendingIconLeft;
    private int    endTick;
    private int    deferredCount;
    private int    highLimit;
    private int    listOffset;
    private int    chosenSlot;
    private int    baseIndex;
    private int    alignment;
    private int    direction;
    private int    fieldType;
    private boolean[] dialogFlags = new boolean[4];
    private int    languageIndex;
    private boolean autoMode;
    private static TextBox  audioMixer;
    private boolean bottomVisible;
    private int    suspendX;
    private int    deckSize;

    /**
     * Routes an action code to its handler. Codes are grouped by hundreds in 100 to 299 and 550 to
     * 1099; codes outside those ranges, and unmatched codes within a range, do nothing. Several
     * handlers call dispatch again with another code, and many pass follow-up codes to showDialog
     * or showPrompt that match cases in this method.
     */
    public final void dispatch(int action) throws IOException {
        if (action >= 100 && action <= 299) {
            switch (action) {
                case 100:
                    this.normalizeFooterState();
                    this.gotoState(100);
                    return;
                case 200:
                    this.setMenuOpen(false);
                    return;
                case 201:
                    this.showDialog((CompactString)null, GameScreen.getString(257), 227, 228);
                    this.normalizeFooterState();
                    return;
                case 202:
                    this.normalizeFooterState();
                    this.gotoState(7);
                    return;
                case 203:
                    // returnState is where 806 and 807 go back to after the trade ends; 610 saves
                    // it the same way.
                    this.cursorRow = this.state;
                    this.gotoState(28);
                    return;
                case 204:
                    // baseIndex is taken from the player's energy, and column keeps the state
                    // being left.
                    this.baseIndex = SessionState.getCurrentPlayer().getEnergy();
                    this.column = this.state;
                    this.setModeFlag(256);
                    this.gotoState(17);
                    return;
                case 205:
                    this.gotoState(22);
                    return;
                case 206:
                    this.gotoState(34);
                    return;
                case 207:
                    GameScreen.getText(168, this.dialogTemplate);
                    // String ids from 88 are indexed by the resolved slot, so slot 3 gives text
                    // 91. args[1] holds the formatted piece level.
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(SessionState.getCurrentPlayer().getEnergy()));
                    this.args[1] = this.numberToText(SessionState.getPieceLevel(SessionState.getCurrentPlayer().getEnergy()));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog((CompactString)null, this.compiledOp, 208, 209);
                    this.normalizeFooterState();
                    return;
                case 208:
                    // A non-zero result counts as success and goes to state 13. Zero shows text
                    // 170, whose prompt leads to 209.
                    if (SessionState.performSimpleAction(12) != 0) {
                        this.gotoState(13);
                        return;
                    }
                    this.showPrompt((CompactString)null, GameScreen.getString(170), 209);
                    return;
                case 209:
                    this.emitCase(2);
                    return;
                case 210:
                    this.showDialog((CompactString)null, GameScreen.getString(171), 211, 212);
                    this.normalizeFooterState();
                    return;
                case 211:
                    SessionState.performSimpleAction(13);
                    GameScreen.getText(221, this.dialogTemplate);
                    // String ids from 110 are indexed by the player's score, so score 2 gives text
                    // 112.
                    this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                    this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(SessionState.getCurrentPlayer().getEnergy()));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showPrompt((CompactString)null, this.compiledOp, 555);
                    return;
                case 212:
                    this.emitCase(2);
                    return;
                case 213:
                    this.normalizeFooterState();
                    this.gotoState(6);
                    return;
                case 214:
                    this.showDialog((CompactString)null, GameScreen.getString(178), 619, 618);
                    this.normalizeFooterState();
                    return;
                case 215:
                    this.showDialog((CompactString)null, GameScreen.getString(177), 213, 236);
                    this.normalizeFooterState();
                    return;
                case 216:
                    this.normalizeFooterState();
                    this.startRound(2);
                    this.showDialog((CompactString)null, GameScreen.getString(176), 232, 233);
                    return;
                case 217:
                    this.normalizeFooterState();
                    GameScreen.getText(175, this.dialogTemplate);
                    this.bufferArray[0].setLength(0);
                    this.appendNumber(500000, this.bufferArray[0]);
                    this.compiledOp = this.dialogTemplate.join(this.bufferArray);
                    this.showDialog((CompactString)null, this.compiledOp, 230, 231);
                    return;
                case 218:
                    // The confirmation is offered only if the player has units and at least one of
                    // the four moves is possible.
                    if (SessionState.getCurrentPlayer().hasUnits() && (SessionState.canMoveSlot() || SessionState.canBuildSlot() || SessionState.canFortify() || SessionState.canMakeMove())) {
                        this.showDialog((CompactString)null, GameScreen.getString(172), 219, 220);
                        this.normalizeFooterState();
                        return;
                    }
                    // nothing to offer: continue as if confirmed
                case 219:
                    // -9 is ~8, so this clears only the bit with value 8. The other negative masks
                    // in this method work the same way: -17 clears 16, -16385 clears 16384, and
                    // -2097153 clears 2097152.
                    this.flags &= -9;
                    // State 14 needs both bonus income and a stranded extra; otherwise play goes
                    // to state 15.
                    if (SessionState.hasBonusIncome() && SessionState.hasStrandedExtra()) {
                        this.gotoState(14);
                        return;
                    }
                    this.gotoState(15);
                    return;
                case 220:
                    this.emitCase(3);
                    return;
                case 221:
                    this.gotoState(6);
                    return;
                case 222:
                    this.gotoState(15);
                    return;
                case 223:
                    // Bit 262144 is set just below, so the first pass through 223 never pauses.
                    // Later passes set pauseTicks to 600 unless the current player is the last
                    // player.
                    if ((this.flags & 262144) != 0 && SessionState.getCurrentPlayerIndex() != SessionState.getLastPlayerIndex()) {
                        this.clipRegion = 600;
                    }

                    // The action runs before bit 262144 is set, and stage 0 is set only while the
                    // session is running.
                    SessionState.performSimpleAction(4);
                    this.flags |= 262144;
                    if (SessionState.isRunning()) {
                        this.setStage(0);
                    }

                    this.flags &= -9;
                    this.flags &= -17;
                    this.flags &= -16385;
                    this.board.setBoostFlag(SessionState.getCurrentPlayer().isBusy());
                    this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                    return;
                case 225:
                    // Bit 2097152 is cleared on every entry. Bit 32768 is consumed here so its
                    // notice shows once, with the prompt leading to 224.
                    this.flags &= -2097153;
                    if ((this.flags & 32768) != 0) {
                        this.flags &= -32769;
                        this.startRound(0);
                        GameScreen.getText(281, this.dialogTemplate);
                        this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                        this.args[1] = new CompactString(32);
                        this.args[1].setLength(0);
                        this.args[1].appendInt(SessionState.getDiceTotal());
                        this.compiledOp = this.dialogTemplate.join(this.args);
                        // args[1] is replaced after the join so the buffer built here for the dice
                        // total is not reused by later joins; the same is done after the amount
                        // prompt below.
                        this.args[1] = new CompactString();
                        this.showPrompt((CompactString)null, this.compiledOp, 224);
                        return;
                    }
                    // no pending notice: handle the landing right away
                case 224:
                    if (SessionState.getCurrentPlayer().isBusy()) {
                        // Bit 32 is consumed here, so this branch and its prompt run only once
                        // until something sets the bit again. The prompt's 234 then enters state
                        // 8.
                        if ((this.flags & 32) != 0) {
                            this.flags &= -33;
                            SessionState.performAction(9, 1);
                            this.board.setBoostFlag(false);
                            this.renderer.hoverItem(15);
                            GameScreen.getText(157, this.dialogTemplate);
                            this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                            this.args[1] = new CompactString(32);
                            this.args[1].setLength(0);
                            this.appendNumber(500000, this.args[1]);
                            this.compiledOp = this.dialogTemplate.join(this.args);
                            this.args[1] = new CompactString();
                            this.showPrompt((CompactString)null, this.compiledOp, 234);
                            return;
                        }
                        this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                        if (SessionState.getCurrentPlayer().isMarked()) {
                            this.gotoState(15);
                            return;
                        }
                        this.setStage(6);
                        this.gotoState(9);
                        return;
                    }
                    if (SessionState.hasThreeDoubles()) {
                        this.gotoState(40);
                        return;
                    }

                    if (SessionState.getCurrentPlayer().isMarked() && SessionState.getCurrentPlayer().hasSlot(0)) {
                        // homeIndex keeps the tile reached from energy plus the dice total. Case
                        // 916 compares the chosen baseIndex against the tile after it, so
                        // homeIndex must stay unchanged until then.
                        this.homeIndex = SessionState.advanceSlot(SessionState.getCurrentPlayer().getEnergy(), SessionState.getDiceTotal());
                        this.baseIndex = this.homeIndex;
                        this.board.jumpToTileIndex(this.homeIndex, true);
                        this.gotoState(44);
                        this.showDialog((CompactString)null, GameScreen.getString(277), 913, 914);
                        return;
                    }
                    this.gotoState(8);
                    return;
                case 226:
                    if (SessionState.getCurrentPlayer().isMarked()) {
                        this.gotoState(13);
                        return;
                    }
                    this.setStage(6);
                    this.gotoState(9);
                    return;
                case 227:
                    this.reset();
                    return;
                case 228:
                    this.emitCase(0);
                    return;
                case 229:
                    if (!SessionState.getCurrentPlayer().isBankrupt()) {
                        this.gotoState(6);
                    } else if (SessionState.getCurrentPlayer().isMarked()) {
                        this.gotoState(15);
                    } else {
                        this.gotoState(10);
                    }

                    return;
                case 230:
                    SessionState.performSimpleAction(9);
                    if (!SessionState.getCurrentPlayer().isBusy()) {
                        this.board.setBoostFlag(false);
                        this.renderer.hoverItem(15);
                    }

                    this.emitCase(1);
                    return;
                case 231:
                    this.emitCase(1);
                    return;
                case 232:
                    SessionState.performSimpleAction(10);
                    this.board.setBoostFlag(false);
                    this.renderer.hoverItem(15);
                    // Leaving from state 15 continues with setState(5); leaving from any other
                    // state continues with setState(1).
                    if (this.state == 15) {
                        this.emitCase(5);
                    } else {
                        this.emitCase(1);
                    }

                    return;
                case 233:
                    if (this.state == 15) {
                        this.emitCase(5);
                    } else {
                        this.emitCase(1);
                    }

                    return;
                case 234:
                    this.gotoState(8);
                    return;
                case 235:
                    SessionState.performSimpleAction(7);
                    this.setIconIndices(-1, 52);
                    this.board.setSlowFlag(false);
                    // With dialogFlags[3] on (toggled by 1016), the car is not restarted here
                    // unless bit 2097152 is set. The icons and the slow flag are still reset
                    // first.
                    if (this.dialogFlags[3] && (this.flags & 2097152) == 0) {
                        return;
                    }

                    this.board.startCarAt(SessionState.getCurrentPlayerIndex(), SessionState.getCurrentPlayer().getPrevEnergy());
                    this.timer = 1000;
                    this.board.finishCurrentMove(true);
                    return;
                case 236:
                    this.emitCase(5);
                    return;
                case 237:
                    ++this.effectValue;
                    // Values in cardOffsets are cumulative thresholds. Bit bitIndex of activeFlags
                    // is set when effectValue reaches the entry after the one for bitIndex. For
                    // example, with bitIndex 2 the bit is set when effectValue reaches 8, and
                    // before that each step shows text 305 + effectValue, such as text 312 at
                    // effectValue 7. bitIndex must stay below 20 to index the table.
                    if (this.effectValue == cardOffsets[this.bitIndex + 1]) {
                        this.activeFlags |= 1 << this.bitIndex;
                        this.alertShown = false;
                        // A positive deferredCount starts the effect with the saved
                        // pendingIconLeft and endTick written straight to baseX and animFrame;
                        // otherwise these go through setIconIndices. deferredCount is then set to
                        // -1, which the > 0 test treats the same as 0.
                        if (this.deferredCount > 0) {
                            this.baseX = this.pendingIconLeft;
                            this.animFrame = this.endTick;
                            this.startEffect(this.deferredCount);
                        } else {
                            this.setIconIndices(this.pendingIconLeft, this.endTick);
                        }

                        this.deferredCount = -1;
                        this.renderer.saveGame();
                    } else {
                        this.errorBox.setText(GameScreen.getString(305 + this.effectValue));
                    }

                    return;
                case 238:
                    this.bottomVisible = true;
                    // Cases 238 and 239 are a pair: 238 saves baseX and animFrame, and 239
                    // restores them. A second 238 in between overwrites the saved values.
                    this.suspendX = this.baseX;
                    this.deckSize = this.animFrame;
                    this.setIconIndices(-1, 55);
                    return;
                case 239:
                    this.bottomVisible = false;
                    this.setIconIndices(this.suspendX, this.deckSize);
                    break;
                default:
            }
        } else if (action >= 550 && action <= 599) {
            switch (action) {
                case 550:
                    this.gotoState(37);
                    return;
                case 551:
                    // The slot is marked inactive and the action is sent with -1 in place of a
                    // bid. When tryFinishSlots returns false, the next slot is selected.
                    this.playerFlags[this.activeSlot] = false;
                    SessionState.performActionWithTarget(3003, this.activeSlot, -1);
                    if (!this.tryFinishSlots()) {
                        this.advanceSelection();
                        return;
                    }
                    break;
                case 552:
                    // A quick raise of 10000 over the best score, allowed only while the active
                    // slot can pay it: best 30000 needs funds of at least 40000.
                    int bid = SessionState.getBestScore() + 10000;
                    if (bid <= SessionState.getPlayer(this.activeSlot).getFunds()) {
                        SessionState.performActionWithTarget(3003, this.activeSlot, bid);
                        if (!this.tryFinishSlots()) {
                            this.advanceSelection();
                            return;
                        }
                        break;
                    } else {
                        this.showPrompt(GameScreen.getString(226), GameScreen.getString(227), 560);
                        return;
                    }
                case 553:
                    // The offer, pageCount times 10000, must be strictly above the best score and
                    // no more than the active slot's funds; pageCount 5 offers 50000. On failure
                    // the message leads to 560, which resets pageCount to the minimum.
                    if (this.pageCount * 10000 > SessionState.getBestScore() && this.pageCount * 10000 <= SessionState.getPlayer(this.activeSlot).getFunds()) {
                        SessionState.performActionWithTarget(3003, this.activeSlot, this.pageCount * 10000);
                        if (!this.tryFinishSlots()) {
                            this.advanceSelection();
                            return;
                        }
                        break;
                    } else {
                        this.normalizeFooterState();
                        this.showPrompt(GameScreen.getString(226), GameScreen.getString(227), 560);
                        return;
                    }
                case 554:
                    this.gotoState(36);
                    return;
                case 555:
                    this.colorIndex = SessionState.resolveSlot(SessionState.getCurrentPlayer().getEnergy());
                    this.gotoState(35);
                    return;
                case 556:
                    this.gotoState(36);
                    return;
                case 557:
                    if (!this.tryFinishSlots()) {
                        this.advanceSelection();
                        return;
                    }
                    break;
                case 558:
                    if (SessionState.getCurrentPlayer().isMarked()) {
                        this.gotoState(13);
                    } else {
                        this.setStage(6);
                        this.gotoState(9);
                    }

                    return;
                case 559:
                    this.gotoState(39);
                    break;
                case 560:
                    // Sets the smallest whole number of 10000 steps that exceeds the best score:
                    // best 25000 gives 3 (30000), best 30000 gives 4 (40000). This is the same
                    // lower bound that case 561 clamps to.
                    this.pageCount = SessionState.getBestScore() / 10000 + 1;
                    this.emitCase(7);
                    return;
                case 561:
                    if (this.footer.getLastAction() == 6) {
                        // dragStep restarts, and caretOffset records the direction of the step: -1
                        // here and 1 for the increase.
                        this.dragStep = 0;
                        this.caretOffset = -1;
                        --this.pageCount;
                        int minPages = SessionState.getBestScore() / 10000 + 1;
                        if (this.pageCount < minPages) {
                            this.pageCount = minPages;
                        }

                        this.emitCurrency();
                        return;
                    }

                    if (this.footer.getLastAction() == 7) {
                        this.dragStep = 0;
                        this.caretOffset = 1;
                        ++this.pageCount;
                        // Each branch clamps only the bound it moves toward. Down stops at the
                        // minimum above the best score; up stops at funds / 10000 rounded down, so
                        // funds of 45000 give 4.
                        int maxPages = SessionState.getPlayer(this.activeSlot).getFunds() / 10000;
                        if (this.pageCount > maxPages) {
                            this.pageCount = maxPages;
                        }

                        this.emitCurrency();
                        return;
                    }
                    break;
                case 562:
                    this.emitCase(8);
                    return;
                default:
            }
        } else if (action >= 600 && action <= 699) {
            switch (action) {
                case 600:
                    this.gotoState(19);
                    return;
                case 601:
                    this.gotoState(20);
                    return;
                case 602:
                    GameScreen.getText(181, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.args[1] = this.numberToText(SessionState.getSlotOwner(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog((CompactString)null, this.compiledOp, 603, 605);
                    this.normalizeFooterState();
                    return;
                case 603:
                    SessionState.performAction(1003, this.baseIndex);
                    this.renderer.saveGame();
                    GameScreen.getText(161, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showPrompt((CompactString)null, this.compiledOp, 604);
                    return;
                case 604:
                case 605:
                case 608:
                    this.emitCase(9);
                    return;
                case 606:
                    GameScreen.getText(182, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.args[1] = this.numberToText(SessionState.getSlotOwner(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog((CompactString)null, this.compiledOp, 607, 608);
                    this.normalizeFooterState();
                    return;
                case 607:
                    if (SessionState.performAction(1004, this.baseIndex) != 0) {
                        this.renderer.saveGame();
                        this.emitCase(9);
                        return;
                    }

                    this.showPrompt((CompactString)null, GameScreen.getString(183), 608);
                    return;
                case 609:
                    this.gotoState(34);
                    return;
                case 610:
                    this.cursorRow = this.state;
                    this.gotoState(28);
                    return;
                case 611:
                    this.setModeFlag(256);
                    this.gotoState(17);
                    return;
                case 612:
                    SessionState.performSimpleAction(1001);
                    this.gotoState(18);
                    return;
                case 613:
                    // The path end is read before resetPath is called, because the held-move
                    // branch still passes these values to startHeldMove.
                    int pathColumn = this.board.getPathColumn();
                    int pathRow = this.board.getPathRow();
                    // Only -8, -9 and -10 send a tile action (1011, 1009 and 1010). Any other
                    // currentTile skips it but still refreshes and leaves the path.
                    if (this.fieldType == -8) {
                        SessionState.performTargetedAction(1011, pathColumn, pathRow, this.baseIndex);
                    } else if (this.fieldType == -9) {
                        SessionState.performTargetedAction(1009, pathColumn, pathRow, this.baseIndex);
                    } else if (this.fieldType == -10) {
                        SessionState.performTargetedAction(1010, pathColumn, pathRow, this.baseIndex);
                    }

                    this.renderer.saveGame();
                    this.renderer.hoverItem(1);
                    this.board.resetPath();
                    this.cursorAtEnd = false;
                    this.board.sortTiles();
                    this.board.updateViewBounds(false);
                    if (this.dialogFlags[3]) {
                        // cursorCol gets 18, the same state the non-held path enters below; case
                        // 708 uses 13 the same way.
                        this.cursorCol = 18;
                        this.board.startHeldMove(pathColumn, pathRow);
                        this.gotoState(63);
                        return;
                    }
                    this.gotoState(18);
                    return;
                case 614:
                    SessionState.performActionWithTarget(1101, this.board.getPathColumn(), this.board.getPathRow());
                    this.renderer.saveGame();
                    this.cursorAtEnd = false;
                    this.board.resetPath();
                    this.board.sortTiles();
                    this.board.updateViewBounds(false);
                    this.renderer.hoverItem(1);
                    // Bit 16 is set by actions 701 to 703. When present, it is cleared along with
                    // 16384, and play goes to state 13 instead of 14 or 15.
                    if ((this.flags & 16) != 0) {
                        this.flags &= -17;
                        this.flags &= -16385;
                        this.gotoState(13);
                    } else if (SessionState.hasStrandedExtra()) {
                        this.gotoState(14);
                    } else {
                        this.gotoState(15);
                    }

                    return;
                case 615:
                    SessionState.performSimpleAction(1002);
                    this.renderer.saveGame();
                    this.renderer.hoverItem(1);
                    this.setModeFlag(256);
                    this.gotoState(17);
                    break;
                case 616:
                    // direction is fixed by the first press only: 616 sets -1, 617 sets 1, and
                    // neither overwrites a non-zero value.
                    if (this.direction == 0) {
                        this.direction = -1;
                    }

                    // Alignment 0 and 1 pick 1007 or 1008; any other alignment sends nothing. The
                    // icon at index 54 stays only while either alignment still has a pending stat
                    // above 0.
                    if (SessionState.getPendingStat(this.baseIndex, this.alignment) > 0) {
                        if (this.alignment == 0) {
                            SessionState.performAction(1007, this.baseIndex);
                        } else if (this.alignment == 1) {
                            SessionState.performAction(1008, this.baseIndex);
                        }
                    }

                    if (SessionState.getPendingStat(this.baseIndex, 0) <= 0 && SessionState.getPendingStat(this.baseIndex, 1) <= 0) {
                        this.setIconIndices(-1, 55);
                    } else {
                        this.setIconIndices(54, 55);
                    }

                    return;
                case 617:
                    if (this.direction == 0) {
                        this.direction = 1;
                    }

                    // Same shape as 616, but gated by affordability and using 1005 and 1006.
                    if (SessionState.canAffordUpgrade(this.baseIndex, this.alignment)) {
                        if (this.alignment == 0) {
                            SessionState.performAction(1005, this.baseIndex);
                        } else if (this.alignment == 1) {
                            SessionState.performAction(1006, this.baseIndex);
                        }
                    }

                    if (SessionState.getPendingStat(this.baseIndex, 0) <= 0 && SessionState.getPendingStat(this.baseIndex, 1) <= 0) {
                        this.setIconIndices(-1, 55);
                    } else {
                        this.setIconIndices(54, 55);
                    }

                    return;
                case 618:
                    this.emitCase(5);
                    return;
                case 619:
                    SessionState.performSimpleAction(15);
                    this.renderer.saveGame();
                    this.emitCase(5);
                    return;
                case 620:
                    this.showPrompt((CompactString)null, GameScreen.getString(179), 621);
                    this.normalizeFooterState();
                    return;
                case 621:
                    this.emitCase(5);
                    return;
                default:
            }
        } else if (action >= 700 && action <= 799) {
            switch (action) {
                case 700:
                    this.gotoState(16);
                    return;
                case 701:
                    this.flags |= 16;
                    this.gotoState(26);
                    return;
                case 702:
                    this.flags |= 16;
                    this.gotoState(27);
                    return;
                case 703:
                    this.flags |= 16;
                    this.gotoState(22);
                    return;
                case 704:
                    this.normalizeFooterState();
                    this.showDialog((CompactString)null, GameScreen.getString(189), 706, 705);
                    return;
                case 705:
                    this.emitCase(10);
                    return;
                case 706:
                    this.flags &= -17;
                    this.flags &= -16385;
                    this.setStage(6);
                    break;
                case 707:
                case 708:
                    this.flags &= -17;
                    this.flags &= -16385;
                    int pathColumn = this.board.getPathColumn();
                    int pathRow = this.board.getPathRow();
                    // 707 sends 1012 and 708 sends 1013; otherwise the two are identical.
                    SessionState.performTargetedAction(action == 707 ? 1012 : 1013, pathColumn, pathRow, this.fieldType);
                    this.renderer.saveGame();
                    this.cursorAtEnd = false;
                    this.board.resetPath();
                    this.board.sortTiles();
                    this.board.updateViewBounds(false);
                    this.renderer.hoverItem(1);
                    if (this.dialogFlags[3]) {
                        this.cursorCol = 13;
                        this.board.startHeldMove(pathColumn, pathRow);
                        this.gotoState(63);
                        return;
                    }
                    break;
                // Unmatched codes in this range return here, so only cases that break reach state
                // 13 below.
                default:
                    return;
            }
            this.gotoState(13);
            return;
        } else if (action >= 800 && action <= 899) {
            switch (action) {
                case 800:
                    this.clearDialog();
                    // tradeOption - 23 is the item index, so tradeOption 25 means item 2. adding
                    // is true when the item is not yet in the trade. Adding shows notice 5;
                    // removal shows notice 41 + index, which is 43 in this example.
                    boolean adding = !SessionState.isPlayerFlagged(this.depth - 23);
                    SessionState.performActionWithTarget(2006, this.depth - 23, adding ? 1 : 0);
                    this.drawSeatCards(this.position, adding ? 5 : 41 + (this.depth - 23), this.isOpposite());
                    // Submit stays possible after any manual edit even when the trade is not
                    // valid; counter is possible only after an edit.
                    this.hasOption = SessionState.hasTransferContent() || this.dualPanel;
                    this.counterEnabled = this.dualPanel;
                    this.gotoState(31);
                    return;
                case 801:
                    this.clearDialog();
                    this.gotoState(31);
                    return;
                case 802:
                    SessionState.performSimpleAction(2101);
                    this.tradeSide = this.tradeSide == 0 ? 1 : 0;
                    this.dualPanel = true;
                    this.hasOption = true;
                    // sidesSwapped flips only when both trade parties are marked. It decides the
                    // sign of the offer steps in 810 and 811 and the side passed to selectPartner.
                    if (SessionState.getBattlePlayer(0).isMarked() && SessionState.getBattlePlayer(1).isMarked()) {
                        this.reversed = !this.reversed;
                    }
                    this.drawBoardView(this.position, true);
                    this.setIconIndices(54, -1);
                    this.startEffect(13);
                    return;
                case 803:
                    this.showPrompt((CompactString)null, GameScreen.getString(198), 806);
                    return;
                case 804:
                    this.showPrompt((CompactString)null, GameScreen.getString(197), 807);
                    return;
                case 805:
                    int otherSide = this.tradeSide == 0 ? 1 : 0;
                    int otherPlayer = SessionState.getBattlePlayer(otherSide).getOwner();
                    // An unmarked other party is switched to directly with 2008, while a marked
                    // one is handed over with 802 as the follow-up code. counterEnabled is cleared
                    // on both paths.
                    if (!SessionState.getPlayer(otherPlayer).isMarked()) {
                        this.counterEnabled = false;
                        this.tradeSide = otherSide;
                        SessionState.performAction(2008, otherSide);
                        return;
                    }
                    this.selectSeat(otherPlayer, 802);
                    this.counterEnabled = false;
                    return;
                case 806:
                    SessionState.performSimpleAction(2001);
                    this.gotoState(this.cursorRow);
                    return;
                case 807:
                    SessionState.performSimpleAction(2002);
                    this.renderer.saveGame();
                    this.gotoState(this.cursorRow);
                    return;
                case 809:
                    int partner = SessionState.getBattleSide(1);
                    this.selectSeat(partner, -1);
                    break;
                case 810:
                    // The amount moves by 10000, down unless sides are swapped. caretOffset is
                    // -10000 regardless of the swap, so it records the button pressed, not the
                    // change in amount.
                    SessionState.performAction(2007, SessionState.getTransferAmount() + (this.reversed ? 10000 : -10000));
                    this.hasOption = SessionState.hasTransferContent() || this.dualPanel;
                    this.counterEnabled = this.dualPanel;
                    this.dragStep = 0;
                    this.caretOffset = -10000;
                    return;
                case 811:
                    SessionState.performAction(2007, SessionState.getTransferAmount() + (this.reversed ? -10000 : 10000));
                    this.hasOption = SessionState.hasTransferContent() || this.dualPanel;
                    this.counterEnabled = this.dualPanel;
                    this.dragStep = 0;
                    this.caretOffset = 10000;
                    return;
                case 812:
                    // previous partner, skipping the current player
                    this.partnerIndex--;
                    // Wraps to the last player, then steps once more if that is the current
                    // player. With three players and current player 0, moving back from 1 gives 2.
                    if (this.partnerIndex < 0) {
                        this.partnerIndex = SessionState.getPlayerCount() - 1;
                    }
                    if (this.partnerIndex == SessionState.getCurrentPlayerIndex()) {
                        this.partnerIndex--;
                        if (this.partnerIndex < 0) {
                            this.partnerIndex = SessionState.getPlayerCount() - 1;
                        }
                    }
                    // The side argument is 1 normally and 0 when sides are swapped.
                    this.drawCardRow(this.position, this.partnerIndex, this.reversed ? 0 : 1, false);
                    return;
                case 813:
                    // next partner, skipping the current player
                    this.partnerIndex++;
                    // With three players and current player 2, moving forward from 1 lands on 2,
                    // which is skipped and wraps to 0.
                    if (this.partnerIndex == SessionState.getPlayerCount()) {
                        this.partnerIndex = 0;
                    }
                    if (this.partnerIndex == SessionState.getCurrentPlayerIndex()) {
                        this.partnerIndex++;
                        if (this.partnerIndex == SessionState.getPlayerCount()) {
                            this.partnerIndex = 0;
                        }
                    }
                    this.drawCardRow(this.position, this.partnerIndex, this.reversed ? 0 : 1, false);
                    return;
                default:
            }
        } else if (action >= 900 && action <= 999) {
            switch (action) {
                case 900:
                    this.setStage(6);
                    if (SessionState.getCurrentPlayer().isMarked()) {
                        this.gotoState(13);
                        return;
                    }
                    this.gotoState(9);
                    return;
                case 901:
                    this.gotoState(35);
                    return;
                case 902:
                    this.cursorAtEnd = false;
                    SessionState.performAction(4007, this.baseIndex);
                    this.baseIndex = -1;
                    this.gotoState(13);
                    return;
                case 903:
                    this.cursorAtEnd = false;
                    this.colorIndex = SessionState.resolveSlot(this.baseIndex);
                    this.baseIndex = -1;
                    this.gotoState(35);
                    return;
                case 904:
                    this.cursorAtEnd = false;
                    GameScreen.getText(275, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog((CompactString)null, this.compiledOp, 906, 905);
                    return;
                case 905:
                    this.cursorAtEnd = true;
                    return;
                case 906:
                    if (this.alignment == 0) {
                        SessionState.performAction(4005, this.baseIndex);
                    } else if (this.alignment == 1) {
                        SessionState.performAction(4006, this.baseIndex);
                    }
                    this.cursorAtEnd = false;
                    // Re-enters dispatch with 900 to set stage 6 and choose state 13 or 9 based on
                    // the marked flag; 910 does the same.
                    this.dispatch(900);
                    return;
                case 907:
                case 908:
                    this.cursorAtEnd = false;
                    GameScreen.getText(274, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog((CompactString)null, this.compiledOp, 910, 909);
                    return;
                case 909:
                    // When both alignments hold something at baseIndex, state 12 is entered.
                    // Otherwise cursorAtEnd is set and nothing else changes.
                    if (SessionState.getSlotStat(this.baseIndex, 0) > 0 && SessionState.getSlotStat(this.baseIndex, 1) > 0) {
                        this.emitCase(12);
                        return;
                    }
                    this.cursorAtEnd = true;
                    return;
                case 910:
                    if (this.alignment == 0) {
                        SessionState.performAction(4002, this.baseIndex);
                    } else if (this.alignment == 1) {
                        SessionState.performAction(4003, this.baseIndex);
                    }
                    this.cursorAtEnd = false;
                    this.dispatch(900);
                    return;
                case 911:
                    this.alignment = 0;
                    this.normalizeFooterState();
                    // Bit 2048 is tested before 8192, so 907 runs when both are set, and both lead
                    // to the same dialog. alignment is stored first because 910 reads it; with
                    // neither bit set, nothing else happens.
                    if ((this.flags & 2048) != 0) {
                        this.dispatch(907);
                        return;
                    }
                    if ((this.flags & 8192) != 0) {
                        this.dispatch(908);
                        return;
                    }
                    break;
                case 912:
                    this.alignment = 1;
                    this.normalizeFooterState();
                    if ((this.flags & 2048) != 0) {
                        this.dispatch(907);
                        return;
                    }
                    if ((this.flags & 8192) != 0) {
                        this.dispatch(908);
                        return;
                    }
                    break;
                case 913:
                    this.compiledOp = GameScreen.getString(278);
                    this.appendLog(this.compiledOp);
                    this.setIconIndices(54, 55);
                    return;
                case 914:
                case 915:
                    this.board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
                    this.baseIndex = -1;
                    this.cursorAtEnd = false;
                    this.gotoState(8);
                    return;
                case 916:
                    int result = -1;
                    // the tile after home, stepping over a -7 slot
                    int nextTile = (this.homeIndex + 1) % SessionState.getSlotCount();
                    if (SessionState.resolveSlot(nextTile) == -7) {
                        nextTile = (nextTile + 2) % SessionState.getSlotCount();
                    }
                    if (this.baseIndex == nextTile) {
                        result = 1;
                    }
                    SessionState.performAction(4009, result);
                    this.board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
                    this.baseIndex = -1;
                    this.cursorAtEnd = false;
                    this.gotoState(8);
                    return;
                case 917:
                    if (SessionState.getCurrentPlayer().isMarked()) {
                        SessionState.performSimpleAction(4010);
                        this.setStage(6);
                        this.gotoState(13);
                        return;
                    }
                    this.setStage(6);
                    this.gotoState(9);
                    return;
                case 918:
                    SessionState.performSimpleAction(11);
                    this.setStage(6);
                    this.gotoState(60);
                    break;
                default:
            }
        } else if (action >= 1000 && action <= 1099) {
            switch (action) {
                case 1000:
                    // The option is applied before the tiles are sorted and the layout rebuilt,
                    // and boardOffset is read only after the rebuild. scrollStep then starts again
                    // from 0.
                    this.selectedSetting = this.footer.getFrameIndex();
                    SessionState.startStage(this.selectedSetting, this.settingEnabled);
                    this.board.sortTiles();
                    this.board.updateViewBounds(true);
                    this.highLimit = this.board.getTrackWidth();
                    this.listOffset = 0;
                    return;
                case 1001:
                    // Index 1 means enabled. Turning on uses the auto option; turning off applies
                    // the previous selectedSetting with false.
                    this.settingEnabled = this.footer.getFrameIndex() == 1;
                    if (this.settingEnabled) {
                        SessionState.shuffleSlots(true);
                    } else {
                        SessionState.startStage(this.selectedSetting, false);
                    }
                    this.board.sortTiles();
                    this.board.updateViewBounds(true);
                    return;
                case 1002:
                    this.normalizeFooterState();
                    this.gotoState(53);
                    return;
                case 1003:
                    this.gotoState(4);
                    return;
                case 1004:
                    this.reset();
                    return;
                case 1005:
                    this.renderer.exit();
                    return;
                case 1006:
                    this.normalizeFooterState();
                    this.gotoState(57);
                    return;
                case 1007:
                    this.normalizeFooterState();
                    this.gotoState(55);
                    return;
                case 1008:
                    this.normalizeFooterState();
                    this.gotoState(56);
                    return;
                case 1009:
                    this.dialogFlags[0] = true;
                    this.gotoState(1);
                    return;
                case 1010:
                    this.dialogFlags[0] = false;
                    // Music is stopped with -1 when the option is turned off; turning it on does
                    // not start playback here.
                    this.renderer.selectItem(-1);
                    this.gotoState(1);
                    return;
                case 1011:
                    this.setIconIndices(54, -1);
                    GameScreen.getText(255, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(110 + SessionState.getPlayer(this.chosenSlot).getScore());
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showPrompt((CompactString)null, this.compiledOp, 1003);
                    // timer is cleared after the prompt is shown; case 235 sets it to 1000.
                    this.timer = 0;
                    break;
                case 1012:
                    this.activeFlags = 0;
                    SessionState.resetGame();
                    this.flags &= -65;
                    this.count2 = -1;
                    this.gotoState(51);
                    this.startEffect(0);
                    return;
                case 1013:
                    this.dialogFlags[0] = !this.dialogFlags[0];
                    // Strings 356 to 359 are the on labels and 360 to 363 the off labels, four
                    // apart, matching the four dialogFlags entries in order.
                    this.footer.replaceItemImage(1013, GameScreen.getString(this.dialogFlags[0] ? 356 : 360));
                    // Outside a game, the toggle starts or stops music directly. In a game,
                    // turning it on calls hoverItem(6), and turning it off does nothing further.
                    if (!this.dirty) {
                        if (this.dialogFlags[0]) {
                            this.renderer.selectItem(0);
                            return;
                        }
                        this.renderer.selectItem(-1);
                        return;
                    }
                    if (this.dialogFlags[0]) {
                        this.renderer.hoverItem(6);
                        return;
                    }
                    break;
                case 1014:
                    this.dialogFlags[1] = !this.dialogFlags[1];
                    if (this.dialogFlags[1]) {
                        // Vibrates only when the option is turned on.
                        this.renderer.startTimer();
                    }
                    this.footer.replaceItemImage(1014, GameScreen.getString(this.dialogFlags[1] ? 357 : 361));
                    return;
                case 1015:
                    this.dialogFlags[2] = !this.dialogFlags[2];
                    this.footer.replaceItemImage(1015, GameScreen.getString(this.dialogFlags[2] ? 358 : 362));
                    return;
                case 1016:
                    // autoMode and dialogFlags[3] are both flipped here, so they keep whatever
                    // relation they had before.
                    this.autoMode = !this.autoMode;
                    this.dialogFlags[3] = !this.dialogFlags[3];
                    this.footer.replaceItemImage(1016, GameScreen.getString(this.dialogFlags[3] ? 359 : 363));
                    return;
                case 1017:
                    this.showDialog((CompactString)null, GameScreen.getString(284), 1018, -1);
                    return;
                case 1018:
                    this.reset();
                    this.gotoState(48);
                    return;
                case 1019:
                case 1020:
                case 1021:
                case 1022:
                case 1023:
                    // Codes 1019 to 1023 select languages 0 to 4. Cached text is cleared before
                    // the pack changes, and baseX and animFrame are set to -1. Bit 524288 sends
                    // the first selection to state 49 and is then cleared, so later selections go
                    // to state 50.
                    this.languageIndex = action - 1019;
                    this.clearTextCache();
                    BitmapFont.setCurrentPage(this.languageIndex);
                    this.baseX = -1;
                    this.animFrame = -1;
                    if ((this.flags & 524288) != 0) {
                        this.flags &= -524289;
                        this.gotoState(49);
                        return;
                    }
                    this.gotoState(50);
                    return;
                case 1024:
                    // previous menu entry, skipping entries that are not available
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex += 7;
                    }
                    // The order of checks matters for wrap-around: entry 0 is skipped before entry
                    // 2 is tested, so moving back from 1 when no game is running lands on 6. Each
                    // skip moves only one place, which is enough because entries 0 and 2 are not
                    // adjacent.
                    if (this.menuIndex == 0 && !SessionState.isRunning()) {
                        this.menuIndex--;
                    }
                    if (this.menuIndex < 0) {
                        this.menuIndex += 7;
                    }
                    if (this.menuIndex == 2 && (audioMixer == null || audioMixer.isEmpty())) {
                        this.menuIndex--;
                    }
                    if (this.menuIndex < 0) {
                        this.menuIndex += 7;
                        return;
                    }
                    break;
                case 1025:
                    // next menu entry, skipping entries that are not available
                    this.menuIndex++;
                    // There are seven entries, indices 0 to 6. Moving forward from 6 wraps to 0,
                    // then to 1 when no game is running. Moving forward from 1 goes to 3 when
                    // audioMixer is missing or not ready.
                    if (this.menuIndex >= 7) {
                        this.menuIndex -= 7;
                    }
                    if (this.menuIndex == 0 && !SessionState.isRunning()) {
                        this.menuIndex++;
                    }
                    if (this.menuIndex >= 7) {
                        this.menuIndex -= 7;
                    }
                    if (this.menuIndex == 2 && (audioMixer == null || audioMixer.isEmpty())) {
                        this.menuIndex++;
                    }
                    if (this.menuIndex >= 7) {
                        this.menuIndex -= 7;
                        return;
                    }
                    break;
                case 1026:
                    // Entry 0 resumes the game: bit 64 is set, then 1003 enters state 4. Bit 64 is
                    // cleared again whenever a new game is started through 1012 or entry 1.
                    switch (this.menuIndex) {
                        case 0:
                            if (SessionState.isRunning()) {
                                this.flags |= 64;
                                this.dispatch(1003);
                                return;
                            }
                            break;
                        case 1:
                            if (SessionState.isRunning()) {
                                this.showDialog((CompactString)null, GameScreen.getString(50), 1012, -1);
                                return;
                            }
                            // With no game running, a new game starts at once. While a game is
                            // running, the same start goes through the 1012 confirmation, which
                            // also clears activeFlags.
                            SessionState.resetGame();
                            this.flags &= -65;
                            this.count2 = -1;
                            this.gotoState(51);
                            this.startEffect(0);
                            return;
                        case 2:
                            this.gotoState(58);
                            return;
                        case 3:
                            this.gotoState(57);
                            return;
                        case 4:
                            this.gotoState(55);
                            return;
                        case 5:
                            this.gotoState(56);
                            return;
                        case 6:
                            this.showDialog((CompactString)null, GameScreen.getString(258), 1005, -1);
                            break;
                        default:
                            break;
                    }
                    return;
                case 1027:
                    // état is written directly rather than through gotoState: index 1 gives 52,
                    // and any other index gives 51.
                    if (this.footer.getFrameIndex() == 1) {
                        this.state = 52;
                        return;
                    }
                    this.state = 51;
                    return;
                default:
            }
        }
    }

    /**
     * Empty: nothing caches text. BitmapFont.setCurrentPage reloads its resident page blocks,
     * menus and dialogs fetch their text when they are built, and the soft-key texts are fetched
     * again because 1019-1023 set baseX and animFrame to -1.
     */
    private void clearTextCache() {
    }

}
