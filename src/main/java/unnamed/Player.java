/*
 * Keeps one player's state in a turn-based board game: money, position on a ring of slots, turn
 * counters, four held flags, and the numbers a computer-controlled player uses to decide what to
 * do. Slot ownership, prices, trials, transfers and profile tuning values live behind static
 * SessionState calls, and the bound Board is told about results through handleCommand. dispatch is
 * the single entry point. Small codes adjust turn state or buy, lock and pay at a slot, code 1000
 * runs the computer player's decision for the current moment and returns a 20xx outcome, 1002
 * reacts to an event and 1003 places a bid. Money moves through withdraw and refund, which track a
 * debt owed to a creditor, and readState and writeState share one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Player
{
    /**
     * Receives handleCommand calls from advance, tryAdjustRoll, trySkipPayment and dispatch codes
     * 1002 and 1003. The constructor does not set it, so it stays null until bind runs and those
     * paths need bind to have happened first.
     */
    private Board listener;
    /**
     * Only carried through readState and writeState; no other method here reads or changes it.
     */
    private int version;
    /**
     * This player's index. It is compared with SessionState slot owners and transfer sides, and it
     * is the index other players use with SessionState.getPlayer to reach this object.
     */
    private int owner;
    private int score;
    /**
     * Can become negative: withdraw subtracts the full amount even when funds are short, and
     * isBankrupt is just funds < 0.
     */
    private int funds;
    /**
     * Index of the slot the player stands on. advance wraps it modulo the slot count, and a slot
     * argument of -3 in dispatch and ownsSlot stands for this value.
     */
    private int cursor;
    private int prevCursor;
    /**
     * Steps still to walk. advance takes one per cell, and a -7 cell gives one back so that cell
     * costs no step.
     */
    private int moveCount;
    /**
     * The constructor leaves this at 0, which isBusy reads as busy, until reset sets -1 or another
     * code changes it.
     */
    private int jailTurns;
    /**
     * Written by every withdraw, even when nothing is owed, and read by refund and
     * releaseToCreditor together with debt.
     */
    private int creditor;
    /**
     * Part of the last withdrawal that funds could not cover; refund lowers it as money comes in
     * and forwards that money to creditor.
     */
    private int debt;
    /**
     * True once the move has settled. advance and startTurn set it and codes 2, 3 and 10 change
     * it. Code 1000 uses it to pick between the mid-move result 2002 and the after-move actions.
     */
    private boolean finished;
    /**
     * Cleared by setPosition, startTurn and codes 2, 3 and 4, so a start payout not collected
     * through code 16 before those calls is lost.
     */
    private boolean waiting;
    /**
     * Set by advance when it passes a locked -6 cell. Code 17 then charges 1000000 once and clears
     * it. readState and writeState do not include it.
     */
    private boolean pendingBonus;
    /**
     * Set by markStarted and cleared by reset. While it is true, code 1000 skips the move and
     * build placements, and evaluate may add profile value 19 to this player's slots.
     */
    private boolean started;
    /**
     * Set by markStopped and cleared by reset. While it is true, code 1000 skips the fortify
     * placement, and evaluate may add profile value 18 to this player's slots.
     */
    private boolean halted;
    private boolean eliminated;
    /**
     * Four flags. Index 0 enables tryAdjustRoll and index 1 enables trySkipPayment. Index 2 or 3
     * makes isLocked true and can be traded or given up to leave the busy state. releaseToCreditor
     * passes them on.
     */
    private boolean[] heldFlags;
    /**
     * Row index for SessionState.getDataValue. The column numbers used throughout this class (0 to
     * 3 and 4 to 63) pick the tuning values for this player.
     */
    private int profile;
    private boolean human;
    /**
     * Turns left before code 1000 may try the fortify, move and build placements again. It is set
     * from profile value 55 after a placement and lowered once per turn by codes 2 and 3.
     */
    private int placeCooldown;
    /**
     * Code 1000 only upgrades while this is at or below zero. It is set from profile value 54
     * after a committed upgrade.
     */
    private int upgradeCooldown;
    /**
     * Counts turns since the last trade attempt. Code 1000 compares it with profile values 31 and
     * 33, and findTarget compares it with 32.
     */
    private int turnsSinceTrade;
    private int lastTradePiece;
    /**
     * findTarget skips this slot until turnsSinceTrade exceeds profile value 32, so the same slot
     * is not requested every turn.
     */
    private int lastWantedSlot;
    /**
     * The player whose decideStrategy finishMove asks once an offer is out.
     */
    private int tradePartner;
    /**
     * Which transfer side, 0 or 1, this player is on and the index into counters. It is -1 from
     * the constructor until setOwnSide or recountSides assigns it.
     */
    private int ownSide;
    /**
     * Valuation totals of the two transfer sides as seen by this player, filled by recountSides
     * and adjusted by balanceCounters.
     */
    private int[] counters;
    /**
     * Minimum total the other side must offer for decideStrategy to accept. recountSides builds it
     * from this player's own slots, flags and cash.
     */
    private int askingPrice;
    /**
     * Once true, decideStrategy does not make a counter-offer. setOwnSide clears it and code 1000
     * sets it before a flag trade.
     */
    private boolean counterOfferUsed;
    /**
     * Index of the last locked player asked for a flag this turn. Code 2 resets it to -1, and code
     * 1000 only asks players with a higher index.
     */
    private int lastTarget;
    /**
     * Turns since the last extra was moved. Code 1000 compares it with profile value 59 and sets
     * it to 0 after a move.
     */
    private int turnsSinceExtra;

    static {
        int[] table = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
        int[] reordered = {29372, 9786422, 41297, 16225309, 15539236, 16773632};
    }
    
    /**
     * Funds and score start at zero and jailTurns at 0 (busy). reset, reached through dispatch
     * code 1, loads the starting funds and sets jailTurns to -1. ownSide starts at -1 until a
     * transfer assigns a side.
     */
    public Player(final int owner) {
        this.heldFlags = new boolean[4];
        this.counters = new int[2];
        this.owner = owner;
        this.ownSide = -1;
        this.cursor = 0;
        this.prevCursor = 0;
        this.moveCount = 0;
        this.jailTurns = 0;
        this.creditor = -1;
        this.debt = 0;
        this.started = false;
        this.halted = false;
        this.profile = 0;
        this.human = false;
        this.eliminated = false;
    }
    
    /**
     * Stores the board that later handleCommand calls go to; it must be called before any path
     * that notifies the listener.
     */
    public final void bind(final Board listener, final SessionState session) {
        this.listener = listener;
    }
    
    public final int getOwner() {
        return this.owner;
    }
    
    public final int getScore() {
        return this.score;
    }
    
    public final void setScore(final int score) {
        this.score = score;
    }
    
    public final boolean isEliminated() {
        return this.eliminated;
    }
    
    /**
     * Hands everything this player holds to the creditor when a positive debt is owed to a real
     * creditor. Otherwise the holdings go to no one (-1) and each held flag is disabled globally.
     * Either way the player ends up marked eliminated.
     */
    public final void releaseToCreditor() {
        int creditor;
        // A creditor only counts when debt is positive. Otherwise the field is cleared as well, so
        // refunds to this player forward nothing afterwards.
        if (this.creditor == -1 || this.debt <= 0) {
            this.creditor = -1;
            this.eliminated = false;
            creditor = -1;
        }
        else {
            creditor = this.creditor;
        }
        // creditor is -1 whenever there is none, so the slot owner becomes -1 and the money
        // transfer below is skipped.
        if (this.funds > 0 && creditor >= 0) {
            // The positive cash balance goes to spendAndLog with payer -1 and the creditor as
            // payee. This player's own funds are not lowered by that call; they are set to -1
            // further down.
            SessionState.spendAndLog(-1, creditor, this.funds, -1);
        }
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            // Each slot this player owns changes hands, in slot order. resolveSlot gives the kind
            // index under which the paid price is stored.
            if (SessionState.getSlotOwner(i) == this.owner) {
                final int slotKind = SessionState.resolveSlot(i);
                SessionState.setSlotOwner(i, creditor);
                // Paid prices go back to zero on every slot handed over, whether or not a
                // creditor receives it.
                SessionState.setPaidPrice(slotKind, 0);
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (this.heldFlags[j]) {
                this.heldFlags[j] = false;
                if (creditor >= 0) {
                    SessionState.getPlayer(creditor).heldFlags[j] = true;
                }
                else {
                    SessionState.setEventEnabled(j, true);
                }
            }
        }
        // Positive funds become -1 so isBankrupt reports true afterwards. Funds already at or
        // below zero stay as they are.
        if (this.funds > 0) {
            this.funds = -1;
        }
        this.eliminated = true;
    }
    
    /**
     * Reads fields in exactly the order writeState writes them. A field added to one method must
     * be added at the same position in the other, or every later value is misread. listener and
     * pendingBonus are not in the stream and keep their current values.
     */
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        this.version = dataInputStream.readInt();
        this.owner = dataInputStream.readInt();
        this.score = dataInputStream.readInt();
        this.funds = dataInputStream.readInt();
        this.cursor = dataInputStream.readInt();
        this.prevCursor = dataInputStream.readInt();
        this.moveCount = dataInputStream.readInt();
        this.jailTurns = dataInputStream.readInt();
        this.creditor = dataInputStream.readInt();
        this.debt = dataInputStream.readInt();
        this.finished = dataInputStream.readBoolean();
        this.waiting = dataInputStream.readBoolean();
        this.started = dataInputStream.readBoolean();
        this.halted = dataInputStream.readBoolean();
        this.eliminated = dataInputStream.readBoolean();
        // The flag and counter arrays have fixed sizes, 4 and 2, set in the constructor; the
        // stream holds no length for them.
        for (int i = 0; i < 4; ++i) {
            this.heldFlags[i] = dataInputStream.readBoolean();
        }
        this.profile = dataInputStream.readInt();
        this.human = dataInputStream.readBoolean();
        this.placeCooldown = dataInputStream.readInt();
        this.upgradeCooldown = dataInputStream.readInt();
        this.turnsSinceTrade = dataInputStream.readInt();
        this.lastTradePiece = dataInputStream.readInt();
        this.lastWantedSlot = dataInputStream.readInt();
        this.tradePartner = dataInputStream.readInt();
        this.ownSide = dataInputStream.readInt();
        for (int j = 0; j < 2; ++j) {
            this.counters[j] = dataInputStream.readInt();
        }
        this.askingPrice = dataInputStream.readInt();
        this.counterOfferUsed = dataInputStream.readBoolean();
        this.lastTarget = dataInputStream.readInt();
        this.turnsSinceExtra = dataInputStream.readInt();
    }
    
    /**
     * DataOutputStream writes each int as four big-endian bytes and each boolean as one byte, so a
     * record has a fixed length; readState relies on the same order.
     */
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.version);
        dataOutputStream.writeInt(this.owner);
        dataOutputStream.writeInt(this.score);
        dataOutputStream.writeInt(this.funds);
        dataOutputStream.writeInt(this.cursor);
        dataOutputStream.writeInt(this.prevCursor);
        dataOutputStream.writeInt(this.moveCount);
        dataOutputStream.writeInt(this.jailTurns);
        dataOutputStream.writeInt(this.creditor);
        dataOutputStream.writeInt(this.debt);
        dataOutputStream.writeBoolean(this.finished);
        dataOutputStream.writeBoolean(this.waiting);
        dataOutputStream.writeBoolean(this.started);
        dataOutputStream.writeBoolean(this.halted);
        dataOutputStream.writeBoolean(this.eliminated);
        for (int i = 0; i < 4; ++i) {
            dataOutputStream.writeBoolean(this.heldFlags[i]);
        }
        dataOutputStream.writeInt(this.profile);
        dataOutputStream.writeBoolean(this.human);
        dataOutputStream.writeInt(this.placeCooldown);
        dataOutputStream.writeInt(this.upgradeCooldown);
        dataOutputStream.writeInt(this.turnsSinceTrade);
        dataOutputStream.writeInt(this.lastTradePiece);
        dataOutputStream.writeInt(this.lastWantedSlot);
        dataOutputStream.writeInt(this.tradePartner);
        dataOutputStream.writeInt(this.ownSide);
        for (int j = 0; j < 2; ++j) {
            dataOutputStream.writeInt(this.counters[j]);
        }
        dataOutputStream.writeInt(this.askingPrice);
        dataOutputStream.writeBoolean(this.counterOfferUsed);
        dataOutputStream.writeInt(this.lastTarget);
        dataOutputStream.writeInt(this.turnsSinceExtra);
    }
    
    /**
     * Funds start from the session's starting funds. jailTurns -1 means not busy (isBusy needs jailTurns
     * >= 0), and creditor -1 means none.
     */
    public final void reset() {
        this.funds = SessionState.getStartingFunds();
        // score, finished, waiting and pendingBonus are not touched here; only position, turn,
        // debt and timer state and the four flags start over.
        this.cursor = 0;
        this.prevCursor = 0;
        this.moveCount = 0;
        this.jailTurns = -1;
        this.creditor = -1;
        this.debt = 0;
        this.started = false;
        this.halted = false;
        this.eliminated = false;
        // The trade, placement, upgrade and extra timers restart, so a computer player waits the
        // profile-set number of turns before its first trade or extra move.
        this.turnsSinceTrade = 0;
        this.upgradeCooldown = 0;
        this.placeCooldown = 0;
        this.turnsSinceExtra = 0;
        for (int i = 0; i < 4; ++i) {
            this.heldFlags[i] = false;
        }
    }
    
    /**
     * Shorthand for dispatch with arg 0, for codes that take no argument.
     */
    public final int command(final int code) {
        return dispatch(code, 0);
    }

    /**
     * Returns 0 for the plain state codes and unknown codes, the cursor from 4 and 5, 1 or 0 from
     * 12, an amount from 13, 14, 16 and 17, and a 20xx or 41xx outcome from 15 and 1000 to 1003.
     * Codes 11 to 13 accept -3 as "the current cell".
     */
    public final int dispatch(int code, int arg) {
        switch (code) {
            case 1: {
                reset();
                return 0;
            }
            case 2: {
                // A busy player counts turns in jailTurns, and isVeteran turns true once jailTurns
                // reaches 3. A halted player (-2) drops to not busy.
                if (isBusy()) {
                    ++this.jailTurns;
                } else if (isHalted()) {
                    this.jailTurns = -1;
                }
                // waiting and finished are cleared so a start payout or finished state from the
                // previous turn does not carry into this one.
                this.waiting = false;
                this.finished = false;
                // placeCooldown and upgradeCooldown go down once per turn; case 1000 only runs
                // certain actions while they are at or below zero.
                --this.placeCooldown;
                --this.upgradeCooldown;
                ++this.turnsSinceTrade;
                // lastTarget goes back to -1, so code 1000 may again ask any locked player for a
                // flag this turn.
                this.lastTarget = -1;
                ++this.turnsSinceExtra;
                return 0;
            }
            case 3: {
                // Same bookkeeping as code 2 for a turn that does not count: jailTurns,
                // turnsSinceTrade and lastTarget are left alone.
                this.finished = false;
                this.waiting = false;
                --this.placeCooldown;
                --this.upgradeCooldown;
                ++this.turnsSinceExtra;
                return 0;
            }
            case 4: {
                // The move count is taken from arg only when the player is not busy; a busy player
                // gets zero steps and advance just settles on the current cell.
                if (!isBusy()) {
                    this.moveCount = arg;
                } else {
                    this.moveCount = 0;
                }
                // prevCursor keeps the starting cell before advance moves cursor, so
                // getPrevPosition reports where this move began.
                this.prevCursor = this.cursor;
                this.waiting = false;
                return advance();
            }
            case 5: {
                // Continues a move already under way, such as one advance stopped early on a -1,
                // -6 or -7 cell with steps still left.
                return advance();
            }
            case 6: {
                startTurn();
                return 0;
            }
            case 7: {
                // -2 is the halted state; the next code 2 turns it into -1 (free).
                this.jailTurns = -2;
                return 0;
            }
            case 8: {
                // A non-zero arg forces the 500000 fee even when funds are short.
                tryRetreat(arg != 0);
                return 0;
            }
            case 9: {
                tryEject();
                return 0;
            }
            case 10: {
                this.finished = true;
                return 0;
            }
            case 11: {
                // Hands the slot's current value, from this player to the slot's owner, to
                // spendAndLog with tag 2.
                arg = ((arg == -3) ? this.cursor : arg);
                final int slotOwner = SessionState.getSlotOwner(arg);
                final int slotValue = SessionState.getSlotValue(arg);
                SessionState.spendAndLog(this.owner, slotOwner, slotValue, 2);
                return 0;
            }
            case 12: {
                arg = ((arg == -3) ? this.cursor : arg);
                final int piecePrice = SessionState.getPiecePrice(arg);
                final int pieceId = SessionState.getPieceId(arg);
                int bought = 0;
                // Buys only when the price is affordable and the cell holds a real piece (id above
                // 0). The paid price is stored under the resolved kind, where cost and
                // releaseToCreditor read it. Returns 1 on a purchase, 0 otherwise.
                if (this.canAfford(piecePrice) && pieceId > 0) {
                    SessionState.spendAndLog(this.owner, -1, piecePrice, 3);
                    SessionState.setPaidPrice(SessionState.resolveSlot(arg), piecePrice);
                    SessionState.assignSlot(this.owner, arg);
                    bought = 1;
                }
                return (bought != 0) ? 1 : 0;
            }
            case 13: {
                arg = ((arg == -3) ? this.cursor : arg);
                int slotBaseValue;
                // Locking an owned, unlocked slot hands its base value to this player through
                // spendAndLog with no payer. The slot then drops out of projectedCost and
                // projectedValue until code 14 unlocks it. Returns 0 when nothing changed.
                if (this.ownsSlot(arg) && !SessionState.isSlotLocked(arg)) {
                    slotBaseValue = SessionState.getSlotBaseValue(arg);
                    SessionState.spendAndLog(-1, this.owner, slotBaseValue, 4);
                    SessionState.setSlotLocked(arg, true);
                }
                else {
                    slotBaseValue = 0;
                }
                return slotBaseValue;
            }
            case 14: {
                final int slotBaseValue = SessionState.getSlotBaseValue(arg);
                int paid;
                // Unlocking charges the same base value that locking paid out and needs the player
                // to own the slot and afford that amount. Returns the amount charged, or 0.
                if (this.ownsSlot(arg) && SessionState.isSlotLocked(arg) && this.canAfford(slotBaseValue)) {
                    SessionState.spendAndLog(this.owner, -1, slotBaseValue, 4);
                    SessionState.setSlotLocked(arg, false);
                    paid = slotBaseValue;
                }
                else {
                    paid = 0;
                }
                return paid;
            }
            case 15: {
                return sellToCover(arg);
            }
            case 16: {
                // waiting is set only when advance stopped on a cell resolving to -1; the payout
                // is the session start payout.
                if (this.waiting) {
                    this.waiting = false;
                    SessionState.spendAndLog(-1, this.owner, SessionState.getStartPayout(), 0);
                    return SessionState.getStartPayout();
                }
                return 0;
            }
            case 17: {
                if (this.pendingBonus) {
                    // The charge is 1000000 and happens at most once for each pendingBonus.
                    SessionState.spendAndLog(this.owner, -1, 1000000, 5);
                    this.pendingBonus = false;
                    return 1000000;
                }
                return 0;
            }
            case 1000: {
                // Computer turn logic. A bankrupt player only tries to sell. A busy player may try
                // to leave. A pending buy decision is made next, and an unfinished move returns
                // 2002. After the move it tries, in order, a trade, a sale trial, a placement, an
                // upgrade and an extra move, and stops at the first that succeeds. 2000 means
                // nothing happened and 2001 that the turn may end.
                int outcome;
                if (this.isBankrupt()) {
                    // sellToCover(0) can only act while funds are negative, because it needs funds
                    // < amount. 2006 reports a sale and 2001 anything else.
                    outcome = (this.sellToCover(0) == 2006) ? 2006 : 2001;
                }
                else {
                    // whether a busy player tries to leave its current state this turn
                    boolean leave;
                    // A free player never tries to leave.
                    if (!this.isBusy()) {
                        leave = false;
                    }
                    else if (this.isVeteran()) {
                        leave = this.finished;
                    }
                    else if (this.finished) {
                        leave = false;
                    }
                    else if (!this.isLocked() && !this.canAfford(500000)) {
                        leave = false;
                    }
                    else if (!this.isLocked() || this.lastTarget == -1) {
                        // Pieces owned by no one raise the chance. For example, profile values 20
                        // and 40 with 10 unowned pieces over 20 occupied slots give 20 + 10 * 40 /
                        // 20 = 40, so a random draw of 40 or less leaves. occupied has to be
                        // non-zero for this division.
                        final int owned = SessionState.countPiecesOwnedBy(-1);
                        final int occupied = SessionState.countOccupiedSlots();
                        int chance = SessionState.getDataValue(this.profile, 0) + owned * SessionState.getDataValue(this.profile, 1) / occupied;
                        if (this.isLocked()) {
                            chance += SessionState.getDataValue(this.profile, 2);
                        }
                        leave = GameUtil.randomInt(100) <= chance;
                    }
                    else {
                        // A locked player that has already asked someone for a flag this turn
                        // leaves without a new draw.
                        leave = true;
                    }
                    if (leave) {
                        // A locked player leaves by giving up flag 2 or 3 instead of paying, and
                        // reports 2004.
                        if (this.isLocked()) {
                            this.tryEject();
                            outcome = 2004;
                        }
                        else {
                            // step 2000 means pay the fee. 2010 or 2011 means a flag trade with a
                            // locked rival was set up instead.
                            int step = 2000;
                            // Profile value 3 enables trying to get a flag from another locked
                            // player before paying.
                            if (!this.isLocked() && SessionState.getDataValue(this.profile, 3) != 0) {
                                int targetIdx = -1;
                                for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                                    // Takes the first other locked player that is not the one
                                    // already asked this turn.
                                    if (i != this.owner && i != this.lastTarget && SessionState.getPlayer(i).isLocked()) {
                                        targetIdx = i;
                                        break;
                                    }
                                }
                                // lastTarget is recorded before the offer, so the same player is
                                // not asked twice in one turn. The offer needs 300000 to be
                                // affordable.
                                if (targetIdx != -1 && targetIdx > this.lastTarget && this.canAfford(300000)) {
                                    this.lastTarget = targetIdx;
                                    SessionState.beginTransfer(this.owner, targetIdx);
                                    // The offer is at most 300000 for flag 2 if the target holds
                                    // it, otherwise flag 3. With neither flag, the transfer is
                                    // dropped.
                                    SessionState.clampTransferAmount(300000);
                                    int defence = -1;
                                    if (SessionState.getPlayer(targetIdx).heldFlags[2]) {
                                        defence = 2;
                                    }
                                    else if (SessionState.getPlayer(targetIdx).heldFlags[3]) {
                                        defence = 3;
                                    }
                                    if (defence < 0) {
                                        SessionState.resetTransfer();
                                    }
                                    else {
                                        // Marks that flag as part of the transfer; recountSides
                                        // values flagged flags held by either side.
                                        SessionState.setPlayerFlag(defence, true);
                                        // The offer goes out only if this player's own evaluation
                                        // of it is 2013.
                                        if (this.decideStrategy() == 2013) {
                                            this.tradePartner = targetIdx;
                                            // counterOfferUsed stops the partner's evaluation from
                                            // prompting a further counter-offer from this side.
                                            this.counterOfferUsed = true;
                                            // 2010 hands the decision to a human opponent; 2011
                                            // resolves it at once through finishMove.
                                            step = SessionState.getPlayer(targetIdx).human ? 2010 : 2011;
                                        }
                                        else {
                                            SessionState.resetTransfer();
                                        }
                                    }
                                }
                            }
                            if (step == 2011) {
                                outcome = this.finishMove();
                            }
                            else if (step == 2000) {
                                // Paying to leave. When 500000 is not affordable it first sells,
                                // and a successful sale returns 2006 without leaving this call. A
                                // failed sale still forces the fee through tryRetreat, leaving
                                // funds negative, and returns 2001.
                                if (!this.canAfford(500000)) {
                                    if (this.sellToCover(500000) == 2006) {
                                        outcome = 2006;
                                    }
                                    else {
                                        this.tryRetreat(true);
                                        outcome = 2001;
                                    }
                                }
                                else {
                                    // When the fee is affordable it is paid at once. If funds
                                    // ended up negative anyway, it sells to recover. 2003 reports
                                    // a paid exit and 2001 a sale that did not cover the gap.
                                    this.tryRetreat(true);
                                    if (this.isBankrupt()) {
                                        outcome = (this.sellToCover(0) == 2006) ? 2003 : 2001;
                                    }
                                    else {
                                        outcome = 2003;
                                    }
                                }
                            }
                            else {
                                outcome = step;
                            }
                        }
                    }
                    else if (SessionState.isWaitingForInput()) {
                        // 2000 is kept for a human player, so the caller handles that decision.
                        int decision = 2000;
                        final int cell = this.cursor;
                        // Auction or buy decision for the cell the player is standing on. An
                        // human player skips it and returns 2000 so the human-style path decides.
                        decide: {
                            if (!this.human) {
                                boolean buy = false;
                                int slot = cell;
                                if (slot == -3) {
                                    slot = this.cursor;
                                }
                                // When the price is affordable: with profile value 49 and non-zero
                                // difficulty, it buys when any live rival could pay half the
                                // price, e.g. 100000 for a 200000 piece. Otherwise it buys when
                                // countPiecesOtherOwner returns 1, or when the random draw is at
                                // least profile value 50.
                                if (this.canAfford(SessionState.getPiecePrice(slot))) {
                                    if (SessionState.getDataValue(this.profile, 49) != 0 && SessionState.getDifficulty() != 0) {
                                        for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                                            if (i != this.owner && !SessionState.getPlayer(i).eliminated && SessionState.getPlayer(i).canAfford(SessionState.getPiecePrice(cell) >> 1)) {
                                                buy = true;
                                            }
                                        }
                                    }
                                    else if (SessionState.countPiecesOtherOwner(SessionState.getPieceId(cell), this.owner) == 1 || SessionState.getDataValue(this.profile, 50) <= GameUtil.randomInt(100)) {
                                        buy = true;
                                    }
                                }
                                else if (SessionState.getDataValue(this.profile, 48) != 0 && SessionState.countPiecesOtherOwner(SessionState.getPieceId(cell), this.owner) == 1) {
                                    boolean raise = true;
                                    int bid = 0;
                                    // With profile value 49 and non-zero difficulty, the target is
                                    // one above the richest funds among all players, this one
                                    // included. It is only pursued when a live rival has more
                                    // funds than this player.
                                    if (SessionState.getDataValue(this.profile, 49) != 0 && SessionState.getDifficulty() != 0) {
                                        raise = false;
                                        for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                                            final int rivalFunds = SessionState.getPlayer(i).funds;
                                            if (i != this.owner && !SessionState.getPlayer(i).eliminated && rivalFunds > this.funds) {
                                                raise = true;
                                            }
                                            if (rivalFunds > bid) {
                                                bid = rivalFunds;
                                            }
                                        }
                                        ++bid;
                                    }
                                    else {
                                        bid = SessionState.getPiecePrice(cell);
                                    }
                                    // The target never exceeds the piece price. A successful sale
                                    // ends the decision with 2006, neither buying nor passing. A
                                    // failed sale falls through and the player passes.
                                    if (raise) {
                                        if (bid > SessionState.getPiecePrice(cell)) {
                                            bid = SessionState.getPiecePrice(cell);
                                        }
                                        if (this.sellToCover(bid) != 2000) {
                                            decision = 2006;
                                            break decide;
                                        }
                                    }
                                }
                                // 2008 buys through simple action 12; 2009 passes through simple
                                // action 13.
                                if (buy) {
                                    decision = 2008;
                                    SessionState.performSimpleAction(12);
                                }
                                else {
                                    decision = 2009;
                                    SessionState.performSimpleAction(13);
                                }
                            }
                        }
                        outcome = decision;
                    }
                    else if (!this.finished) {
                        // The move is not finished yet, so the after-move actions wait.
                        outcome = 2002;
                    }
                    else {
                        int tradeCode;
                        trade: {
                            // A trade is tried only after more than profile value 31 turns. It
                            // first looks for a kind where others hold one piece, then, after more
                            // than profile value 33 turns, a kind where others hold two.
                            if (this.turnsSinceTrade <= SessionState.getDataValue(this.profile, 31)) {
                                tradeCode = 2000;
                            }
                            else {
                                int wantedSlot = this.findTarget(1, -2);
                                if (wantedSlot == 0) {
                                    if (this.turnsSinceTrade > SessionState.getDataValue(this.profile, 33)) {
                                        wantedSlot = this.findTarget(2, -2);
                                    }
                                    if (wantedSlot == 0) {
                                        tradeCode = 2000;
                                        break trade;
                                    }
                                }
                                final int wantedKind = SessionState.resolveSlot(wantedSlot);
                                final int targetOwner = SessionState.getSlotOwner(wantedSlot);
                                final int piece = SessionState.getPieceId(wantedSlot);
                                // The timer restarts as soon as a target is found, even if no
                                // offer follows.
                                this.turnsSinceTrade = 0;
                                final int wantedValue = this.evaluate(wantedSlot, this.owner);
                                // Bounds for the bundle this player offers. A wanted value of 1000
                                // gives a lower bound of 500, an upper bound of 1500 and, with
                                // profile value 39 at 120, a cap of 1200 that every slot after the
                                // first must stay below.
                                int lowerBound = wantedValue >> 1;
                                final int upperBound = wantedValue + (wantedValue >> 1);
                                final int bundleCap = wantedValue * SessionState.getDataValue(this.profile, 39) / 100;
                                // Opens a transfer with the slot's owner and marks the wanted kind
                                // as accepted, so recountSides counts it on the owner's side.
                                SessionState.beginTransfer(this.owner, targetOwner);
                                SessionState.setSlotAccepted(wantedKind, true);
                                int bundleTotal = 0;
                                int added = 0;
                                int pass = 0;
                                // A second pass runs only when the first added nothing, and it
                                // drops the lower bound so cheaper slots can qualify.
                                while (added == 0 && pass < 2) {
                                    ++pass;
                                    for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                                        final int pieceId = SessionState.getPieceId(i);
                                        final int slotKind = SessionState.resolveSlot(i);
                                        int newTotal;
                                        // newTotal is cumulative; each accepted slot's value is added to
                                        // the previous running total, so the bounds apply to the
                                        // whole bundle so far.
                                        if (SessionState.getSlotOwner(i) == this.owner && pieceId != piece && !SessionState.isOwnedSolely(pieceId, this.owner)
                                                && (newTotal = this.evaluate(i, this.owner) + bundleTotal) >= lowerBound && newTotal <= upperBound
                                                && (added == 0 || newTotal < bundleCap)) {
                                            ++added;
                                            SessionState.setSlotAccepted(slotKind, true);
                                            bundleTotal = newTotal;
                                        }
                                    }
                                    lowerBound = 0;
                                }
                                // Adds a cash amount that narrows the gap between the two sides
                                // before this player judges its own offer.
                                this.balanceCounters(false);
                                if (this.decideStrategy() == 2013 && this.counters[this.ownSide] > 0) {
                                    final int other = (this.ownSide == 0) ? 1 : 0;
                                    // The offer goes out only when this player gives at least a
                                    // quarter of what it asks for: other side 4000 needs own side
                                    // 1000 or more.
                                    if (this.counters[this.ownSide] >= this.counters[other] >> 2) {
                                        this.turnsSinceTrade = 0;
                                        this.lastTradePiece = piece;
                                        this.lastWantedSlot = wantedSlot;
                                        this.tradePartner = targetOwner;
                                        // A human partner answers later (2010); a computer partner
                                        // is asked at once through finishMove (2011).
                                        tradeCode = SessionState.getPlayer(targetOwner).human ? 2010 : 2011;
                                    }
                                    else {
                                        SessionState.resetTransfer();
                                        tradeCode = 2000;
                                    }
                                }
                                else {
                                    SessionState.resetTransfer();
                                    tradeCode = 2000;
                                }
                            }
                        }
                        int returnCode = 2000;
                        if (tradeCode != 2000) {
                            if (tradeCode == 2011) {
                                returnCode = this.finishMove();
                            }
                            else if (tradeCode == 2010) {
                                returnCode = 2010;
                            }
                        }
                        else {
                            int saleCode;
                            // The sale trial is enabled by profile value 58. It claims income on
                            // each owned piece while the trial cost plus that slot's base value
                            // stays affordable, and commits only if something changed and the
                            // trial is affordable, reporting 2007.
                            if (SessionState.getDataValue(this.profile, 58) == 0) {
                                saleCode = 2000;
                            }
                            else {
                                SessionState.startTrial(this.owner);
                                for (int j = 0; j < SessionState.getSlotCount(); ++j) {
                                    final int slotOwner = SessionState.getSlotOwner(j);
                                    final int pieceId = SessionState.getPieceId(j);
                                    if (slotOwner == this.owner && pieceId > 0) {
                                        final int slotBaseValue = SessionState.getSlotBaseValue(j);
                                        if (this.canAfford(SessionState.getTrialCost() + slotBaseValue)) {
                                            SessionState.claimSlotIncome(j);
                                        }
                                    }
                                }
                                if (SessionState.hasTrialChanges() && SessionState.canAffordTrial()) {
                                    SessionState.commitTrial();
                                    saleCode = 2007;
                                }
                                else {
                                    SessionState.cancelTrial();
                                    saleCode = 2000;
                                }
                            }
                            if (saleCode == 2007) {
                                returnCode = 2007;
                            }
                            else {
                                int placeCode;
                                // Placements are tried only while free. Blockers come first, then
                                // risk objects, both without the cooldown. Fortify, move and build
                                // come after that, only with the cooldown over, a random draw
                                // below profile value 57, and funds above the cash reserve.
                                if (!this.isBusy()) {
                                    final int cooldown = SessionState.getDataValue(this.profile, 55);
                                    if (SessionState.canPlaceBlockers() && this.tryEffect(1012) == 2012) {
                                        this.placeCooldown = cooldown;
                                        placeCode = 2012;
                                    }
                                    else if (SessionState.canPlaceRiskObjects() && this.tryEffect(1013) == 2012) {
                                        this.placeCooldown = cooldown;
                                        placeCode = 2012;
                                    }
                                    else if (this.placeCooldown > 0 || SessionState.getDataValue(this.profile, 57) <= GameUtil.randomInt(100)) {
                                        placeCode = 2000;
                                    }
                                    else {
                                        final int reserve = this.cashReserve();
                                        // cashReserve is the amount kept back for expected
                                        // costs; actions run only when funds exceed it.
                                        if (this.funds > reserve) {
                                            if (!this.halted && SessionState.canFortify() && this.tryPlaceUnit(1011, reserve) == 2012) {
                                                this.placeCooldown = cooldown;
                                                placeCode = 2012;
                                            }
                                            else if (!this.started && SessionState.canMoveSlot() && this.tryPlaceUnit(1009, reserve) == 2012) {
                                                this.placeCooldown = cooldown;
                                                placeCode = 2012;
                                            }
                                            else if (!this.started && SessionState.canBuildSlot() && this.tryPlaceUnit(1010, reserve) == 2012) {
                                                this.placeCooldown = cooldown;
                                                placeCode = 2012;
                                            }
                                            else {
                                                placeCode = 2000;
                                            }
                                        }
                                        else {
                                            placeCode = 2000;
                                        }
                                    }
                                }
                                else {
                                    placeCode = 2000;
                                }
                                if (placeCode == 2012) {
                                    returnCode = 2012;
                                }
                                else {
                                    int upgradeCode;
                                    // Upgrades need a free player, an expired upgrade cooldown and
                                    // a random draw above profile value 56. After that, funds must
                                    // stay above the cash reserve.
                                    if (!this.isBusy() && this.upgradeCooldown <= 0) {
                                        if (SessionState.getDataValue(this.profile, 56) >= GameUtil.randomInt(100)) {
                                            upgradeCode = 2000;
                                        }
                                        else {
                                            final int reserve = this.cashReserve();
                                            if (this.funds > reserve) {
                                                final boolean repeat = SessionState.getDataValue(this.profile, 52) == 0;
                                                final int minPriceAge = SessionState.getDataValue(this.profile, 53);
                                                // Action 1000 for this player starts the batch that
                                                // simple action 1002 commits or 1001 cancels further
                                                // down.
                                                SessionState.performAction(1000, this.owner);
                                                boolean upgraded;
                                                // Upgrades the cheapest eligible owned slot, one
                                                // with paid price age at least profile value 53,
                                                // while the reserve plus cost stays affordable. When
                                                // profile value 52 is zero, the outer loop repeats
                                                // as long as the last pass upgraded anything.
                                                for (boolean more = true; more; more = (repeat && upgraded)) {
                                                    int cheapestSlot = -1;
                                                    int cheapestPiece = 0;
                                                    // Stat totals of 8 and above are never picked, so 8
                                                    // is the cap for this search.
                                                    int min = 8;
                                                    for (int k = 0; k < SessionState.getSlotCount(); ++k) {
                                                        final int slotOwner = SessionState.getSlotOwner(k);
                                                        final int pieceId = SessionState.getPieceId(k);
                                                        final int priceAge = SessionState.getPaidPriceAge(SessionState.resolveSlot(k));
                                                        int statTotal;
                                                        if (slotOwner == this.owner && pieceId > 0 && priceAge >= minPriceAge
                                                                && (statTotal = SessionState.getSlotStatTotal(k)) < min) {
                                                            min = statTotal;
                                                            cheapestPiece = pieceId;
                                                            cheapestSlot = k;
                                                        }
                                                    }
                                                    if (cheapestPiece == 0 || cheapestSlot < 0) {
                                                        break;
                                                    }
                                                    // Stat 0 is raised while building stock 0 lasts and
                                                    // the slot is not at risk; otherwise stat 1. Actions
                                                    // 1005 and 1006 apply them.
                                                    final int stat = (SessionState.getBuildingStock(0) > 0 && !SessionState.isSlotAtRisk(cheapestSlot)) ? 0 : 1;
                                                    upgraded = false;
                                                    boolean progress = true;
                                                    // Keeps applying while the reserve, the trial cost
                                                    // so far and the next step's cost are affordable.
                                                    // With a reserve of 300000 and a step of 100000 it
                                                    // needs 400000 on the first step, which has no trial
                                                    // cost yet. It stops when an action changes nothing.
                                                    for (int targetCost = reserve + SessionState.applyPieceCost(cheapestSlot, stat, false, true); this.canAfford(targetCost) && progress; targetCost = reserve + SessionState.getTrialCost() + SessionState.applyPieceCost(cheapestSlot, stat, false, true)) {
                                                        int applied;
                                                        if (stat == 0) {
                                                            applied = SessionState.performAction(1005, cheapestSlot);
                                                        }
                                                        else {
                                                            applied = SessionState.performAction(1006, cheapestSlot);
                                                        }
                                                        if (applied == 0) {
                                                            progress = false;
                                                        }
                                                        else {
                                                            upgraded = true;
                                                        }
                                                    }
                                                }
                                                int commitCode;
                                                if (SessionState.hasTrialChanges() && SessionState.canAffordTrial()) {
                                                    // A committed upgrade sets upgradeCooldown from
                                                    // profile value 54; a rejected or empty trial is
                                                    // cancelled through action 1001.
                                                    if (SessionState.performSimpleAction(1002) != 0) {
                                                        this.upgradeCooldown = SessionState.getDataValue(this.profile, 54);
                                                        commitCode = 2005;
                                                    }
                                                    else {
                                                        commitCode = 2000;
                                                    }
                                                }
                                                else {
                                                    commitCode = 2000;
                                                    SessionState.performSimpleAction(1001);
                                                }
                                                upgradeCode = commitCode;
                                            }
                                            else {
                                                upgradeCode = 2000;
                                            }
                                        }
                                    }
                                    else {
                                        upgradeCode = 2000;
                                    }
                                    if (upgradeCode == 2005) {
                                        returnCode = 2005;
                                    }
                                    else {
                                        int extraCode;
                                        // An extra is moved only after more than profile value 59
                                        // turns, with a random draw above profile value 61, a
                                        // movable extra present and the player free.
                                        if (this.turnsSinceExtra > SessionState.getDataValue(this.profile, 59) && SessionState.getDataValue(this.profile, 61) < GameUtil.randomInt(100)
                                                && SessionState.hasMovableExtra() && !this.isBusy()) {
                                            final int reserve = this.cashReserve();
                                            int selectCode = 2000;
                                            int bestExtra = -1;
                                            int bestScore = 0;
                                            final boolean halveHumans = SessionState.getDataValue(this.profile, 60) != 0;
                                            final int extraCount = SessionState.getExtraCount();
                                            for (int extra = 0; extra < extraCount; ++extra) {
                                                int extraKind;
                                                int delta;
                                                // Only extras of kind -14 to -16 are candidates. The
                                                // one with the most negative delta at its current
                                                // spot wins, and bestScore starts at 0, so the delta
                                                // must be below zero.
                                                if ((extraKind = SessionState.getExtraKind(extra)) <= -14 && extraKind >= -16
                                                        && (delta = SessionState.computeCandidateDelta(SessionState.getExtraX(extra), SessionState.getExtraY(extra), this.owner, halveHumans)) < bestScore) {
                                                    bestExtra = extra;
                                                    bestScore = delta;
                                                }
                                            }
                                            if (bestExtra >= 0 && SessionState.selectExtra(bestExtra)) {
                                                final int candidateCount = SessionState.getCandidateCount();
                                                final int[] candidateXs = SessionState.getCandidateXs();
                                                final int[] candidateYs = SessionState.getCandidateYs();
                                                final int[] candidateCosts = SessionState.getCandidateCosts();
                                                int bestCandidate = -1;
                                                // A new spot must beat the extra's current delta,
                                                // and the reserve plus that spot's cost must stay
                                                // affordable.
                                                int bestDelta = bestScore;
                                                for (int candidate = 0; candidate < candidateCount; ++candidate) {
                                                    final int delta = SessionState.computeSelectionDelta(candidateXs[candidate], candidateYs[candidate], this.owner, halveHumans);
                                                    if (bestDelta < delta && this.canAfford(reserve + candidateCosts[candidate])) {
                                                        bestCandidate = candidate;
                                                        bestDelta = delta;
                                                    }
                                                }
                                                if (bestCandidate >= 0) {
                                                    if (SessionState.applySelection(candidateXs[bestCandidate], candidateYs[bestCandidate]) >= 0) {
                                                        selectCode = 2021;
                                                        this.turnsSinceExtra = 0;
                                                    }
                                                    else {
                                                        selectCode = 2000;
                                                    }
                                                }
                                                else {
                                                    selectCode = 2000;
                                                    // No better spot was found, so the candidate list
                                                    // built by selectExtra is cleared.
                                                    SessionState.clearCandidates();
                                                }
                                            }
                                            extraCode = selectCode;
                                        }
                                        else {
                                            extraCode = 2000;
                                        }
                                        // When nothing else happened after a finished move, 2001
                                        // tells the caller the turn may end.
                                        returnCode = (extraCode == 2021) ? 2021 : 2001;
                                    }
                                }
                            }
                        }
                        outcome = returnCode;
                    }
                }
                return outcome;
            }
            case 1001: {
                // Evaluates the current transfer from this player's side: 2013 accept, 2014
                // reject, 2015 changed the offer.
                return decideStrategy();
            }
            case 1002: {
                // Reacts to the current event type only after SessionState marks the event
                // checked. Types 7 and 8 choose an empty slot, 9 acts on a rival's slot and 10 and
                // 12 act on own slots. Any result other than 2000 also goes to the listener with
                // the chosen slot.
                if (!SessionState.isEventChecked()) {
                    return 2000;
                }
                int slot = -1;
                int result = 2000;
                switch (SessionState.getCurrentEventType()) {
                    case 7: {
                        if ((slot = this.findEmptySlot()) != -1) {
                            // Only reports the chosen slot (4101); no action is taken here.
                            result = 4101;
                        }
                        break;
                    }
                    case 8: {
                        if ((slot = this.findEmptySlot()) != -1) {
                            // Action 4007 is applied to the chosen empty slot before reporting
                            // 4102.
                            SessionState.performAction(4007, slot);
                            result = 4102;
                        }
                        break;
                    }
                    case 9: {
                        int maxStatTotal = 0;
                        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                            final int slotOwner = SessionState.getSlotOwner(i);
                            final int pieceId = SessionState.getPieceId(i);
                            int statTotal;
                            // Picks the slot with the highest stat total held by another owner;
                            // action 4002 is used instead of 4003 when stat 1 is already zero or less.
                            if (slotOwner != this.owner && slotOwner != -1 && pieceId > 0 && (statTotal = SessionState.getSlotStatTotal(i)) > maxStatTotal) {
                                maxStatTotal = statTotal;
                                slot = i;
                            }
                        }
                        if (slot != -1) {
                            int action = 4003;
                            if (SessionState.getSlotStat(slot, 1) <= 0) {
                                action = 4002;
                            }
                            SessionState.performAction(action, slot);
                            result = 4103;
                        }
                        break;
                    }
                    case 10: {
                        // 8 works as the cap: a slot with a stat total of 8 or more is never
                        // picked.
                        int minStatTotal = 8;
                        boolean pickAtRisk = true;
                        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                            final int slotOwner = SessionState.getSlotOwner(i);
                            final int pieceId = SessionState.getPieceId(i);
                            if (slotOwner == this.owner && pieceId > 0) {
                                final boolean isSlotAtRisk = SessionState.isSlotAtRisk(i);
                                final int statTotal = SessionState.getSlotStatTotal(i);
                                // Prefers the owned slot with the lowest stat total that is not at
                                // risk while the current pick is still an at-risk one or none; stat
                                // totals of 8 or more are never chosen.
                                if ((pickAtRisk && !isSlotAtRisk && statTotal < 8) || (statTotal < minStatTotal && (pickAtRisk || pickAtRisk == isSlotAtRisk))) {
                                    minStatTotal = statTotal;
                                    slot = i;
                                    pickAtRisk = isSlotAtRisk;
                                }
                            }
                        }
                        if (slot != -1) {
                            SessionState.performAction(4005, slot);
                            result = 4104;
                        }
                        break;
                    }
                    case 12: {
                        int maxStatTotal = 0;
                        boolean pickAtRisk = false;
                        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                            final int slotOwner = SessionState.getSlotOwner(i);
                            final int pieceId = SessionState.getPieceId(i);
                            if (slotOwner == this.owner && pieceId > 0) {
                                final int statTotal = SessionState.getSlotStatTotal(i);
                                final boolean isSlotAtRisk = SessionState.isSlotAtRisk(i);
                                if (statTotal > maxStatTotal && (!pickAtRisk || pickAtRisk == isSlotAtRisk)) {
                                    maxStatTotal = statTotal;
                                    slot = i;
                                    pickAtRisk = isSlotAtRisk;
                                }
                            }
                        }
                        if (slot != -1) {
                            // Picks the owned slot with the highest stat total, preferring slots not
                            // at risk once one is found; 4003 is used when stat 0 is zero or less.
                            int action = 4002;
                            if (SessionState.getSlotStat(slot, 0) <= 0) {
                                action = 4003;
                            }
                            SessionState.performAction(action, slot);
                            result = 4105;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (result != 2000) {
                    this.listener.handleCommand(result, slot);
                }
                return result;
            }
            case 1003: {
                // Bids for the round's slot. The player's score holds the bid, and -1 means no
                // bid.
                final int slot = SessionState.getRoundSlot();
                final int value = this.evaluate(slot, this.owner);
                final int spread = value >> 1;
                final int offset = -(spread >> 2);
                // A quarter of the cash reserve is kept back from the bid when possible.
                final int reserveQuarter = this.cashReserve() >> 2;
                // Profile value 44 is the percentage of the value a short player is willing to
                // bid, e.g. 1000 at 80 gives 800.
                final int cappedValue = value * SessionState.getDataValue(this.profile, 44) / 100;
                // Example: value 1000 gives spread 500 and offset -125, so the bid is 875 plus a
                // random amount below 500.
                final int baseBid = value + offset + GameUtil.randomInt(spread);
                int bid = baseBid;
                int richestFunds = 0;
                for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                    // Richest rival that is still in the game and has not dropped out of the
                    // bidding (score not -1).
                    if (i != this.owner && !SessionState.getPlayer(i).eliminated && SessionState.getPlayerScore(i) != -1 && SessionState.getPlayer(i).funds > richestFunds) {
                        richestFunds = SessionState.getPlayer(i).funds;
                    }
                }
                boolean overbid = false;
                // When the bid plus the quarter reserve is too much: with profile value 49 and the
                // bid itself unaffordable, it may overbid past its funds when a rival is richer,
                // or when the count is 1 and a rival has more than half its funds; without the
                // count of 1 it trims to 90 percent. Otherwise the bid becomes funds minus the
                // quarter reserve or the capped value, whichever is larger, e.g. max(700000,
                // 600000).
                if (!this.canAfford(baseBid + reserveQuarter)) {
                    if (SessionState.getDataValue(this.profile, 49) != 0 && !this.canAfford(baseBid)) {
                        final boolean completesSet = SessionState.countPiecesOtherOwner(SessionState.getPieceId(slot), this.owner) == 1;
                        if (richestFunds > this.funds || (completesSet && richestFunds > this.funds >> 1)) {
                            overbid = true;
                            if (!completesSet) {
                                bid = baseBid * 90 / 100;
                            }
                        }
                    }
                    else {
                        bid = Math.max(this.funds - reserveQuarter, Math.min(this.funds, cappedValue));
                    }
                }
                // Without an overbid, a bid above funds is cut to funds.
                if (!this.canAfford(bid) && !overbid) {
                    bid = this.funds;
                }
                // At difficulty 2, minimum is the best score plus 10000. With best 100000 and bid
                // 180000, minimum 110000 is above half of 180000, so the bid becomes 100000 +
                // 80000 / 4 = 120000, capped at best plus 500000. Otherwise the bid is halved.
                // Profile value 45 caps it at the richest rival's funds, it never drops below
                // minimum, and a bid under the best score becomes -1.
                if (SessionState.getDifficulty() == 2) {
                    final int minimum = SessionState.getBestScore() + 10000;
                    if (bid > minimum) {
                        if (minimum > bid >> 1) {
                            final int ceiling = SessionState.getBestScore() + 500000;
                            final int excess = bid - SessionState.getBestScore();
                            if ((bid = SessionState.getBestScore() + (excess >> 2)) > ceiling) {
                                bid = ceiling;
                            }
                        }
                        else {
                            bid >>= 1;
                        }
                        if (SessionState.getDataValue(this.profile, 45) != 0 && bid > richestFunds) {
                            bid = richestFunds;
                        }
                        if (minimum > bid) {
                            bid = minimum;
                        }
                    }
                    else if (bid < SessionState.getBestScore()) {
                        bid = -1;
                    }
                }
                // Bids are rounded down to a multiple of 10000, e.g. 127345 becomes 120000.
                int roundedBid = bid / 10000 * 10000;
                if (!this.canAfford(roundedBid)) {
                    // A successful sale keeps the overbid mark and a failed one clears it. If the
                    // bid is still unaffordable it is cut to funds.
                    if (overbid && this.sellToCover(roundedBid) == 2000) {
                        overbid = false;
                    }
                    if (!this.canAfford(roundedBid)) {
                        roundedBid = this.funds;
                    }
                }
                else {
                    overbid = false;
                }
                if (SessionState.getDifficulty() == 1) {
                    // At difficulty 1 the bid avoids tying the highest current score by going
                    // 10000 lower.
                    int highest = -1;
                    for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                        if (SessionState.getPlayerScore(i) > highest) {
                            highest = SessionState.getPlayerScore(i);
                        }
                    }
                    if (roundedBid == highest) {
                        roundedBid -= 10000;
                    }
                }
                int result;
                // The bid stands only if it is positive, above this player's current score and, at
                // difficulty 2, above the best score. 2018 marks a bid backed by a sale, 2016 a
                // normal bid and 2017 withdrawal with score -1.
                if (roundedBid > SessionState.getPlayerScore(this.owner) && roundedBid > 0 && (SessionState.getDifficulty() != 2 || roundedBid > SessionState.getBestScore())) {
                    SessionState.setPlayerScore(this.owner, roundedBid);
                    if (overbid) {
                        result = 2018;
                    }
                    else {
                        result = 2016;
                    }
                }
                else {
                    SessionState.setPlayerScore(this.owner, -1);
                    result = 2017;
                }
                this.listener.handleCommand(result, this.owner);
                return result;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final int getFunds() {
        return this.funds;
    }
    
    private int addFunds(final int amount) {
        // Returns the new balance; the amount may be negative.
        return this.funds += amount;
    }
    
    public final boolean canAfford(final int amount) {
        // Amounts of zero or less always count as affordable, even with negative funds: funds -100
        // can afford 0.
        return this.funds >= amount || amount <= 0;
    }
    
    public final boolean isBankrupt() {
        return this.funds < 0;
    }
    
    public final int projectedCost() {
        // Funds plus the current value of every owned slot that is not locked.
        int total = this.funds;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                if (SessionState.isSlotLocked(i) == false) {
                    total += SessionState.getSlotValue(i);
                }
            }
        }
        return total;
    }
    
    /**
     * Same as projectedCost but uses base value, which is what selling in sellToCover can raise.
     */
    public final int projectedValue() {
        int total = this.funds;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                if (SessionState.isSlotLocked(i) == false) {
                    total += SessionState.getSlotBaseValue(i);
                }
            }
        }
        return total;
    }
    
    /**
     * Moves amount from this player to creditor, or to no one when creditor is -1. Funds may go
     * negative; the part not covered by funds is recorded as debt owed to creditor, and only the covered
     * part, amount - debt, is paid out. Example: funds 300, amount 500 gives debt 200, funds -200, and
     * 300 paid to creditor.
     */
    public final int withdraw(int creditor, final int amount) {
        if (amount > this.funds) {
            // Negative funds count as zero here, so a player at -200 withdrawing 500 gets debt 500
            // and pays out nothing.
            this.debt = amount - Math.max(this.funds, 0);
        }
        else {
            this.debt = 0;
        }
        this.addFunds(-amount);
        if (-1 != creditor) {
            SessionState.getPlayer(creditor).refund(amount - this.debt);
        }
        
        // The creditor is recorded even when there is no debt; releaseToCreditor and refund read it
        // together with debt.
        this.creditor = creditor;
        
        return amount - this.debt;
    }
    
    /**
     * Credits amount, then passes up to the outstanding debt on to the recorded creditor.
     * Example: debt 200 and refund 500 forwards 200 and clears the debt; debt 200 and refund 50
     * forwards 50 and leaves 150.
     */
    public final int refund(final int amount) {
        this.addFunds(amount);
        // The forwarded money goes through the creditor's own refund, so it can pass along a chain
        // of players who each owe the next.
        if (this.debt >= amount && this.debt > 0) {
            if (this.creditor >= 0) {
                SessionState.getPlayer(this.creditor).refund(amount);
            }
            this.debt -= amount;
        }
        else if (amount > this.debt && this.debt > 0) {
            if (this.creditor >= 0) {
                SessionState.getPlayer(this.creditor).refund(this.debt);
            }
            this.debt = 0;
        }
        return amount;
    }
    
    public final int getPosition() {
        return this.cursor;
    }
    
    public final int getPrevPosition() {
        return this.prevCursor;
    }
    
    public final void setPosition(final int cursor) {
        // A direct jump: it records the old cell and drops a pending start payout, but runs none
        // of advance's cell checks or events.
        this.prevCursor = this.cursor;
        this.cursor = cursor;
        this.waiting = false;
    }
    
    /**
     * Walks moveCount steps one cell at a time, wrapping at the slot count, and stops early on
     * special cells. A -1 cell stops with waiting set. An unlocked -6 is passed over and locked if
     * the last step lands on it; a locked -6 is unlocked and sets pendingBonus. A -7 cell moves
     * one cell further without using a step. Returns the new cursor.
     */
    private int advance() {
        // An already settled move returns the cursor with no event.
        if (this.moveCount <= 0 && this.finished) {
            return this.cursor;
        }
        int event = 0;
        int eventArg = 0;
        int pieceId = 0;
        while (this.moveCount > 0) {
            this.cursor = (this.cursor + 1) % SessionState.getSlotCount();
            --this.moveCount;
            final int slotKind = SessionState.resolveSlot(this.cursor);
            pieceId = SessionState.getPieceId(this.cursor);
            if (slotKind == -1) {
                this.waiting = true;
                event = 1001;
                eventArg = pieceId;
                break;
            }
            if (slotKind == -6) {
                if (!SessionState.isSlotLockedAt(this.cursor)) {
                    if (this.moveCount <= 0) {
                        SessionState.setSlotLockedState(this.cursor, true);
                    }
                    continue;
                }
                this.pendingBonus = true;
                SessionState.setSlotLockedState(this.cursor, false);
                // Event 1002 is only raised with steps left; on the last step the end-of-move
                // event below replaces it.
                if (this.moveCount > 0) {
                    event = 1002;
                    eventArg = pieceId;
                }
            }
            else {
                if (slotKind != -7) {
                    continue;
                }
                final int nextCell = (this.cursor + 1) % SessionState.getSlotCount();
                // Adding the step back means the -7 cell costs nothing, and the jump to the next
                // cell is reported as event 1003 with the -7 cell.
                ++this.moveCount;
                event = 1003;
                eventArg = this.cursor;
                this.cursor = nextCell;
            }
            break;
        }
        // The end-of-move event overrides any early stop on the last step. Landing on a -1 cell
        // with the final step reports applyCurrentAction's event, not 1001.
        if (this.moveCount <= 0) {
            this.finished = true;
            event = SessionState.applyCurrentAction();
            eventArg = pieceId;
        }
        if (event != 0) {
            this.listener.handleCommand(event, eventArg);
        }
        return this.cursor;
    }
    
    public final boolean isDone() {
        // True only when the move is settled and no steps remain.
        return this.finished && this.moveCount <= 0;
    }
    
    /**
     * jailTurns >= 0 means busy, -1 free and -2 halted; isVeteran needs jailTurns >= 3.
     */
    public final boolean isBusy() {
        return this.jailTurns >= 0;
    }
    
    public final boolean isHalted() {
        return this.jailTurns == -2;
    }
    
    public final boolean isLocked() {
        return this.heldFlags[2] || this.heldFlags[3];
    }
    
    public final boolean hasFlag(final int flag) {
        return this.heldFlags[flag];
    }
    
    public final void setFlag(final int flag, final boolean held) {
        this.heldFlags[flag] = held;
    }
    
    public final boolean isVeteran() {
        return this.jailTurns >= 3;
    }
    
    /**
     * Puts the player on SessionState's jail slot as busy with 0 turns counted and marks the move
     * finished, so advance does nothing until new steps are given.
     */
    public final void startTurn() {
        this.jailTurns = 0;
        this.waiting = false;
        this.prevCursor = this.cursor;
        this.cursor = SessionState.getJailSlot();
        this.finished = true;
    }
    
    private boolean tryRetreat(final boolean force) {
        // With force true the fee is paid even when funds fall short, which can leave funds negative.
        if (this.isBusy() && (force || this.canAfford(500000))) {
            SessionState.spendAndLog(this.owner, -1, 500000, 1);
            this.jailTurns = -1;
            return true;
        }
        return false;
    }
    
    /**
     * Leaves the busy state by giving up flag 2 if held, otherwise flag 3, and re-enabling that
     * event in SessionState. Returns false when not busy or not locked.
     */
    private boolean tryEject() {
        if (this.isBusy() && this.isLocked()) {
            this.jailTurns = -1;
            final int flag = this.heldFlags[2] ? 2 : 3;
            this.heldFlags[flag] = false;
            SessionState.setEventEnabled(flag, true);
            return true;
        }
        return false;
    }
    
    public final boolean isStarted() {
        return this.started;
    }
    
    public final void markStarted() {
        this.started = true;
    }
    
    public final boolean isStopped() {
        return this.halted;
    }
    
    public final void markStopped() {
        this.halted = true;
    }
    
    public final boolean ownsSlot(final int slot) {
        // -3 means the current cursor, and any other negative cell is never owned.
        int cell = slot;
        if (slot == -3) {
            cell = this.cursor;
        }
        return cell >= 0 && SessionState.getSlotOwner(cell) == this.owner;
    }
    
    public final boolean ownsAnySlot() {
        for (int slotCount = SessionState.getSlotCount(), i = 0; i < slotCount; ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isHuman() {
        return this.human;
    }
    
    public final void setHuman(final boolean human) {
        this.human = human;
    }
    
    public final void setProfile(final int profile) {
        this.profile = profile;
    }
    
    public final int getProfile() {
        return this.profile;
    }
    
    /**
     * Sells holdings in a trial until funds minus the trial cost reach amount. It tries only when funds
     * are short but projected value covers amount. Returns 2006 on a committed sale and 2000 otherwise,
     * cancelling the trial when that fails.
     */
    private int sellToCover(final int amount) {
        final int raisable = this.projectedValue();
        int result;
        if (this.funds < amount && raisable >= amount) {
            // shortfall is how much more cash is needed, e.g. funds 100000 and amount 500000 give
            // 400000; only a slot whose base value is at least that can cover it on its own.
            final int shortfall = amount - this.funds;
            SessionState.startTrial(this.owner);
            // A human player or profile value 63 first tries the single cheapest slot whose base value
            // covers the shortfall, before falling back to selling in slot order.
            if (this.human || SessionState.getDataValue(this.profile, 63) != 0) {
                int cheapest = -1;
                int cheapestValue = 0;
                for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                    final int slotOwner = SessionState.getSlotOwner(i);
                    final int pieceId = SessionState.getPieceId(i);
                    final int slotBaseValue = SessionState.getSlotBaseValue(i);
                    if (slotOwner == this.owner && pieceId > 0 && shortfall <= slotBaseValue && (slotBaseValue < cheapestValue || cheapest < 0)) {
                        cheapestValue = slotBaseValue;
                        cheapest = i;
                    }
                }
                // The test is cheapest > 0, not >= 0, so a match at slot 0 is skipped here and is only
                // reached by the later loop.
                if (cheapest > 0) {
                    SessionState.collectSlotIncome(cheapest);
                    if (this.funds - SessionState.getTrialCost() >= amount) {
                        SessionState.commitTrial();
                        return 2006;
                    }
                }
            }
            // Fallback: collects income from owned pieces in slot order and commits at the first
            // point where funds minus the trial cost reach amount.
            for (int j = 0; j < SessionState.getSlotCount(); ++j) {
                final int slotOwner = SessionState.getSlotOwner(j);
                if (SessionState.getPieceId(j) > 0) {
                    if (slotOwner == this.owner) {
                        SessionState.collectSlotIncome(j);
                        if (this.funds - SessionState.getTrialCost() >= amount) {
                            SessionState.commitTrial();
                            return 2006;
                        }
                    }
                }
            }
            // Repeats the test after the loop so a sale that becomes sufficient without an early
            // return is still committed; otherwise the whole trial is cancelled.
            if (this.funds - SessionState.getTrialCost() < amount) {
                SessionState.cancelTrial();
                result = 2000;
            }
            else {
                SessionState.commitTrial();
                result = 2006;
            }
        }
        else {
            result = 2000;
        }
        return result;
    }
    
    /**
     * Maps effect codes 1009 to 1013 to the SessionState check for target cell (x, y); any other
     * code is never applicable.
     */
    private static boolean canApplyEffect(final int effect, final int x, final int y, final int slot) {
        switch (effect) {
            case 1009: {
                return SessionState.canStackAt(x, y, slot);
            }
            case 1010: {
                return SessionState.canMoveTo(x, y, slot);
            }
            case 1011: {
                return SessionState.canSwapSlot(x, y, slot);
            }
            case 1012: {
                return SessionState.canPlaceOwned(x, y);
            }
            case 1013: {
                return SessionState.canPlaceExtra(x, y);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * 1009 and 1011 have fixed costs and 1010 costs stat 2 of the piece at slot; other codes cost
     * nothing.
     */
    private static int effectCost(final int effect, final int slot) {
        switch (effect) {
            case 1009: {
                return 7000000;
            }
            case 1010: {
                return SessionState.getPieceStat(slot, 2);
            }
            case 1011: {
                return 2000000;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Picks the piece with the highest stat 0 that is neither at risk nor blocked, then the best
     * legal neighbouring cell. For 1012 the lowest delta wins and for 1013 the highest; the first
     * legal neighbour is taken before any comparison. Returns 2012 when the targeted action
     * succeeds, 2000 otherwise.
     */
    private int tryEffect(final int effect) {
        // 1013 looks at other players' slots; every other effect looks at this player's own slots.
        final int own = (effect == 1013) ? 0 : 1;
        int bestSlot = -1;
        int best = -1;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            final int slotOwner = SessionState.getSlotOwner(i);
            final int pieceId = SessionState.getPieceId(i);
            int slotStat;
            if (((slotOwner == this.owner && own != 0) || (slotOwner != this.owner && own == 0)) && pieceId > 0
                    && !SessionState.isSlotAtRisk(i) && !SessionState.isSlotBlocked(i) && (slotStat = SessionState.getSlotStat(i, 0)) > best) {
                best = slotStat;
                bestSlot = i;
            }
        }
        if (bestSlot >= 0) {
            final int slotX = SessionState.getSlotX(bestSlot);
            final int slotY = SessionState.getSlotY(bestSlot);
            final int parity = slotX & 0x1;
            // Directions 0 to 3 are straight neighbours and 4 to 7 diagonals. An even column
            // allows only the dy +1 diagonals (4, 5), an odd column only the dy -1 ones (6, 7).
            final int[] dx = { 0, 0, 1, -1, 1, -1, 1, -1 };
            final int[] dy = { 1, -1, 0, 0, 1, 1, -1, -1 };
            // diagonal neighbours depend on the column parity
            final boolean[][] allowed = { { true, true }, { true, true }, { true, true }, { true, true }, { true, false }, { true, false }, { false, true }, { false, true } };
            int bestDir = -1;
            final boolean halveHumans = SessionState.getDataValue(this.profile, 60) != 0;
            int bestMagnitude = 0;
            for (int j = 0; j < 8; ++j) {
                if (allowed[j][parity]) {
                    final int x = slotX + dx[j];
                    final int y = slotY + dy[j];
                    final int magnitude = SessionState.computeCandidateDelta(x, y, this.owner, halveHumans);
                    if (canApplyEffect(effect, x, y, bestSlot) && (bestDir == -1 || (effect == 1013 && magnitude > bestMagnitude) || (effect == 1012 && magnitude < bestMagnitude))) {
                        bestDir = j;
                        bestMagnitude = magnitude;
                    }
                }
            }
            if (bestDir >= 0) {
                final int x = slotX + dx[bestDir];
                final int y = slotY + dy[bestDir];
                final int[] kinds = new int[3];
                // Uses the first of up to three extra kinds collected, or -1 when none.
                final int count = SessionState.collectExtraKinds(kinds, false, effect == 1012);
                int extraKind = -1;
                if (count > 0) {
                    extraKind = kinds[0];
                }
                // Legality is checked again just before acting.
                if (canApplyEffect(effect, x, y, bestSlot) && SessionState.performTargetedAction(effect, x, y, extraKind) != 0) {
                    return 2012;
                }
            }
        }
        return 2000;
    }
    
    /**
     * Takes the first owned piece whose kind this player owns exclusively (for 1010, one not
     * upgraded) and tries its four straight neighbours in the order (0,-1), (0,1), (-1,0), (1,0).
     * Returns 2012 on the first success.
     */
    private int tryPlaceUnit(final int effect, final int reserve) {
        // 1010's cost depends on the chosen slot, so only the fixed-cost effects are checked
        // before the search.
        if (effect != 1010 && !this.canAfford(reserve + effectCost(effect, 0))) {
            return 2000;
        }
        int from = -1;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            final int slotOwner = SessionState.getSlotOwner(i);
            final int pieceId = SessionState.getPieceId(i);
            if (slotOwner == this.owner && pieceId > 0 && SessionState.isExclusiveOwner(this.owner, pieceId) && (effect != 1010 || !SessionState.isSlotUpgraded(i))) {
                from = i;
                break;
            }
        }
        if (from >= 0 && this.canAfford(reserve + effectCost(effect, from))) {
            final int slotX = SessionState.getSlotX(from);
            final int slotY = SessionState.getSlotY(from);
            final int[] dx = { 0, 0, -1, 1 };
            final int[] dy = { -1, 1, 0, 0 };
            for (int dir = 0; dir < 4; ++dir) {
                final int x = slotX + dx[dir];
                final int y = slotY + dy[dir];
                if (canApplyEffect(effect, x, y, from) && SessionState.performTargetedAction(effect, x, y, from) != 0) {
                    return 2012;
                }
            }
        }
        return 2000;
    }
    
    /**
     * Money to keep back: the largest of a board-wide estimate, the expected cost of the next
     * roll, and profile value 47 as a floor.
     */
    private int cashReserve() {
        int rivalTotal = 0;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            final int slotOwner = SessionState.getSlotOwner(i);
            final int pieceId = SessionState.getPieceId(i);
            // Rivals' slot values are summed, with 500000 for each -6 cell, then averaged over all
            // slots.
            if (pieceId > 0 && slotOwner != this.owner && slotOwner >= 0) {
                rivalTotal += SessionState.getSlotValue(i);
            }
            else if (pieceId == -6) {
                rivalTotal += 500000;
            }
        }
        final int averageValue = rivalTotal / SessionState.getSlotCount();
        int scaledCells = SessionState.getSlotCount();
        if (SessionState.getActiveDice() == 1) {
            scaledCells <<= 1;
        }
        // Cells per lap divided by 7, an average roll; one die doubles the cell count first. 40
        // cells give 5 with two dice and 11 with one.
        final int turnsPerLap = scaledCells / 7;
        // With an average of 30000, a base payout of 2000000 and 5 turns per lap this is negative,
        // so the roll risk or the floor decides.
        final int boardReserve = (averageValue - SessionState.getBaseStartPayout() / turnsPerLap) * SessionState.getDataValue(this.profile, 46) / 100;
        // Two dice weigh totals 2 to 12 as 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1 out of 36. One die
        // weighs 1 to 6 equally out of 6.
        int combinations = 36;
        int weight = 1;
        int weightStep = 1;
        int roll = 2;
        int maxRoll = 12;
        if (SessionState.getActiveDice() == 1) {
            combinations = 6;
            weight = 1;
            weightStep = 0;
            roll = 1;
            maxRoll = 6;
        }
        int risk = 0;
        int bonus = 0;
        // cell starts one before the first reachable cell. The inner loop moves at least one step
        // and skips cells with piece id 0 or -7, so each roll looks at the next counted cell after
        // the previous one.
        int cell = this.cursor + roll - 1;
        for (; roll <= maxRoll; ++roll) {
            int pieceId;
            for (pieceId = 0; pieceId == 0 || pieceId == -7; pieceId = SessionState.getPieceId(cell)) {
                ++cell;
                if (cell >= SessionState.getSlotCount()) {
                    cell -= SessionState.getSlotCount();
                }
            }
            final int slotOwner = SessionState.getSlotOwner(cell);
            if (pieceId > 0) {
                if (slotOwner != this.owner && slotOwner >= 0) {
                    risk += SessionState.getSlotValue(cell) * weight;
                }
            }
            else if (pieceId == -6 && SessionState.isSlotLockedAt(cell)) {
                bonus += 1000000;
            }
            // Wrapping past the start costs the start payout, counted as a negative risk.
            if (this.cursor > cell) {
                risk -= SessionState.getStartPayout() * weight;
            }
            // bonus is never reset, so once a locked -6 cell has been passed it is added to every
            // later roll as well.
            if (bonus > 0) {
                risk += bonus * weight;
            }
            weight += weightStep;
            if (roll == 6) {
                weightStep = -weightStep;
            }
        }
        // Example: a weighted risk of 360000 over 36 gives 10000, which wins only if it is above
        // both the board estimate and the profile floor.
        return Math.max(Math.max(boardReserve, risk / combinations), SessionState.getDataValue(this.profile, 47));
    }
    
    public final void setOwnSide(final int ownSide) {
        // Assigning a side starts a new negotiation, so a counter-offer is allowed again.
        this.counterOfferUsed = false;
        this.ownSide = ownSide;
    }
    
    /**
     * Looks for a slot, owned by someone else, in a kind where others hold exactly othersHeld pieces and
     * this player holds some. A return of 0 means none, so slot 0 can never be returned. If this
     * player has a slot of the kind with too low a paid price age, the whole kind is rejected.
     */
    private int findTarget(final int othersHeld, final int onlyOwner) {
        int found = 0;
        // Kinds are scanned from 8 down to 1, so the highest qualifying id wins.
        for (int pieceId = 8; pieceId > 0; --pieceId) {
            if (SessionState.countPiecesOtherOwner(pieceId, this.owner) == othersHeld && SessionState.countPiecesWithOwner(pieceId, this.owner) > 0) {
                int slot = 0;
                final int kindSize = SessionState.countSlotsOfKind(pieceId);
                for (int i = 0; i < kindSize; ++i) {
                    // Walks the kind's slots through findNextSlotFrom, starting from slot 0.
                    final int slotKind = SessionState.resolveSlot(slot = SessionState.findNextSlotFrom(pieceId, slot));
                    final int slotOwner;
                    if ((slotOwner = SessionState.getSlotOwner(slot)) == this.owner && SessionState.getPaidPriceAge(slotKind) < SessionState.getDataValue(this.profile, 34)) {
                        found = 0;
                        break;
                    }
                    // A candidate must belong to another real owner (or the given one), have a
                    // paid price age of at least profile value 34, not be accepted already in a
                    // pending transfer, and not be the last wanted slot until more than profile
                    // value 32 turns have passed.
                    if (found == 0 && slotOwner != this.owner && slotOwner >= 0 && (onlyOwner == -2 || onlyOwner == slotOwner)
                            && SessionState.getPaidPriceAge(slotKind) >= SessionState.getDataValue(this.profile, 34)
                            && (!SessionState.isTransferPending() || !SessionState.isSlotAccepted(slotKind))
                            && (slot != this.lastWantedSlot || this.turnsSinceTrade > SessionState.getDataValue(this.profile, 32))) {
                        found = slot;
                    }
                }
                if (found != 0) {
                    return found;
                }
            }
        }
        return found;
    }
    
    /**
     * Computes cash that narrows the gap between the sides' totals and writes it into the
     * transfer; a negative amount means this player pays. Profile value 39 scales the other side's
     * total first. counterOffer pays 50 percent more, or asks 50 percent less.
     */
    private int balanceCounters(final boolean counterOffer) {
        this.recountSides();
        int amount = 0;
        final int ownTotal = this.counters[this.ownSide];
        final int otherSide = (this.ownSide == 0) ? 1 : 0;
        final int otherTotal = this.counters[otherSide] * SessionState.getDataValue(this.profile, 39) / 100;
        if (otherTotal > ownTotal) {
            // The gap is halved: other 600000 and own 200000 give 200000, or 300000 on a
            // counter-offer.
            int gap = otherTotal - ownTotal >> 1;
            if (counterOffer) {
                gap += gap >> 1;
            }
            // (gap + 5000) / 10000 * 10000 rounds to the nearest 10000, e.g. 204999 to 200000 and
            // 205000 to 210000. The floor uses the other player's profile value 37 and rounds up.
            int payment = (gap + 5000) / 10000 * 10000;
            final int floor = (otherTotal * SessionState.getDataValue(SessionState.getTransferPlayer(otherSide).getProfile(), 37) / 100 - ownTotal + 9999) / 10000 * 10000;
            if (payment < floor && floor > 0) {
                payment = floor;
            }
            final int reserve = this.cashReserve();
            // Payment is capped at funds above the cash reserve, rounded down to 10000, and is 0
            // when funds do not exceed the reserve.
            final int spare = ((this.funds - reserve > 0) ? this.funds - reserve : 0) / 10000 * 10000;
            amount = -((spare < payment) ? spare : payment);
        }
        else if (otherTotal < ownTotal) {
            int gap = ownTotal - otherTotal >> 1;
            if (counterOffer) {
                gap -= gap >> 1;
            }
            amount = (gap + 5000) / 10000 * 10000;
            final int floor = (ownTotal * SessionState.getDataValue(this.profile, 37) / 100 - otherTotal + 9999) / 10000 * 10000;
            if (amount < floor && floor > 0) {
                amount = floor;
            }
            // What this player asks for is capped at the other player's funds.
            if (amount > SessionState.getTransferPlayer(otherSide).getFunds()) {
                amount = SessionState.getTransferPlayer(otherSide).getFunds();
            }
        }
        // A positive transfer amount means side 0 pays, matching recountSides, so the sign flips
        // when this player is side 0.
        if (this.ownSide == 0) {
            SessionState.clampTransferAmount(-amount);
        }
        else {
            SessionState.clampTransferAmount(amount);
        }
        return amount;
    }
    
    /**
     * Returns 0 and changes nothing unless this player is one of the two transfer sides. Otherwise
     * it recomputes both counters from accepted slots, flags and the transfer, and returns the
     * other side's total minus this side's.
     */
    public final int recountSides() {
        int ownSide = 0;
        int otherSide = 1;
        int acceptedCount = 0;
        int otherAccepted = 0;
        if (SessionState.getTransferSide(0) != this.owner) {
            ownSide = 1;
            otherSide = 0;
            if (SessionState.getTransferSide(1) != this.owner) {
                return 0;
            }
        }
        this.ownSide = ownSide;
        this.askingPrice = 0;
        for (int i = 0; i < 2; ++i) {
            this.counters[i] = 0;
            final int sideId = SessionState.getTransferSide(i);
            for (int j = 0; j < SessionState.getSlotCount(); ++j) {
                final int slotKind;
                // Only slots of accepted kinds owned by that side count, valued by this player's
                // evaluate. askingPrice adds the cost of each own slot, at least its paid price.
                if ((slotKind = SessionState.resolveSlot(j)) >= 0 && SessionState.isSlotAccepted(slotKind) && SessionState.getSlotOwner(j) == sideId) {
                    final int value = this.evaluate(j, this.owner);
                    this.counters[i] += value;
                    ++acceptedCount;
                    if (sideId == this.owner) {
                        this.askingPrice += this.cost(j, value, true);
                    }
                    else {
                        ++otherAccepted;
                    }
                }
            }
        }
        for (int k = 0; k < 2; ++k) {
            for (int flag = 0; flag <= 3; ++flag) {
                if (SessionState.isPlayerFlagged(flag) && SessionState.getTransferPlayer(k).hasFlag(flag)) {
                    int flagValue = 0;
                    int flagAskingPrice = 0;
                    switch (flag) {
                        case 0: {
                            flagValue = 1000000;
                            flagAskingPrice = 800000;
                            break;
                        }
                        case 1: {
                            flagValue = 1000000;
                            flagAskingPrice = 800000;
                            break;
                        }
                        case 2:
                        case 3: {
                            // A busy player values its own flag 2 or 3 higher (350000) because it
                            // needs it to leave.
                            if (k == ownSide && this.isBusy()) {
                                flagValue = 350000;
                                flagAskingPrice = 300000;
                                break;
                            }
                            flagValue = 250000;
                            flagAskingPrice = 200000;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.counters[k] += flagValue;
                    if (k == ownSide) {
                        this.askingPrice += flagAskingPrice;
                    }
                }
            }
        }
        // Cash counts toward the paying side. When this player pays, profile value 36 percent of
        // it is added to askingPrice.
        if (SessionState.getTransferAmount() > 0) {
            this.counters[0] += SessionState.getTransferAmount();
            if (ownSide == 0) {
                this.askingPrice += SessionState.getTransferAmount() * SessionState.getDataValue(this.profile, 36) / 100;
            }
        }
        else {
            this.counters[1] -= SessionState.getTransferAmount();
            if (ownSide == 1) {
                this.askingPrice -= SessionState.getTransferAmount() * SessionState.getDataValue(this.profile, 36) / 100;
            }
        }
        // When the other side offers nothing but this one gives slots, the other side's total is
        // reduced to profile-38 percent, lowered more for a human opponent as funds rise but
        // never below profile value 42. The division assumes profile value 41 is non-zero.
        if (otherAccepted == 0 && acceptedCount > 0) {
            int percent = SessionState.getDataValue(this.profile, 38);
            if (SessionState.getTransferPlayer(otherSide).isHuman() && this.funds >= SessionState.getDataValue(this.profile, 40)) {
                percent -= (this.funds - SessionState.getDataValue(this.profile, 40)) / SessionState.getDataValue(this.profile, 41);
                if (percent < SessionState.getDataValue(this.profile, 42)) {
                    percent = SessionState.getDataValue(this.profile, 42);
                }
            }
            this.counters[otherSide] = this.counters[otherSide] * percent / 100;
        }
        else if (SessionState.getTransferPlayer(otherSide).isHuman() && this.funds >= SessionState.getDataValue(this.profile, 40)) {
            int offered;
            if (otherSide == 0) {
                offered = SessionState.getTransferAmount();
            }
            else {
                offered = -SessionState.getTransferAmount();
            }
            if (offered > this.counters[otherSide] >> 1 && offered > 0) {
                int percent = SessionState.getDataValue(this.profile, 38);
                if (SessionState.getTransferPlayer(otherSide).isHuman() && this.funds >= SessionState.getDataValue(this.profile, 40)) {
                    percent -= (this.funds - SessionState.getDataValue(this.profile, 40)) / SessionState.getDataValue(this.profile, 41);
                    if (percent < SessionState.getDataValue(this.profile, 42)) {
                        percent = SessionState.getDataValue(this.profile, 42);
                    }
                }
                this.counters[otherSide] -= offered;
                this.counters[otherSide] += offered * percent / 100;
            }
        }
        return this.counters[otherSide] - this.counters[ownSide];
    }
    
    public final int getCounter(final int side) {
        return this.counters[side];
    }
    
    /**
     * Returns 2013 to accept, 2014 to reject, or 2015 after changing the offer itself. It recurses
     * once only, because counterOfferUsed is set before the nested call; setOwnSide clears it again.
     */
    private int decideStrategy() {
        int ownSide = 0;
        int otherSide = 1;
        boolean blocked = false;
        if (SessionState.getTransferSide(0) != this.owner) {
            ownSide = 1;
            otherSide = 0;
            if (SessionState.getTransferSide(1) != this.owner) {
                return 2014;
            }
        }
        if (SessionState.getTransferPlayer(otherSide).human) {
            // Against a human, an offer whose payment would take funds below the cash reserve is
            // refused.
            final int reserve = this.cashReserve();
            if (ownSide == 0 && SessionState.getTransferAmount() > 0) {
                if (!this.canAfford(reserve + SessionState.getTransferAmount())) {
                    blocked = true;
                }
            }
            else if (ownSide == 1 && SessionState.getTransferAmount() < 0 && !this.canAfford(reserve - SessionState.getTransferAmount())) {
                blocked = true;
            }
        }
        // Profile value 43 refuses to give slots for nothing to a side owning at least twice as
        // many pieces as this player.
        if (SessionState.getDataValue(this.profile, 43) != 0) {
            final int ownCount = SessionState.countPiecesOwnedBy(this.owner);
            final int ownAccepted = SessionState.countAcceptedSlots(ownSide);
            final int otherCount = SessionState.countPiecesOwnedBy(SessionState.getTransferSide(otherSide));
            if (SessionState.countAcceptedSlots(otherSide) <= 0 && otherCount >= ownCount << 1 && ownAccepted > 0) {
                blocked = true;
            }
        }
        final int difference = this.recountSides();
        // Close deals pass. Totals of 420000 own and 400000 other, with profile value 35 at 50000,
        // give tolerance 50000; the difference of 20000 is accepted if the other side meets
        // askingPrice.
        final int tolerance = Math.min(Math.min(this.counters[0] >> 1, this.counters[1] >> 1), SessionState.getDataValue(this.profile, 35));
        int selfCode;
        if (!blocked && this.counters[otherSide] >= this.askingPrice && (this.counters[ownSide] < this.counters[otherSide] || Math.abs(difference) < tolerance)) {
            selfCode = 2013;
        }
        else {
            selfCode = 2014;
        }
        if (selfCode == 2014 && !this.counterOfferUsed && !blocked) {
            // The counter-offer saves the transfer, zeroes the cash and rebalances. When this side
            // already gives more, it first asks for one more slot of a kind the other player
            // holds, then restores everything if the result is not accepted.
            SessionState.saveTransferState();
            this.counterOfferUsed = true;
            SessionState.clampTransferAmount(0);
            this.recountSides();
            boolean viable;
            if (this.counters[ownSide] < this.counters[otherSide]) {
                this.balanceCounters(true);
                viable = true;
            }
            else {
                int wantedSlot;
                if ((wantedSlot = this.findTarget(1, SessionState.getTransferSide(otherSide))) == 0) {
                    wantedSlot = this.findTarget(2, SessionState.getTransferSide(otherSide));
                }
                if (wantedSlot != 0) {
                    final int pieceId = SessionState.getPieceId(wantedSlot);
                    boolean covered = false;
                    // The extra slot is skipped when one of the three entries getSlotPiece returns
                    // for the piece is already accepted and owned by this player.
                    for (int i = 0; i < 3; ++i) {
                        final int slotPiece;
                        final int pieceIndex;
                        if ((slotPiece = SessionState.getSlotPiece(pieceId, i)) >= 0 && SessionState.isSlotAccepted(slotPiece)
                                && (pieceIndex = SessionState.getPieceIndex(slotPiece)) >= 0 && SessionState.getSlotOwner(pieceIndex) == this.owner) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) {
                        SessionState.setSlotAccepted(SessionState.resolveSlot(wantedSlot), true);
                    }
                }
                this.balanceCounters(true);
                viable = true;
            }
            this.recountSides();
            // The counter-offer is dropped if this side gives nothing or under a quarter of the
            // other side.
            if (this.counters[this.ownSide] == 0 || this.counters[this.ownSide] < this.counters[otherSide] >> 2) {
                viable = false;
            }
            if (viable && this.decideStrategy() == 2013) {
                selfCode = 2015;
            }
            else {
                selfCode = 2014;
                SessionState.restoreTransferState();
            }
        }
        // Marks this side confirmed for 2013 and 2015 and unconfirmed for 2014.
        SessionState.setSideConfirmed(this.ownSide, selfCode != 2014);
        return selfCode;
    }
    
    /**
     * Values a slot for the given player using profile weights. Values at 4 to 20 and piece id + 20 are
     * percentages. Set completion adds weight, and blocked or at-risk and locked status adjust it.
     * The result is the larger of price-based and half the value-entry-based value.
     */
    public final int evaluate(final int slot, final int player) {
        final int piecePrice = SessionState.getPiecePrice(slot);
        final int slotOwner = SessionState.getSlotOwner(slot);
        final int pieceId = SessionState.getPieceId(slot);
        final int slotStat0 = SessionState.getSlotStat(slot, 0);
        final int slotStat1 = SessionState.getSlotStat(slot, 1);
        final int statTotal = slotStat0 + slotStat1;
        final int valueEntry = SessionState.getPieceValueEntry(slot, statTotal);
        int valueEntryBonus = 0;
        int priceBonus = 0;
        // Example: price 200000 with a weight of 30 adds 60000 to the price part and 15 percent of
        // the value entry to the other part.
        if (pieceId > 0 && pieceId <= 8) {
            final int weight = SessionState.getDataValue(this.profile, pieceId + 20);
            priceBonus = piecePrice * weight / 100;
            valueEntryBonus = valueEntry * (weight >> 1) / 100;
        }
        // An at-risk slot that is not blocked gains profile value 14 percent of what its stat 0
        // adds to the value entry.
        if (SessionState.isSlotAtRisk(slot) && !SessionState.isSlotBlocked(slot)) {
            valueEntryBonus += (valueEntry - SessionState.getPieceValueEntry(slot, slotStat1)) * SessionState.getDataValue(this.profile, 14) / 100;
            priceBonus += piecePrice * SessionState.getDataValue(this.profile, 15) / 100;
        }
        // A blocked slot with stat 1 under 8 gains either the stat 0 share of the value entry
        // times profile value 12, or, when that share is not positive, the step bonus from profile
        // value 13.
        if (SessionState.isSlotBlocked(slot) && slotStat1 < 8) {
            final int gain = valueEntry - SessionState.getPieceValueEntry(slot, slotStat1);
            int stepBonus = 0;
            final int buildingStock;
            if ((buildingStock = SessionState.getBuildingStock(0)) > 0) {
                int steps;
                // The building stock is halved and kept within 1 to 8 - statTotal to give the number of
                // steps.
                if ((steps = buildingStock >> 1) > 8 - statTotal) {
                    steps = 8 - statTotal;
                }
                else if (steps <= 0) {
                    steps = 1;
                }
                stepBonus = steps * (SessionState.getPieceStat(slot, 1) - SessionState.getPieceStat(slot, 0)) * SessionState.getDataValue(this.profile, 13) / 100;
            }
            int blockedBonus;
            if (gain <= 0) {
                blockedBonus = stepBonus;
            }
            else {
                blockedBonus = gain * SessionState.getDataValue(this.profile, 12) / 100;
            }
            valueEntryBonus += blockedBonus;
            priceBonus += stepBonus;
        }
        if (statTotal > 0) {
            int stat1Price = SessionState.getPieceStat(slot, 1);
            int stat0Price = SessionState.getPieceStat(slot, 0);
            // Stat prices feed profile value 20; a blocked slot prices stat 1 like stat 0, and at
            // risk halves the stat 0 price.
            if (SessionState.isSlotBlocked(slot)) {
                stat1Price = stat0Price;
            }
            if (SessionState.isSlotAtRisk(slot)) {
                stat0Price >>= 1;
            }
            priceBonus += (stat1Price * slotStat1 + stat0Price * slotStat0) * SessionState.getDataValue(this.profile, 20) / 100;
        }
        if (SessionState.isSlotUpgraded(slot)) {
            valueEntryBonus += valueEntry * SessionState.getDataValue(this.profile, 16) / 100;
            priceBonus += SessionState.getPieceStat(slot, 2) * SessionState.getDataValue(this.profile, 17) / 100;
        }
        if (SessionState.isSlotLocked(slot)) {
            valueEntryBonus += valueEntry * SessionState.getDataValue(this.profile, 10) / 100;
            priceBonus += piecePrice * SessionState.getDataValue(this.profile, 11) / 100;
        }
        int ownedCount = SessionState.countPiecesWithOwner(pieceId, player);
        final int ownerCount = SessionState.countDistinctSidesAt(pieceId);
        final int kindSize = SessionState.countSlotsOfKind(pieceId);
        int valueEntryTotal;
        int priceTotal;
        // Set bonus when the player holds pieces of this kind elsewhere. Holding one short of the
        // whole kind (e.g. 2 of 3) uses profile value 5, otherwise profile value 6 per piece held.
        if ((ownedCount > 0 && slotOwner != player) || ownedCount > 1) {
            if (slotOwner == player) {
                --ownedCount;
            }
            int setWeight;
            if (ownedCount >= kindSize - 1) {
                setWeight = SessionState.getDataValue(this.profile, 5);
            }
            else {
                setWeight = SessionState.getDataValue(this.profile, 6) * ownedCount;
            }
            priceTotal = priceBonus + piecePrice * setWeight / 100;
            valueEntryTotal = valueEntryBonus + valueEntry * (setWeight >> 1) / 100;
        }
        else {
            int setWeight = 0;
            // One rival holds the kind, or two with this player. When that rival misses at most
            // one piece, profile value 9 applies if its funds exceed twice stat 0 times the kind
            // size (stat 2, size 3 gives 12), else value 8; otherwise value 7.
            if ((ownerCount == 1 && slotOwner != player) || (ownerCount == 2 && slotOwner == player)) {
                final int otherOwner = SessionState.findOtherOwner(pieceId, player);
                int otherMissing = 0;
                int rivalFunds = 0;
                int threshold = 0;
                if (slotOwner >= 0) {
                    otherMissing = SessionState.countPiecesOtherOwner(pieceId, otherOwner);
                    rivalFunds = SessionState.getPlayer(otherOwner).funds;
                    threshold = SessionState.getSlotStat(slot, 0) * kindSize << 1;
                }
                if (otherOwner >= 0 && otherMissing <= 1) {
                    if (rivalFunds > threshold) {
                        setWeight = SessionState.getDataValue(this.profile, 9);
                    }
                    else {
                        setWeight = SessionState.getDataValue(this.profile, 8);
                    }
                }
                else {
                    setWeight = SessionState.getDataValue(this.profile, 7);
                }
            }
            else if (ownerCount > 1) {
                // Several other owners and none of the kind held by the player give profile value
                // 4.
                setWeight = SessionState.getDataValue(this.profile, 4);
            }
            priceTotal = priceBonus + piecePrice * setWeight / 100;
            valueEntryTotal = valueEntryBonus + valueEntry * (setWeight >> 1) / 100;
        }
        final int valueEntryBased = valueEntry + valueEntryTotal;
        final int priceBased = piecePrice + priceTotal;
        int value;
        // The larger part wins: value entry 1000000 gives 500000, which beats a price part of
        // 450000.
        if ((valueEntryBased >> 1) > priceBased) {
            value = valueEntryBased >> 1;
        }
        else {
            value = priceBased;
        }
        final int startedExtra;
        // Adds profile value 19 when the owner has started and the -9 extra belongs to this slot,
        // and profile value 18 for halted and the -8 extra.
        if (slotOwner >= 0 && SessionState.getPlayer(slotOwner).started && (startedExtra = SessionState.findExtraIndex(-9)) >= 0 && SessionState.getExtraOwner(startedExtra) == slot) {
            value += SessionState.getDataValue(this.profile, 19);
        }
        final int haltedExtra;
        if (slotOwner >= 0 && SessionState.getPlayer(slotOwner).halted && (haltedExtra = SessionState.findExtraIndex(-8)) >= 0 && SessionState.getExtraOwner(haltedExtra) == slot) {
            value += SessionState.getDataValue(this.profile, 18);
        }
        return value;
    }
    
    /**
     * A zero value means the caller wants it computed here; with atLeastPaidPrice set the result is
     * never below the slot's paid price.
     */
    public final int cost(final int slot, int value, final boolean atLeastPaidPrice) {
        if (value == 0) {
            value = this.evaluate(slot, this.owner);
        }
        // Example: value 400000 with profile value 37 at 110 gives 440000, raised to a paid price
        // of 500000 when that is higher.
        value = value * SessionState.getDataValue(this.profile, 37) / 100;
        if (atLeastPaidPrice) {
            final int paidPrice = SessionState.getPaidPrice(SessionState.resolveSlot(slot));
            if (value < paidPrice) {
                value = paidPrice;
            }
        }
        return value;
    }
    
    /**
     * Among kinds that still have an unowned piece, scanned 8 down to 1, picks an unowned slot. A
     * slot replaces the pick when its kind has fewer other owners or more of this player's pieces.
     * Returns -1 when there is none.
     */
    private int findEmptySlot() {
        int best = -1;
        int bestOwned = 0;
        int bestRivals = 5;
        for (int i = 8; i > 0; --i) {
            if (SessionState.countPiecesWithOwner(i, -1) > 0) {
                final int kindSize = SessionState.countSlotsOfKind(i);
                final int owned = SessionState.countPiecesWithOwner(i, this.owner);
                int rivals = SessionState.countDistinctSidesAt(i);
                int slot = 0;
                if (owned > 0) {
                    --rivals;
                }
                for (int j = 0; j < kindSize; ++j) {
                    slot = SessionState.findNextSlotFrom(i, slot);
                    if (SessionState.getSlotOwner(slot) == -1 && (best == -1 || bestRivals > rivals || owned > bestOwned)) {
                        best = slot;
                        bestOwned = owned;
                        bestRivals = rivals;
                    }
                }
            }
        }
        return best;
    }
    
    /**
     * A direct 2013 from the partner completes the transfer. A 2015 counter is completed only if
     * this player accepts the changed deal, and everything else resets the transfer. Returns 2011
     * on completion, 2000 otherwise.
     */
    private int finishMove() {
        final Player opponent = SessionState.getPlayer(this.tradePartner);
        final int decision;
        if ((decision = opponent.decideStrategy()) == 2013) {
            SessionState.completeTransfer();
            return 2011;
        }
        if (decision == 2015) {
            if (this.decideStrategy() == 2013) {
                SessionState.completeTransfer();
                return 2011;
            }
            SessionState.resetTransfer();
        }
        else {
            SessionState.resetTransfer();
        }
        return 2000;
    }
    
    /**
     * With flag 0, checks the cell the dice total leads to. If it holds a rival's piece that is
     * unaffordable or worth at least profile value 62, it shifts the roll one cell toward a
     * cheaper neighbour, skipping -7 cells. Reports 2019 and the shift to the listener.
     */
    public final int tryAdjustRoll() {
        if (!this.heldFlags[0]) {
            return 2000;
        }
        int returnCode = 2000;
        int diceShift = 0;
        final int nextSlot = SessionState.advanceSlot(this.cursor, SessionState.getDiceTotal());
        final int pieceId = SessionState.getPieceId(nextSlot);
        final int slotOwner = SessionState.getSlotOwner(nextSlot);
        if (pieceId <= 0 || slotOwner == this.owner) {
            return 2000;
        }
        int ahead = nextSlot;
        do {
            ++ahead;
        } while (SessionState.resolveSlot(ahead %= SessionState.getSlotCount()) == -7);
        int behind = nextSlot;
        do {
            if (--behind < 0) {
                behind += SessionState.getSlotCount();
            }
        } while (SessionState.resolveSlot(behind) == -7);
        final int slotValue  = SessionState.getSlotValue(nextSlot);
        final int aheadValue = SessionState.getSlotValue(ahead);
        final int behindValue = SessionState.getSlotValue(behind);
        if (!this.canAfford(slotValue) || slotValue >= SessionState.getDataValue(this.profile, 62)) {
            // -1 is used only when the cell behind is cheaper than the target and the cell ahead
            // is dearer than it, and never for a total of 1. With behind 100, target 300 and ahead
            // 400 the roll goes back one.
            if (aheadValue > behindValue && behindValue < slotValue && SessionState.getDiceTotal() != 1) {
                diceShift = -1;
            }
            else if (aheadValue < slotValue) {
                diceShift = 1;
            }
        }
        if (diceShift != 0) {
            SessionState.performAction(4009, diceShift);
            returnCode = 2019;
            listener.handleCommand(2019, diceShift);
        }
        return returnCode;
    }
    
    /**
     * With flag 1, triggers simple action 4010 on a rival's piece under the cursor that is
     * unaffordable or worth at least profile value 62, and reports 2020 to the listener.
     */
    public final int trySkipPayment() {
        if (!this.heldFlags[1]) {
            return 2000;
        }
        final int cell = this.cursor;
        final int pieceId = SessionState.getPieceId(cell);
        final int slotOwner = SessionState.getSlotOwner(cell);
        int returnCode = 2000;
        if (pieceId > 0) {
            if (slotOwner != this.owner) {
                final int slotValue = SessionState.getSlotValue(cell);
                if (!this.canAfford(slotValue) || SessionState.getDataValue(this.profile, 62) <= slotValue) {
                    returnCode = 2020;
                }
            }
        }
        if (returnCode == 2020) {
            SessionState.performSimpleAction(4010);
            listener.handleCommand(2020, 0);
        }
        return returnCode;
    }
}
