package unnamed;
import java.io.IOException;

/**
 * Board-screen UI state. state2 is the footer menu on show (-1 when none), and footerState is the
 * one queued while bit 1 of flags is set.
 */
public final class Board {

    private int tickCount;
    private int flags;
    private ConstantPool resources;
    private int state2;
    private int footerState;
    private int operationTimer;
    private int cursorX;
    private int cursorY;
    private int selectedIndex;
    private int state;
    private int selectedTileIndex;
    private boolean visible;
    private boolean dirty;
    private boolean menuOpen;
    private int savedLeftSoftKey;
    private int savedRightSoftKey;
    private int savedMenuState;
    private int markedSector;
    private boolean sfxEnabled;
    private BoardScreen game;
    private Instruction textBuffer;
    private Instruction bgThemeRef;
    private Instruction backgroundRef;
    private Instruction[] buffers;
    private int leftSoftKey;
    private int rightSoftKey;
    private Instruction titleText;

    private Instruction backgroundInstruction = new Instruction();

    private boolean menuLocked;
    private Flags bg;
    private InputFilter footer;
    private Flags operationsIcon;

    private int[] engine = new int[4];
    private boolean rolloverTriggered;
    private int bidderIndex;
    private int bidAmount;
    private boolean dialogShown;
    private int tileIdx;
    private int actionCount;
    private boolean[] toggles = new boolean[4];
    private boolean extraTurn;
    private boolean exiting;
    private static boolean debugKeysEnabled = false;

    private static final int[] diceSelectedTileIndex = new int[]{29372, 9786422, 41297, 16225309, 15539236, 16773632};

