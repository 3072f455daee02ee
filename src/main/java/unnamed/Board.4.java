package unnamed;
import java.io.IOException;

/**
 * Board-screen UI state. state2 is the footer menu on show (-1 when none), and footerState is the
 * one queued while bit 1 of flags is set.
 */
public final class Board {

    private int flags;
    private GameScreen renderer;
    private int counter2;
    private int buffer2;
    private int timer;
    private int state;
    private int column;
    private boolean dirty;
    private int savedLeftSoftKey;
    private int savedRightSoftKey;
    private int savedMenuState;
    private int selectedSetting;
    private boolean settingEnabled;
    private TrackRacer board;
    private CompactString textBuffer;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private CompactString[] args;
    private int baseX;
    private int animFrame;

    private boolean dirty2;
    private MenuScreen footer;

    private int activeSlot;
    private int pageCount;
    private boolean alertShown;
    private int baseIndex;
    private int altCount;
    private boolean[] dialogFlags = new boolean[4];
    private boolean bottomVisible;

    /**
     * Dispatches on the action type of the current player's tile. Marked players often go to a
     * separate state (12, 13, 16 or 61) instead of view mode 6 with state 9.
     */
    private void chooseCosmicTile() throws IOException {
        // When toggles[3] is set the player is not moved here, and action type 1011 then goes to
        // state 40 instead of 62.
        if (!dialogFlags[3]) {
            board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
        }
        switch (SessionState.chooseActionType()) {
            case 1006:
                if (SessionState.getCurrentPlayer().isMarked()) {
                    gotoState(12);
                } else {
                    setStage(6);
                    gotoState(9);
                }
                break;
            case 1007:
                // Only a marked player holding cosmic tile 1 gets the dialog with the action
                // value. Everyone else has action 11 applied at once.
                if (SessionState.getCurrentPlayer().isMarked()
                        && SessionState.getCurrentPlayer().hasSlot(1)) {
                    startRound(1);
                    GameScreen.getText(282, dialogTemplate);
                    args[0] = numberToText(SessionState.getCurrentPieceValue());
                    compiledOp = dialogTemplate.join(args);
                    showDialog(null, compiledOp, 917, 918);
                    gotoState(61);
                } else {
                    SessionState.performSimpleAction(11);
                    setStage(6);
                    gotoState(60);
                }
                break;
            case 1009:
                setStage(5);
                gotoState(41);
                break;
            case 1011:
                if (dialogFlags[3]) {
                    gotoState(40);
                } else {
                    gotoState(62);
                }
                break;
            case 1012:
                if (SessionState.getCurrentPlayer().isMarked()) {
                    gotoState(16);
                    startEffect(17);
                } else {
                    setStage(6);
                    gotoState(9);
                }
                break;
            case 1014:
                startRound(1);
                GameScreen.getText(283, dialogTemplate);
                // The player's index picks the name string, so index 0 reads string 110.
                args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                compiledOp = dialogTemplate.join(args);
                showPrompt(null, compiledOp, 917);
                gotoState(61);
                setStage(6);
                break;
            default:
                setStage(6);
                if (SessionState.getCurrentPlayer().isMarked()) {
                    gotoState(13);
                } else {
                    setStage(6);
                    gotoState(9);
                }
                break;
        }
    }

