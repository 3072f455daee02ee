package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {
    private static final int BEST_MAN = 54;
    private static final int NEW_BEST = 52;
    private static final int QUIT = 55;
    private static final int BLANK = 56;
    private static final int MODE_SELECT = 256;
    private static final int MODE_REMOVE = 512;
    private static final int MODE_SHIELD = 1024;
    private static final int MODE_BOMB = 2048;
    private static final int MODE_BLOCK = 4096;
    private static final int MODE_INVADE = 8192;
    private static final int HOLD_ON_SCORE = 0;
    private static final int MAGIC_MAJOR = 21074;
    private static final int MAGIC_MINOR = 6;
    private static final String SETTINGS_DATA = "settings.dat";
    // Offset of each hint's first text entry, indexed by hint number.
    private static final int[] cardOffsets = {0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43, 47, 49, 51};

    private int flags;
    private GameScreen renderer;
    private int width;
    private int height;
    private int bottomBarHeight;
    private int count2;
    private int moveCount;
    private int pendingMessage;
    private boolean dirty;
    private int bonus;
    private int selectedSetting;
    private boolean settingEnabled;
    private TrackRacer board;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private CompactString[] args;
    private int baseX;
    private int animFrame;
    private boolean dirty2;
    private int delayTimer;
    private int elapsedMarker;
    private boolean cursorAtEnd;
    private AnimatedSprite bitmapA;
    private AnimatedSprite barSprite;
    private AnimatedSprite bitmapC;
    private ImageSource ambientTrack;
    private AnimatedSprite handSprite;
    private AnimatedSprite quitButton;
    private AnimatedSprite bitmapD;
    /**
     * Indexed by player; playSequence reads each entry as an x position.
     */
    private int[] highScores = new int[4];
    private int chosenIndex;
    private DrawContext position;
    private int depth;
    private int activeSlot;
    private int colorIndex;
    private boolean[] playerFlags = new boolean[4];
    private int bitIndex;
    private int effectValue;
    private boolean alertShown;
    private int activeFlags;
    private int demoTimer;
    private boolean demoFlip;
    private Dialog errorBox;
    private int pendingIconLeft;
    private int endTick;
    private int deferredCount;
    private int baseIndex;
    private int fieldType;
    private int altCount;
    private int blinkTick;
    private int blinkPhase;
    private boolean isFlashing;
    private boolean[] dialogFlags = new boolean[4];
    private int languageIndex;
    private ParticleSystem canvas;
    private CompactString[] handSprites = new CompactString[4];
    private CompactString scratch = new CompactString(32);

    private boolean canSelect() {
        // A baseIndex of -1 means no slot is targeted, whatever the mode.
        if (this.baseIndex == -1) {
            return false;
        }

        if ((this.flags & MODE_SELECT) != 0) {
            int slot = SessionState.resolveSlot(this.baseIndex);
            // In select mode the slot is selectable when it resolves to a non-negative value or to
            // one of -16 to -11; every other negative value is rejected.
            return !(slot < 0 && (slot < -16 || slot > -14) && (slot < -13 || slot > -11));
        }

        int owner = SessionState.getSlotOwner(this.baseIndex);
        int statA;
        int statB;
        // An unowned slot counts as having both stats at zero, so the bomb and invade tests below
        // fail for it.
        if (owner < 0) {
            statA = 0;
            statB = 0;
        } else {
            statA = SessionState.getSlotStat(this.baseIndex, 0);
            statB = SessionState.getSlotStat(this.baseIndex, 1);
        }

        // Remove and shield both need an unowned slot (owner -1).
        if ((this.flags & MODE_REMOVE) != 0) {
            return owner == -1;
        } else if ((this.flags & MODE_SHIELD) != 0) {
            return owner == -1;
        } else if ((this.flags & MODE_BOMB) != 0) {
            // Bombing needs a slot held by another player with at least one nonzero stat.
            return owner >= 0 && owner != SessionState.getCurrentPlayerIndex()
                    && (statA > 0 || statB > 0);
        } else if ((this.flags & MODE_BLOCK) != 0) {
            // Blocking is limited to the current player's own slots whose two stats add up to less
            // than 8.
            return owner == SessionState.getCurrentPlayerIndex() && statA + statB < 8;
        } else if ((this.flags & MODE_INVADE) != 0) {
            return owner == SessionState.getCurrentPlayerIndex() && (statA > 0 || statB > 0);
        }

        return false;
    }

    private void emitResult() {
        // The first icon is BEST_MAN only when the target passes canSelect, otherwise -1. Select
        // mode pairs it with QUIT and the other modes pair it with NEW_BEST. With no mode bit set,
        // the icons are left unchanged.
        boolean selectable = this.canSelect();
        int variant = selectable ? BEST_MAN : -1;
        if ((this.flags & MODE_REMOVE) != 0) {
            this.setIconIndices(variant, NEW_BEST);
        } else if ((this.flags & MODE_SHIELD) != 0) {
            this.setIconIndices(variant, NEW_BEST);
        } else if ((this.flags & MODE_BLOCK) != 0) {
            this.setIconIndices(variant, NEW_BEST);
        } else if ((this.flags & MODE_BOMB) != 0) {
            this.setIconIndices(variant, NEW_BEST);
        } else if ((this.flags & MODE_INVADE) != 0) {
            this.setIconIndices(variant, NEW_BEST);
        } else if ((this.flags & MODE_SELECT) != 0) {
            this.setIconIndices(variant, QUIT);
        }
    }

    /**
     * Clears all six mode bits before setting the new one, so at most one mode is active and
     * emitResult's check order does not matter. Bits outside the six modes are kept.
     */
    private void setModeFlag(int flag) {
        this.flags = (this.flags & ~(MODE_SELECT)
                & ~(MODE_REMOVE)
                & ~(MODE_SHIELD)
                & ~(MODE_BLOCK)
                & ~(MODE_INVADE)
                & ~(MODE_BOMB)) | flag;
    }

    public final int getLastCode() {
        return this.fieldType;
    }

    /**
     * Moves to the next flagged player after activeSlot, wrapping modulo the player count. At
     * least one entry of playerFlags must be true, or the loop never ends.
     */
    private void advanceSelection() throws IOException {
        do {
            this.activeSlot = (this.activeSlot + 1) % SessionState.getPlayerCount();
        } while (!this.playerFlags[this.activeSlot]);

        this.emitCurrency();
        if (!SessionState.getPlayer(this.activeSlot).isMarked()) {
            this.gotoState(38);
            return;
        }

        if (this.selectSeat(this.activeSlot, 556)) {
            this.normalizeFooterState();
            return;
        }

        this.dispatch(556);
    }

    /**
     * Returns true once the round is over and the board is deactivated; callers must then stop
     * advancing turns.
     */
    private boolean tryFinishSlots() {
        int filled = 0;
        int lastFilled = 0;
        for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
            if (this.playerFlags[i]) {
                ++filled;
                lastFilled = i;
            }
        }

        // This branch also takes filled == 0 whenever a best score exists, naming player 0 as the
        // winner. The next branch is only reached when filled is 0 and the best score is not
        // positive.
        if (filled < 2 && SessionState.getBestScore() > 0) {
            SessionState.performSimpleAction(3002);
            this.renderer.saveGame();
            GameScreen.getText(225, this.dialogTemplate);
            this.args[0] = GameScreen.getString(110 + SessionState.getPlayer(lastFilled).getScore());
            this.args[1] = GameScreen.getString(88 + this.colorIndex);
            this.args[2] = this.numberToText(SessionState.getBestScore());
            this.compiledOp = this.dialogTemplate.join(this.args);
            this.showPrompt(null, this.compiledOp, 558);
            this.normalizeFooterState();
            return true;
        }

        if (filled == 0) {
            SessionState.performSimpleAction(3002);
            this.renderer.saveGame();
            GameScreen.getText(230, this.dialogTemplate);
            this.args[0] = GameScreen.getString(88 + this.colorIndex);
            this.compiledOp = this.dialogTemplate.join(this.args);
            this.showPrompt(null, this.compiledOp, 558);
            this.normalizeFooterState();
            return true;
        }

        return false;
    }

    /**
     * Most branches return once they have set the next stage, moveCount or prompt. The 0x100000
     * flag marks quiet replay and suppresses hover sounds.
     */
    public final void handleCommand(int command, int arg) {
        switch (command) {
            case 1:
                this.setStage(9);
                this.moveCount = 45;
                return;
            case 2:
                this.board.setBoostFlag(false);
                return;
            case 3:
                this.flags |= 0x20;
                return;
            case 1001:
                return;
            case 1002: {
                int energy = SessionState.getCurrentPlayer().getEnergy();
                this.board.setPendingTile(energy, false);
                return;
            }
            case 1003:
                SessionState.performSimpleAction(7);
                return;
            case 1005:
            case 1006:
            case 1007:
            case 1010:
            case 1011:
            case 1013:
                return;
            case 1009: {
                int energy = SessionState.getCurrentPlayer().getEnergy();
                this.board.setPendingTile(energy, SessionState.isSlotLockedAt(energy));
                return;
            }
            case 2008:
                GameScreen.getText(169, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(SessionState.getCurrentPlayer().getEnergy()));
                this.args[2] = this.numberToText(SessionState.getPieceLevel(SessionState.getCurrentPlayer().getEnergy()));
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.showPrompt(null, this.compiledOp, -1);
                return;
            case 2013:
                this.compiledOp = GameScreen.getString(197);
                this.showPrompt(null, this.compiledOp, 807);
                return;
            case 2014:
                this.compiledOp = GameScreen.getString(198);
                this.showPrompt(null, this.compiledOp, 806);
                return;
            case 2015:
                this.compiledOp = GameScreen.getString(199);
                this.showPrompt(null, this.compiledOp, 802);
                return;
            case 2016:
            case 2018:
                GameScreen.getText(command == 2016 ? 222 : 223, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getPlayer(this.activeSlot).getScore());
                this.args[1] = this.numberToText(SessionState.getBestScore());
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.showPrompt(null, this.compiledOp, 557);
                return;
            case 2017:
                GameScreen.getText(224, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getPlayer(this.activeSlot).getScore());
                this.compiledOp = this.dialogTemplate.join(this.args);
                // The flag is cleared before the prompt, so advanceSelection skips this player
                // from now on.
                this.playerFlags[this.activeSlot] = false;
                this.showPrompt(null, this.compiledOp, 557);
                return;
            case 2019:
                this.flags |= 0x8000;
                break;
            case 3001:
                SessionState.performSimpleAction(16);
                SessionState.performSimpleAction(7);
                if (this.dialogFlags[3] && (this.flags & 0x100000) == 0) {
                    if ((this.flags & 0x100000) == 0) {
                        this.renderer.hoverItem(5);
                    }
                    this.playSequence(-1, SessionState.getCurrentPlayerIndex(), SessionState.getTimeLimit());
                    if (SessionState.getCurrentPlayer().isMarked()) {
                        this.spawnParticles(GameUtil.randomInt(6) + 3, GameUtil.randomInt(20) + 20, GameUtil.randomInt(5) + 5);
                        return;
                    }
                }
                break;
            case 3002:
                return;
            case 3003: {
                // Waits 3000 when dialogFlags[3] is on and 0x200000 is clear, otherwise 4000.
                int delay = this.dialogFlags[3] && (this.flags & 0x200000) == 0 ? 3000 : 4000;
                this.board.setSlowFlag(true);
                SessionState.performSimpleAction(17);
                // In quiet replay the follow-up is dispatched at once, with no dialog, and any
                // failure is swallowed.
                if ((this.flags & 0x100000) != 0) {
                    try {
                        this.dispatch(235);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                GameScreen.getText(187, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = this.numberToText(1000000);
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.queueDialog(null, this.compiledOp, delay, 235);
                return;
            }
            case 3004:
                if (this.dialogFlags[1]) {
                    this.renderer.startTimer();
                }
                this.renderer.hoverItem(14);
                return;
            case 4000:
                this.moveCount = 8;
                return;
            case 4001:
                this.setStage(6);
                this.moveCount = 40;
                return;
            case 4002:
                this.setModeFlag(MODE_REMOVE);
                this.baseIndex = SessionState.getCurrentPlayer().getEnergy();
                this.moveCount = 17;
                return;
            case 4003:
                this.setModeFlag(MODE_SHIELD);
                this.baseIndex = SessionState.getCurrentPlayer().getEnergy();
                this.moveCount = 17;
                return;
            case 4004:
                this.setModeFlag(MODE_BOMB);
                this.baseIndex = SessionState.getCurrentPlayer().getEnergy();
                this.moveCount = 17;
                return;
            case 4005:
                this.setModeFlag(MODE_BLOCK);
                this.baseIndex = SessionState.getCurrentPlayer().getEnergy();
                this.moveCount = 17;
                return;
            case 4006:
                this.setModeFlag(MODE_INVADE);
                this.baseIndex = SessionState.getCurrentPlayer().getEnergy();
                this.moveCount = 17;
                return;
            case 4007: {
                this.flags |= 0x10;
                this.flags |= 0x4000;
                boolean canRecruit = SessionState.canPlaceRecruits();
                boolean canUpgrade = SessionState.canPlaceUpgrades();
                boolean hasStranded = SessionState.hasStrandedExtra();
                this.altCount = 0;
                // The candidate count is read right after action 1015 or 1016 runs, so each action
                // has to come before its check. An option with no candidates is dropped.
                if (canRecruit) {
                    SessionState.performSimpleAction(1015);
                    if (SessionState.getCandidateCount() == 0) {
                        canRecruit = false;
                    } else {
                        ++this.altCount;
                    }
                }

                if (canUpgrade) {
                    SessionState.performSimpleAction(1016);
                    if (SessionState.getCandidateCount() == 0) {
                        canUpgrade = false;
                    } else {
                        ++this.altCount;
                    }
                }

                if (hasStranded) {
                    ++this.altCount;
                }

                // A menu is needed when more than one option remains, or when the only option is
                // the stranded one. Otherwise at most one of recruit and upgrade is true, and its
                // message is queued directly.
                if (this.altCount > 1 || this.altCount == 1 && hasStranded) {
                    this.moveCount = 16;
                } else {
                    if (canRecruit) {
                        this.pendingMessage = 701;
                    }

                    if (canUpgrade) {
                        this.pendingMessage = 702;
                    }
                }

                // These hints are skipped while bit 17 (0x20000) of activeFlags is set.
                if ((this.activeFlags & 0x20000) == 0) {
                    if (canRecruit) {
                        this.startEffect(19);
                    }

                    if (canUpgrade) {
                        this.startEffect(18);
                    }
                }

                // With no option left, only the "nothing to do" prompt is shown and the branch
                // ends here.
                if (this.altCount == 0) {
                    this.showPrompt(null, GameScreen.getString(186), 900);
                    return;
                }
                break;
            }
            case 4008:
                this.setStage(6);
                this.pendingMessage = 900;
                return;
            case 4009:
                this.setStage(6);
                GameScreen.getText(265, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                // args[1] gets a fresh buffer for the number and is swapped for an empty string
                // after joining, so the next template never sees this number.
                this.args[1] = new CompactString(32);
                this.args[1].setLength(0);
                this.appendNumber(arg, this.args[1]);
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.args[1] = new CompactString();
                this.showPrompt(null, this.compiledOp, 900);
                return;
            case 4010:
                this.setStage(6);
                GameScreen.getText(266, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = new CompactString(32);
                this.args[1].setLength(0);
                this.appendNumber(arg, this.args[1]);
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.args[1] = new CompactString();
                this.showPrompt(null, this.compiledOp, 900);
                return;
            case 4011:
                this.board.beginMove(SessionState.getCurrentPlayerIndex(), arg);
                SessionState.performSimpleAction(4008);
                this.setStage(3);
                this.moveCount = 43;
                return;
            case 4101:
                this.colorIndex = SessionState.resolveSlot(arg);
                GameScreen.getText(263, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = GameScreen.getString(88 + this.colorIndex);
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.showPrompt(null, this.compiledOp, 901);
                return;
            case 4102:
                this.setStage(6);
                GameScreen.getText(264, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(arg));
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.showPrompt(null, this.compiledOp, 900);
                return;
            case 4103:
            case 4105:
                this.setStage(6);
                GameScreen.getText(261, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(arg));
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.showPrompt(null, this.compiledOp, 900);
                return;
            case 4104:
                this.setStage(6);
                GameScreen.getText(262, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(arg));
                this.compiledOp = this.dialogTemplate.join(this.args);
                this.showPrompt(null, this.compiledOp, 900);
                return;
            default:
                break;
        }
    }

    /**
     * Nonzero points play the transfer animation before any message. A contents of 0 does nothing
     * at all.
     */
    public final void processAction(int previous, int current, int points, int contents) {
        if (contents != 0) {
            if (points != 0) {
                this.playSequence(previous, current, points);
            }

            switch (contents) {
                case 2:
                    GameScreen.getText(153, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                    this.args[1] = new CompactString(32);
                    this.args[1].setLength(0);
                    this.appendNumber(points, this.args[1]);
                    this.args[2] = GameScreen.getString(110 + SessionState.getPlayer(current).getScore());
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.args[1] = new CompactString();
                    // After the prompt, case 2 also plays the same gain or loss sound as cases 5
                    // and 6.
                    this.showPrompt(null, this.compiledOp, 226);
                    // falls through
                case 5:
                case 6:
                    if ((this.flags & 0x100000) == 0) {
                        if (previous == SessionState.getCurrentPlayerIndex()) {
                            this.renderer.hoverItem(18);
                            return;
                        }
                        if (current == SessionState.getCurrentPlayerIndex()) {
                            this.renderer.hoverItem(17);
                            return;
                        }
                    }
                    break;
                case 3:
                case 9:
                case 10:
                    if ((this.flags & 0x100000) == 0) {
                        this.renderer.hoverItem(16);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the unit text, then at most four significant digits of the value scaled to its
     * thousands group, then that group's suffix. For 1234567 the divisor stops at 1000000
     * (exponent 1), the digits come out as "1", separator, "234", and text 48 is appended as the
     * suffix. For 2000000, "2" + separator + "000" is trimmed back to "2". Zero gives the unit
     * text and "0" with no suffix.
     */
    private void appendNumber(int value, CompactString out) {
        CompactString unitName = GameScreen.getText(43, this.handSprites[0]);
        CompactString groupSep = GameScreen.getText(44, this.handSprites[3]);
        char decimalChar = groupSep.toString().charAt(0);

        int divisor = 1000000000;
        int exponent = 0;
        out.setLength(0);
        out.append2(unitName);
        boolean negative = false;

        if (value == 0) {
            out.appendInt(value);
        } else {
            if (value < 0) {
                negative = true;
                value = -value;
            }

            // Pick the largest thousands group that the value reaches.
            while (divisor > 1 && value / divisor <= 0) {
                divisor /= 1000;
                ++exponent;
            }

            // Suffix text ids run from 47 for billions to 50 for values under 1000.
            CompactString suffix = GameScreen.getText(exponent + 47, this.handSprites[1]);
            int step = divisor * 1000;
            int size = out.size();
            if (negative) {
                out.appendString("-");
                ++size;
            }

            // digitsLeft counts the digits before the separator. It ends at 1 to 4 depending on
            // how many leading places the value fills within its group.
            int digitsLeft = 4;

            while (value / step == 0 && step > 0) {
                step /= 10;
                --digitsLeft;
            }

            int maxDigits = 4;
            do {
                int digit;
                if (step != 0) {
                    digit = value / step;
                    value %= step;
                } else {
                    digit = 0;
                }

                out.appendInt(digit);
                step /= 10;
                ++size;
                --digitsLeft;
                --maxDigits;
                if (digitsLeft == 0) {
                    out.append2(groupSep);
                    ++size;
                }
            } while (maxDigits > 0 && size < 8);

            // Drop trailing zeros and a dangling separator.
            int end;
            for (end = out.size(); end > 0 && out.charAt(end - 1) == '0'; --end) {
            }

            // Only the first character of the separator text is compared, so the trim removes a
            // single character.
            if (out.charAt(end - 1) == decimalChar) {
                --end;
            }

            out.setLength(end);
            out.append2(suffix);
        }
    }

    /**
     * The shared scratch buffer is overwritten on every call, so a copy is returned to stay valid
     * after the next one.
     */
    public final CompactString numberToText(int value) {
        this.appendNumber(value, this.scratch);
        return this.scratch.copy();
    }

    /**
     * Every stage change also saves the game.
     */
    private void setStage(int stage) {
        this.count2 = stage;
        this.renderer.saveGame();
    }

    // 0x80 = game data loaded (set when state 4 finishes, cleared by reset()); was `!= 1`, always true.
    public final boolean isGameOver() {
        return (this.flags & 0x80) != 0;
    }

    /**
     * Finishes an in-progress move (stage 2) with 0x100000 set, so the handlers that fire during
     * it skip sounds and return without queued dialogs. The bit is cleared again right after.
     */
    public final void redrawQuietly() {
        if (this.count2 == 2) {
            this.flags |= 0x100000;
            this.board.finishCurrentMove(false);
            this.flags &= ~0x100000;
        }
    }

    /**
     * The pending move has to finish before the board state is reset and its sprites released. The
     * references are then nulled before collectGarbage, so that memory can be reclaimed before the
     * new bundles load.
     */
    private void reset() throws IOException {
        if (this.count2 == 2) {
            this.flags |= 0x100000;
            this.board.finishCurrentMove(false);
            this.flags &= ~0x100000;
        }

        if (this.canvas != null) {
            this.canvas.clear();
        }

        this.renderer.saveGame();
        this.flags &= ~0x80;
        this.board.resetState();
        this.board.releaseSprites();
        this.bitmapA = null;
        this.barSprite = null;
        this.bitmapC = null;
        this.bitmapD = null;
        GameUtil.collectGarbage();
        this.dirty2 = false;
        this.elapsedMarker = -1;
        this.cursorAtEnd = false;
        this.delayTimer = 0;
        this.bonus = -1;
        this.selectedSetting = 0;
        this.settingEnabled = false;
        this.dirty = false;
        // Clears every mode and status bit at once. baseIndex -1 then leaves nothing selectable.
        this.flags = 0;
        this.baseIndex = -1;
        this.handSprite = GameUtil.loadBundle(534, 533);
        this.quitButton = GameUtil.loadBundle(536, 535);
        this.ambientTrack = GameUtil.loadData(532, false);
        this.drawPanelBase(this.position);
        this.renderer.selectItem(0);
        this.gotoState(50);
    }

    private void startRound(int tick) {
        this.blinkTick = 0;
        this.blinkPhase = 0;
        this.isFlashing = true;
        this.elapsedMarker = tick;
    }

    /**
     * Depth 22 queues hint 11. Depths 23 to 28 queue nothing, and every other depth queues hint
     * 12.
     */
    private void queueHint() {
        if (this.depth == 22) {
            this.startEffect(11);
        } else if (this.depth != 27 && this.depth != 28 && (this.depth < 23 || this.depth > 27)) {
            this.startEffect(12);
        }
    }

    /**
     * Runs only when hints are enabled (dialogFlags[2]), and skips any effect whose bit is set in
     * activeFlags. effect must be at most 20 to index HINT_TEXT_OFFSETS.
     */
    private void startEffect(int effect) {
        if (this.dialogFlags[2]) {
            if (this.alertShown) {
                // Another hint is showing; remember this one for later.
                if ((this.activeFlags & 1 << effect) == 0) {
                    // Only the latest deferred hint is kept; an earlier one is overwritten.
                    this.deferredCount = effect;
                }

            } else if ((this.activeFlags & 1 << effect) == 0) {
                this.alertShown = true;
                this.bitIndex = effect;
                this.effectValue = cardOffsets[this.bitIndex];
                // Text ids start at 305 plus the hint's offset; hint 12 (offset 31), for example,
                // reads string 336.
                this.errorBox.setText(GameScreen.getString(305 + this.effectValue));
                this.demoTimer = 0;
                this.demoFlip = false;
                this.pendingIconLeft = this.baseX;
                this.endTick = this.animFrame;
                // alertShown is false during setIconIndices and is set again straight after.
                this.alertShown = false;
                this.setIconIndices(BLANK, -1);
                this.alertShown = true;
            }
        }
    }

    /**
     * Defaults are all four options on and no menu entry chosen (-1).
     */
    private void resetOptions() {
        for (int i = 0; i < 4; ++i) {
            this.dialogFlags[i] = true;
        }

        this.languageIndex = -1;
    }

    public final boolean isMusicEnabled() {
        return this.dialogFlags[HOLD_ON_SCORE];
    }

    /**
     * Layout: MAGIC_MAJOR, MAGIC_MINOR, four booleans, then menuIndex. Returns true only when
     * writeRecord reports 1; any exception gives false.
     */
    private boolean saveSettings() {
        DataOutputStream out = null;
        boolean success = false;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            out = new DataOutputStream(byteOut);
            out.writeInt(MAGIC_MAJOR);
            out.writeInt(MAGIC_MINOR);

            for (int i = 0; i < 4; ++i) {
                out.writeBoolean(this.dialogFlags[i]);
            }

            out.writeInt(this.languageIndex);
            int result = GameUtil.writeRecord(SETTINGS_DATA, byteOut.toByteArray());
            if (result == 1) {
                success = true;
            }
        } catch (Exception e) {
        } finally {
            GameUtil.closeOutputStream(out);
        }

        return success;
    }

    private boolean loadSettings() {
        DataInputStream in = null;
        boolean success = false;
        int major = 0;
        int minor = 0;

        try {
            byte[] data;
            if ((data = GameUtil.readRecord(SETTINGS_DATA)) != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                in = new DataInputStream(byteIn);
                major = in.readInt();
                minor = in.readInt();

                for (int i = 0; i < 4; ++i) {
                    this.dialogFlags[i] = in.readBoolean();
                }

                this.languageIndex = in.readInt();
                success = true;
            }
        } catch (Exception e) {
        } finally {
            GameUtil.closeInputStream(in);
        }

        // A missing record, a read failure or a header mismatch restores the defaults. This also
        // undoes flags read before a failure part way through.
        if (!success || major != MAGIC_MAJOR || minor != MAGIC_MINOR) {
            this.resetOptions();
            success = false;
        }

        return success;
    }

    /**
     * With fromA or fromB below 0, that end is the centre of the bottom bar; otherwise highScores
     * gives the player's x position. Zero points, or fewer than the smallest piece value, add no
     * particles.
     */
    private void playSequence(int fromA, int fromB, int points) {
        int pieces = 0;
        int off = 0;
        int origPoints = points;
        int count = SessionState.getPieceCount();

        // Count how many pieces the amount breaks into, largest first.
        int denom;
        // Each pass takes the highest-index piece whose value still fits. If the values were 1, 5
        // and 10, then 27 would split into 10, 10, 5, 1, 1: five pieces, with dt 150 and dt3 75.
        for (; points > 0; points -= SessionState.getPieceValue(denom)) {
            for (denom = count - 1; denom >= 0 && points < SessionState.getPieceValue(denom); --denom) {
            }

            if (denom < 0) {
                break;
            }

            ++pieces;
        }

        // At least one piece is counted, so the divisions below never divide by zero.
        if (pieces == 0) {
            pieces = 1;
        }

        int delay = 10 * (pieces + 1);
        int dt = 750 / pieces;
        int dt3 = 375 / pieces;

        int kind;
        for (int remaining = origPoints; remaining > 0; remaining -= SessionState.getPieceValue(kind)) {
            for (kind = count - 1; kind >= 0 && remaining < SessionState.getPieceValue(kind); --kind) {
            }

            if (kind < 0) {
                return;
            }

            int srcX;
            int sy;
            int sz;
            if (fromA >= 0) {
                srcX = this.highScores[fromA];
                sy = this.chosenIndex >> 1;
                sz = sy + (this.chosenIndex << 1) + (off << 2);
            } else {
                srcX = this.width >> 1;
                sy = this.height - (this.bottomBarHeight >> 1);
                sz = sy - (this.bottomBarHeight << 1) - (off << 2);
            }

            int tx = srcX - (delay >> 1) + 10 * (off + 1);
            // off * dt3 + 375 + (375 - off * dt3 + (pieces - off) * dt) equals 750 + (pieces -
            // off) * dt, the start time of the second leg added below.
            this.canvas.addParticle(1, srcX, sy, tx, sz, 0, 0, 375, 1, kind + 30, off * dt3, 375 - off * dt3 + (pieces - off) * dt);
            int midX = tx;
            int midY = sz;
            int dstX;
            int dstY;
            if (fromB >= 0) {
                dstX = this.highScores[fromB];
                dstY = this.chosenIndex >> 1;
            } else {
                dstX = this.width >> 1;
                dstY = this.height - (this.bottomBarHeight >> 1);
            }

            this.canvas.addParticle(1, midX, midY, dstX, dstY, 0, 0, dt, 1, kind + 30, 750 + (pieces - off) * dt, 1);
            ++off;
        }
    }

    /**
     * Coins start above the screen, up to half its height, and fall straight down to y = 0. Dust
     * drifts sideways by up to width / 8 while travelling 2 × height.
     */
    private void spawnParticles(int nCoins, int nDust, int nSparks) {
        int x;
        for (int i = 0; i < nCoins; ++i) {
            x = GameUtil.randomInt(this.width);
            this.canvas.addParticle(x, -GameUtil.randomInt(this.height >> 1), x, 0, 0, 0,
                    6000, 2, 37 + GameUtil.randomInt(6));
        }

        for (int i = 0; i < nDust; ++i) {
            x = GameUtil.randomInt(this.width);
            int y = GameUtil.randomInt(this.height);
            this.canvas.addParticle(x, -y, x + GameUtil.randomInt(this.width >> 2) - this.width / 8, (this.height << 1) - y, 0, 0,
                    3000, 1, 24 + GameUtil.randomInt(5));
        }

        for (int i = 0; i < nSparks; ++i) {
            x = GameUtil.randomInt(this.width);
            int y = GameUtil.randomInt(this.height);
            this.canvas.addSpark(x, y, x, y, GameUtil.randomInt(1000));
        }
    }
}