    /**
     * Dispatches on the action type of the current player's tile. Marked players often go to a
     * separate state (12, 13, 16 or 61) instead of view mode 6 with state 9.
     */
    private void chooseCosmicTile() throws IOException {
        // When toggles[3] is set the player is not moved here, and action type 1011 then goes to
        // state 40 instead of 62.
        if (!toggles[3]) {
            game.moveToTile(BoardView.getCurrentPlayerIndex(), true);
        }
        switch (BoardView.chooseActionType()) {
            case 1006:
                if (BoardView.getCurrentPlayer().isMarked()) {
                    setState(12);
                } else {
                    setViewMode(6);
                    setState(9);
                }
                break;
            case 1007:
                // Only a marked player holding cosmic tile 1 gets the dialog with the action
                // value. Everyone else has action 11 applied at once.
                if (BoardView.getCurrentPlayer().isMarked()
                        && BoardView.getCurrentPlayer().getCosmicTile(1)) {
                    setBackgroundIndex(1);
                    ConstantPool.getText(282, bgThemeRef);
                    buffers[0] = numberToText(BoardView.getActionValue());
                    backgroundRef = bgThemeRef.join(buffers);
                    showDialog(null, backgroundRef, 917, 918);
                    setState(61);
                } else {
                    BoardView.doAction(11);
                    setViewMode(6);
                    setState(60);
                }
                break;
            case 1009:
                setViewMode(5);
                setState(41);
                break;
            case 1011:
                if (toggles[3]) {
                    setState(40);
                } else {
                    setState(62);
                }
                break;
            case 1012:
                if (BoardView.getCurrentPlayer().isMarked()) {
                    setState(16);
                    setReturnState(17);
                } else {
                    setViewMode(6);
                    setState(9);
                }
                break;
            case 1014:
                setBackgroundIndex(1);
                ConstantPool.getText(283, bgThemeRef);
                // The player's index picks the name string, so index 0 reads string 110.
                buffers[0] = ConstantPool.getString(110 + BoardView.getCurrentPlayer().getIndex());
                backgroundRef = bgThemeRef.join(buffers);
                showNotice(null, backgroundRef, 917);
                setState(61);
                setViewMode(6);
                break;
            default:
                setViewMode(6);
                if (BoardView.getCurrentPlayer().isMarked()) {
                    setState(13);
                } else {
                    setViewMode(6);
                    setState(9);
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
            footerState = s;
            return;
        }
        // Asking again for the menu already showing does nothing unless the footer has gone idle,
        // so open option lists are not rebuilt.
        if (state2 == s && !footer.isIdle()) {
            return;
        }
        // Close the current menu first; the new one is shown once it is gone
        if (state2 != -1) {
            footer.setActive(false);
            flags |= 1;
            footerState = s;
            return;
        }
        switch (s) {
            case 0:
                footer.clear();
                footer.add(51);
                // The first number of each pair is the option's text id. The second is the value
                // the option hands back.
                footer.setOptionHandler(200, 58);
                footer.setOptionHandler(1006, 59);
                footer.setOptionHandler(1007, 60);
                footer.setOptionHandler(1008, 61);
                footer.setOptionHandler(201, 62);
                break;
            case 1:
                footer.clear();
                footer.reset();
                footer.setMode(0);
                if (BoardView.getCurrentPlayer().isBusy()) {
                    footer.setOptionHandler(202, 63);
                    // The option with text 217 needs funds of at least 500000.
                    if (BoardView.getCurrentPlayer().canAfford(500000))
                        footer.setOptionHandler(217, 74);
                    if (BoardView.getCurrentPlayer().isLocked())
                        footer.setOptionHandler(216, 75);
                    footer.setOptionHandler(204, 65);
                    footer.setOptionHandler(203, 64);
                } else {
                    footer.setOptionHandler(202, 63);
                    footer.setOptionHandler(204, 65);
                    footer.setOptionHandler(203, 64);
                    if (resources.isCheatEnabled())
                        footer.setOptionHandler(100, 63);
                }
                break;
            case 2:
                footer.clear();
                footer.reset();
                footer.setMode(1);
                footer.setOptionHandler(206, 68);
                footer.setOptionHandler(207, 69);
                footer.setOptionHandler(210, 70);
                footer.setOptionHandler(204, 65);
                footer.setOptionHandler(203, 64);
                if (resources.isCheatEnabled())
                    footer.setOptionHandler(100, 63);
                break;
            case 3:
                footer.clear();
                footer.reset();
                footer.setMode(1);
                footer.setOptionHandler(218, 57);
                if (BoardView.getCurrentPlayer().hasUnits()
                        && !BoardView.getCurrentPlayer().isBusy()
                        && (BoardView.canMoveSlot() || BoardView.canBuildSlot()
                        || BoardView.canFortify() || BoardView.canMakeMove()))
                    footer.setOptionHandler(204, 66);
                else
                    footer.setOptionHandler(204, 65);
                footer.setOptionHandler(203, 64);
                if (resources.isCheatEnabled())
                    footer.setOptionHandler(100, 63);
                break;
            case 4:
                footer.clear();
                footer.reset();
                footer.setMode(2);
                // Negative funds take priority over a double roll when choosing the first option.
                if (BoardView.getCurrentPlayer().getFunds() < 0)
                    footer.setOptionHandler(222, 57);
                else if (BoardView.isDoubleRolled())
                    footer.setOptionHandler(221, 57);
                else
                    footer.setOptionHandler(213, 71);
                footer.setOptionHandler(204, 65);
                footer.setOptionHandler(203, 64);
                if (BoardView.hasStrandedExtra())
                    footer.setOptionHandler(205, 67);
                if (resources.isCheatEnabled())
                    footer.setOptionHandler(100, 63);
                break;
            case 5:
                footer.clear();
                footer.reset();
                footer.setMode(3);
                if (BoardView.getCurrentPlayer().isBusy() && BoardView.getCurrentPlayer().isLocked())
                    footer.setOptionHandler(216, 75);
                if (BoardView.getCurrentPlayer().getFunds() < 0) {
                    if (BoardView.hasUnlockedPieces()) {
                        if (BoardView.currentPlayerHasPiece())
                            footer.setOptionHandler(214, 73);
                        else
                            footer.setOptionHandler(620, 73);
                    }
                    footer.setOptionHandler(215, 72);
                } else if (BoardView.isDoubleRolled())
                    footer.setOptionHandler(213, 57);
                else
                    footer.setOptionHandler(213, 71);
                footer.setOptionHandler(204, 65);
                footer.setOptionHandler(203, 64);
                if (!BoardView.getCurrentPlayer().isBusy() && resources.isCheatEnabled())
                    footer.setOptionHandler(100, 63);
                break;
            case 6:
                footer.clear();
                footer.setOptionHandler(550, 77);
                footer.setOptionHandler(551, 78);
                footer.setOptionHandler(559, 68);
                footer.setOptionHandler(204, 65);
                break;
            case 7:
                footer.clear();
                footer.setOptionHandler(552, 79);
                footer.setOptionHandler(562, 76);
                emitCurrency();
                break;
            case 8:
                footer.clear();
                footer.add(76);
                footer.setDefaultHandler();
                emitCurrency();
                break;
            case 9: {
                // tileIdx is the slot tested for ownership and actions, while selectedTileIndex
                // decides the cosmic range 35..39. Cosmic tiles get no place, take or 610 options.
                boolean isOwner = BoardView.getSlotOwner(tileIdx) == BoardView.getCurrentPlayer().getOwner();
                boolean isCosmic = selectedTileIndex >= 35 && selectedTileIndex <= 39;
                footer.clear();
                if (!isCosmic) {
                    if (isOwner && !BoardView.getCurrentPlayer().isBusy()
                            && (flags & 8) != 0 && !BoardView.isSlotLocked(tileIdx) &&
                            (BoardView.canTrialPlace(tileIdx, 0) || BoardView.canTrialPlace(tileIdx, 1)))
                        footer.setOptionHandler(600, 81);
                    if ((BoardView.canTakeSlot(tileIdx) || BoardView.canUpgradeSlot(tileIdx) || BoardView.canMergeSlot(tileIdx)) && (flags & 8) != 0)
                        footer.setOptionHandler(601, 82);
                }
                if (isOwner) {
                    if (BoardView.isSlotLocked(tileIdx))
                        footer.setOptionHandler(606, 84);
                    else
                        footer.setOptionHandler(602, 83);
                }
                footer.setOptionHandler(609, 68);
                if (!isCosmic)
                    footer.setOptionHandler(610, 64);
                break;
            }
            case 10:
                footer.clear();
                // actionCount counts how many of the three actions are offered and is rebuilt each
                // time this menu is built.
                actionCount = 0;
                footer.add(87);
                if (BoardView.canRecruit()) {
                    actionCount++;
                    footer.setOptionHandler(701, 85);
                }
                if (BoardView.canUpgrade()) {
                    actionCount++;
                    footer.setOptionHandler(702, 86);
                }
                if (BoardView.hasStrandedExtra()) {
                    actionCount++;
                    footer.setOptionHandler(703, 67);
                }
                // Option 704 is offered when bit 0x4000 of flags is clear. It is also offered when
                // the stranded extra is the only action available.
                if ((flags & 0x4000) == 0 || (actionCount == 1 && BoardView.hasStrandedExtra()))
                    footer.setOptionHandler(704, 57);
                if (resources.isCheatEnabled())
                    footer.setOptionHandler(100, 63);
                break;
            case 11: {
                footer.clear();
                // One array is reused for all three option groups
                int[] handlers = new int[5];
                handlers[0] = 240;
                handlers[1] = 241;
                handlers[2] = 242;
                handlers[3] = 243;
                handlers[4] = 244;
                footer.setOptionHandlers(5, handlers, 1000, markedSector);
                // The two-entry groups overwrite only the first two slots and pass a count of 2.
                handlers[0] = 246;
                handlers[1] = 245;
                footer.setOptionHandlers(2, handlers, 1027, 0);
                handlers[0] = 238;
                handlers[1] = 237;
                // The last argument is the preselected entry: the marked sector, then 0, then 1
                // when sound effects are on.
                footer.setOptionHandlers(2, handlers, 1001, sfxEnabled ? 1 : 0);
                break;
            }
            case 12:
                footer.clear();
                footer.add(276);
                footer.setOptionHandler(911, 215);
                footer.setOptionHandler(912, 216);
                break;
            case 13:
                footer.clear();
                footer.add(59);
                // Each option's value reflects its toggle, so option 1013 returns 356 when
                // toggles[0] is set and 360 when it is clear.
                footer.setOptionHandler(1013, toggles[0] ? 356 : 360);
                footer.setOptionHandler(1014, toggles[1] ? 357 : 361);
                footer.setOptionHandler(1015, toggles[2] ? 358 : 362);
                footer.setOptionHandler(1016, toggles[3] ? 359 : 363);
                break;
            case 14:
                footer.clear();
                footer.setOptionHandler(1019, -1);
                footer.setOptionHandler(1020, -2);
                footer.setOptionHandler(1021, -3);
                footer.setOptionHandler(1022, -4);
                footer.setOptionHandler(1023, -5);
                break;
            default:
                break;
        }
        state2 = s;
        footer.setActive(true);
    }

    /**
     * Hides the footer only if a menu is showing. state2 itself is left for the close to complete.
     */
    private void normalizeFooterState() {
        if (state2 == -1)
            return;

        footer.setActive(false);
    }

    // Shows the bid amount as "$" with thousands separators and picks its display style
    private void emitCurrency() {
        // The bid is stored in units of 10000, so a bidAmount of 12 is shown as 120000.
        int i = bidAmount * 10000, result = 0, count = 0;
        int type;
        // A zero bid shows string 80 with tail style 2 instead of a number.
        if (i == 0) {
            footer.setOptionText(553, ConstantPool.getString(80));
            footer.setTail(2);
            return;
        }
        // Style 0 applies when the best score already reaches the bidder's funds. Style 2 applies
        // when the bid is within 10000 of the best score, style 1 when the bid is at or above the
        // bidder's funds, and style 3 otherwise.
        if (BoardView.getBestScore() >= BoardView.getPlayer(bidderIndex).getFunds())
            type = 0;
        else if (i <= BoardView.getBestScore() + 10000)
            type = 2;
        else if (i >= BoardView.getPlayer(bidderIndex).getFunds())
            type = 1;
        else
            type = 3;
        ConstantPool.getText(45, bgThemeRef);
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
        int r = bidAmount * 10000;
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
                textBuffer.appendText(bgThemeRef);
        }
        footer.setOptionText(553, textBuffer);
        footer.setTail(type);
    }