    /**
     * Builds footer menu s. Only one menu is on show at a time, and a switch always closes the old
     * one before the new one is built.
     */
    private void emitCase(int s) {
        // A menu change is still pending: remember the latest request only
        if ((flags & 1) != 0) {
            buffer2 = s;
            return;
        }
        // Asking again for the menu already showing does nothing unless the footer has gone idle,
        // so open option lists are not rebuilt.
        if (counter2 == s && footer.isActive() && !footer.isClosing()) {
            return;
        }
        // Close the current menu first; the new one is shown once it is gone
        if (counter2 != -1) {
            footer.setActive(false);
            flags |= 1;
            buffer2 = s;
            return;
        }
        switch (s) {
            case 0:
                footer.reset();
                footer.setTitle(51);
                // The first number of each pair is the option's text id. The second is the value
                // the option hands back.
                footer.addItem(200, 58);
                footer.addItem(1006, 59);
                footer.addItem(1007, 60);
                footer.addItem(1008, 61);
                footer.addItem(201, 62);
                break;
            case 1:
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(0);
                if (SessionState.getCurrentPlayer().isBusy()) {
                    footer.addItem(202, 63);
                    // The option with text 217 needs funds of at least 500000.
                    if (SessionState.getCurrentPlayer().canAfford(500000))
                        footer.addItem(217, 74);
                    if (SessionState.getCurrentPlayer().isLocked())
                        footer.addItem(216, 75);
                    footer.addItem(204, 65);
                    footer.addItem(203, 64);
                } else {
                    footer.addItem(202, 63);
                    footer.addItem(204, 65);
                    footer.addItem(203, 64);
                    if (renderer.isCheatEnabled())
                        footer.addItem(100, 63);
                }
                break;
            case 2:
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(1);
                footer.addItem(206, 68);
                footer.addItem(207, 69);
                footer.addItem(210, 70);
                footer.addItem(204, 65);
                footer.addItem(203, 64);
                if (renderer.isCheatEnabled())
                    footer.addItem(100, 63);
                break;
            case 3:
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(1);
                footer.addItem(218, 57);
                if (SessionState.getCurrentPlayer().hasUnits()
                        && !SessionState.getCurrentPlayer().isBusy()
                        && (SessionState.canMoveSlot() || SessionState.canBuildSlot()
                        || SessionState.canFortify() || SessionState.canMakeMove()))
                    footer.addItem(204, 66);
                else
                    footer.addItem(204, 65);
                footer.addItem(203, 64);
                if (renderer.isCheatEnabled())
                    footer.addItem(100, 63);
                break;
            case 4:
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(2);
                // Negative funds take priority over a double roll when choosing the first option.
                if (SessionState.getCurrentPlayer().getFunds() < 0)
                    footer.addItem(222, 57);
                else if (SessionState.isDoubleRolled())
                    footer.addItem(221, 57);
                else
                    footer.addItem(213, 71);
                footer.addItem(204, 65);
                footer.addItem(203, 64);
                if (SessionState.hasStrandedExtra())
                    footer.addItem(205, 67);
                if (renderer.isCheatEnabled())
                    footer.addItem(100, 63);
                break;
            case 5:
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(3);
                if (SessionState.getCurrentPlayer().isBusy() && SessionState.getCurrentPlayer().isLocked())
                    footer.addItem(216, 75);
                if (SessionState.getCurrentPlayer().getFunds() < 0) {
                    if (SessionState.hasUnlockedPieces()) {
                        if (SessionState.currentPlayerHasPiece())
                            footer.addItem(214, 73);
                        else
                            footer.addItem(620, 73);
                    }
                    footer.addItem(215, 72);
                } else if (SessionState.isDoubleRolled())
                    footer.addItem(213, 57);
                else
                    footer.addItem(213, 71);
                footer.addItem(204, 65);
                footer.addItem(203, 64);
                if (!SessionState.getCurrentPlayer().isBusy() && renderer.isCheatEnabled())
                    footer.addItem(100, 63);
                break;
            case 6:
                footer.reset();
                footer.addItem(550, 77);
                footer.addItem(551, 78);
                footer.addItem(559, 68);
                footer.addItem(204, 65);
                break;
            case 7:
                footer.reset();
                footer.addItem(552, 79);
                footer.addItem(562, 76);
                emitCurrency();
                break;
            case 8:
                footer.reset();
                footer.setTitle(76);
                footer.addDefaultItem();
                emitCurrency();
                break;
            case 9: {
                // tileIdx is the slot tested for ownership and actions, while column (the state the
                // map was opened from) marks auction states 35..39, which get no place, take or 610 options.
                boolean isOwner = SessionState.getSlotOwner(baseIndex) == SessionState.getCurrentPlayer().getOwner();
                boolean isCosmic = column >= 35 && column <= 39;
                footer.reset();
                if (!isCosmic) {
                    if (isOwner && !SessionState.getCurrentPlayer().isBusy()
                            && (flags & 8) != 0 && !SessionState.isSlotLocked(baseIndex) &&
                            (SessionState.canCurrentPlayerUpgrade(baseIndex, 0) || SessionState.canCurrentPlayerUpgrade(baseIndex, 1)))
                        footer.addItem(600, 81);
                    if ((SessionState.canTakeSlot(baseIndex) || SessionState.canUpgradeSlot(baseIndex) || SessionState.canFortifySlot(baseIndex)) && (flags & 8) != 0)
                        footer.addItem(601, 82);
                }
                if (isOwner) {
                    if (SessionState.isSlotLocked(baseIndex))
                        footer.addItem(606, 84);
                    else
                        footer.addItem(602, 83);
                }
                footer.addItem(609, 68);
                if (!isCosmic)
                    footer.addItem(610, 64);
                break;
            }
            case 10:
                footer.reset();
                // actionCount counts how many of the three actions are offered and is rebuilt each
                // time this menu is built.
                altCount = 0;
                footer.setTitle(87);
                if (SessionState.canPlaceRecruits()) {
                    altCount++;
                    footer.addItem(701, 85);
                }
                if (SessionState.canPlaceUpgrades()) {
                    altCount++;
                    footer.addItem(702, 86);
                }
                if (SessionState.hasStrandedExtra()) {
                    altCount++;
                    footer.addItem(703, 67);
                }
                // Option 704 is offered when bit 0x4000 of flags is clear. It is also offered when
                // the stranded extra is the only action available.
                if ((flags & 0x4000) == 0 || (altCount == 1 && SessionState.hasStrandedExtra()))
                    footer.addItem(704, 57);
                if (renderer.isCheatEnabled())
                    footer.addItem(100, 63);
                break;
            case 11: {
                footer.reset();
                // One array is reused for all three option groups
                int[] handlers = new int[5];
                handlers[0] = 240;
                handlers[1] = 241;
                handlers[2] = 242;
                handlers[3] = 243;
                handlers[4] = 244;
                footer.addAnimatedItem(5, handlers, 1000, selectedSetting);
                // The two-entry groups overwrite only the first two slots and pass a count of 2.
                handlers[0] = 246;
                handlers[1] = 245;
                footer.addAnimatedItem(2, handlers, 1027, 0);
                handlers[0] = 238;
                handlers[1] = 237;
                // The last argument is the preselected entry: the marked sector, then 0, then 1
                // when sound effects are on.
                footer.addAnimatedItem(2, handlers, 1001, settingEnabled ? 1 : 0);
                break;
            }
            case 12:
                footer.reset();
                footer.setTitle(276);
                footer.addItem(911, 215);
                footer.addItem(912, 216);
                break;
            case 13:
                footer.reset();
                footer.setTitle(59);
                // Each option's value reflects its toggle, so option 1013 returns 356 when
                // toggles[0] is set and 360 when it is clear.
                footer.addItem(1013, dialogFlags[0] ? 356 : 360);
                footer.addItem(1014, dialogFlags[1] ? 357 : 361);
                footer.addItem(1015, dialogFlags[2] ? 358 : 362);
                footer.addItem(1016, dialogFlags[3] ? 359 : 363);
                break;
            case 14:
                footer.reset();
                footer.addItem(1019, -1);
                footer.addItem(1020, -2);
                footer.addItem(1021, -3);
                footer.addItem(1022, -4);
                footer.addItem(1023, -5);
                break;
            default:
                break;
        }
        counter2 = s;
        footer.setActive(true);
    }

