package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Player
{
    private Board listener;
    private int version;
    private int owner;
    private int score;
    private int funds;
    private int cursor;
    private int prevCursor;
    private int moveCount;
    private int state;
    private int target;
    private int debt;
    private boolean finished;
    private boolean waiting;
    private boolean pendingBonus;
    private boolean started;
    private boolean halted;
    private boolean ready;
    private boolean[] slots;
    private int profile;
    private boolean expert;
    private int wins;
    private int retries;
    private int sinceLast;
    private int lastX;
    private int lastY;
    private int pendingSlot;
    private int bias;
    private int[] counters;
    private int pressure;
    private boolean locked;
    private int lastTarget;
    private int spent;

    static {
        int[] table = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
        int[] reordered = {29372, 9786422, 41297, 16225309, 15539236, 16773632};
    }
    
    public Player(final int owner) {
        this.slots = new boolean[4];
        this.counters = new int[2];
        this.owner = owner;
        this.bias = -1;
        this.cursor = 0;
        this.prevCursor = 0;
        this.moveCount = 0;
        this.state = 0;
        this.target = -1;
        this.debt = 0;
        this.started = false;
        this.halted = false;
        this.profile = 0;
        this.expert = false;
        this.ready = false;
    }
    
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
    
    public final boolean isReady() {
        return this.ready;
    }
    
    /**
     * Hands everything this player holds to the creditor when a positive debt is owed to a real
     * target. Otherwise the holdings go to no one (-1) and each held flag is disabled globally.
     * Either way the player ends up marked ready.
     */
    public final void releaseTarget() {
        int n;
        if (this.target == -1 || this.debt <= 0) {
            this.target = -1;
            this.ready = false;
            n = -1;
        }
        else {
            n = this.target;
        }
        // n2 is -1 whenever there is no creditor, so the slot owner becomes -1 and the money
        // transfer below is skipped.
        final int n2 = n;
        if (this.funds > 0 && n2 >= 0) {
            SessionState.spendAndLog(-1, n2, this.funds, -1);
        }
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                final int slotKind = SessionState.resolveSlot(i);
                SessionState.setSlotOwner(i, n2);
                // Upgrade levels go back to zero on every slot handed over, whether or not a
                // creditor receives it.
                SessionState.setUpgradeLevel(slotKind, 0);
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (this.slots[j]) {
                this.slots[j] = false;
                if (n2 >= 0) {
                    SessionState.getPlayer(n2).slots[j] = true;
                }
                else {
                    SessionState.setPlayerDisabled(j, true);
                }
            }
        }
        // Leaves the player with negative funds so isBankrupt holds from now on. Funds already at
        // zero or below are left unchanged.
        if (this.funds > 0) {
            this.funds = -1;
        }
        this.ready = true;
    }
    
    /**
     * Field order and types must match writeState exactly; adding or reordering a field here
     * without the same change there corrupts every later read.
     */
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        this.version = dataInputStream.readInt();
        this.owner = dataInputStream.readInt();
        this.score = dataInputStream.readInt();
        this.funds = dataInputStream.readInt();
        this.cursor = dataInputStream.readInt();
        this.prevCursor = dataInputStream.readInt();
        this.moveCount = dataInputStream.readInt();
        this.state = dataInputStream.readInt();
        this.target = dataInputStream.readInt();
        this.debt = dataInputStream.readInt();
        this.finished = dataInputStream.readBoolean();
        this.waiting = dataInputStream.readBoolean();
        this.started = dataInputStream.readBoolean();
        this.halted = dataInputStream.readBoolean();
        this.ready = dataInputStream.readBoolean();
        // The slot and counter arrays have fixed sizes, 4 and 2, set in the constructor; the
        // stream holds no length for them.
        for (int i = 0; i < 4; ++i) {
            this.slots[i] = dataInputStream.readBoolean();
        }
        this.profile = dataInputStream.readInt();
        this.expert = dataInputStream.readBoolean();
        this.wins = dataInputStream.readInt();
        this.retries = dataInputStream.readInt();
        this.sinceLast = dataInputStream.readInt();
        this.lastX = dataInputStream.readInt();
        this.lastY = dataInputStream.readInt();
        this.pendingSlot = dataInputStream.readInt();
        this.bias = dataInputStream.readInt();
        for (int j = 0; j < 2; ++j) {
            this.counters[j] = dataInputStream.readInt();
        }
        this.pressure = dataInputStream.readInt();
        this.locked = dataInputStream.readBoolean();
        this.lastTarget = dataInputStream.readInt();
        this.spent = dataInputStream.readInt();
    }
    
    /**
     * Mirror of readState. pendingBonus and listener are not written, so they survive a save and
     * load only through other means.
     */
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.version);
        dataOutputStream.writeInt(this.owner);
        dataOutputStream.writeInt(this.score);
        dataOutputStream.writeInt(this.funds);
        dataOutputStream.writeInt(this.cursor);
        dataOutputStream.writeInt(this.prevCursor);
        dataOutputStream.writeInt(this.moveCount);
        dataOutputStream.writeInt(this.state);
        dataOutputStream.writeInt(this.target);
        dataOutputStream.writeInt(this.debt);
        dataOutputStream.writeBoolean(this.finished);
        dataOutputStream.writeBoolean(this.waiting);
        dataOutputStream.writeBoolean(this.started);
        dataOutputStream.writeBoolean(this.halted);
        dataOutputStream.writeBoolean(this.ready);
        for (int i = 0; i < 4; ++i) {
            dataOutputStream.writeBoolean(this.slots[i]);
        }
        dataOutputStream.writeInt(this.profile);
        dataOutputStream.writeBoolean(this.expert);
        dataOutputStream.writeInt(this.wins);
        dataOutputStream.writeInt(this.retries);
        dataOutputStream.writeInt(this.sinceLast);
        dataOutputStream.writeInt(this.lastX);
        dataOutputStream.writeInt(this.lastY);
        dataOutputStream.writeInt(this.pendingSlot);
        dataOutputStream.writeInt(this.bias);
        for (int j = 0; j < 2; ++j) {
            dataOutputStream.writeInt(this.counters[j]);
        }
        dataOutputStream.writeInt(this.pressure);
        dataOutputStream.writeBoolean(this.locked);
        dataOutputStream.writeInt(this.lastTarget);
        dataOutputStream.writeInt(this.spent);
    }
    
    /**
     * Funds start from the session's warn time value. state -1 means not busy (isBusy needs state
     * >= 0), and target -1 means no creditor.
     */
    public final void reset() {
        this.funds = SessionState.getWarnTime();
        this.cursor = 0;
        this.prevCursor = 0;
        this.moveCount = 0;
        this.state = -1;
        this.target = -1;
        this.debt = 0;
        this.started = false;
        this.halted = false;
        this.ready = false;
        this.sinceLast = 0;
        this.retries = 0;
        this.wins = 0;
        this.spent = 0;
        for (int i = 0; i < 4; ++i) {
            this.slots[i] = false;
        }
    }
    
    /**
     * Shorthand for dispatch with a zero argument.
     */
    public final int command(final int n) {
        return dispatch(n, 0);
    }

    /**
     * Command entry point. Codes 1 to 17 change state directly and mostly return 0, or the amount
     * or slot they produced. Codes 1000 and above run the computer player's decisions and return
     * 2000-series result codes, where 2000 means nothing happened.
     */
    public final int dispatch(int n, int n2) {
        switch (n) {
            case 1: {
                reset();
                return 0;
            }
            case 2: {
                // A busy player counts turns in state, and isVeteran turns true once state reaches
                // 3. A halted player (-2) drops to not busy.
                if (isBusy()) {
                    ++this.state;
                } else if (isHalted()) {
                    this.state = -1;
                }
                this.waiting = false;
                this.finished = false;
                // wins and retries are cooldowns that go down once per turn; case 1000 only runs
                // certain actions while they are at or below zero.
                --this.wins;
                --this.retries;
                ++this.sinceLast;
                this.lastTarget = -1;
                ++this.spent;
                return 0;
            }
            case 3: {
                this.finished = false;
                this.waiting = false;
                --this.wins;
                --this.retries;
                ++this.spent;
                return 0;
            }
            case 4: {
                // The move count is taken from n2 only when the player is not busy; a busy player
                // gets zero steps and advance just settles on the current cell.
                if (!isBusy()) {
                    this.moveCount = n2;
                } else {
                    this.moveCount = 0;
                }
                this.prevCursor = this.cursor;
                this.waiting = false;
                return advance();
            }
            case 5: {
                return advance();
            }
            case 6: {
                startTurn();
                return 0;
            }
            case 7: {
                this.state = -2;
                return 0;
            }
            case 8: {
                tryRetreat(n2 != 0);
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
                // -3 is the sentinel for "the player's current cursor cell", used by several
                // commands.
                n2 = ((n2 == -3) ? this.cursor : n2);
                final int slotOwner = SessionState.getSlotOwner(n2);
                final int slotValue = SessionState.getSlotValue(n2);
                SessionState.spendAndLog(this.owner, slotOwner, slotValue, 2);
                return 0;
            }
            case 12: {
                n2 = ((n2 == -3) ? this.cursor : n2);
                final int pieceLevel = SessionState.getPieceLevel(n2);
                final int pieceId = SessionState.getPieceId(n2);
                int n3 = 0;
                // Buying needs a real piece (id > 0) on the cell as well as enough funds; a failed
                // purchase changes nothing and returns 0.
                if (this.canAfford(pieceLevel) && pieceId > 0) {
                    SessionState.spendAndLog(this.owner, -1, pieceLevel, 3);
                    SessionState.setUpgradeLevel(SessionState.resolveSlot(n2), pieceLevel);
                    SessionState.assignSlot(this.owner, n2);
                    n3 = 1;
                }
                return (n3 != 0) ? 1 : 0;
            }
            case 13: {
                n2 = ((n2 == -3) ? this.cursor : n2);
                int slotBaseValue;
                // Locking credits the base value to this player and can happen only once per slot.
                // Unlocking in case 14 costs the same base value back.
                if (this.ownsUnit(n2) && !SessionState.isSlotLocked(n2)) {
                    slotBaseValue = SessionState.getSlotBaseValue(n2);
                    SessionState.spendAndLog(-1, this.owner, slotBaseValue, 4);
                    SessionState.setSlotLocked(n2, true);
                }
                else {
                    slotBaseValue = 0;
                }
                return slotBaseValue;
            }
            case 14: {
                final int slotBaseValue2 = SessionState.getSlotBaseValue(n2);
                int n4;
                if (this.ownsUnit(n2) && SessionState.isSlotLocked(n2) && this.canAfford(slotBaseValue2)) {
                    SessionState.spendAndLog(this.owner, -1, slotBaseValue2, 4);
                    SessionState.setSlotLocked(n2, false);
                    n4 = slotBaseValue2;
                }
                else {
                    n4 = 0;
                }
                return n4;
            }
            case 15: {
                return tryPurchase(n2);
            }
            case 16: {
                // waiting is set only when advance stopped on a cell resolving to -1; the payout
                // is the session time limit.
                if (this.waiting) {
                    this.waiting = false;
                    SessionState.spendAndLog(-1, this.owner, SessionState.getTimeLimit(), 0);
                    return SessionState.getTimeLimit();
                }
                return 0;
            }
            case 17: {
                // The bonus is paid once and the flag is cleared, so calling this again returns 0.
                if (this.pendingBonus) {
                    SessionState.spendAndLog(this.owner, -1, 1000000, 5);
                    this.pendingBonus = false;
                    return 1000000;
                }
                return 0;
            }
            case 1000: {
                int outcome;
                // A bankrupt player only tries to sell holdings to get back above zero; 2006 means
                // a trial sale covered the shortfall and was committed.
                if (this.isBankrupt()) {
                    outcome = (this.tryPurchase(0) == 2006) ? 2006 : 2001;
                }
                else {
                    // whether a busy player tries to leave its current state this turn
                    boolean flag;
                    if (!this.isBusy()) {
                        flag = false;
                    }
                    else if (this.isVeteran()) {
                        flag = this.finished;
                    }
                    else if (this.finished) {
                        flag = false;
                    }
                    else if (!this.isLocked() && !this.canAfford(500000)) {
                        flag = false;
                    }
                    else if (!this.isLocked() || this.lastTarget == -1) {
                        final int owned = SessionState.countPiecesOwnedBy(-1);
                        final int occupied = SessionState.countOccupiedSlots();
                        int chance = SessionState.getDataValue(this.profile, 0) + owned * SessionState.getDataValue(this.profile, 1) / occupied;
                        if (this.isLocked()) {
                            chance += SessionState.getDataValue(this.profile, 2);
                        }
                        // randomInt(100) is compared with <=, so a chance of 100 or more always
                        // succeeds and a negative chance never does.
                        flag = GameUtil.randomInt(100) <= chance;
                    }
                    else {
                        flag = true;
                    }
                    if (flag) {
                        if (this.isLocked()) {
                            this.tryEject();
                            outcome = 2004;
                        }
                        else {
                            int step = 2000;
                            if (!this.isLocked() && SessionState.getDataValue(this.profile, 3) != 0) {
                                int targetIdx = -1;
                                for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                                    if (i != this.owner && i != this.lastTarget && SessionState.getPlayer(i).isLocked()) {
                                        targetIdx = i;
                                        break;
                                    }
                                }
                                // Only a player index above the last one targeted qualifies, so
                                // each turn the targets move upward instead of the same one being
                                // chosen again.
                                if (targetIdx != -1 && targetIdx > this.lastTarget && this.canAfford(300000)) {
                                    this.lastTarget = targetIdx;
                                    SessionState.beginTransfer(this.owner, targetIdx);
                                    SessionState.clampTransferAmount(300000);
                                    int defence = -1;
                                    if (SessionState.getPlayer(targetIdx).slots[2]) {
                                        defence = 2;
                                    }
                                    else if (SessionState.getPlayer(targetIdx).slots[3]) {
                                        defence = 3;
                                    }
                                    // The target must hold flag 2 or 3 for the transfer to be
                                    // offered; otherwise the prepared transfer is rolled back.
                                    if (defence < 0) {
                                        SessionState.resetTransfer();
                                    }
                                    else {
                                        SessionState.setPlayerFlag(defence, true);
                                        if (this.decideStrategy() == 2013) {
                                            this.pendingSlot = targetIdx;
                                            this.locked = true;
                                            // 2010 hands the decision to an expert opponent; 2011
                                            // resolves it at once through finishMove.
                                            step = SessionState.getPlayer(targetIdx).expert ? 2010 : 2011;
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
                                // Leaving costs 500000. When that cannot be paid, the player tries
                                // selling first, and otherwise pays anyway and may go negative.
                                if (!this.canAfford(500000)) {
                                    if (this.tryPurchase(500000) == 2006) {
                                        outcome = 2006;
                                    }
                                    else {
                                        this.tryRetreat(true);
                                        outcome = 2001;
                                    }
                                }
                                else {
                                    this.tryRetreat(true);
                                    // Paying the 500000 can push funds below zero; a successful
                                    // sale then still reports 2003.
                                    if (this.isBankrupt()) {
                                        outcome = (this.tryPurchase(0) == 2006) ? 2003 : 2001;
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
                        int decision = 2000;
                        final int pid = this.cursor;
                        // Auction or buy decision for the cell the player is standing on. An
                        // expert player skips it and returns 2000 so the human-style path decides.
                        decide: {
                            if (!this.expert) {
                                boolean buy = false;
                                int slot = pid;
                                if (slot == -3) {
                                    slot = this.cursor;
                                }
                                if (this.canAfford(SessionState.getPieceLevel(slot))) {
                                    if (SessionState.getDataValue(this.profile, 49) != 0 && SessionState.getDifficulty() != 0) {
                                        for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                                            // When profile flag 49 is set, the player buys if any
                                            // other active player could afford half the price, so
                                            // as to keep the cell from them.
                                            if (i != this.owner && !SessionState.getPlayer(i).ready && SessionState.getPlayer(i).canAfford(SessionState.getPieceLevel(pid) >> 1)) {
                                                buy = true;
                                            }
                                        }
                                    }
                                    else if (SessionState.countPiecesOtherOwner(SessionState.getPieceId(pid), this.owner) == 1 || SessionState.getDataValue(this.profile, 50) <= GameUtil.randomInt(100)) {
                                        buy = true;
                                    }
                                }
                                else if (SessionState.getDataValue(this.profile, 48) != 0 && SessionState.countPiecesOtherOwner(SessionState.getPieceId(pid), this.owner) == 1) {
                                    boolean raise = true;
                                    int bid = 0;
                                    if (SessionState.getDataValue(this.profile, 49) != 0 && SessionState.getDifficulty() != 0) {
                                        raise = false;
                                        for (int i = 0; i < SessionState.getPlayerCount(); ++i) {
                                            // The bid is one more than the richest player's funds,
                                            // this player's included, and below it is capped at
                                            // the piece price.
                                            final int rivalFunds = SessionState.getPlayer(i).funds;
                                            if (i != this.owner && !SessionState.getPlayer(i).ready && rivalFunds > this.funds) {
                                                raise = true;
                                            }
                                            if (rivalFunds > bid) {
                                                bid = rivalFunds;
                                            }
                                        }
                                        ++bid;
                                    }
                                    else {
                                        bid = SessionState.getPieceLevel(pid);
                                    }
                                    if (raise) {
                                        if (bid > SessionState.getPieceLevel(pid)) {
                                            bid = SessionState.getPieceLevel(pid);
                                        }
                                        // A sale that raised enough ends the decision with 2006
                                        // without choosing buy or decline this turn.
                                        if (this.tryPurchase(bid) != 2000) {
                                            decision = 2006;
                                            break decide;
                                        }
                                    }
                                }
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
                        outcome = 2002;
                    }
                    else {
                        int retCode;
                        trade: {
                            // Trading waits at least profile value 31 turns since the last
                            // attempt; searching with two other pieces needs the longer value 33.
                            if (this.sinceLast <= SessionState.getDataValue(this.profile, 31)) {
                                retCode = 2000;
                            }
                            else {
                                int bestCur = this.findTarget(1, -2);
                                if (bestCur == 0) {
                                    if (this.sinceLast > SessionState.getDataValue(this.profile, 33)) {
                                        bestCur = this.findTarget(2, -2);
                                    }
                                    if (bestCur == 0) {
                                        retCode = 2000;
                                        break trade;
                                    }
                                }
                                final int slotIdx2 = SessionState.resolveSlot(bestCur);
                                final int targetOwner = SessionState.getSlotOwner(bestCur);
                                final int piece = SessionState.getPieceId(bestCur);
                                this.sinceLast = 0;
                                final int evaluate = this.evaluate(bestCur, this.owner);
                                // The offer must add up to between half and one and a half times
                                // the wanted cell's value. Example: value 1000 gives the range 500
                                // to 1500. After the first pass the lower bound drops to zero so a
                                // second pass can add anything smaller.
                                int div2 = evaluate >> 1;
                                final int fn = evaluate + (evaluate >> 1);
                                final int maxDiff = evaluate * SessionState.getDataValue(this.profile, 39) / 100;
                                SessionState.beginTransfer(this.owner, targetOwner);
                                SessionState.setSlotAccepted(slotIdx2, true);
                                int lastVal = 0;
                                int added = 0;
                                int part = 0;
                                while (added == 0 && part < 2) {
                                    ++part;
                                    for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                                        final int id = SessionState.getPieceId(i);
                                        final int slotIdx3 = SessionState.resolveSlot(i);
                                        int d;
                                        // d is cumulative; each accepted slot's value is added to
                                        // the previous running total, so the bounds apply to the
                                        // whole bundle so far.
                                        if (SessionState.getSlotOwner(i) == this.owner && id != piece && !SessionState.isOwnedSolely(id, this.owner)
                                                && (d = this.evaluate(i, this.owner) + lastVal) >= div2 && d <= fn
                                                && (added == 0 || d < maxDiff)) {
                                            ++added;
                                            SessionState.setSlotAccepted(slotIdx3, true);
                                            lastVal = d;
                                        }
                                    }
                                    div2 = 0;
                                }
                                this.balanceCounters(false);
                                if (this.decideStrategy() == 2013 && this.counters[this.bias] > 0) {
                                    final int other = (this.bias == 0) ? 1 : 0;
                                    // The proposal goes ahead only when this side's counter is at
                                    // least a quarter of the other side's.
                                    if (this.counters[this.bias] >= this.counters[other] >> 2) {
                                        this.sinceLast = 0;
                                        this.lastX = piece;
                                        this.lastY = bestCur;
                                        this.pendingSlot = targetOwner;
                                        retCode = SessionState.getPlayer(targetOwner).expert ? 2010 : 2011;
                                    }
                                    else {
                                        SessionState.resetTransfer();
                                        retCode = 2000;
                                    }
                                }
                                else {
                                    SessionState.resetTransfer();
                                    retCode = 2000;
                                }
                            }
                        }
                        int returnCode = 2000;
                        if (retCode != 2000) {
                            if (retCode == 2011) {
                                returnCode = this.finishMove();
                            }
                            else if (retCode == 2010) {
                                returnCode = 2010;
                            }
                        }
                        else {
                            int eligible;
                            // Profile value 58 turns on selling holdings in a trial to raise cash;
                            // the trial is committed only when it changed something and is
                            // affordable.
                            if (SessionState.getDataValue(this.profile, 58) == 0) {
                                eligible = 2000;
                            }
                            else {
                                SessionState.startTrial(this.owner);
                                for (int j = 0; j < SessionState.getSlotCount(); ++j) {
                                    final int slotOwner2 = SessionState.getSlotOwner(j);
                                    final int pieceId2 = SessionState.getPieceId(j);
                                    if (slotOwner2 == this.owner && pieceId2 > 0) {
                                        final int n18 = SessionState.getSlotBaseValue(j);
                                        if (this.canAfford(SessionState.getTrialCost() + n18)) {
                                            SessionState.claimSlotIncome(j);
                                        }
                                    }
                                }
                                if (SessionState.hasTrialChanges() && SessionState.canAffordTrial()) {
                                    SessionState.commitTrial();
                                    eligible = 2007;
                                }
                                else {
                                    SessionState.cancelTrial();
                                    eligible = 2000;
                                }
                            }
                            if (eligible == 2007) {
                                returnCode = 2007;
                            }
                            else {
                                int returnCode2;
                                if (!this.isBusy()) {
                                    final int brCode = SessionState.getDataValue(this.profile, 55);
                                    if (SessionState.canPlaceRecruits() && this.tryEffect(1012) == 2012) {
                                        this.wins = brCode;
                                        returnCode2 = 2012;
                                    }
                                    else if (SessionState.canPlaceUpgrades() && this.tryEffect(1013) == 2012) {
                                        this.wins = brCode;
                                        returnCode2 = 2012;
                                    }
                                    else if (this.wins > 0 || SessionState.getDataValue(this.profile, 57) <= GameUtil.randomInt(100)) {
                                        returnCode2 = 2000;
                                    }
                                    else {
                                        final int value = this.estimateValue();
                                        // estimateValue is the cash reserve kept back for expected
                                        // costs; actions run only when funds exceed it.
                                        if (this.funds > value) {
                                            if (!this.halted && SessionState.canFortify() && this.tryPlaceUnit(1011, value) == 2012) {
                                                this.wins = brCode;
                                                returnCode2 = 2012;
                                            }
                                            else if (!this.started && SessionState.canMoveSlot() && this.tryPlaceUnit(1009, value) == 2012) {
                                                this.wins = brCode;
                                                returnCode2 = 2012;
                                            }
                                            else if (!this.started && SessionState.canBuildSlot() && this.tryPlaceUnit(1010, value) == 2012) {
                                                this.wins = brCode;
                                                returnCode2 = 2012;
                                            }
                                            else {
                                                returnCode2 = 2000;
                                            }
                                        }
                                        else {
                                            returnCode2 = 2000;
                                        }
                                    }
                                }
                                else {
                                    returnCode2 = 2000;
                                }
                                if (returnCode2 == 2012) {
                                    returnCode = 2012;
                                }
                                else {
                                    int eligible3;
                                    if (!this.isBusy() && this.retries <= 0) {
                                        // Profile value 56 is the percent chance of skipping
                                        // upgrades this turn.
                                        if (SessionState.getDataValue(this.profile, 56) >= GameUtil.randomInt(100)) {
                                            eligible3 = 2000;
                                        }
                                        else {
                                            final int n22 = this.estimateValue();
                                            if (this.funds > n22) {
                                                final boolean b7 = SessionState.getDataValue(this.profile, 52) == 0;
                                                final int dataValue = SessionState.getDataValue(this.profile, 53);
                                                SessionState.performAction(1000, this.owner);
                                                boolean b9;
                                                // Upgrades the cheapest eligible owned slot, one
                                                // with upgrade count at least profile value 53,
                                                // while the reserve plus cost stays affordable. When
                                                // profile value 52 is zero, the outer loop repeats
                                                // as long as the last pass upgraded anything.
                                                for (boolean b8 = true; b8; b8 = (b7 && b9)) {
                                                    int n23 = -1;
                                                    int n24 = 0;
                                                    // Cost totals of 8 and above are never picked, so 8
                                                    // is the cap for this search.
                                                    int min = 8;
                                                    for (int k = 0; k < SessionState.getSlotCount(); ++k) {
                                                        final int slotOwner3 = SessionState.getSlotOwner(k);
                                                        final int pieceId3 = SessionState.getPieceId(k);
                                                        final int n27 = SessionState.getUpgradeCount(SessionState.resolveSlot(k));
                                                        int slotCostTotal;
                                                        if (slotOwner3 == this.owner && pieceId3 > 0 && n27 >= dataValue
                                                                && (slotCostTotal = SessionState.getSlotCostTotal(k)) < min) {
                                                            min = slotCostTotal;
                                                            n24 = pieceId3;
                                                            n23 = k;
                                                        }
                                                    }
                                                    if (n24 == 0 || n23 < 0) {
                                                        break;
                                                    }
                                                    final int n28 = (SessionState.getSideResource(0) > 0 && !SessionState.isSlotAtRisk(n23)) ? 0 : 1;
                                                    b9 = false;
                                                    boolean b10 = true;
                                                    // The trial's running cost is added on each later
                                                    // pass, so the loop stops once the accumulated
                                                    // upgrades would eat into the reserve.
                                                    for (int targetCost = n22 + SessionState.applyPieceCost(n23, n28, false, true); this.canAfford(targetCost) && b10; targetCost = n22 + SessionState.getTrialCost() + SessionState.applyPieceCost(n23, n28, false, true)) {
                                                        int performAction;
                                                        if (n28 == 0) {
                                                            performAction = SessionState.performAction(1005, n23);
                                                        }
                                                        else {
                                                            performAction = SessionState.performAction(1006, n23);
                                                        }
                                                        if (performAction == 0) {
                                                            b10 = false;
                                                        }
                                                        else {
                                                            b9 = true;
                                                        }
                                                    }
                                                }
                                                int eligible2;
                                                if (SessionState.hasTrialChanges() && SessionState.canAffordTrial()) {
                                                    // A committed upgrade sets the retries cooldown from
                                                    // profile value 54; a rejected or empty trial is
                                                    // cancelled through action 1001.
                                                    if (SessionState.performSimpleAction(1002) != 0) {
                                                        this.retries = SessionState.getDataValue(this.profile, 54);
                                                        eligible2 = 2005;
                                                    }
                                                    else {
                                                        eligible2 = 2000;
                                                    }
                                                }
                                                else {
                                                    eligible2 = 2000;
                                                    SessionState.performSimpleAction(1001);
                                                }
                                                eligible3 = eligible2;
                                            }
                                            else {
                                                eligible3 = 2000;
                                            }
                                        }
                                    }
                                    else {
                                        eligible3 = 2000;
                                    }
                                    if (eligible3 == 2005) {
                                        returnCode = 2005;
                                    }
                                    else {
                                        int eligible4;
                                        if (this.spent > SessionState.getDataValue(this.profile, 59) && SessionState.getDataValue(this.profile, 61) < GameUtil.randomInt(100)
                                                && SessionState.hasStrandedExtra() && !this.isBusy()) {
                                            final int n29 = this.estimateValue();
                                            int eligible5 = 2000;
                                            int n32 = -1;
                                            int bestScore = 0;
                                            final boolean b15 = SessionState.getDataValue(this.profile, 60) != 0;
                                            final int extraCount = SessionState.getExtraCount();
                                            for (int n26 = 0; n26 < extraCount; ++n26) {
                                                int extraKind;
                                                int bestRemaining;
                                                // Only extras with a kind from -16 to -14 are
                                                // considered, and only those whose magnitude is
                                                // below zero, the most negative one winning.
                                                if ((extraKind = SessionState.getExtraKind(n26)) <= -14 && extraKind >= -16
                                                        && (bestRemaining = SessionState.computeCandidateDelta(SessionState.getExtraX(n26), SessionState.getExtraY(n26), this.owner, b15)) < bestScore) {
                                                    n32 = n26;
                                                    bestScore = bestRemaining;
                                                }
                                            }
                                            if (n32 >= 0 && SessionState.selectExtra(n32)) {
                                                final int candidateCount = SessionState.getCandidateCount();
                                                final int[] candidateXs = SessionState.getCandidateXs();
                                                final int[] candidateYs = SessionState.getCandidateYs();
                                                final int[] candidateCosts = SessionState.getCandidateCosts();
                                                int bestIndex2 = -1;
                                                int bestDp2 = bestScore;
                                                for (int n34 = 0; n34 < candidateCount; ++n34) {
                                                    final int n35 = SessionState.computeSelectionDelta(candidateXs[n34], candidateYs[n34], this.owner, b15);
                                                    // Only a candidate that beats the current score and
                                                    // that the player can afford on top of the reserve
                                                    // is chosen.
                                                    if (bestDp2 < n35 && this.canAfford(n29 + candidateCosts[n34])) {
                                                        bestIndex2 = n34;
                                                        bestDp2 = n35;
                                                    }
                                                }
                                                if (bestIndex2 >= 0) {
                                                    if (SessionState.applySelection(candidateXs[bestIndex2], candidateYs[bestIndex2]) >= 0) {
                                                        eligible5 = 2021;
                                                        this.spent = 0;
                                                    }
                                                    else {
                                                        eligible5 = 2000;
                                                    }
                                                }
                                                else {
                                                    eligible5 = 2000;
                                                    SessionState.clearCandidates();
                                                }
                                            }
                                            eligible4 = eligible5;
                                        }
                                        else {
                                            eligible4 = 2000;
                                        }
                                        // When no extra action happened, this branch reports 2001
                                        // instead of 2000.
                                        returnCode = (eligible4 == 2021) ? 2021 : 2001;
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
                return decideStrategy();
            }
            case 1002: {
                // Event handling: reacts to the current event type and returns a 4100-series code,
                // or 2000 when nothing applied, telling the listener only when something happened.
                if (!SessionState.isEventChecked()) {
                    return 2000;
                }
                int n36 = -1;
                int a12 = 2000;
                switch (SessionState.getCurrentEventType()) {
                    case 7: {
                        if ((n36 = this.findEmptySlot()) != -1) {
                            a12 = 4101;
                        }
                        break;
                    }
                    case 8: {
                        if ((n36 = this.findEmptySlot()) != -1) {
                            SessionState.performAction(4007, n36);
                            a12 = 4102;
                        }
                        break;
                    }
                    case 9: {
                        int n37 = 0;
                        for (int n38 = 0; n38 < SessionState.getSlotCount(); ++n38) {
                            final int slotOwner4 = SessionState.getSlotOwner(n38);
                            final int pieceId4 = SessionState.getPieceId(n38);
                            int slotCostTotal2;
                            // Picks the costliest slot held by another owner; action 4002 is used
                            // instead of 4003 when stat 1 is already zero or less.
                            if (slotOwner4 != this.owner && slotOwner4 != -1 && pieceId4 > 0 && (slotCostTotal2 = SessionState.getSlotCostTotal(n38)) > n37) {
                                n37 = slotCostTotal2;
                                n36 = n38;
                            }
                        }
                        if (n36 != -1) {
                            int n39 = 4003;
                            if (SessionState.getSlotStat(n36, 1) <= 0) {
                                n39 = 4002;
                            }
                            SessionState.performAction(n39, n36);
                            a12 = 4103;
                        }
                        break;
                    }
                    case 10: {
                        int n40 = 8;
                        boolean n42 = true;
                        for (int n41 = 0; n41 < SessionState.getSlotCount(); ++n41) {
                            final int slotOwner5 = SessionState.getSlotOwner(n41);
                            final int pieceId5 = SessionState.getPieceId(n41);
                            if (slotOwner5 == this.owner && pieceId5 > 0) {
                                final boolean isSlotAtRisk = SessionState.isSlotAtRisk(n41);
                                final int slotCostTotal3 = SessionState.getSlotCostTotal(n41);
                                // Prefers the cheapest owned slot that is not at risk while the
                                // current pick is still an at-risk one or none; costs of 8 or more
                                // are never chosen.
                                if ((n42 && !isSlotAtRisk && slotCostTotal3 < 8) || (slotCostTotal3 < n40 && (n42 || n42 == isSlotAtRisk))) {
                                    n40 = slotCostTotal3;
                                    n36 = n41;
                                    n42 = isSlotAtRisk;
                                }
                            }
                        }
                        if (n36 != -1) {
                            SessionState.performAction(4005, n36);
                            a12 = 4104;
                        }
                        break;
                    }
                    case 12: {
                        int n43 = 0;
                        boolean n44 = false;
                        for (int n45 = 0; n45 < SessionState.getSlotCount(); ++n45) {
                            final int slotOwner6 = SessionState.getSlotOwner(n45);
                            final int pieceId6 = SessionState.getPieceId(n45);
                            if (slotOwner6 == this.owner && pieceId6 > 0) {
                                final int slotCostTotal4 = SessionState.getSlotCostTotal(n45);
                                final boolean isSlotAtRisk2 = SessionState.isSlotAtRisk(n45);
                                if (slotCostTotal4 > n43 && (!n44 || n44 == isSlotAtRisk2)) {
                                    n43 = slotCostTotal4;
                                    n36 = n45;
                                    n44 = isSlotAtRisk2;
                                }
                            }
                        }
                        if (n36 != -1) {
                            // Picks the costliest owned slot, preferring slots not at risk once
                            // one is found; 4003 is used when stat 0 is zero or less.
                            int n46 = 4002;
                            if (SessionState.getSlotStat(n36, 0) <= 0) {
                                n46 = 4003;
                            }
                            SessionState.performAction(n46, n36);
                            a12 = 4105;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (a12 != 2000) {
                    this.listener.handleCommand(a12, n36);
                }
                return a12;
            }
            case 1003: {
                // Bid for an offered slot: starts near its value with a random spread, keeps a
                // quarter of the reserve back, and is finally rounded down to 10000s.
                final int slot = SessionState.getAttackerIndex();
                final int evaluate2 = this.evaluate(slot, this.owner);
                final int div3 = evaluate2 >> 1;
                final int n48 = -(div3 >> 2);
                final int div4 = this.estimateValue() >> 2;
                final int maxDiff = evaluate2 * SessionState.getDataValue(this.profile, 44) / 100;
                // Example: evaluate 1000 gives div3 500 and n48 -125, so the bid is 875 plus a
                // random amount below 500.
                final int n49 = evaluate2 + n48 + GameUtil.randomInt(div3);
                int n50 = n49;
                int n53 = 0;
                for (int n52 = 0; n52 < SessionState.getPlayerCount(); ++n52) {
                    if (n52 != this.owner && !SessionState.getPlayer(n52).ready && SessionState.getPlayerScore(n52) != -1 && SessionState.getPlayer(n52).funds > n53) {
                        n53 = SessionState.getPlayer(n52).funds;
                    }
                }
                boolean overbid = false;
                if (!this.canAfford(n49 + div4)) {
                    if (SessionState.getDataValue(this.profile, 49) != 0 && !this.canAfford(n49)) {
                        final boolean b17 = SessionState.countPiecesOtherOwner(SessionState.getPieceId(slot), this.owner) == 1;
                        if (n53 > this.funds || (b17 && n53 > this.funds >> 1)) {
                            overbid = true;
                            if (!b17) {
                                // When overbidding without completing a set, the bid is cut to
                                // 90%.
                                n50 = n49 * 90 / 100;
                            }
                        }
                    }
                    else {
                        // When the bid cannot be afforded with the reserve, the player bids either
                        // what remains above a quarter of the reserve or the profile-capped value,
                        // whichever is larger.
                        n50 = Math.max(this.funds - div4, Math.min(this.funds, maxDiff));
                    }
                }
                if (!this.canAfford(n50) && !overbid) {
                    n50 = this.funds;
                }
                // In mode 2 the bid is pulled toward the minimum bid: it is kept at least minimum
                // + 10000, is at most minimum + 500000 after cutting the excess to a quarter, and
                // a bid under the minimum becomes -1.
                if (SessionState.getDifficulty() == 2) {
                    final int minimum = SessionState.getBestScore() + 10000;
                    if (n50 > minimum) {
                        if (minimum > n50 >> 1) {
                            final int ceiling = SessionState.getBestScore() + 500000;
                            final int excess = n50 - SessionState.getBestScore();
                            if ((n50 = SessionState.getBestScore() + (excess >> 2)) > ceiling) {
                                n50 = ceiling;
                            }
                        }
                        else {
                            n50 >>= 1;
                        }
                        if (SessionState.getDataValue(this.profile, 45) != 0 && n50 > n53) {
                            n50 = n53;
                        }
                        if (minimum > n50) {
                            n50 = minimum;
                        }
                    }
                    else if (n50 < SessionState.getBestScore()) {
                        n50 = -1;
                    }
                }
                // Integer division rounds down to a multiple of 10000; a negative bid rounds
                // toward zero.
                int n56 = n50 / 10000 * 10000;
                if (!this.canAfford(n56)) {
                    if (overbid && this.tryPurchase(n56) == 2000) {
                        overbid = false;
                    }
                    if (!this.canAfford(n56)) {
                        n56 = this.funds;
                    }
                }
                else {
                    overbid = false;
                }
                // In mode 1 a bid equal to the current highest score is lowered by 10000 so it
                // never ties.
                if (SessionState.getDifficulty() == 1) {
                    int n68 = -1;
                    for (int n69 = 0; n69 < SessionState.getPlayerCount(); ++n69) {
                        if (SessionState.getPlayerScore(n69) > n68) {
                            n68 = SessionState.getPlayerScore(n69);
                        }
                    }
                    if (n56 == n68) {
                        n56 -= 10000;
                    }
                }
                int a15;
                // A score of -1 marks the player as out of this auction.
                if (n56 > SessionState.getPlayerScore(this.owner) && n56 > 0 && (SessionState.getDifficulty() != 2 || n56 > SessionState.getBestScore())) {
                    SessionState.setPlayerScore(this.owner, n56);
                    if (overbid) {
                        a15 = 2018;
                    }
                    else {
                        a15 = 2016;
                    }
                }
                else {
                    SessionState.setPlayerScore(this.owner, -1);
                    a15 = 2017;
                }
                this.listener.handleCommand(a15, this.owner);
                return a15;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final int getFunds() {
        return this.funds;
    }
    
    private int addFunds(final int n) {
        return this.funds += n;
    }
    
    public final boolean canAfford(final int n) {
        // Any amount of zero or less counts as affordable, so callers can pass a zero or negative
        // cost and always pass this check.
        return this.funds >= n || n <= 0;
    }
    
    public final boolean isBankrupt() {
        return this.funds < 0;
    }
    
    /**
     * Funds plus the value of every owned unlocked slot, using the full slot value.
     */
    public final int projectedCost() {
        int n = this.funds;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                if (SessionState.isSlotLocked(i) == false) {
                    n += SessionState.getSlotValue(i);
                }
            }
        }
        return n;
    }
    
    /**
     * Same as projectedCost but uses base value, which is what selling in tryPurchase can raise.
     */
    public final int projectedValue() {
        int n = this.funds;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                if (SessionState.isSlotLocked(i) == false) {
                    n += SessionState.getSlotBaseValue(i);
                }
            }
        }
        return n;
    }
    
    /**
     * Moves n2 from this player to player n, or to no one when n is -1. Funds may go negative; the
     * part not covered by funds is recorded as debt owed to n, and only the covered part, n2 -
     * debt, is paid out. Example: funds 300, n2 500 gives debt 200, funds -200, and 300 paid to n.
     */
    public final int withdraw(int n, final int n2) {
        if (n2 > this.funds) {
            this.debt = n2 - Math.max(this.funds, 0);
        }
        else {
            this.debt = 0;
        }
        this.addFunds(-n2);
        if (-1 != n) {
            SessionState.getPlayer(n).refund(n2 - this.debt);
        }
        
        // The target is recorded even when there is no debt; releaseTarget and refund read it
        // together with debt.
        this.target = n;
        
        return n2 - this.debt;
    }
    
    /**
     * Credits n, then passes up to the outstanding debt on to the creditor recorded in target.
     * Example: debt 200 and refund 500 forwards 200 and clears the debt; debt 200 and refund 50
     * forwards 50 and leaves 150.
     */
    public final int refund(final int n) {
        this.addFunds(n);
        // The two branches are exclusive, and both need a positive debt, so with no debt nothing
        // is forwarded.
        if (this.debt >= n && this.debt > 0) {
            if (this.target >= 0) {
                SessionState.getPlayer(this.target).refund(n);
            }
            this.debt -= n;
        }
        else if (n > this.debt && this.debt > 0) {
            if (this.target >= 0) {
                SessionState.getPlayer(this.target).refund(this.debt);
            }
            this.debt = 0;
        }
        return n;
    }
    
    public final int getEnergy() {
        return this.cursor;
    }
    
    public final int getPrevEnergy() {
        return this.prevCursor;
    }
    
    public final void setEnergy(final int cursor) {
        this.prevCursor = this.cursor;
        this.cursor = cursor;
        this.waiting = false;
    }
    
    /**
     * Steps the cursor one cell at a time, wrapping at the slot count, until the moves run out or
     * a cell stops the move. A resolved kind of -1 stops and waits for input. For -6, a passed
     * cell that is unlocked is locked when the move ends on it, and a locked cell gives the bonus
     * and unlocks. -7 skips the cell and refunds the step. Only the last event found is sent to
     * the listener.
     */
    private int advance() {
        // With no moves left after a finished move there is nothing to do, and no event fires.
        if (this.moveCount <= 0 && this.finished) {
            return this.cursor;
        }
        int n = 0;
        int j = 0;
        int pieceId = 0;
        while (this.moveCount > 0) {
            this.cursor = (this.cursor + 1) % SessionState.getSlotCount();
            --this.moveCount;
            final int resolveSlot = SessionState.resolveSlot(this.cursor);
            pieceId = SessionState.getPieceId(this.cursor);
            if (resolveSlot == -1) {
                this.waiting = true;
                n = 1001;
                j = pieceId;
                break;
            }
            if (resolveSlot == -6) {
                if (!SessionState.isSlotLockedAt(this.cursor)) {
                    if (this.moveCount <= 0) {
                        SessionState.setSlotLockedState(this.cursor, true);
                    }
                    continue;
                }
                this.pendingBonus = true;
                SessionState.setSlotLockedState(this.cursor, false);
                if (this.moveCount > 0) {
                    n = 1002;
                    j = pieceId;
                }
            }
            else {
                if (resolveSlot != -7) {
                    continue;
                }
                final int n2 = (this.cursor + 1) % SessionState.getSlotCount();
                // The skipped cell refunds its step, so a -7 cell never uses up movement.
                ++this.moveCount;
                n = 1003;
                j = this.cursor;
                this.cursor = n2;
            }
            break;
        }
        // Running out of moves ends the turn; the session's end action result replaces any event
        // found on the way.
        if (this.moveCount <= 0) {
            this.finished = true;
            n = SessionState.applyCurrentAction();
            j = pieceId;
        }
        if (n != 0) {
            this.listener.handleCommand(n, j);
        }
        return this.cursor;
    }
    
    public final boolean isDone() {
        return this.finished && this.moveCount <= 0;
    }
    
    /**
     * state >= 0 means busy, -1 free and -2 halted; isVeteran needs state >= 3.
     */
    public final boolean isBusy() {
        return this.state >= 0;
    }
    
    public final boolean isHalted() {
        return this.state == -2;
    }
    
    /**
     * Flags 2 and 3 are the ones that lock a player; tryEject and case 1000 clear them.
     */
    public final boolean isLocked() {
        return this.slots[2] || this.slots[3];
    }
    
    public final boolean hasSlot(final int n) {
        return this.slots[n];
    }
    
    public final void setSlot(final int n, final boolean b) {
        this.slots[n] = b;
    }
    
    public final boolean isVeteran() {
        return this.state >= 3;
    }
    
    public final void startTurn() {
        this.state = 0;
        this.waiting = false;
        this.prevCursor = this.cursor;
        this.cursor = SessionState.getLastPiece();
        this.finished = true;
    }
    
    private boolean tryRetreat(final boolean b) {
        // With b true the fee is paid even when funds fall short, which can leave funds negative.
        if (this.isBusy() && (b || this.canAfford(500000))) {
            SessionState.spendAndLog(this.owner, -1, 500000, 1);
            this.state = -1;
            return true;
        }
        return false;
    }
    
    private boolean tryEject() {
        if (this.isBusy() && this.isLocked()) {
            this.state = -1;
            // Flag 2 is used up before 3, and the used flag is disabled for all players.
            final int n = this.slots[2] ? 2 : 3;
            this.slots[n] = false;
            SessionState.setPlayerDisabled(n, true);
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
    
    public final boolean ownsUnit(final int n) {
        int cursor = n;
        if (n == -3) {
            cursor = this.cursor;
        }
        return cursor >= 0 && SessionState.getSlotOwner(cursor) == this.owner;
    }
    
    public final boolean hasUnits() {
        for (int slotCount = SessionState.getSlotCount(), i = 0; i < slotCount; ++i) {
            if (SessionState.getSlotOwner(i) == this.owner) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isMarked() {
        return this.expert;
    }
    
    public final void setExpert(final boolean expert) {
        this.expert = expert;
    }
    
    public final void setProfile(final int profile) {
        this.profile = profile;
    }
    
    public final int getProfile() {
        return this.profile;
    }
    
    /**
     * Sells holdings in a trial until funds minus the trial cost reach n. It tries only when funds
     * are short but projected value covers n. Returns 2006 on a committed sale and 2000 otherwise,
     * cancelling the trial when that fails.
     */
    private int tryPurchase(final int n) {
        final int projectedValue = this.projectedValue();
        int n2;
        if (this.funds < n && projectedValue >= n) {
            final int n3 = n - this.funds;
            SessionState.startTrial(this.owner);
            // Expert or profile value 63 first tries the single cheapest slot whose base value
            // covers the shortfall, before falling back to selling in slot order.
            if (this.expert || SessionState.getDataValue(this.profile, 63) != 0) {
                int n4 = -1;
                int n5 = 0;
                for (int i = 0; i < SessionState.getSlotCount(); ++i) {
                    final int slotOwner = SessionState.getSlotOwner(i);
                    final int pieceId = SessionState.getPieceId(i);
                    final int slotBaseValue = SessionState.getSlotBaseValue(i);
                    if (slotOwner == this.owner && pieceId > 0 && n3 <= slotBaseValue && (slotBaseValue < n5 || n4 < 0)) {
                        n5 = slotBaseValue;
                        n4 = i;
                    }
                }
                // The test is n4 > 0, not >= 0, so a match at slot 0 is skipped here and is only
                // reached by the later loop.
                if (n4 > 0) {
                    SessionState.collectSlotIncome(n4);
                    if (this.funds - SessionState.getTrialCost() >= n) {
                        SessionState.commitTrial();
                        return 2006;
                    }
                }
            }
            for (int j = 0; j < SessionState.getSlotCount(); ++j) {
                final int slotOwner2 = SessionState.getSlotOwner(j);
                if (SessionState.getPieceId(j) > 0) {
                    if (slotOwner2 == this.owner) {
                        SessionState.collectSlotIncome(j);
                        if (this.funds - SessionState.getTrialCost() >= n) {
                            SessionState.commitTrial();
                            return 2006;
                        }
                    }
                }
            }
            if (this.funds - SessionState.getTrialCost() < n) {
                SessionState.cancelTrial();
                n2 = 2000;
            }
            else {
                SessionState.commitTrial();
                n2 = 2006;
            }
        }
        else {
            n2 = 2000;
        }
        return n2;
    }
    
    private static boolean applyEffect(final int n, final int n2, final int n3, final int n4) {
        switch (n) {
            case 1009: {
                return SessionState.canStackAt(n2, n3, n4);
            }
            case 1010: {
                return SessionState.canMoveTo(n2, n3, n4);
            }
            case 1011: {
                return SessionState.canSwapSlot(n2, n3, n4);
            }
            case 1012: {
                return SessionState.canPlaceOwned(n2, n3);
            }
            case 1013: {
                return SessionState.canPlaceExtra(n2, n3);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Fixed costs for effects 1009 and 1011; 1010 costs the piece's stat 2. Other codes cost
     * nothing.
     */
    private static int effectCost(final int n, final int n2) {
        switch (n) {
            case 1009: {
                return 7000000;
            }
            case 1010: {
                return SessionState.getPieceStat(n2, 2);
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
     * 1013 targets the best slot another player owns and 1012 one of this player's own, ranked by
     * stat 0 and skipping slots that are at risk or blocked. It then picks the neighbour cell with
     * the highest magnitude for 1013, or the lowest for 1012.
     */
    private int tryEffect(final int n) {
        final int n2 = (n == 1013) ? 0 : 1;
        int n3 = -1;
        int best = -1;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            final int slotOwner = SessionState.getSlotOwner(i);
            final int pieceId = SessionState.getPieceId(i);
            int slotStat;
            if (((slotOwner == this.owner && n2 != 0) || (slotOwner != this.owner && n2 == 0)) && pieceId > 0
                    && !SessionState.isSlotAtRisk(i) && !SessionState.isSlotBlocked(i) && (slotStat = SessionState.getSlotStat(i, 0)) > best) {
                best = slotStat;
                n3 = i;
            }
        }
        if (n3 >= 0) {
            final int slotX = SessionState.getSlotX(n3);
            final int slotY = SessionState.getSlotY(n3);
            // On odd columns the two upper diagonals are used and on even columns the two lower
            // ones, as the allowed table shows.
            final int n8 = slotX & 0x1;
            final int[] dx = { 0, 0, 1, -1, 1, -1, 1, -1 };
            final int[] dy = { 1, -1, 0, 0, 1, 1, -1, -1 };
            // diagonal neighbours depend on the column parity
            final boolean[][] allowed = { { true, true }, { true, true }, { true, true }, { true, true }, { true, false }, { true, false }, { false, true }, { false, true } };
            int n9 = -1;
            final boolean b2 = SessionState.getDataValue(this.profile, 60) != 0;
            int n10 = 0;
            for (int j = 0; j < 8; ++j) {
                if (allowed[j][n8]) {
                    final int n11 = slotX + dx[j];
                    final int n12 = slotY + dy[j];
                    final int magnitude = SessionState.computeCandidateDelta(n11, n12, this.owner, b2);
                    if (applyEffect(n, n11, n12, n3) && (n9 == -1 || (n == 1013 && magnitude > n10) || (n == 1012 && magnitude < n10))) {
                        n9 = j;
                        n10 = magnitude;
                    }
                }
            }
            if (n9 >= 0) {
                final int n13 = slotX + dx[n9];
                final int n14 = slotY + dy[n9];
                final int[] array = new int[3];
                final int count = SessionState.collectExtraKinds(array, false, n == 1012);
                int n15 = -1;
                if (count > 0) {
                    n15 = array[0];
                }
                if (applyEffect(n, n13, n14, n3) && SessionState.performTargetedAction(n, n13, n14, n15) != 0) {
                    return 2012;
                }
            }
        }
        return 2000;
    }
    
    /**
     * Uses the first owned slot whose whole set this player holds. Effect 1010 also needs that
     * slot not upgraded, and its cost is checked only after the slot is known.
     */
    private int tryPlaceUnit(final int n, final int n2) {
        if (n != 1010 && !this.canAfford(n2 + effectCost(n, 0))) {
            return 2000;
        }
        int from = -1;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            final int slotOwner = SessionState.getSlotOwner(i);
            final int pieceId = SessionState.getPieceId(i);
            if (slotOwner == this.owner && pieceId > 0 && SessionState.isExclusiveOwner(this.owner, pieceId) && (n != 1010 || !SessionState.isSlotUpgraded(i))) {
                from = i;
                break;
            }
        }
        if (from >= 0 && this.canAfford(n2 + effectCost(n, from))) {
            final int slotX = SessionState.getSlotX(from);
            final int slotY = SessionState.getSlotY(from);
            final int[] dx = { 0, 0, -1, 1 };
            final int[] dy = { -1, 1, 0, 0 };
            for (int n3 = 0; n3 < 4; ++n3) {
                final int n4 = slotX + dx[n3];
                final int n5 = slotY + dy[n3];
                if (applyEffect(n, n4, n5, from) && SessionState.performTargetedAction(n, n4, n5, from) != 0) {
                    return 2012;
                }
            }
        }
        return 2000;
    }
    
    /**
     * Cash reserve: the largest of a board-average term from profile value 46, a weighted rent
     * risk over the cells reachable next roll, and the profile minimum 47.
     */
    private int estimateValue() {
        int n3 = 0;
        for (int i = 0; i < SessionState.getSlotCount(); ++i) {
            final int slotOwner = SessionState.getSlotOwner(i);
            final int pieceId = SessionState.getPieceId(i);
            if (pieceId > 0 && slotOwner != this.owner && slotOwner >= 0) {
                n3 += SessionState.getSlotValue(i);
            }
            else if (pieceId == -6) {
                n3 += 500000;
            }
        }
        final int n4 = n3 / SessionState.getSlotCount();
        int n5 = SessionState.getSlotCount();
        // With a single side the rolls cover 1 to 6 with equal weight; otherwise they cover 2 to
        // 12, with weights rising to 7 and then falling, out of 36 combinations.
        if (SessionState.getActiveDice() == 1) {
            n5 <<= 1;
        }
        final int n6 = n5 / 7;
        final int div2 = (n4 - SessionState.getBaseTimeLimit() / n6) * SessionState.getDataValue(this.profile, 46) / 100;
        int a = 36;
        int n7 = 1;
        int n8 = 1;
        int n9 = 2;
        int n10 = 12;
        if (SessionState.getActiveDice() == 1) {
            a = 6;
            n7 = 1;
            n8 = 0;
            n9 = 1;
            n10 = 6;
        }
        int n12 = 0;
        int n13 = 0;
        int n14 = this.cursor + n9 - 1;
        for (; n9 <= n10; ++n9) {
            int pieceId2;
            // Cells with piece 0 or -7 are skipped when finding the target cell; this assumes the
            // board has at least one other cell, or the loop never ends.
            for (pieceId2 = 0; pieceId2 == 0 || pieceId2 == -7; pieceId2 = SessionState.getPieceId(n14)) {
                ++n14;
                if (n14 >= SessionState.getSlotCount()) {
                    n14 -= SessionState.getSlotCount();
                }
            }
            final int slotOwner2 = SessionState.getSlotOwner(n14);
            if (pieceId2 > 0) {
                if (slotOwner2 != this.owner && slotOwner2 >= 0) {
                    n12 += SessionState.getSlotValue(n14) * n7;
                }
            }
            else if (pieceId2 == -6 && SessionState.isSlotLockedAt(n14)) {
                n13 += 1000000;
            }
            // Wrapping past the start costs the time limit, counted as a negative risk.
            if (this.cursor > n14) {
                n12 -= SessionState.getTimeLimit() * n7;
            }
            if (n13 > 0) {
                n12 += n13 * n7;
            }
            n7 += n8;
            if (n9 == 6) {
                n8 = -n8;
            }
        }
        return Math.max(Math.max(div2, n12 / a), SessionState.getDataValue(this.profile, 47));
    }
    
    public final void setBias(final int bias) {
        this.locked = false;
        this.bias = bias;
    }
    
    /**
     * Looks for a slot, owned by someone else, in a kind where others hold exactly n pieces and
     * this player holds some. A return of 0 means none, so slot 0 can never be returned. If this
     * player has a slot of the kind with too few upgrades, the whole kind is rejected.
     */
    private int findTarget(final int n, final int n2) {
        int n3 = 0;
        for (int n4 = 8; n4 > 0; --n4) {
            if (SessionState.countPiecesOtherOwner(n4, this.owner) == n && SessionState.countPiecesWithOwner(n4, this.owner) > 0) {
                int n7 = 0;
                final int countSlotsOfKind = SessionState.countSlotsOfKind(n4);
                for (int n8 = 0; n8 < countSlotsOfKind; ++n8) {
                    final int slotKind = SessionState.resolveSlot(n7 = SessionState.findNextSlotFrom(n4, n7));
                    final int slotOwner;
                    if ((slotOwner = SessionState.getSlotOwner(n7)) == this.owner && SessionState.getUpgradeCount(slotKind) < SessionState.getDataValue(this.profile, 34)) {
                        n3 = 0;
                        break;
                    }
                    if (n3 == 0 && slotOwner != this.owner && slotOwner >= 0 && (n2 == -2 || n2 == slotOwner)
                            && SessionState.getUpgradeCount(slotKind) >= SessionState.getDataValue(this.profile, 34)
                            && (!SessionState.isTransferPending() || !SessionState.isSlotAccepted(slotKind))
                            && (n7 != this.lastY || this.sinceLast > SessionState.getDataValue(this.profile, 32))) {
                        n3 = n7;
                    }
                }
                if (n3 != 0) {
                    return n3;
                }
            }
        }
        return n3;
    }
    
    /**
     * Fills the gap between the two counters with cash: half the difference, rounded to 10000s,
     * raised to the profile-37 floor. This side pays at most funds above the reserve and asks for
     * at most the other side's funds. The sign follows the side index.
     */
    private int balanceCounters(final boolean b) {
        this.recountSides();
        int n5 = 0;
        final int n2 = this.counters[this.bias];
        final int n3 = (this.bias == 0) ? 1 : 0;
        final int n4 = this.counters[n3] * SessionState.getDataValue(this.profile, 39) / 100;
        if (n4 > n2) {
            int n7 = n4 - n2 >> 1;
            if (b) {
                n7 += n7 >> 1;
            }
            // Example: a gap of 46000 halves to 23000 and rounds to the nearest 20000; the floor
            // below rounds up instead.
            int n8 = (n7 + 5000) / 10000 * 10000;
            final int n9 = (n4 * SessionState.getDataValue(SessionState.getBattlePlayer(n3).getProfile(), 37) / 100 - n2 + 9999) / 10000 * 10000;
            if (n8 < n9 && n9 > 0) {
                n8 = n9;
            }
            final int estimateValue = this.estimateValue();
            final int n11 = ((this.funds - estimateValue > 0) ? this.funds - estimateValue : 0) / 10000 * 10000;
            n5 = -((n11 < n8) ? n11 : n8);
        }
        else if (n4 < n2) {
            int n7 = n2 - n4 >> 1;
            if (b) {
                n7 -= n7 >> 1;
            }
            n5 = (n7 + 5000) / 10000 * 10000;
            final int n13 = (n2 * SessionState.getDataValue(this.profile, 37) / 100 - n4 + 9999) / 10000 * 10000;
            if (n5 < n13 && n13 > 0) {
                n5 = n13;
            }
            if (n5 > SessionState.getBattlePlayer(n3).getFunds()) {
                n5 = SessionState.getBattlePlayer(n3).getFunds();
            }
        }
        if (this.bias == 0) {
            SessionState.clampTransferAmount(-n5);
        }
        else {
            SessionState.clampTransferAmount(n5);
        }
        return n5;
    }
    
    /**
     * Returns 0 and changes nothing unless this player is one of the two battle sides. Otherwise
     * it recomputes both counters from accepted slots, flags and the transfer, and returns the
     * other side's total minus this side's.
     */
    public final int recountSides() {
        int n7 = 0;
        int n8 = 1;
        int n9 = 0;
        int n6 = 0;
        if (SessionState.getBattleSide(0) != this.owner) {
            n7 = 1;
            n8 = 0;
            if (SessionState.getBattleSide(1) != this.owner) {
                return 0;
            }
        }
        this.bias = n7;
        this.pressure = 0;
        for (int i = 0; i < 2; ++i) {
            this.counters[i] = 0;
            final int sideId = SessionState.getBattleSide(i);
            for (int j = 0; j < SessionState.getSlotCount(); ++j) {
                final int slotKind;
                if ((slotKind = SessionState.resolveSlot(j)) >= 0 && SessionState.isSlotAccepted(slotKind) && SessionState.getSlotOwner(j) == sideId) {
                    final int evaluate = this.evaluate(j, this.owner);
                    this.counters[i] += evaluate;
                    ++n9;
                    if (sideId == this.owner) {
                        this.pressure += this.cost(j, evaluate, true);
                    }
                    else {
                        ++n6;
                    }
                }
            }
        }
        for (int k = 0; k < 2; ++k) {
            for (int index = 0; index <= 3; ++index) {
                if (SessionState.isPlayerFlagged(index) && SessionState.getBattlePlayer(k).hasSlot(index)) {
                    int n11 = 0;
                    int n12 = 0;
                    switch (index) {
                        case 0: {
                            n11 = 1000000;
                            n12 = 800000;
                            break;
                        }
                        case 1: {
                            n11 = 1000000;
                            n12 = 800000;
                            break;
                        }
                        case 2:
                        case 3: {
                            if (k == n7 && this.isBusy()) {
                                n11 = 350000;
                                n12 = 300000;
                                break;
                            }
                            n11 = 250000;
                            n12 = 200000;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.counters[k] += n11;
                    if (k == n7) {
                        this.pressure += n12;
                    }
                }
            }
        }
        // A positive transfer amount counts toward side 0 and a negative one toward side 1.
        if (SessionState.getTransferAmount() > 0) {
            this.counters[0] += SessionState.getTransferAmount();
            if (n7 == 0) {
                this.pressure += SessionState.getTransferAmount() * SessionState.getDataValue(this.profile, 36) / 100;
            }
        }
        else {
            this.counters[1] -= SessionState.getTransferAmount();
            if (n7 == 1) {
                this.pressure -= SessionState.getTransferAmount() * SessionState.getDataValue(this.profile, 36) / 100;
            }
        }
        // When the other side offers nothing but this one gives slots, the other side's total is
        // reduced to profile-38 percent, lowered more for a marked opponent as funds rise but
        // never below profile value 42. The division assumes profile value 41 is non-zero.
        if (n6 == 0 && n9 > 0) {
            int n13 = SessionState.getDataValue(this.profile, 38);
            if (SessionState.getBattlePlayer(n8).isMarked() && this.funds >= SessionState.getDataValue(this.profile, 40)) {
                n13 -= (this.funds - SessionState.getDataValue(this.profile, 40)) / SessionState.getDataValue(this.profile, 41);
                if (n13 < SessionState.getDataValue(this.profile, 42)) {
                    n13 = SessionState.getDataValue(this.profile, 42);
                }
            }
            this.counters[n8] = this.counters[n8] * n13 / 100;
        }
        else if (SessionState.getBattlePlayer(n8).isMarked() && this.funds >= SessionState.getDataValue(this.profile, 40)) {
            int int1;
            if (n8 == 0) {
                int1 = SessionState.getTransferAmount();
            }
            else {
                int1 = -SessionState.getTransferAmount();
            }
            if (int1 > this.counters[n8] >> 1 && int1 > 0) {
                int n14 = SessionState.getDataValue(this.profile, 38);
                if (SessionState.getBattlePlayer(n8).isMarked() && this.funds >= SessionState.getDataValue(this.profile, 40)) {
                    n14 -= (this.funds - SessionState.getDataValue(this.profile, 40)) / SessionState.getDataValue(this.profile, 41);
                    if (n14 < SessionState.getDataValue(this.profile, 42)) {
                        n14 = SessionState.getDataValue(this.profile, 42);
                    }
                }
                this.counters[n8] -= int1;
                this.counters[n8] += int1 * n14 / 100;
            }
        }
        return this.counters[n8] - this.counters[n7];
    }
    
    public final int getCounter(final int n) {
        return this.counters[n];
    }
    
    /**
     * Returns 2013 to accept, 2014 to reject, or 2015 after changing the offer itself. It recurses
     * once only, because locked is set before the nested call; setBias clears locked again.
     */
    private int decideStrategy() {
        int b = 0;
        int b2 = 1;
        boolean blocked = false;
        if (SessionState.getBattleSide(0) != this.owner) {
            b = 1;
            b2 = 0;
            if (SessionState.getBattleSide(1) != this.owner) {
                return 2014;
            }
        }
        if (SessionState.getBattlePlayer(b2).expert) {
            final int estimateValue = this.estimateValue();
            if (b == 0 && SessionState.getTransferAmount() > 0) {
                if (!this.canAfford(estimateValue + SessionState.getTransferAmount())) {
                    blocked = true;
                }
            }
            else if (b == 1 && SessionState.getTransferAmount() < 0 && !this.canAfford(estimateValue - SessionState.getTransferAmount())) {
                blocked = true;
            }
        }
        if (SessionState.getDataValue(this.profile, 43) != 0) {
            final int ownCount = SessionState.countPiecesOwnedBy(this.owner);
            final int currentPlayerIndex2 = SessionState.countAcceptedSlots(b);
            final int otherCount = SessionState.countPiecesOwnedBy(SessionState.getBattleSide(b2));
            if (SessionState.countAcceptedSlots(b2) <= 0 && otherCount >= ownCount << 1 && currentPlayerIndex2 > 0) {
                blocked = true;
            }
        }
        final int recountSides = this.recountSides();
        // Close deals are accepted when the difference is under half the smaller counter, up to
        // profile value 35.
        final int min = Math.min(Math.min(this.counters[0] >> 1, this.counters[1] >> 1), SessionState.getDataValue(this.profile, 35));
        int selfCode;
        if (!blocked && this.counters[b2] >= this.pressure && (this.counters[b] < this.counters[b2] || Math.abs(recountSides) < min)) {
            selfCode = 2013;
        }
        else {
            selfCode = 2014;
        }
        // Before rejecting, it saves the transfer, tries a balanced counter-offer, and restores
        // the saved state if that still fails.
        if (selfCode == 2014 && !this.locked && !blocked) {
            SessionState.saveTransferState();
            this.locked = true;
            SessionState.clampTransferAmount(0);
            this.recountSides();
            boolean viable;
            if (this.counters[b] < this.counters[b2]) {
                this.balanceCounters(true);
                viable = true;
            }
            else {
                int n5;
                if ((n5 = this.findTarget(1, SessionState.getBattleSide(b2))) == 0) {
                    n5 = this.findTarget(2, SessionState.getBattleSide(b2));
                }
                if (n5 != 0) {
                    final int pieceId = SessionState.getPieceId(n5);
                    boolean covered = false;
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
                        SessionState.setSlotAccepted(SessionState.resolveSlot(n5), true);
                    }
                }
                this.balanceCounters(true);
                viable = true;
            }
            this.recountSides();
            if (this.counters[this.bias] == 0 || this.counters[this.bias] < this.counters[b2] >> 2) {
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
        SessionState.setSideConfirmed(this.bias, selfCode != 2014);
        return selfCode;
    }
    
    /**
     * Values a slot for player n2 using profile weights. Values at 4 to 20 and piece id + 20 are
     * percentages. Set completion adds weight, and blocked or at-risk and locked status adjust it.
     * The result is the larger of level-based and half the neighbour-based value.
     */
    public final int evaluate(final int n, final int n2) {
        final int pieceLevel = SessionState.getPieceLevel(n);
        final int slotOwner = SessionState.getSlotOwner(n);
        final int pieceId = SessionState.getPieceId(n);
        final int slotStat = SessionState.getSlotStat(n, 0);
        final int slotStat2 = SessionState.getSlotStat(n, 1);
        final int n3 = slotStat + slotStat2;
        final int pieceNeighbor = SessionState.getPieceNeighbor(n, n3);
        int n6 = 0;
        int n7 = 0;
        if (pieceId > 0 && pieceId <= 8) {
            final int dataValue = SessionState.getDataValue(this.profile, pieceId + 20);
            n7 = 0 + pieceLevel * dataValue / 100;
            n6 = 0 + pieceNeighbor * (dataValue >> 1) / 100;
        }
        if (SessionState.isSlotAtRisk(n) && !SessionState.isSlotBlocked(n)) {
            n6 += (pieceNeighbor - SessionState.getPieceNeighbor(n, slotStat2)) * SessionState.getDataValue(this.profile, 14) / 100;
            n7 += pieceLevel * SessionState.getDataValue(this.profile, 15) / 100;
        }
        if (SessionState.isSlotBlocked(n) && slotStat2 < 8) {
            final int n12 = pieceNeighbor - SessionState.getPieceNeighbor(n, slotStat2);
            int n13 = 0;
            final int sideResource;
            if ((sideResource = SessionState.getSideResource(0)) > 0) {
                int a;
                // The side resource is halved and kept within 1 to 8 - n3 to give the number of
                // steps.
                if ((a = sideResource >> 1) > 8 - n3) {
                    a = 8 - n3;
                }
                else if (a <= 0) {
                    a = 1;
                }
                n13 = a * (SessionState.getPieceStat(n, 1) - SessionState.getPieceStat(n, 0)) * SessionState.getDataValue(this.profile, 13) / 100;
            }
            int n14;
            if (n12 <= 0) {
                n14 = n13;
            }
            else {
                n14 = n12 * SessionState.getDataValue(this.profile, 12) / 100;
            }
            n6 += n14;
            n7 += n13;
        }
        if (n3 > 0) {
            int n17 = SessionState.getPieceStat(n, 1);
            int pieceStat = SessionState.getPieceStat(n, 0);
            if (SessionState.isSlotBlocked(n)) {
                n17 = pieceStat;
            }
            if (SessionState.isSlotAtRisk(n)) {
                pieceStat >>= 1;
            }
            n7 += (n17 * slotStat2 + pieceStat * slotStat) * SessionState.getDataValue(this.profile, 20) / 100;
        }
        if (SessionState.isSlotUpgraded(n)) {
            n6 += pieceNeighbor * SessionState.getDataValue(this.profile, 16) / 100;
            n7 += SessionState.getPieceStat(n, 2) * SessionState.getDataValue(this.profile, 17) / 100;
        }
        if (SessionState.isSlotLocked(n)) {
            n6 += pieceNeighbor * SessionState.getDataValue(this.profile, 10) / 100;
            n7 += pieceLevel * SessionState.getDataValue(this.profile, 11) / 100;
        }
        int countPiecesWithOwner = SessionState.countPiecesWithOwner(pieceId, n2);
        final int countDistinctSidesAt = SessionState.countDistinctSidesAt(pieceId);
        final int countSlotsOfKind = SessionState.countSlotsOfKind(pieceId);
        int n22;
        int n23;
        if ((countPiecesWithOwner > 0 && slotOwner != n2) || countPiecesWithOwner > 1) {
            if (slotOwner == n2) {
                --countPiecesWithOwner;
            }
            int n24;
            if (countPiecesWithOwner >= countSlotsOfKind - 1) {
                n24 = 0 + SessionState.getDataValue(this.profile, 5);
            }
            else {
                n24 = 0 + SessionState.getDataValue(this.profile, 6) * countPiecesWithOwner;
            }
            n23 = n7 + pieceLevel * n24 / 100;
            n22 = n6 + pieceNeighbor * (n24 >> 1) / 100;
        }
        else {
            int n24 = 0;
            if ((countDistinctSidesAt == 1 && slotOwner != n2) || (countDistinctSidesAt == 2 && slotOwner == n2)) {
                final int otherOwner = SessionState.findOtherOwner(pieceId, n2);
                int countPiecesOtherOwner = 0;
                int funds = 0;
                int n25 = 0;
                if (slotOwner >= 0) {
                    countPiecesOtherOwner = SessionState.countPiecesOtherOwner(pieceId, otherOwner);
                    funds = SessionState.getPlayer(otherOwner).funds;
                    n25 = SessionState.getSlotStat(n, 0) * countSlotsOfKind << 1;
                }
                if (otherOwner >= 0 && countPiecesOtherOwner <= 1) {
                    if (funds > n25) {
                        n24 = 0 + SessionState.getDataValue(this.profile, 9);
                    }
                    else {
                        n24 = 0 + SessionState.getDataValue(this.profile, 8);
                    }
                }
                else {
                    n24 = 0 + SessionState.getDataValue(this.profile, 7);
                }
            }
            else if (countDistinctSidesAt > 1) {
                n24 = 0 + SessionState.getDataValue(this.profile, 4);
            }
            n23 = n7 + pieceLevel * n24 / 100;
            n22 = n6 + pieceNeighbor * (n24 >> 1) / 100;
        }
        final int n27 = pieceNeighbor + n22;
        final int n26 = pieceLevel + n23;
        int n28;
        if ((n27 >> 1) > n26) {
            n28 = n27 >> 1;
        }
        else {
            n28 = n26;
        }
        final int extraOwnerSlot;
        if (slotOwner >= 0 && SessionState.getPlayer(slotOwner).started && (extraOwnerSlot = SessionState.findExtraIndex(-9)) >= 0 && SessionState.getExtraOwner(extraOwnerSlot) == n) {
            n28 += SessionState.getDataValue(this.profile, 19);
        }
        final int extraOwnerSlot2;
        if (slotOwner >= 0 && SessionState.getPlayer(slotOwner).halted && (extraOwnerSlot2 = SessionState.findExtraIndex(-8)) >= 0 && SessionState.getExtraOwner(extraOwnerSlot2) == n) {
            n28 += SessionState.getDataValue(this.profile, 18);
        }
        return n28;
    }
    
    /**
     * A zero evaluate means the caller wants it computed here; with b set the result is never
     * below the slot's upgrade level.
     */
    public final int cost(final int n, int evaluate, final boolean b) {
        if (evaluate == 0) {
            evaluate = this.evaluate(n, this.owner);
        }
        final int n2 = evaluate * SessionState.getDataValue(this.profile, 37) / 100;
        evaluate = n2;
        if (b) {
            final int upgradeLevel = SessionState.getUpgradeLevel(SessionState.resolveSlot(n));
            if (n2 < upgradeLevel) {
                evaluate = upgradeLevel;
            }
        }
        return evaluate;
    }
    
    /**
     * Prefers an unowned slot in a kind with fewer rival owners, or where this player already
     * holds more. Returns -1 when none is free.
     */
    private int findEmptySlot() {
        int min = -1;
        int n = 0;
        int min2 = 5;
        for (int i = 8; i > 0; --i) {
            if (SessionState.countPiecesWithOwner(i, -1) > 0) {
                final int countSlotsOfKind = SessionState.countSlotsOfKind(i);
                final int id = SessionState.countPiecesWithOwner(i, this.owner);
                int n2 = SessionState.countDistinctSidesAt(i);
                int nextSlotFrom = 0;
                if (id > 0) {
                    --n2;
                }
                for (int j = 0; j < countSlotsOfKind; ++j) {
                    nextSlotFrom = SessionState.findNextSlotFrom(i, nextSlotFrom);
                    if (SessionState.getSlotOwner(nextSlotFrom) == -1 && (min == -1 || min2 > n2 || id > n)) {
                        min = nextSlotFrom;
                        n = id;
                        min2 = n2;
                    }
                }
            }
        }
        return min;
    }
    
    /**
     * Asks the pending opponent first; when it answered 2015 with a counter, this side must accept
     * the changed offer before the transfer completes.
     */
    private int finishMove() {
        final Player player = SessionState.getPlayer(this.pendingSlot);
        final int decision;
        if ((decision = player.decideStrategy()) == 2013) {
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
     * Available only with flag 0. When the landing cell belongs to someone else and is too costly,
     * it moves one step to whichever neighbour is cheaper; -1 is never used on a roll of 1.
     */
    public final int tryNudgeLeft() {
        if (!this.slots[0]) {
            return 2000;
        }
        int returnCode = 2000;
        int param = 0;
        final int nextSlot = SessionState.advanceSlot(this.cursor, SessionState.getDiceTotal());
        final int pieceId = SessionState.getPieceId(nextSlot);
        final int slotOwner = SessionState.getSlotOwner(nextSlot);
        if (pieceId <= 0 || slotOwner == this.owner) {
            return 2000;
        }
        // Neighbours are looked for with -7 cells skipped and wrapping in both directions.
        int index = nextSlot;
        do {
            ++index;
        } while (SessionState.resolveSlot(index %= SessionState.getSlotCount()) == -7);
        int index2 = nextSlot;
        do {
            if (--index2 < 0) {
                index2 += SessionState.getSlotCount();
            }
        } while (SessionState.resolveSlot(index2) == -7);
        final int slotValue  = SessionState.getSlotValue(nextSlot);
        final int slotValue2 = SessionState.getSlotValue(index);
        final int slotValue3 = SessionState.getSlotValue(index2);
        if (!this.canAfford(slotValue) || slotValue >= SessionState.getDataValue(this.profile, 62)) {
            if (slotValue2 > slotValue3 && slotValue3 < slotValue && SessionState.getDiceTotal() != 1) {
                param = -1;
            }
            else if (slotValue2 < slotValue) {
                param = 1;
            }
        }
        if (param != 0) {
            SessionState.performAction(4009, param);
            returnCode = 2019;
            listener.handleCommand(2019, param);
        }
        return returnCode;
    }
    
    /**
     * Available only with flag 1; skips paying on the current cell when it cannot be afforded or
     * is at least profile value 62.
     */
    public final int tryNudgeDown() {
        if (!this.slots[1]) {
            return 2000;
        }
        final int cursor = this.cursor;
        final int pieceId = SessionState.getPieceId(cursor);
        final int slotOwner = SessionState.getSlotOwner(cursor);
        int returnCode = 2000;
        if (pieceId > 0) {
            if (slotOwner != this.owner) {
                final int slotValue = SessionState.getSlotValue(cursor);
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