    /**
     * Opens or closes the in-game menu. Returns true only when the open state actually changed,
     * and never while the menu is locked, a dialog is shown or the screen is exiting.
     */
    public final boolean setMenuOpen(boolean v) {
        if (!menuLocked && !dialogShown && !exiting) {
            // Opening is allowed only in the listed states. In state 17 it is allowed only when
            // bit 0x100 is clear and the footer has nothing pending, and in state 42 only while
            // operationTimer is above zero.
            if (v && state != 7 && state != 8 && state != 11 && state != 12 && state != 13 && state != 14
                    && state != 15 && state != 16 && state != 36 && state != 41
                    && (state != 17 || (flags & 0x100) != 0 || footer.hasPending())
                    && (state != 42 || operationTimer <= 0)) {
                return false;
            }
            if (menuOpen == v)
                return false;
            if (v) {
                // The soft keys in use before opening are restored when the menu closes.
                savedLeftSoftKey = leftSoftKey;
                savedRightSoftKey = rightSoftKey;
                setSoftKeys(54, 53);
                // Remember the menu to restore when this one closes
                if (state2 != -1 && state2 != 0) {
                    flags |= 2;
                    savedMenuState = state2;
                } else if (state2 == 0 && footerState != -1 && footerState != 0) {
                    flags |= 2;
                    savedMenuState = footerState;
                }
                emitCase(0);
                menuOpen = true;
            } else {
                // Bit 2 of flags marks that a menu was saved. Closing re-shows that menu, and
                // otherwise just hides the footer.
                if ((flags & 2) != 0)
                    emitCase(savedMenuState);
                else
                    normalizeFooterState();
                setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
                menuOpen = false;
            }
            return true;
        }
        return false;
    }
}