    /**
     * Hides the footer only if a menu is showing. state2 itself is left for the close to complete.
     */
    private void normalizeFooterState() {
        if (counter2 == -1)
            return;

        footer.setActive(false);
    }

    // Shows the bid amount as "$" with thousands separators and picks its display style
    private void emitCurrency() {
        // The bid is stored in units of 10000, so a bidAmount of 12 is shown as 120000.
        int i = pageCount * 10000, result = 0, count = 0;
        int type;
        // A zero bid shows string 80 with tail style 2 instead of a number.
        if (i == 0) {
            footer.replaceItemImage(553, GameScreen.getString(80));
            footer.setDefaultFlags(2);
            return;
        }
        // Style 0 applies when the best score already reaches the bidder's funds. Style 2 applies
        // when the bid is within 10000 of the best score, style 1 when the bid is at or above the
        // bidder's funds, and style 3 otherwise.
        if (SessionState.getBestScore() >= SessionState.getPlayer(activeSlot).getFunds())
            type = 0;
        else if (i <= SessionState.getBestScore() + 10000)
            type = 2;
        else if (i >= SessionState.getPlayer(activeSlot).getFunds())
            type = 1;
        else
            type = 3;
        GameScreen.getText(45, dialogTemplate);
        textBuffer.setLength(0);
        textBuffer.appendString("$");
        // Count the digits and find the place value of the leading one
        while (i != 0) {
            i /= 10;
            count++;
            if (result == 0)
                result = 1;
            else
                result *= 10;
        }
        int r = pageCount * 10000;
        // Writes one digit per place from the highest down. A separator (text 45) goes in wherever
        // a multiple of three digits remains, so 120000 becomes "$120" separator "000".
        while (count != 0) {
            int k = r / result;
            textBuffer.appendInt(k);
            r -= k * result;
            if (r < 0)
                r = 0;
            result /= 10;
            count--;
            if (count != 0 && count % 3 == 0)
                textBuffer.append2(dialogTemplate);
        }
        footer.replaceItemImage(553, textBuffer);
        footer.setDefaultFlags(type);
    }

    /**
     * Opens or closes the in-game menu. Returns true only when the open state actually changed,
     * and never while the menu is locked, a dialog is shown or the screen is exiting.
     */
    public final boolean setMenuOpen(boolean v) {
        if (!dirty2 && !alertShown && !bottomVisible) {
            // Opening is allowed only in the listed states. In state 17 it is allowed only when
            // bit 0x100 is clear and the footer has nothing pending, and in state 42 only while
            // operationTimer is above zero.
            if (v && state != 7 && state != 8 && state != 11 && state != 12 && state != 13 && state != 14
                    && state != 15 && state != 16 && state != 36 && state != 41
                    && (state != 17 || (flags & 0x100) != 0 || footer.isClosing())
                    && (state != 42 || timer <= 0)) {
                return false;
            }
            if (dirty == v)
                return false;
            if (v) {
                // The soft keys in use before opening are restored when the menu closes.
                savedLeftSoftKey = baseX;
                savedRightSoftKey = animFrame;
                setIconIndices(54, 53);
                // Remember the menu to restore when this one closes
                if (counter2 != -1 && counter2 != 0) {
                    flags |= 2;
                    savedMenuState = counter2;
                } else if (counter2 == 0 && buffer2 != -1 && buffer2 != 0) {
                    flags |= 2;
                    savedMenuState = buffer2;
                }
                emitCase(0);
                dirty = true;
            } else {
                // Bit 2 of flags marks that a menu was saved. Closing re-shows that menu, and
                // otherwise just hides the footer.
                if ((flags & 2) != 0)
                    emitCase(savedMenuState);
                else
                    normalizeFooterState();
                setIconIndices(savedLeftSoftKey, savedRightSoftKey);
                dirty = false;
            }
            return true;
        }
        return false;
    }
}
