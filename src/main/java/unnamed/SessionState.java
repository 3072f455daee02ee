package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// Static state of a running game session: players, dice, board slots,
/// extras, trial actions, transfers between two players, score rounds
/// and sequence events, together with the serialization of that state.
public final class SessionState
{
    /// Column offsets of the eight candidate neighbour directions.
    private static final int[] DIR_DX = {0, 0, 1, -1, 1, -1, 1, -1};
    /// Row offsets of the eight candidate neighbour directions.
    private static final int[] DIR_DY = {1, -1, 0, 0, 1, 1, -1, -1};

    /// Direction to step on when a step lands on a board slot, indexed by
    /// column parity and direction.
    private static final int[][] NEXT_DIR_INDEX = {{0, 1, 6, 7, 2, 3, 2, 3}, {0, 1, 4, 5, 2, 3, 2, 3}};

    /// Which of the eight directions are neighbours, indexed by direction
    /// and column parity.
    private static final boolean[][] DIR_VALID = {{true, true}, {true, true}, {true, true}, {true, true},
            {true, false}, {true, false}, {false, true}, {false, true}};

    /// Receiver of game events and transfer logs.
    private static Board listener;

    // ================================================================
    // STATE PAGE (serialized game state)
    // ================================================================

    private static int saveVersion;
    /// Total elapsed game time.
    private static int elapsedTime;
    /// Last time step added to the elapsed time.
    private static int lastDelta;
    /**
     * Cleared by readState while it loads, and set again from the last value written; spendAndLog
     * only logs transfers while this is true.
     */
    private static boolean running;
    private static boolean quickMode;
    /// Number of players in the match (1-4).
    private static int playerCount;
    /// Index of the player whose turn is active (-1 = none).
    private static int currentPlayer;
    /// Index of the previous player in the turn order.
    private static int previousPlayer;
    private static Player[] players = new Player[4];
    private static int[] playerOrder = new int[4];
    /// Random seed used for the next dice roll.
    private static int rollSeed;
    /// Number of dice rolled.
    private static int activeDice;
    private static int[] diceValues = new int[2];
    /// Sum of the current dice values.
    private static int diceTotal;
    /// Number of doubles rolled in a row.
    private static int doubleCount;
    private static boolean doubleRolled;
    private static int startPayout;
    private static int raisedStartPayout;
    private static int startingFunds;
    private static int coinCount;
    private static int[] coinValues = new int[7];
    private static int pieceEntryCount;
    private static int[] pieceIds = new int[22];
    private static int[] piecePrices = new int[22];
    private static int[][] pieceStats = new int[22][3];
    private static int[][] pieceValueTable = new int[22][9];
    private static int[] pieceIndexById = new int[22];
    private static int[][] slotPieces = new int[9][3];
    private static int stageIndex;
    /// Random seed used to shuffle the board.
    private static int shuffleSeed;
    private static int kind10Quota;
    private static int kind9Quota;
    private static int kind8Quota;
    private static int blockerCount;
    private static int riskObjectCount;
    private static int[] blockerKinds = new int[3];
    private static int[] riskObjectKinds = new int[3];
    private static int[] startBuildingStock = new int[2];
    private static boolean[] buildingKindActive = new boolean[2];
    /// True when the board layout is shuffled.
    private static boolean randomized;
    private static int jailSlot;
    private static int rampSlot;
    private static int slotCount;
    private static int[] slotKinds = new int[34];
    private static int[] slotPlayer = new int[34];
    private static int[][] slotStats = new int[34][2];
    private static boolean[] slotLocked = new boolean[34];
    private static int[] slotX = new int[34];
    private static int[] slotY = new int[34];
    private static int[] slotVariants = new int[34];
    private static int[] slotRisk = new int[34];
    private static boolean[] slotBlocked = new boolean[34];
    private static boolean[] slotUpgraded = new boolean[34];
    private static int extraCount;
    private static int[] extraKinds = new int[12];
    private static int[] extraX = new int[12];
    private static int[] extraY = new int[12];
    private static int[] extraFlags = new int[12];
    private static int[] extraOwner = new int[12];
    private static boolean waitingForInput;
    private static boolean paymentWaived;
    /// Player the trial runs for.
    private static int trialPlayer;
    /// Net cost of the actions in the running trial.
    private static int pendingCost;
    private static int moveCount;
    private static int trialMoveCount;
    private static int[] buildingStock = new int[2];
    private static int[] buildingStockDelta = new int[2];
    private static int[][] slotPendingStats = new int[34][2];
    private static boolean[] trialSlotLocked = new boolean[34];
    private static boolean freeResourceRules;
    private static boolean keepMoveCount;
    private static boolean inTrial;
    private static int lastPlacedKind;
    private static int lastPlacedX;
    private static int lastPlacedY;
    /// Trial action queue.
    private static int queuedCount;
    private static int[] queuedKinds = new int[12];
    private static int[] queuedX = new int[12];
    private static int[] queuedY = new int[12];
    private static int[] queuedFlags = new int[12];
    private static int[] queuedOwner = new int[12];
    private static int kind10Left;
    private static int kind9Left;
    private static int kind8Left;
    private static int riskObjectsLeft;
    private static int blockersLeft;
    /// Trial changes of the counters above.
    private static int kind10LeftDelta;
    private static int kind9LeftDelta;
    private static int kind8LeftDelta;
    private static int riskObjectsLeftDelta;
    private static int blockersLeftDelta;
    private static boolean hasPendingPlay;
    private static boolean trialPlay;
    private static boolean allowBlockers;
    private static boolean allowRiskObjects;
    private static int freeSteps;
    /// Selected extra and the origin of its 9x9 search grid.
    private static int selectedExtra;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int[][] gridDistance = new int[9][9];
    private static int[][][] gridNeighborSlots = new int[9][9][6];
    private static int candidateCount;
    private static int[] candidateX = new int[88];
    private static int[] candidateY = new int[88];
    private static int[] candidateCost = new int[88];
    private static boolean boardLocked;
    /// Two players taking part in a transfer.
    private static int[] transferSides = new int[2];
    private static int transferAmount;
    private static boolean[] sideConfirmed = new boolean[2];
    private static boolean[] slotAccepted = new boolean[22];
    private static boolean[] playerFlags = new boolean[4];
    private static boolean transferPending;
    private static int savedTransferAmount;
    private static boolean[] savedConfirmed = new boolean[2];
    private static boolean[] savedAccepted = new boolean[22];
    private static boolean[] savedFlags = new boolean[4];
    private static int difficulty;
    private static int bestScore;
    private static int winnerIndex;
    private static int roundSlot;
    private static int startIndex;
    private static int[] playerScores = new int[4];
    private static boolean scoresLocked;
    private static boolean roundOpen;
    private static int sequenceLength;
    private static int currentEvent;
    private static int currentChoice;
    private static boolean[] eventDisabled = new boolean[4];
    private static int[][][] sequenceRules = new int[17][2][3];
    private static short[][][] sequenceValues = new short[17][2][2];
    private static short[][] sequenceWeights = new short[17][2];
    private static int[] sequenceOrder = new int[17];
    private static int sequenceIndex;
    private static int sequenceCursor;
    private static boolean skipNext;
    private static boolean eventChecked;
    private static int timeBudget;
    private static int[][] dataTable = new int[3][64];
    private static int[] paidPrices = new int[22];
    private static int[] paidPriceAges = new int[22];

    /**
     * Locals only; nothing else reads these arrays.
     */
    static
    {
        // Unused tables.
        int[] colorsA = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
        int[] colorsB = {29372, 9786422, 41297, 16225309, 15539236, 16773632};
    }

    /// Sets the session defaults and creates the four players.
    public SessionState(GameScreen screen)
    {
        // The constructor writes static fields, so building a second SessionState resets the
        // shared session state and replaces all four players.
        this.saveVersion = 0;
        // The start payouts are amounts of money, not times; the raised one applies while the
        // current player is stopped (see getStartPayout).
        this.startPayout = 2000 * 1000;
        this.raisedStartPayout = 3000 * 1000;
        this.playerCount = 4;
        this.elapsedTime = 0;
        this.lastDelta = 0;

        this.difficulty = 2;
        this.keepMoveCount = true;
        this.freeResourceRules = true;
        this.timeBudget = 2000;

        for (int i = 0; i < 4; i++)
        {
            this.players[i] = new Player(i);
        }

        // Slot owners are set from slotKinds, so on a fresh session every slot kind is 0 and every
        // slot starts unowned (-1) until a stage is loaded.
        this.resetSlots();
    }

    /// Binds the players to the board and loads the data chunks.
    public static void initialize(Board board) throws IOException
    {
        listener = board;

        for (int i = 0; i < 4; i++)
            players[i].bind(board, null);

        // Clear the per-type piece table before loading.
        for (int level = 0; level < 9; level++)
        {
            for (int kind = 0; kind < 3; kind++)
                slotPieces[level][kind] = -1;
        }

        // Chunk 770: piece table. Each chunk starts with a short that is skipped.
        DataInputStream pieceChunk;
        // Every chunk begins with a short that is read and dropped; the next short is the entry
        // count. The piece arrays hold 22 entries, so a count above 22 throws.
        GameUtil.readLittleEndianShort(pieceChunk = GameUtil.openChunkStream(770));
        pieceEntryCount = GameUtil.readLittleEndianShort(pieceChunk);

        for (int i = 0; i < pieceEntryCount; i++)
        {
            int id = GameUtil.readLittleEndianInt(pieceChunk);
            pieceIds[i] = id;

            piecePrices[i] = GameUtil.readLittleEndianInt(pieceChunk);

            // Only ids 0-8 are indexed by type. Each type keeps its first three table entries in
            // load order, and a fourth entry of the same id is not listed in slotPieces.
            if (id >= 0 && id < 9)
            {
                for (int kind = 0; kind < 3; kind++)
                {
                    if (slotPieces[id][kind] == -1)
                    {
                        slotPieces[id][kind] = i;
                        break;
                    }
                }
            }

            // Per entry the layout is id, price, three stats, then nine values. getPieceValueEntry
            // indexes these nine by a slot's stat total, so the total must stay within 0-8.
            for (int j = 0; j < 3; j++)
                pieceStats[i][j] = GameUtil.readLittleEndianInt(pieceChunk);

            for (int j = 0; j < 9; j++)
                pieceValueTable[i][j] = GameUtil.readLittleEndianInt(pieceChunk);
        }

        // Chunk 776: sequence event rules.
        DataInputStream ruleChunk;
        GameUtil.readLittleEndianShort(ruleChunk = GameUtil.openChunkStream(776));
        // The sequence arrays hold 17 events; a longer chunk throws here.
        sequenceLength = GameUtil.readLittleEndianShort(ruleChunk);

        for (int event = 0; event < sequenceLength; event++)
        {
            for (int choice = 0; choice < 2; choice++)
            {
                for (int i = 0; i < 3; i++)
                    sequenceRules[event][choice][i] = GameUtil.readLittleEndianInt(ruleChunk);
                for (int i = 0; i < 2; i++)
                    sequenceValues[event][choice][i] = GameUtil.readLittleEndianShort(ruleChunk);
                sequenceWeights[event][choice] = GameUtil.readLittleEndianShort(ruleChunk);
            }

            // Identity order until a new round shuffles it (action 2).
            sequenceOrder[event] = event;
        }

        // Chunk 777: data table, at most three rows.
        DataInputStream tableChunk;
        GameUtil.readLittleEndianShort(tableChunk = GameUtil.openChunkStream(777));

        short count = GameUtil.readLittleEndianShort(tableChunk);
        // dataTable has three rows of 64; any extra rows in the chunk are left unread.
        if (count > 3)
            count = 3;

        for (int i = 0; i < count; i++)
        {
            for (int j = 0; j < 64; j++)
                dataTable[i][j] = GameUtil.readLittleEndianInt(tableChunk);
        }

        // Chunk 778: piece values.
        DataInputStream valueChunk;
        GameUtil.readLittleEndianShort(valueChunk = GameUtil.openChunkStream(778));

        coinCount = GameUtil.readLittleEndianShort(valueChunk);

        for (int i = 0; i < coinCount; i++)
            coinValues[i] = GameUtil.readLittleEndianInt(valueChunk);
    }

    /// Returns whether the game is currently running.
    public static boolean isRunning()
    {
        return running;
    }

    /// Marks the game as not running.
    public static void stop()
    {
        running = false;
    }

    // ================================================================
    // STATE PAGE (save/load)
    // ================================================================

    /// Reads the session state written by writeState.
    public static void readState(final DataInputStream s) throws IOException
    {
        // The read order must mirror writeState field for field. Trial, transfer and round-score
        // state are not stored; they are rebuilt by the reset calls below.
        running = false;

        saveVersion = s.readInt();
        elapsedTime = s.readInt();
        quickMode = s.readBoolean();
        playerCount = s.readInt();
        currentPlayer = s.readInt();
        previousPlayer = s.readInt();
        rollSeed = s.readInt();
        for (int i = 0; i < 2; i++)
            diceValues[i] = s.readInt();
        diceTotal = s.readInt();
        doubleCount = s.readInt();
        doubleRolled = s.readBoolean();
        startPayout = s.readInt();
        raisedStartPayout = s.readInt();
        startingFunds = s.readInt();
        stageIndex = s.readInt();
        randomized = s.readBoolean();
        shuffleSeed = s.readInt();
        slotCount = s.readInt();

        // Only the dynamic slot fields are stored. Kinds, positions and costs come from the stage
        // chunk, so the stage must be loaded with the same stageIndex and shuffleSeed for these
        // values to line up.
        for (int i = 0; i < slotCount; i++)
        {
            slotPlayer[i] = s.readInt();
            for (int j = 0; j < 2; j++)
                slotStats[i][j] = s.readInt();

            slotLocked[i] = s.readBoolean();
            slotRisk[i] = s.readInt();
            slotBlocked[i] = s.readBoolean();
            slotUpgraded[i] = s.readBoolean();
        }

        extraCount = s.readInt();
        for (int i = 0; i < extraCount; i++)
        {
            extraKinds[i] = s.readInt();
            extraX[i] = s.readInt();
            extraY[i] = s.readInt();
            extraFlags[i] = s.readInt();
            extraOwner[i] = s.readInt();
        }

        waitingForInput = s.readBoolean();
        paymentWaived = s.readBoolean();
        moveCount = s.readInt();
        for (int i = 0; i < 2; i++)
            buildingStock[i] = s.readInt();
        freeResourceRules = s.readBoolean();
        keepMoveCount = s.readBoolean();
        // inTrial is cleared before resetTrialState so the snapshot copies the just-loaded lock
        // flags and moveCount into the trial copies.
        inTrial = false;
        kind10Left = s.readInt();
        kind9Left = s.readInt();
        kind8Left = s.readInt();
        riskObjectsLeft = s.readInt();
        blockersLeft = s.readInt();
        hasPendingPlay = s.readBoolean();
        allowBlockers = s.readBoolean();
        allowRiskObjects = s.readBoolean();
        freeSteps = s.readInt();
        boardLocked = s.readBoolean();
        // resetTransfer clears transferPending as well; it is set here for clarity of the restored
        // state.
        transferPending = false;
        resetTransfer();
        difficulty = s.readInt();
        roundOpen = false;
        resetRoundScores();
        currentEvent = s.readInt();
        currentChoice = s.readInt();
        inTrial = false;
        resetTrialState();

        for (int i = 0; i < 4; i++)
            eventDisabled[i] = s.readBoolean();

        for (int i = 0; i < 17; i++)
            sequenceOrder[i] = s.readInt();
        sequenceIndex = s.readInt();
        sequenceCursor = s.readInt();
        skipNext = s.readBoolean();
        eventChecked = s.readBoolean();
        timeBudget = s.readInt();

        for (int i = 0; i < 22; i++)
        {
            paidPrices[i] = s.readInt();
            paidPriceAges[i] = s.readInt();
        }

        // Only the first playerCount players are stored. The rest keep whatever state they had.
        for (int i = 0; i < playerCount; i++)
            players[i].readState(s);

        // running is restored last, so nothing read before it is logged as a transfer.
        running = s.readBoolean();
    }

    /// Writes the session state.
    public static void writeState(final DataOutputStream s) throws IOException
    {
        // Any field added here must be read at the same position in readState, or every later
        // value shifts.
        s.writeInt(saveVersion);
        s.writeInt(elapsedTime);
        s.writeBoolean(quickMode);
        s.writeInt(playerCount);
        s.writeInt(currentPlayer);
        s.writeInt(previousPlayer);
        s.writeInt(rollSeed);
        for (int i = 0; i < 2; i++)
            s.writeInt(diceValues[i]);
        s.writeInt(diceTotal);
        s.writeInt(doubleCount);
        s.writeBoolean(doubleRolled);
        s.writeInt(startPayout);
        s.writeInt(raisedStartPayout);
        s.writeInt(startingFunds);
        s.writeInt(stageIndex);
        s.writeBoolean(randomized);
        s.writeInt(shuffleSeed);
        s.writeInt(slotCount);

            // Slot entries beyond slotCount are not written.
            for (int i = 0; i < slotCount; i++)
            {
            s.writeInt(slotPlayer[i]);
            for (int j = 0; j < 2; j++)
                s.writeInt(slotStats[i][j]);

            s.writeBoolean(slotLocked[i]);
            s.writeInt(slotRisk[i]);
            s.writeBoolean(slotBlocked[i]);
            s.writeBoolean(slotUpgraded[i]);
        }

        s.writeInt(extraCount);
        for (int i = 0; i < extraCount; i++)
        {
            s.writeInt(extraKinds[i]);
            s.writeInt(extraX[i]);
            s.writeInt(extraY[i]);
            s.writeInt(extraFlags[i]);
            s.writeInt(extraOwner[i]);
        }

        s.writeBoolean(waitingForInput);
        s.writeBoolean(paymentWaived);
        s.writeInt(moveCount);
        for (int i = 0; i < 2; i++)
            s.writeInt(buildingStock[i]);
        s.writeBoolean(freeResourceRules);
        s.writeBoolean(keepMoveCount);
        s.writeInt(kind10Left);
        s.writeInt(kind9Left);
        s.writeInt(kind8Left);
        s.writeInt(riskObjectsLeft);
        s.writeInt(blockersLeft);
        s.writeBoolean(hasPendingPlay);
        s.writeBoolean(allowBlockers);
        s.writeBoolean(allowRiskObjects);
        s.writeInt(freeSteps);
        s.writeBoolean(boardLocked);
        s.writeInt(difficulty);
        s.writeInt(currentEvent);
        s.writeInt(currentChoice);

        for (int i = 0; i < 4; i++)
            s.writeBoolean(eventDisabled[i]);

        for (int i = 0; i < 17; i++)
            s.writeInt(sequenceOrder[i]);
        s.writeInt(sequenceIndex);
        s.writeInt(sequenceCursor);
        s.writeBoolean(skipNext);
        s.writeBoolean(eventChecked);
        s.writeInt(timeBudget);

        for (int i = 0; i < 22; i++)
        {
            s.writeInt(paidPrices[i]);
            s.writeInt(paidPriceAges[i]);
        }

        // Writes only the first playerCount players, matching readState.
        for (int i = 0; i < playerCount; i++)
            players[i].writeState(s);

        s.writeBoolean(running);
    }

    // ================================================================
    // MAIN GAME LOOP
    // ================================================================

    /// Adds the time step, capped at 2000, to the elapsed time.
    public static void advanceTime(int dt)
    {
        // Time steps are capped at 2000 per call, so one long pause advances elapsedTime by at
        // most 2000.
        lastDelta = dt;

        if (dt > 2000)
            lastDelta = 2000;

        elapsedTime += lastDelta;

        if (quickMode)
        {
            return;
        }
    }

    // ================================================================
    // PERFORM ACTION
    // ================================================================

    /// Runs an action code without a parameter.
    public static int performSimpleAction(int action)
    {
        return performAction(action, 0);
    }

    /// Runs an action code with one parameter and returns its result.
    public static int performAction(int action, int operand)
    {
        int result = 0;

        switch (action)
        {
        case 1: // set current player
            setCurrentPlayer(operand);
            break;

        case 2: // new round
            waitingForInput = false;
            paymentWaived = false;
            previousPlayer = -1;
            for (int i = 0; i < 4; i++)
                playerOrder[i] = -1;
            timeBudget = 2000;
            lastPlacedKind = 0;
            lastPlacedX = -1;
            lastPlacedY = -1;
            diceTotal = 0;
            doubleCount = 0;
            doubleRolled = false;

            // Seed for the next dice roll.
            rollSeed = GameUtil.randomInt(Integer.MAX_VALUE);

            // Only the dice of the loaded stage are cleared; activeDice comes from the stage
            // chunk.
            for (int i = 0; i < activeDice; i++)
                diceValues[i] = 0;

            resetSlots();

            for (int i = 0; i < 4; i++)
                players[i].reset();

            running = true;
            currentEvent = -1;
            skipNext = true;
            eventChecked = false;
            currentChoice = 0;

            for (int i = 0; i < 4; i++)
                eventDisabled[i] = false;

            // The draw pre-increments the index (applyCurrentAction), so the first event drawn is
            // the one after this random start.
            sequenceIndex = GameUtil.randomInt(sequenceLength);
            for (int i = 0; i < sequenceLength; i++)
                sequenceOrder[i] = i;

            // Shuffle the event order with five passes of random swaps.
            for (int pass = 0; pass < 5; pass++)
            {
                for (int i = 0; i < sequenceLength; i++)
                {
                    int j = GameUtil.randomInt(sequenceLength);
                    int tmp = sequenceOrder[i];
                    sequenceOrder[i] = sequenceOrder[j];
                    sequenceOrder[j] = tmp;
                }
            }
            break;

        case 4: // next player
            // The game ends when the current player is bankrupt. The players are ranked and the
            // top one is reported as the result.
            if (currentPlayer >= 0 && currentPlayer < playerCount
                    && players[currentPlayer].isBankrupt())
            {
                players[currentPlayer].releaseToCreditor();
                running = false;

                // Order the players by projected cost, highest first.
                for (int i = 0; i < playerCount; i++)
                    playerOrder[i] = i;

                // Insertion sort, highest projectedCost first. Equal costs keep their index order,
                // so the lower index ranks first on a tie.
                for (int i = 1; i < playerCount; i++)
                {
                    for (int j = i; j > 0; j--)
                    {
                        if (players[playerOrder[j]].projectedCost() > players[playerOrder[j - 1]].projectedCost())
                        {
                            int tmp = playerOrder[j - 1];
                            playerOrder[j - 1] = playerOrder[j];
                            playerOrder[j] = tmp;
                        }
                    }
                }

                currentPlayer = playerOrder[0];

                listener.handleCommand(1, currentPlayer);

                result = currentPlayer;
            }
            else
            {
                // findNextPlayerIndex returns the current player after a double, which takes the
                // else branch with command 3 instead of a turn change.
                int next = findNextPlayerIndex();
                if (next != currentPlayer)
                {
                    previousPlayer = currentPlayer;
                    currentPlayer = next;
                    doubleCount = 0;
                    players[currentPlayer].command(2);

                    // Age the stored paid prices of the new player's pieces,
                    // using weight and threshold from the player's data table row.
                    int aiProfile = players[currentPlayer].getProfile();
                    // Columns 30 and 29 of the new player's data table row are used as the blend
                    // weight in percent and the minimum turn count before aging.
                    int blendWeight = dataTable[aiProfile][30];
                    int profile = players[currentPlayer].getProfile();
                    int minTurns = dataTable[profile][29];

                    for (int i = 0; i < 22; i++)
                    {
                        int slot = getPieceIndex(i);
                        if (slot >= 0)
                        {
                            int owner = getSlotOwner(slot);
                            if (owner == currentPlayer)
                            {
                                // The age counts turns of the owner since the price was last
                                // set. setPaidPrice resets it to 0.
                                paidPriceAges[i]++;
                                if (paidPriceAges[i] < minTurns)
                                    continue;
                                if (paidPrices[i] <= 0)
                                    continue;

                                int currentCost = players[owner].cost(slot, 0, false);
                                // The stored price moves toward a lower current cost by the
                                // weight. With weight 40, cost 100 and price 200: (40*100 +
                                // 60*200)/100 = 160. A cost at or above the price drops the price
                                // to 0.
                                if (currentCost < paidPrices[i])
                                {
                                    paidPrices[i] = (blendWeight * currentCost + (100 - blendWeight) * paidPrices[i]) / 100;
                                }
                                else
                                    paidPrices[i] = 0;
                            }
                            else if (owner < 0)
                            {
                                paidPriceAges[i] = 0;
                                paidPrices[i] = 0;
                            }
                        }
                    }
                }
                else
                {
                    players[currentPlayer].command(3);
                }

                // Per-turn state is reset both on a turn change and on a kept turn after a double.
                timeBudget = 2000;
                doubleRolled = false;
                waitingForInput = false;
                paymentWaived = false;
                hasPendingPlay = false;
                moveCount = 0;
                skipNext = true;
                eventChecked = false;
                sequenceCursor = 0;
                selectedExtra = -1;
                candidateCount = 0;
                boardLocked = false;
                inTrial = false;
                resetTrialState();

                result = currentPlayer;
            }
            break;

        case 5: // roll dice
            result = 0;
            diceTotal = 0;

            // A random value is drawn first so the shared generator can be reseeded with it after
            // the roll. Otherwise every later random call would repeat the sequence that follows
            // the dice seed.
            int restoreSeed = GameUtil.randomInt(Integer.MAX_VALUE);

            // Roll from the stored seed.
            GameUtil.seedRandom(rollSeed);

            // Each die is 1-6. With activeDice 0 the total stays 0.
            for (int i = 0; i < activeDice; i++)
            {
                diceValues[i] = GameUtil.randomInt(6) + 1;
                diceTotal += diceValues[i];
            }

            // With one die, a 6 counts as a double. diceValues[1] is read even with one die, but
            // the activeDice test decides.
            if (((diceValues[0] == diceValues[1]) && (activeDice == 2))
                    || ((diceValues[0] == 6) && (activeDice == 1)))
            {
                doubleRolled = true;
                ++doubleCount;
            }
            else
            {
                doubleRolled = false;
            }

            // Store a fresh seed and restore the previous random state.
            rollSeed = GameUtil.randomInt(Integer.MAX_VALUE);

            GameUtil.seedRandom(restoreSeed);

            result = diceTotal;

            // For a busy player a double releases it (command 7, event 2). Otherwise a veteran
            // only gets event 3, and other players get command 10.
            if (players[currentPlayer].isBusy())
            {
                if (doubleRolled)
                {
                    players[currentPlayer].command(7);
                    listener.handleCommand(2, 0);
                    doubleRolled = false;
                }
                else if (players[currentPlayer].isVeteran())
                {
                    listener.handleCommand(3, 0);
                }
                else
                {
                    players[currentPlayer].command(10);
                }
            }

            if (!players[currentPlayer].isBusy()
                    && !players[currentPlayer].isHuman())
            {
                players[currentPlayer].tryAdjustRoll();
            }
            break;

        case 6:
            // Three doubles in a row send the player straight to startTurn instead of moving by
            // the dice.
            if (hasThreeDoubles())
            {
                players[currentPlayer].startTurn();
            }
            else
            {
                // A rule-5 event (distance to the next slot of a kind) moves by sequenceCursor,
                // which holds that distance, instead of the dice total.
                if (players[currentPlayer].isDone()
                        && getCurrentEventType() == 5)
                {
                    players[currentPlayer].dispatch(4, sequenceCursor);
                }
                else
                {
                    players[currentPlayer].dispatch(4, diceTotal);
                }
            }
            break;

        case 7:
            players[currentPlayer].command(5);
            break;

        case 8:
            result = players[currentPlayer].dispatch(6, 0);
            break;

        case 9:
            result = players[currentPlayer].dispatch(8, operand);
            break;

        case 10:
            result = players[currentPlayer].command(9);
            break;

        case 11:
            // Ignored while a reroll is allowed. The result then stays 0.
            if (!paymentWaived)
                result = players[currentPlayer].dispatch(11, -3);
            break;

        case 12:
            result = players[currentPlayer].dispatch(12, -3);
            break;

        case 13:
            waitingForInput = false;
            break;

        case 14:
            // The player's answer becomes the new time budget and is also sent as the event code.
            timeBudget = result = players[currentPlayer].command(1000);
            listener.handleCommand(timeBudget, 0);
            break;

        case 15:
            // 2006 is the only answer that counts as success here.
            if (players[currentPlayer].dispatch(15, 0) == 2006)
            {
                result = 1;
                listener.handleCommand(4, 0);
            }
            else
            {
                result = 0;
                listener.handleCommand(5, 0);
            }
            break;

        case 16:
            result = players[currentPlayer].command(16);
            break;

        case 17:
            result = players[currentPlayer].command(17);
            break;

        case 18: // set every player's profile
            // Only profiles 0-2 are accepted, matching the three dataTable rows.
            if (operand >= 0 && operand <= 2)
            {
                for (int i = 0; i < 4; i++)
                    players[i].setProfile(operand);
            }
            break;

        case 19: // set the dice total directly
            diceTotal = operand;
            // The whole total goes on the first die and the other dice are zeroed, so diceTotal
            // stays equal to the sum of diceValues.
            diceValues[0] = operand;

            for (int i = 1; i < activeDice; ++i)
                diceValues[i] = 0;
            break;

        // --- Trial action codes (1000-1016) ---
        case 1000: // start trial
            startTrial(operand);
            break;

        case 1001: // cancel trial
            inTrial = false;
            resetTrialState();
            break;

        case 1002: // commit trial
            // Returns 1 only if the trial was applied. A failed commit still ends the trial.
            result = commitTrial() ? 1 : 0;
            break;

        case 1003:
            result = collectSlotIncome(operand);
            break;

        case 1004:
            result = claimOrRefund(operand, true);
            break;

        case 1005:
            result = applyPieceCost(operand, 0, true, true);
            break;

        case 1006:
            result = applyPieceCost(operand, 1, true, true);
            break;

        case 1007:
            result = tryRefundPiece(operand, 0);
            break;

        case 1008:
            result = tryRefundPiece(operand, 1);
            break;

        case 1015:
            result = collectCandidates(true);
            break;

        case 1016:
            result = collectCandidates(false);
            break;

        case 1100: // select an extra to move
            result = selectExtra(operand) ? 1 : 0;
            break;

        case 1102:
            clearCandidates();
            break;

        // --- Transfer codes (2000-2102) ---
        case 2001:
            resetTransfer();
            break;

        case 2002:
            sideConfirmed[0] = true;
            sideConfirmed[1] = true;
            // Action 2002 through this path confirms both sides before completing. Through
            // performTargetedAction it uses the confirmations already set.
            result = completeTransfer() ? 1 : 0;
            break;

        case 2007:
            result = clampTransferAmount(operand);
            break;

        case 2008:
            // An index outside 0-1 picks the first transfer side that is not human. If both are
            // human the index stays invalid and the result is 2000.
            if (operand < 0 || operand >= 2)
            {
                if (!getTransferPlayer(0).isHuman())
                    operand = 0;
                else if (!getTransferPlayer(1).isHuman())
                    operand = 1;
            }
            if (operand >= 0 && operand < 2)
            {
                result = getTransferPlayer(operand).command(1001);
                listener.handleCommand(result, operand);
                break;
            }
            result = 2000;
            break;

        case 2100: // clear the saved transfer state
            savedTransferAmount = 0;
            for (int i = 0; i < 2; i++)
                savedConfirmed[i] = false;
            for (int i = 0; i < 22; i++)
                savedAccepted[i] = false;
            for (int i = 0; i < 4; i++)
                savedFlags[i] = false;
            break;

        case 2101:
            saveTransferState();
            break;

        case 2102:
            restoreTransferState();
            break;

        // --- Score round codes (3000-3004) ---
        case 3000:
            // Only slots holding a real piece (id > 0) can start a score round. Scoring starts
            // with the player after the current one.
            if (getPieceId(operand) > 0)
            {
                roundSlot = operand;
                resetRoundScores();
                startIndex = (currentPlayer + 1) % playerCount;
                roundOpen = true;
                result = 1;
            }
            else
            {
                result = 0;
            }
            break;

        case 3001:
            roundOpen = false;
            resetRoundScores();
            break;

        case 3002: // finish the round and hand the slot to the winner
            if (!roundOpen)
            {
                result = -1;
            }
            else
            {
                // If no score has been set since the reset, the winner is chosen now from the
                // current scores.
                if (!scoresLocked)
                    selectWinner();

                roundOpen = false;

                // A negative winner (no bid, all dropped, or tie) leaves the slot unowned.
                if (winnerIndex < 0)
                {
                    setSlotOwner(roundSlot, -1);
                    result = winnerIndex;
                }
                else
                {
                    // The winner pays bestScore to the bank. resolveSlot gives the slot kind, and
                    // the stored paid price is keyed by slot kind.
                    spendAndLog(winnerIndex, -1, bestScore, 10);
                    int slotKind = resolveSlot(roundSlot);
                    setPaidPrice(slotKind, bestScore);
                    setSlotOwner(roundSlot, winnerIndex);
                    result = winnerIndex;
                }
            }
            break;

        case 3004:
            result = players[operand].command(1003);
            break;

        // --- Event codes (4000-4010) ---
        case 4000: // apply the current event
            if (currentEvent != -1)
            {
                int event = currentEvent;
                int choice = currentChoice;
                int player = currentPlayer;
                // Marks the event as used, so the turn does not apply it a second time.
                skipNext = true;
                // rule[0] is the rule type, and rule[1], rule[2] are its parameters.
                int[] rule = sequenceRules[event][choice];

                switch (rule[0])
                {
                case 0:
                case 1:
                case 2:
                    setEventEnabled(event, false);
                    players[player].setFlag(event, true);
                    break;

                // Steps back rule[1] slots, wrapping past slot 0. Landing on a -7 slot jumps two
                // further back, the reverse of advanceSlot.
                case 4: // step back rule[1] slots
                    int skipCount = rule[1];
                    int pos = players[player].getPosition();
                    while (skipCount > 0)
                    {
                        pos--;
                        skipCount--;
                        if (pos < 0)
                            pos += slotCount;
                        if (slotKinds[pos] == -7)
                        {
                            pos -= 2;
                            if (pos < 0)
                                pos += slotCount;
                        }
                    }

                    sequenceCursor = pos;
                    break;

                case 5: // distance to the next slot of kind rule[1]
                    // Requires at least one slot of kind rule[1] on the board; otherwise this loop
                    // never ends.
                    int to = (players[player].getPosition() + 1) % slotCount;
                    while (slotKinds[to] != rule[1])
                        to = (to + 1) % slotCount;

                    int from = players[player].getPosition();
                    int diff = to - from;
                    if (diff < 0)
                        diff += slotCount;

                    // advanceSlot jumps two slots when it lands on the -7 slot, so two steps are
                    // subtracted when that slot lies strictly inside the stretch. Example: from 3
                    // to 10 with the -7 slot at 6 gives 7 - 2 = 5 steps, landing on 4, 5, 8, 9,
                    // 10.
                    if (rampSlot >= 0)
                    {
                        if ((from < to) && (rampSlot > from) && (rampSlot < to))
                        {
                            diff -= 2;
                        }
                        else if ((from > to) && ((rampSlot > from) || (rampSlot < to)))
                        {
                            diff -= 2;
                        }
                    }

                    sequenceCursor = diff;
                    // diff is reused as the fee for this rule, taken from rule[2].
                    diff = rule[2];

                    if (diff > 0)
                        spendAndLog(player, -1, diff, 6);
                    break;

                case 6: // lock all slots of kind -6
                    for (int i = 0; i < slotCount; i++)
                    {
                        if (getPieceId(i) == -6)
                            setSlotLockedState(i, true);
                    }

                    break;

                case 7:
                    // Only pays when no unowned piece is left; otherwise the event offers a slot
                    // instead.
                    if (countPiecesOwnedBy(-1) > 0)
                        break;
                    spendAndLog(-1, player, rule[1], 6);
                    sequenceCursor = rule[1];
                    break;

                case 8:
                    int unowned = countPiecesOwnedBy(-1);
                    if (unowned > 0)
                        sequenceCursor = rule[1];
                    break;

                case 10:
                    int funds = buildingStock[0];

                    // Pays rule[2] only when the player has no piece to raise or building stock 0
                    // is empty.
                    if ((countMovablePieces(player) > 0) && (funds > 0))
                        break;
                    spendAndLog(-1, player, rule[2], 6);
                    sequenceCursor = rule[2];
                    break;

                case 11:
                    hasPendingPlay = true;
                    allowBlockers = (rule[1] & 2) != 0;
                    allowRiskObjects = (rule[1] & 1) != 0;
                    // A rule[2] of 2 or less is a move discount per step (see selectExtra). A
                    // larger value is a payment used when no recruit can be placed.
                    if (rule[2] <= 2)
                    {
                        freeSteps = rule[2];
                    }
                    else if (rule[2] > 0)
                    {
                        int freePieces = countFreePieces(player);
                        if (allowBlockers)
                        {
                            if ((blockersLeft <= 0) || (freePieces <= 0))
                            {
                                hasPendingPlay = false;
                                spendAndLog(-1, player, rule[2], 6);
                                sequenceCursor = rule[2];
                            }
                        }
                    }
                    break;

                case 12:
                    int sum = sumPieceStats(player);
                    if (sum <= 0)
                    {
                        spendAndLog(player, -1, rule[2], 6);
                        sequenceCursor = rule[2];
                    }
                    break;

                case 13: // pay per stat of each unlocked own slot
                    int pay = 0;
                    int firstStatPrice = rule[1];
                    int secondStatPrice = rule[2];

                    for (int i = 0; i < slotCount; i++)
                    {
                        if (getSlotOwner(i) != player)
                            continue;
                        if (isSlotLocked(i))
                            continue;
                        // Each unlocked own slot costs rule[1] per first stat point and rule[2]
                        // per second. Example: stats 2 and 1 with prices 25 and 100 cost 150.
                        pay += (firstStatPrice * getSlotStat(i, 0)) + (secondStatPrice * getSlotStat(i, 1));
                    }

                    spendAndLog(player, -1, pay, 6);
                    sequenceCursor = pay;
                    break;

                case 14: // pay per unlocked own slot
                    int payUnlocked = 0;
                    int unlockedCost = rule[1];

                    for (int i = 0; i < slotCount; i++)
                    {
                        if (getSlotOwner(i) != player)
                            continue;
                        if (isSlotLocked(i))
                            continue;
                        payUnlocked += unlockedCost;
                    }

                    spendAndLog(player, -1, payUnlocked, 6);
                    sequenceCursor = payUnlocked;
                    break;

                case 15: // pay per unlocked own slot at risk
                    int payRisk = 0;
                    int riskCost = rule[1];
                    for (int i = 0; i < slotCount; i++)
                    {
                        if (getSlotOwner(i) != player)
                            continue;
                        if (isSlotLocked(i))
                            continue;
                        if (!isSlotAtRisk(i))
                            continue;
                        payRisk += riskCost;
                    }

                    spendAndLog(player, -1, payRisk, 6);
                    sequenceCursor = payRisk;
                    break;

                case 16: // every other remaining player pays the current player
                    // Ready players are skipped. Each other player pays rule[1] and the total goes
                    // to the current player in one logged transfer.
                    int perPlayerFee = rule[1];
                    int amountMoved = 0;
                    for (int i = 0; i < playerCount; i++)
                    {
                        if (i == player)
                            continue;
                        if (players[i].isEliminated())
                            continue;
                        players[i].withdraw(-1, perPlayerFee);
                        amountMoved += perPlayerFee;
                    }

                    spendAndLog(-1, player, amountMoved, 6);
                    sequenceCursor = amountMoved;
                    break;
                }
            }

            // Picks the follow-up code for the listener. Rule types 5, 3 and 4 always report, and
            // the others depend on whether the event needs a choice (eventChecked).
            int chosenAction = 4008;
            if (getCurrentEventType() == 5)
            {
                chosenAction = 4000;
                listener.handleCommand(chosenAction, sequenceCursor);
                result = chosenAction;
            }
            else if (getCurrentEventType() == 3)
            {
                chosenAction = 4001;
                listener.handleCommand(chosenAction, sequenceCursor);
                result = chosenAction;
            }
            else if (getCurrentEventType() == 4)
            {
                chosenAction = 4011;
                listener.handleCommand(chosenAction, sequenceCursor);
                result = chosenAction;
            }
            else if (eventChecked)
            {
                // Human players get a code per rule type and must pick. Others are asked through
                // command 1002, and 2000 means no choice, so the move goes on with 4008.
                if (players[currentPlayer].isHuman())
                {
                    switch (getCurrentEventType())
                    {
                    case 7:
                        chosenAction = 4002;
                        break;
                    case 8:
                        chosenAction = 4003;
                        break;
                    case 9:
                        chosenAction = 4004;
                        break;
                    case 10:
                        chosenAction = 4005;
                        break;
                    case 11:
                        chosenAction = 4007;
                        break;
                    case 12:
                        chosenAction = 4006;
                        break;
                    }

                    listener.handleCommand(chosenAction, sequenceCursor);
                    result = chosenAction;
                }
                else
                {
                    int commandResult = players[currentPlayer].command(1002);
                    if (commandResult != 2000)
                    {
                        result = commandResult;
                    }
                    else
                    {
                        chosenAction = 4008;
                        listener.handleCommand(chosenAction, sequenceCursor);
                        result = chosenAction;
                    }
                }
            }
            else
            {
                // Events without a usable choice fall back to code 4009 or 4010. Types not listed
                // keep 4008.
                switch (getCurrentEventType())
                {
                case 7:
                    chosenAction = 4009;
                    break;
                case 10:
                    chosenAction = 4009;
                    break;
                case 11:
                    chosenAction = 4009;
                    break;
                case 12:
                    chosenAction = 4010;
                    break;
                case 13:
                    chosenAction = 4010;
                    break;
                case 14:
                    chosenAction = 4010;
                    break;
                case 15:
                    chosenAction = 4010;
                    break;
                case 16:
                    chosenAction = 4009;
                    break;
                }

                listener.handleCommand(chosenAction, sequenceCursor);
                result = chosenAction;
            }
            break;

        case 4002:
            result = tryRelease(operand, 0) ? 1 : 0;
            break;

        case 4003:
            result = tryRelease(operand, 1) ? 1 : 0;
            break;

        case 4005:
            result = tryAcquire(operand, 0) ? 1 : 0;
            break;

        case 4006:
            result = tryAcquire(operand, 1) ? 1 : 0;
            break;

        case 4007: // take an unowned slot during an event of type 8
            // Only while a rule-8 event is active, and only for an unowned real piece. The price
            // is the event amount kept in sequenceCursor.
            if ((getCurrentEventType() == 8)
                    && getPieceId(operand) > 0
                    && getSlotOwner(operand) == -1)
            {
                setSlotOwner(operand, currentPlayer);
                spendAndLog(currentPlayer, -1, sequenceCursor, 6);
            }
            break;

        case 4008:
            // Moves the player to the slot position computed by the event before resolving that
            // slot.
            players[currentPlayer].setPosition(sequenceCursor);
            result = applyCurrentAction();
            break;

        case 4009:
            // Adds operand to the dice total and re-enables sequence event 0.
            diceTotal += operand;
            players[currentPlayer].setFlag(0, false);
            eventDisabled[0] = false;
            break;

        case 4010:
            players[currentPlayer].setFlag(1, false);
            eventDisabled[1] = false;
            // Re-enables event 1 and lets the current slot be taken again (chooseActionType
            // returns 1014).
            paymentWaived = true;
            break;
        }

        return result;
    }

    /// Runs an action code with two parameters.
    public static int performActionWithTarget(int action, int first, int second)
    {
        return performTargetedAction(action, first, second, 0);
    }

    /// Runs an action code with three parameters; unknown codes go to
    /// performAction.
    public static int performTargetedAction(int action, int first, int second, int third)
    {
        int result = 0;

        switch (action)
        {

        case 1009:
            if (canStackAt(first, second, third))
            {
                lastPlacedKind = -9;
                lastPlacedX = first;
                lastPlacedY = second;

                // In a trial the action is only queued and its price added to pendingCost. Commit
                // turns it into an extra and pays. Outside a trial it takes effect and is paid at
                // once.
                if (inTrial)
                {
                    int player = trialPlayer;
                    // Affordability covers everything already queued in the trial plus this price.
                    if (players[player].canAfford(pendingCost + 7000000))
                    {
                        // The trial queue holds 12 entries. Undo clears entries without freeing
                        // them, so at most 12 actions fit in one trial.
                        queuedKinds[queuedCount] = -9;
                        queuedX[queuedCount] = first;
                        queuedY[queuedCount] = second;
                        queuedFlags[queuedCount] = 0;
                        queuedOwner[queuedCount] = third;
                        queuedCount++;
                        kind9LeftDelta--;
                        pendingCost += 7000000;
                        // Setting the move count to 3 uses up the turn's moves (canMakeMove allows
                        // fewer than 3).
                        trialMoveCount = 3;
                        result = 1;
                    }
                    else result = 0;
                }
                else
                {
                    int player = currentPlayer;
                    if (players[player].canAfford(7000000))
                    {
                        extraKinds[extraCount] = -9;
                        extraX[extraCount] = first;
                        extraY[extraCount] = second;
                        extraFlags[extraCount] = 0;
                        extraOwner[extraCount] = third;
                        extraCount++;
                        kind9Left--;
                        spendAndLog(player, -1, 7000000, 7);
                        players[player].markStarted();
                        moveCount = 3;
                        trialMoveCount = 3;
                        result = 1;
                    }
                    else result = 0;
                }
            }
            else result = 0;

                break;

        case 1010:
            if (canMoveTo(first, second, third))
            {
                // Stat 2 of the target's piece is the price of this upgrade.
                int cost = getPieceStat(third, 2);
                lastPlacedKind = -10;
                lastPlacedX = first;
                lastPlacedY = second;

                if (inTrial)
                {
                    int player = trialPlayer;
                    if (players[player].canAfford(pendingCost + cost))
                    {
                        queuedKinds[queuedCount] = -10;
                        queuedX[queuedCount] = first;
                        queuedY[queuedCount] = second;
                        queuedFlags[queuedCount] = 0;
                        queuedOwner[queuedCount] = third;
                        queuedCount++;
                        kind10LeftDelta--;
                        pendingCost += cost;
                        trialMoveCount = 3;
                        result = 1;
                    }
                    else result = 0;
                }
                else
                {
                    int player = currentPlayer;
                    if (players[player].canAfford(cost))
                    {
                        extraKinds[extraCount] = -10;
                        extraX[extraCount] = first;
                        extraY[extraCount] = second;
                        extraFlags[extraCount] = 0;
                        extraOwner[extraCount] = third;
                        extraCount++;
                        kind10Left--;
                        spendAndLog(player, -1, cost, 7);
                        moveCount = 3;
                        trialMoveCount = 3;
                        int pieceId = getPieceId(third);
                        // The upgrade covers every slot with the same piece id, not just the
                        // target.
                        for (int i = 0; i < slotCount; i++)
                        {
                            if (pieceId == getPieceId(i))
                                slotUpgraded[i] = true;
                        }

                        result = 1;
                    }
                    else result = 0;
                }
            }
            else result = 0;

                break;

        case 1011:
            if (canSwapSlot(first, second, third))
            {
                lastPlacedKind = -8;
                lastPlacedX = first;
                lastPlacedY = second;

                if (inTrial)
                {
                    int player = trialPlayer;
                    if (players[player].canAfford(pendingCost + 2000000))
                    {
                        queuedKinds[queuedCount] = -8;
                        queuedX[queuedCount] = first;
                        queuedY[queuedCount] = second;
                        queuedFlags[queuedCount] = 0;
                        queuedOwner[queuedCount] = third;
                        queuedCount++;
                        kind8LeftDelta--;
                        pendingCost += 2000000;
                        trialMoveCount = 3;
                        result = 1;
                    }
                    else result = 0;
                }
                else
                {
                    int player = currentPlayer;
                    if (players[player].canAfford(2000000))
                    {
                        extraKinds[extraCount] = -8;
                        extraX[extraCount] = first;
                        extraY[extraCount] = second;
                        extraFlags[extraCount] = 0;
                        extraOwner[extraCount] = third;
                        extraCount++;
                        kind8Left--;
                        spendAndLog(player, -1, 2000000, 7);
                        players[player].markStopped();
                        moveCount = 3;
                        trialMoveCount = 3;
                        result = 1;
                    }
                    else result = 0;
                }
            }
            else result = 0;

                break;

        case 1012:
            if (canPlaceOwned(first, second))
            {
                // A kind outside -13..-11 is replaced from the remaining recruit count. With 3
                // left the kind is -11, and with 1 left it is -13.
                if ((third < -13) || (third > -11))
                    third = ((-13 + blockersLeft) - 1);
                lastPlacedKind = third;
                lastPlacedX = first;
                lastPlacedY = second;

                if (inTrial)
                {
                    queuedKinds[queuedCount] = third;
                    queuedX[queuedCount] = first;
                    queuedY[queuedCount] = second;
                    queuedFlags[queuedCount] = 0;
                    queuedOwner[queuedCount] = -1;
                    queuedCount++;
                    blockersLeftDelta--;
                    trialPlay = false;
                }
                else
                {
                    extraKinds[extraCount] = third;
                    extraX[extraCount] = first;
                    extraY[extraCount] = second;
                    extraFlags[extraCount] = 0;
                    extraOwner[extraCount] = -1;
                    extraCount++;
                    blockersLeft--;
                    hasPendingPlay = false;

                    // A placed recruit blocks every adjacent slot. A blocked slot keeps its full
                    // stat total when valued (getSlotValue).
                    for (int i = 0; i < slotCount; i++)
                    {
                        if (isAdjacentTo(first, second, i))
                            slotBlocked[i] = true;
                    }
                }

                result = 1;
            }
            else result = 0;

                break;

        case 1013:
            if (canPlaceExtra(first, second))
            {
                // Same as 1012 for kinds -16..-14, counted from the remaining upgrades.
                if ((third < -16) || (third > -14))
                    third = ((-16 + riskObjectsLeft) - 1);
                lastPlacedKind = third;
                lastPlacedX = first;
                lastPlacedY = second;

                if (inTrial)
                {
                    queuedKinds[queuedCount] = third;
                    queuedX[queuedCount] = first;
                    queuedY[queuedCount] = second;
                    queuedFlags[queuedCount] = 0;
                    queuedOwner[queuedCount] = -1;
                    queuedCount++;
                    riskObjectsLeftDelta--;
                    trialPlay = false;
                }
                else
                {
                    extraKinds[extraCount] = third;
                    extraX[extraCount] = first;
                    extraY[extraCount] = second;
                    extraFlags[extraCount] = 0;
                    extraOwner[extraCount] = -1;
                    extraCount++;
                    riskObjectsLeft--;
                    hasPendingPlay = false;
                    // Each such extra adds one risk mark to every adjacent slot. Marks stack and
                    // are removed one by one.
                    for (int i = 0; i < slotCount; i++)
                    {
                        if (isAdjacentTo(first, second, i))
                            slotRisk[i]++;
                    }
                }

                result = 1;
            }
            else result = 0;

                break;

        case 1014: // trial: undo the actions at (first, second)
            if (inTrial)
            {
                // Every queued entry at the cell is undone. It is set to kind 0, which commit and
                // the placement checks skip, but its position in the queue stays used.
                for (int i = 0; i < queuedCount; i++)
                {
                    if ((queuedX[i] == first) && (queuedY[i] == second)
                            && (queuedKinds[i] != 0))
                    {
                        int costDelta = 0;
                        switch (queuedKinds[i])
                        {
                        case -16:
                        case -15:
                        case -14:
                            riskObjectsLeftDelta++;
                            // Undoing a placement gives back the play flag the trial started with.
                            trialPlay = hasPendingPlay;
                            break;
                        case -13:
                        case -12:
                        case -11:
                            blockersLeftDelta++;
                            trialPlay = hasPendingPlay;
                            break;
                        case -10:
                            kind10LeftDelta++;
                            // Costs are taken back with the same price they were charged.
                            costDelta = getPieceStat(queuedOwner[i], 2);
                            break;
                        case -9:
                            costDelta = 7000000;
                            kind9LeftDelta++;
                            break;
                        case -8:
                            costDelta = 2000000;
                            kind8LeftDelta++;
                            break;
                        }

                        queuedKinds[i] = 0;
                        queuedX[i] = 0;
                        queuedY[i] = 0;
                        queuedFlags[i] = 0;
                        queuedOwner[i] = -1;
                        pendingCost -= costDelta;
                    }
                }

                result = 1;
            }
            break;

        case 1101: // move the selected extra
            result = applySelection(first, second);
            break;

        // --- Transfer codes (2000-2006) ---
        case 2000:
            beginTransfer(first, second);
            break;

        case 2002:
            result = completeTransfer() ? 1 : 0;
            break;

        case 2003:
            sideConfirmed[first] = second != 0;
            break;

        case 2004:
            transferSides[second] = first;
            players[first].setOwnSide(second);
            // Reassigning a side resets the offer but keeps the pending flag, so the transfer
            // stays open.
            boolean savedPending = transferPending;
            resetTransfer();
            transferPending = savedPending;
            break;

        case 2005:
            result = setSlotAccepted(first, second != 0) ? 1 : 0;
            break;

        case 2006:
            result = setPlayerFlag(first, second != 0) ? 1 : 0;
            break;

        case 3003:
            result = setPlayerScore(first, second);
            break;

        default:
            result = performAction(action, first);
            break;
        }

        return result;
    }

    // ================================================================
    // PLAYER ACCESS
    // ================================================================

    /// Returns the number of players.
    public static int getPlayerCount()
    {
        return playerCount;
    }

    /// Sets the number of players when it lies in 1-4.
    public static void setPlayerCount(int count)
    {
        if (count > 0 && count <= 4)
            playerCount = count;
    }

    /// Counts the players who are human (isHuman).
    public static int countHumanPlayers()
    {
        int count = 0;
        for (int i = 0; i < playerCount; i++)
        {
            if (players[i].isHuman())
                count++;
        }
        return count;
    }

    /// Returns the player at the given index, or null if out of range.
    public static Player getPlayer(int index)
    {
        if (index >= 0 && index < 4)
            return players[index];
        return null;
    }

    /// Returns the player whose turn it is; the first player when no
    /// turn is active.
    public static Player getCurrentPlayer()
    {
        if (currentPlayer == -1)
            return players[0]; // no turn yet
        if (currentPlayer >= 0 && currentPlayer < 4)
            return players[currentPlayer];
        return null;
    }

    /// Returns the current player index.
    public static int getCurrentPlayerIndex()
    {
        return currentPlayer;
    }

    /// Returns the index of the player who moves next; the current
    /// player keeps the turn after a double unless held back.
    public static int findNextPlayerIndex()
    {
        int idx = currentPlayer;
        // The current player moves again only after a double, when not eliminated, busy or halted. In
        // every other case the next player that is not eliminated is taken. At least one player must be
        // not eliminated, or the loop does not end.
        if (idx < 0 || players[idx].isEliminated() || !doubleRolled || players[idx].isBusy()
                || players[idx].isHalted())
        {
            do
            {
                idx = (idx + 1) % playerCount;
            } while (idx < 0 || players[idx].isEliminated());
        }

        return idx;
    }

    /// Returns the player who moves next.
    public static Player getNextPlayer()
    {
        return players[findNextPlayerIndex()];
    }

    /// Sets the current player to idx - 1 and returns idx.
    public static int setCurrentPlayer(int idx)
    {
        // Stored one below the requested index, so the next turn change (no double) lands on idx.
        currentPlayer = idx - 1;
        return currentPlayer + 1;
    }

    // ================================================================
    // GAME FLOW
    // ================================================================

    /// Returns whether waiting for input.
    public static boolean isWaitingForInput()
    {
        return waitingForInput;
    }

    /// Counts the piece types whose slots all belong to the player.
    private static int countOwnedTypes(int player)
    {
        // Counts piece types (ids 1-8) that exist on the board and have every slot owned by the
        // player. Ids 9 and above would not fit these arrays.
        boolean[] onBoard = new boolean[9];
        boolean[] allOwned = new boolean[9];

        for (int i = 0; i < 9; i++)
        {
            onBoard[i] = false;
            allOwned[i] = true;
        }

        for (int i = 0; i < slotCount; i++)
        {
            int type = getPieceId(i);
            int owner = getSlotOwner(i);

            if (type > 0)
                onBoard[type] = true;

            if (type > 0 && owner != player)
                allOwned[type] = false;
        }

        int count = 0;
        for (int i = 0; i < 9; i++)
        {
            if (allOwned[i] && onBoard[i])
                count++;
        }

        return count;
    }

    /// Returns true when the piece type exists on the board and all its
    /// slots belong to the player.
    public static boolean isExclusiveOwner(int player, int pieceId)
    {
        if (pieceId <= 0)
            return false;

        int found = 0;
        for (int i = 0; i < slotCount; i++)
        {
            int slotPieceId = getPieceId(i);
            int slotOwner = getSlotOwner(i);

            if (pieceId == slotPieceId && player != slotOwner)
                return false;

            if (pieceId == slotPieceId)
                found++;
        }

        if (found > 0)
            return true;

        return false;
    }

    /// Counts the pieces a player owns.
    public static int countPiecesOwnedBy(int player)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getSlotOwner(i) == player) && (getPieceId(i) > 0))
                count++;
        }
        return count;
    }

    /// Returns whether the current player's projected value is not negative.
    public static boolean currentPlayerIsSolvent()
    {
        if (players[currentPlayer].projectedValue() >= 0)
            return true;

        return false;
    }

    /// Returns whether the current player owns a piece slot that is not locked.
    public static boolean hasUnlockedPieces()
    {
        int player = currentPlayer;
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getSlotOwner(i) == player) && (getPieceId(i) > 0) && (!isSlotLocked(i)))
                count++;
        }

        if (count > 0)
            return true;

        return false;
    }

    /// Counts the player's unlocked pieces whose stat total is below 8.
    private static int countMovablePieces(int player)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getSlotOwner(i) != player) || (getPieceId(i) <= 0) || isSlotLocked(i))
                continue;

            if (getSlotStatTotal(i) >= 8)
                continue;

            count++;
        }

        return count;
    }

    /// Counts the player's pieces that are not at risk.
    private static int countFreePieces(int player)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getSlotOwner(i) != player) || (getPieceId(i) <= 0) || isSlotAtRisk(i))
                continue;

            count++;
        }

        return count;
    }

    /// Sums both stats over the player's pieces.
    private static int sumPieceStats(int player)
    {
        int total = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getSlotOwner(i) != player) || (getPieceId(i) <= 0))
                continue;

            total += slotStats[i][0] + slotStats[i][1];
        }

        return total;
    }

    // === Board slot query methods ===
    /// Counts the slots of a piece type not owned by the given owner.
    public static int countPiecesOtherOwner(int pieceId, int owner)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getPieceId(i) == pieceId) && (getSlotOwner(i) != owner))
                count++;
        }
        return count;
    }

    /// Counts the slots of a piece type owned by the given owner.
    public static int countPiecesWithOwner(int pieceId, int owner)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((getPieceId(i) == pieceId) && (getSlotOwner(i) == owner))
                count++;
        }
        return count;
    }

    /// Counts the distinct players who own slots of a piece type.
    public static int countDistinctSidesAt(int pieceId)
    {
        int count = 0;
        boolean[] seen = new boolean[4];
        for (int i = 0; i < slotCount; i++)
        {
            if (getPieceId(i) == pieceId)
            {
                int owner = getSlotOwner(i);
                if (owner >= 0 && !seen[owner])
                {
                    seen[owner] = true;
                    count++;
                }
            }
        }
        return count;
    }

    /// Returns the number of loaded piece values.
    public static int getCoinCount()
    {
        return coinCount;
    }

    public static int getCoinValue(int index)
    {
        return coinValues[index];
    }

    public static int getStartingFunds()
    {
        return startingFunds;
    }

    /// Moves an amount from one player to another (-1 = none) and logs
    /// it while the game runs.
    public static void spendAndLog(int from, int to, int amount, int reason)
    {
        // A zero amount neither moves funds nor logs. An index of -1 stands for the bank, and when
        // both are -1 nothing is paid.
        if (amount == 0)
            return;

        // With a paying player the receiver is handled by withdraw, so refund is only used for
        // bank payouts.
        if (from != -1)
            players[from].withdraw(to, amount);
        else if (to != -1)
            players[to].refund(amount);

        if (running)
            listener.processAction(from, to, amount, reason);
    }

    /// Returns the start payout; the raised one when the current
    /// player is stopped.
    public static int getStartPayout()
    {
        int payout;
        if (players[currentPlayer].isStopped())
            payout = raisedStartPayout;
        else
            payout = startPayout;
        return payout;
    }

    public static int getBaseStartPayout()
    {
        return startPayout;
    }

    /// Returns the slot holding the given piece id, or -1.
    public static int getPieceIndex(int id)
    {
        if (id >= 0 && id < 22)
            return pieceIndexById[id];
        return -1;
    }

    public static int getSlotPiece(int id, int kind)
    {
        if (id >= 0 && id < 9)
        {
            if (kind >= 0 && kind < 3)
                return slotPieces[id][kind];
        }
        return -1;
    }

    /// Returns the position of an entry in the piece table of a type.
    public static int findSlotIndex(int type, int slot)
    {
        if (type >= 0 && type < 9)
        {
            for (int kind = 0; kind < 3; kind++)
            {
                if (slotPieces[type][kind] == slot)
                    return kind;
            }
            return -1;
        }
        return -1;
    }

    /// Counts the slots of a piece type.
    public static int countSlotsOfKind(int kind)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if (getPieceId(i) == kind)
                count++;
        }
        return count;
    }

    /// Returns the first owner of a slot of the piece type other than the given one.
    public static int findOtherOwner(int kind, int owner)
    {
        for (int i = 0; i < slotCount; i++)
        {
            int slotOwner = getSlotOwner(i);
            if (getPieceId(i) == kind && slotOwner >= 0 && slotOwner != owner)
                return slotOwner;
        }
        return -1;
    }

    /// Returns the next slot of the piece type after the start index, wrapping around.
    public static int findNextSlotFrom(int kind, int start)
    {
        int cur = start;
        int next = -1;
        for (int step = 0; step < slotCount; step++)
        {
            cur++;
            if (cur >= slotCount)
                cur -= slotCount;
            if (getPieceId(cur) == kind)
            {
                next = cur;
                break;
            }
        }
        return next;
    }

    /// Returns true if all slots of the piece type belong to the owner.
    public static boolean isOwnedSolely(int kind, int owner)
    {
        for (int i = 0; i < slotCount; i++)
        {
            if ((getPieceId(i) == kind) && (getSlotOwner(i) != owner))
                return false;
        }
        return true;
    }

    /// Returns the piece id at the given slot index.
    public static int getPieceId(int slot)
    {
        // Negative indices return 0; indices past the board resolve to extras.
        if (slot < 0)
            return 0;
        // Negative kinds of special slots are returned as they are, so ids <= 0 mean "no piece" to
        // callers.
        int entry;
        if ((entry = resolveSlot(slot)) < 0)
            return entry;
        return pieceIds[entry];
    }

    /// Returns the price of the piece at the slot, or 0.
    public static int getPiecePrice(int slot)
    {
        int entry = resolveSlot(slot);
        if (entry < 0)
            return 0;
        return piecePrices[entry];
    }

    /// Returns a stat of the piece at the slot, or 0.
    public static int getPieceStat(int slot, int stat)
    {
        int entry = resolveSlot(slot);
        if (entry < 0)
            return 0;
        return pieceStats[entry][stat];
    }

    /// Returns an entry of the piece's value table, or 0.
    public static int getPieceValueEntry(int slot, int index)
    {
        int entry = resolveSlot(slot);
        if (entry < 0)
            return 0;
        return pieceValueTable[entry][index];
    }

    /// Returns the value of the slot the current player stands on.
    public static int getCurrentPieceValue()
    {
        if (currentPlayer >= 0 && currentPlayer < playerCount)
            return getSlotValue(players[currentPlayer].getPosition());
        return 0;
    }

    /// Returns the value of a slot from its stats, doubled when protected;
    /// 0 for locked or empty slots.
    public static int getSlotValue(int slot)
    {
        int value;
        if (resolveSlot(slot) < 0 || isSlotLocked(slot))
        {
            value = 0;
        }
        else
        {
            int valueIndex;
            // A slot at risk and not blocked is valued by its second stat alone, otherwise by
            // both. Example: stats 2 and 1 give value entry 3, or entry 1 when at risk. Upgraded
            // or started-owner slots count double.
            if (isSlotAtRisk(slot) && !isSlotBlocked(slot))
                valueIndex = getSlotStat(slot, 1);
            else
                valueIndex = getSlotStatTotal(slot);
            value = getPieceValueEntry(slot, valueIndex);
            if (isSlotProtected(slot))
                value <<= 1;
        }
        return value;
    }

    /// Returns the value of a slot from its stat total alone.
    public static int getSlotBaseValue(int slot)
    {
        return getPieceValueEntry(slot, getSlotStatTotal(slot));
    }

    public static boolean isSlotBlocked(int slot)
    {
        if (slot < 0 || slot >= slotCount)
            return false;
        return slotBlocked[slot];
    }

    /// Returns whether the slot is at risk.
    public static boolean isSlotAtRisk(int slot)
    {
        if (slot < 0 || slot >= slotCount)
            return false;
        if (slotRisk[slot] > 0)
            return true;
        return false;
    }

    /// Returns whether the slot is upgraded.
    public static boolean isSlotUpgraded(int slot)
    {
        if (slot < 0 || slot >= slotCount)
            return false;
        return slotUpgraded[slot];
    }

    /// Returns whether the slot is upgraded or its owner is started.
    private static boolean isSlotProtected(int slot)
    {
        // An owner below 0 never protects. Only the upgrade flag counts then.
        if (slot >= 0 && slot < slotCount)
        {
            int slotOwner = getSlotOwner(slot);
            boolean ownerStarted = false;
            if (slotOwner >= 0)
                ownerStarted = players[slotOwner].isStarted();
            if (!slotUpgraded[slot] && !ownerStarted)
                return false;
            return true;
        }
        return false;
    }

    // === Board data ===
    /// Returns the number of board slots.
    public static int getSlotCount()
    {
        return slotCount;
    }

    /// Returns the kind of a board slot or of an extra past the board, or -1.
    public static int resolveSlot(int slot)
    {
        // Indices from slotCount up address extras, so board slots and extras share one index
        // range.
        if (slot < 0)
            return -1;
        if (slot >= slotCount)
            return getExtraKind(slot - slotCount);
        return slotKinds[slot];
    }

    /// Returns the owner of a slot, or -3 when out of range.
    public static int getSlotOwner(int slot)
    {
        // -3 outside the board. On the board -1 is unowned and -3 is a slot that cannot be owned
        // (see resetSlots).
        if (slot < 0 || slot >= slotCount)
            return -3;
        return slotPlayer[slot];
    }

    /// Sets a slot's owner.
    public static void setSlotOwner(int slot, int owner)
    {
        if (slot >= 0 && slot < slotCount)
        {
            slotPlayer[slot] = owner;
        }
    }

    public static int countOccupiedSlots()
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if (getPieceId(i) > 0)
                count++;
        }
        return count;
    }

    /// Sets the slot's owner and stops waiting for input.
    public static void assignSlot(int owner, int slot)
    {
        setSlotOwner(slot, owner);
        waitingForInput = false;
    }

    /// Returns one stat of a slot.
    public static int getSlotStat(int slot, int stat)
    {
        if (slot >= 0 && slot < slotCount)
            return slotStats[slot][stat];
        return 0;
    }

    /// Returns the sum of both stats of a slot.
    public static int getSlotStatTotal(int slot)
    {
        if (slot >= 0 && slot < slotCount)
            return slotStats[slot][0] + slotStats[slot][1];
        return 0;
    }

    /// Returns whether a slot is locked.
    public static boolean isSlotLocked(int slot)
    {
        if (slot >= 0 && slot < slotCount)
            return slotLocked[slot];
        return false;
    }

    /// Sets a slot's locked state.
    public static void setSlotLocked(int slot, boolean locked)
    {
        if (slot >= 0 && slot < slotCount)
            slotLocked[slot] = locked;
    }

    /// Returns whether a slot is locked.
    public static boolean isSlotLockedAt(int slot)
    {
        if (slot >= 0 && slot < slotCount)
            return slotLocked[slot];
        return false;
    }

    /// Sets a slot's locked state.
    public static void setSlotLockedState(int slot, boolean locked)
    {
        if (slot >= 0 && slot < slotCount)
            slotLocked[slot] = locked;
    }

    /// Returns the x position of a slot or of an extra past the board.
    public static int getSlotX(int slot)
    {
        if (slot < 0)
            return 0;
        if (slot >= slotCount)
            return getExtraX(slot - slotCount);
        return slotX[slot];
    }

    /// Returns the y position of a slot or of an extra past the board.
    public static int getSlotY(int slot)
    {
        if (slot < 0)
            return 0;
        if (slot >= slotCount)
            return getExtraY(slot - slotCount);
        return slotY[slot];
    }

    /// Returns the cost of the first slot.
    public static int getFirstVariant()
    {
        if (slotCount <= 0)
        {
            // No board slots: fall back to the extras.
            int extraIdx = 0 - slotCount;
            // With slotCount <= 0 the index is 0, so this reads the flag of the first extra.
            if (extraIdx >= slotCount)
                extraIdx -= slotCount;
            if (extraIdx >= 0 && extraIdx < extraCount)
                return extraFlags[extraIdx];
            return 0;
        }
        return slotVariants[0];
    }

    public static int getJailSlot()
    {
        return jailSlot;
    }

    // === Extras ===
    /// Returns the number of extras.
    public static int getExtraCount()
    {
        return extraCount;
    }

    /// Returns the slot index (past the board) of the first extra of the kind, or -1.
    public static int findExtraIndex(int kind)
    {
        for (int i = 0; i < extraCount; i++)
        {
            if (extraKinds[i] == kind)
                return i + slotCount;
        }
        return -1;
    }

    /// Returns the kind of an extra, or -1.
    public static int getExtraKind(int slot)
    {
        // Accepts either a raw extra index or an index past the board. A raw index at or above
        // slotCount is treated as past the board.
        if (slot >= slotCount)
            slot -= slotCount;
        if (slot >= 0 && slot < extraCount)
            return extraKinds[slot];
        return -1;
    }

    /// Returns the x position of an extra, or 0.
    public static int getExtraX(int slot)
    {
        if (slot >= slotCount)
            slot -= slotCount;
        if (slot >= 0 && slot < extraCount)
            return extraX[slot];
        return 0;
    }

    /// Returns the y position of an extra, or 0.
    public static int getExtraY(int slot)
    {
        if (slot >= slotCount)
            slot -= slotCount;
        if (slot >= 0 && slot < extraCount)
            return extraY[slot];
        return 0;
    }

    /// Returns the owner entry of an extra, or -1.
    public static int getExtraOwner(int slot)
    {
        if (slot >= slotCount)
            slot -= slotCount;
        if (slot >= 0 && slot < extraCount)
            return extraOwner[slot];
        return -1;
    }

    // Stage data
    /// Starts a stage of the given type.
    public static void startStage(int stageType, boolean randomize) throws IOException
    {
        stageIndex = stageType;
        randomized = randomize;
        // The shuffle seed is stored, so loading with the same shuffleSeed rebuilds the same layout.
        shuffleSeed = GameUtil.randomInt(Integer.MAX_VALUE);
        extraCount = 0;
        loadStage();
    }

    /// Loads the stage chunk for the current stage and shuffles it when randomized.
    public static void loadStage() throws IOException
    {
        int[] chunkIds =
        {771, 772, 773, 774, 775};
        jailSlot = -1;
        rampSlot = -1;

        // Ids without a slot on this stage stay at -1.
        for (int i = 0; i < 22; i++)
            pieceIndexById[i] = -1;

        DataInputStream stageChunk;
        // stageIndex must be 0-4 to pick one of the five stage chunks.
        GameUtil.readLittleEndianShort(stageChunk = GameUtil.openChunkStream(chunkIds[stageIndex]));

        startingFunds = GameUtil.readLittleEndianInt(stageChunk);
        activeDice = GameUtil.readLittleEndianInt(stageChunk);

        startBuildingStock[0] = GameUtil.readLittleEndianInt(stageChunk);
        startBuildingStock[1] = GameUtil.readLittleEndianInt(stageChunk);

        kind10Quota = GameUtil.readLittleEndianInt(stageChunk);
        kind9Quota = GameUtil.readLittleEndianInt(stageChunk);
        kind8Quota = GameUtil.readLittleEndianInt(stageChunk);
        blockerCount = GameUtil.readLittleEndianInt(stageChunk);

        // blockerKinds and riskObjectKinds hold three entries, so blockerCount and riskObjectCount
        // must be at most 3.
        for (int i = 0; i < blockerCount; i++)
            blockerKinds[i] = GameUtil.readLittleEndianInt(stageChunk);

        riskObjectCount = GameUtil.readLittleEndianInt(stageChunk);

        for (int i = 0; i < riskObjectCount; i++)
            riskObjectKinds[i] = GameUtil.readLittleEndianInt(stageChunk);

        // Slot arrays hold 34 entries; a larger count throws.
        slotCount = GameUtil.readLittleEndianShort(stageChunk);

        for (int i = 0; i < slotCount; i++)
        {
            int kind = GameUtil.readLittleEndianInt(stageChunk);
            slotKinds[i] = kind;

            slotX[i] = GameUtil.readLittleEndianInt(stageChunk);
            slotY[i] = GameUtil.readLittleEndianInt(stageChunk);
            slotVariants[i] = GameUtil.readLittleEndianInt(stageChunk);

            // The last -2 and the last -7 slot in table order are remembered. The -7 slot is the
            // one advanceSlot and rule 5 jump over.
            if (kind == -2)
                jailSlot = i;

            if (kind == -7)
                rampSlot = i;

            if (kind >= 0 && kind < 22)
                pieceIndexById[kind] = i;
        }

        for (int i = 0; i < 2; i++)
            buildingKindActive[i] = startBuildingStock[i] > 0;

        if (randomized)
        {
            shuffleSlots(false);
        }
    }

    public static void shuffleSlots(boolean regenerateSeed)
    {
        randomized = true;

        if (regenerateSeed)
            shuffleSeed = GameUtil.randomInt(Integer.MAX_VALUE);

        // Seeds the shared generator, so the shuffle depends only on shuffleSeed. Later random calls
        // continue from this seed.
        GameUtil.seedRandom(shuffleSeed);

        // Piece slots come in pairs.
        int count = 0;
        // Piece and -5 slots occupy two consecutive positions each. The array size fits one entry
        // per pair.
        int[] indices = new int[slotCount / 2];

        // Collect the first slot of each pair.
        for (int i = 0; i < slotCount; i++)
        {
            if (slotKinds[i] >= 0 || slotKinds[i] == -5)
            {
                indices[count] = i;
                count++;
                // Skips the second slot of the pair, so only its first position is recorded.
                i++;
            }
        }

        // Swap whole pairs at random, five passes.
        for (int pass = 0; pass < 5; pass++)
        {
            for (int i = 0; i < count; i++)
            {
                int j = GameUtil.randomInt(count);
                int slotA = indices[i];
                int slotB = indices[j];

                // Moves both slots of a pair together, keeping the two halves adjacent.
                for (int k = 0; k < 2; k++)
                {
                    int tmp = slotKinds[slotA];
                    slotKinds[slotA] = slotKinds[slotB];
                    slotKinds[slotB] = tmp;
                    slotA++;
                    slotB++;
                }
            }
        }

        // Swaps a slot with itself; only the random draws have an effect.
        for (int i = 0; i < count; i++)
        {
            // The draws still advance the seeded generator, so removing them would change every
            // later shuffle for the same shuffleSeed.
            if (GameUtil.randomInt(2) != 0)
            {
                int slotA = indices[i];
                int tmp = slotKinds[slotA];
                slotKinds[slotA] = slotKinds[slotA];
                slotKinds[slotA] = tmp;
            }
        }

        // Collect the other special slots, except kinds -5, -1 and -7.
        count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            // Kinds -5, -1 and -7 stay in place. The -5 slots were already moved with the pairs.
            if (slotKinds[i] < 0 && slotKinds[i] != -5
                    && slotKinds[i] != -1 && slotKinds[i] != -7)
            {
                indices[count] = i;
                count++;
            }
        }

        // Swap them at random, five passes.
        for (int pass = 0; pass < 5; pass++)
        {
            for (int i = 0; i < count; i++)
            {
                int j = GameUtil.randomInt(count);
                int slotA = indices[i];
                int slotB = indices[j];
                int tmp = slotKinds[slotA];
                slotKinds[slotA] = slotKinds[slotB];
                slotKinds[slotB] = tmp;
            }
        }

        // Rebuild the lookup fields.
        for (int i = 0; i < slotCount; i++)
        {
            int kind;
            // Each id appears on the board after the shuffle, so every entry written by loadStage
            // is overwritten with its new position.
            if ((kind = slotKinds[i]) >= 0 && kind < 22)
                pieceIndexById[kind] = i;

            if (kind == -2)
                jailSlot = i;

            if (kind == -7)
                rampSlot = i;
        }
    }

    /// Copies the board slots followed by the extras into the output
    /// arrays and returns the number of entries.
    public static int copySlotArrays(int[] xOut, int[] yOut, int[] kindsOut, int[] costOut)
    {
        System.arraycopy(slotX, 0, xOut, 0, slotCount);
        System.arraycopy(slotY, 0, yOut, 0, slotCount);
        System.arraycopy(slotKinds, 0, kindsOut, 0, slotCount);
        System.arraycopy(slotVariants, 0, costOut, 0, slotCount);

        System.arraycopy(extraX, 0, xOut, slotCount, extraCount);
        System.arraycopy(extraY, 0, yOut, slotCount, extraCount);
        System.arraycopy(extraKinds, 0, kindsOut, slotCount, extraCount);
        System.arraycopy(extraFlags, 0, costOut, slotCount, extraCount);

        return slotCount + extraCount;
    }

    public static int collectPlayerScores(int[] scoresOut)
    {
        for (int i = 0; i < playerCount; i++)
            scoresOut[i] = players[i].getScore();

        return playerCount;
    }

    // === Helpers ===
    /// Resets slots, extras and stage counters for a new round.
    private static void resetSlots()
    {
        // Resets all 34 entries, not just slotCount. The owner marker depends on slotKinds, so a
        // stage must be loaded first for the board to be valid.
        for (int i = 0; i < 34; i++)
        {
            // Piece slots start unowned (-1), other slots get -3.
            if (slotKinds[i] >= 0)
                slotPlayer[i] = -1;
            else
                slotPlayer[i] = -3;

            for (int j = 0; j < 2; j++)
                slotStats[i][j] = 0;

            slotLocked[i] = false;
            slotBlocked[i] = false;
            slotRisk[i] = 0;
            slotUpgraded[i] = false;
        }

        extraCount = 0;

        for (int i = 0; i < 12; i++)
        {
            extraKinds[i] = 0;
            extraX[i] = 0;
            extraY[i] = 0;
            extraFlags[i] = 0;
            extraOwner[i] = -1;
        }

        // The pending counters start at the stage quotas and count down as extras are placed.
        kind10Left = kind10Quota;
        kind9Left = kind9Quota;
        kind8Left = kind8Quota;
        riskObjectsLeft = riskObjectCount;
        blockersLeft = blockerCount;

        for (int i = 0; i < 2; i++)
            buildingStock[i] = startBuildingStock[i];
    }

    public static int getStartBuildingStock(int buildingKind)
    {
        return startBuildingStock[buildingKind];
    }

    public static int getKind10Quota()
    {
        return kind10Quota;
    }

    public static int getKind9Quota()
    {
        return kind9Quota;
    }

    public static int getBlockerCount()
    {
        return blockerCount;
    }

    public static int getRiskObjectCount()
    {
        return riskObjectCount;
    }

    public static int getDiceTotal()
    {
        return diceTotal;
    }

    public static int getActiveDice()
    {
        return activeDice;
    }

    /// Returns one of the two dice values.
    public static int getDiceValue(int die)
    {
        return diceValues[die];
    }

    /// Returns whether the last roll was a double.
    public static boolean isDoubleRolled()
    {
        return doubleRolled;
    }

    /// Returns true after three doubles in a row.
    public static boolean hasThreeDoubles()
    {
        if (doubleCount >= 3)
            return true;
        return false;
    }

    public static int getRankedPlayer(int rank)
    {
        return playerOrder[rank];
    }

    /// Works out the action for the slot the current player stands on,
    /// prepares its state and returns the action code.
    public static int applyCurrentAction()
    {
        int action = chooseActionType();

        waitingForInput = false;
        paymentWaived = false;

        switch (action)
        {
        case 1006:
            waitingForInput = true;
            break;

        case 1007:
            if (getCurrentPlayer().isHuman())
            {
                break;
            }
            int skipResult = getCurrentPlayer().trySkipPayment();
            if (skipResult == 2020)
            {
                action = 1014;
            }
            break;

        case 1009: // draw a sequence event
            int player = currentPlayer;

            if (player < 0 && player >= playerCount)
                break;

            int seq = -1;
            int choice = 1;
            if (isSlotLockedAt(players[player].getPosition()))
                choice = 0;

            boolean skip = true;

            // Draw events in the shuffled order until one can be used.
            while (skip)
            {
                // Needs at least one usable event. If every event is skipped this loop does not
                // end.
                sequenceIndex = (sequenceIndex + 1) % sequenceLength;
                skip = false;
                seq = sequenceOrder[sequenceIndex];

                // Skip disabled events.
                if (seq < 4)
                {
                    if (seq < 4 && eventDisabled[seq])
                    {
                        skip = true;
                        continue;
                    }
                }

                int[] rule = sequenceRules[seq][choice];

                // Rule 16: every other remaining player must afford rule[1].
                if (rule[0] == 16)
                {
                    int amount = rule[1];
                    for (int i = 0; i < playerCount; i++)
                    {
                        if (i == player)
                            continue;
                        if (players[i].isEliminated())
                            continue;
                        if (players[i].canAfford(amount))
                            continue;
                        skip = true;
                    }

                    // Rule 16 skips the rule-13 check below. skip keeps the value just set.
                    continue;
                }

                // Rule 13 with only a second-stat price needs building kind 1 active.
                if (rule[0] == 13)
                {
                    int secondStatPrice = rule[2];
                    // A rule-13 fee charged only on the second stat needs building kind 1 to be active.
                    if (rule[1] == 0 && secondStatPrice != 0)
                    {
                        if (!buildingKindActive[1])
                            skip = true;
                    }
                }
            }

            skipNext = false;
            currentEvent = seq;
            currentChoice = choice;
            sequenceCursor = 0;

            // Decide whether the event needs a choice from the player.
            boolean canFire;
            int[] evRule;
            // eventChecked records whether the event gives the player a real choice. Rule types
            // with no choice are applied directly in action 4000.
            switch ((evRule = sequenceRules[seq][choice])[0])
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 13:
            case 14:
            case 15:
            case 16:
                canFire = false;
                break;
            case 7:
                canFire = countPiecesOwnedBy(-1) > 0;
                break;
            case 8:
                canFire = countPiecesOwnedBy(-1) > 0;
                break;
            case 9:
                int count = 0;

                for (int i = 0; i < slotCount; i++)
                {
                    if (getSlotOwner(i) == player)
                        continue;
                    if (getPieceId(i) <= 0)
                        continue;

                    count += slotStats[i][0] + slotStats[i][1];
                }

                canFire = count > 0;
                break;
            case 10:
                int funds = buildingStock[0];
                canFire = countMovablePieces(player) > 0 && funds > 0;
                break;
            case 11:
                int playFlags = evRule[1];
                boolean moveRule = (playFlags & 2) != 0;
                int freePieces = countFreePieces(player);
                // Placement events are usable unless they require a recruit and none can be
                // placed.
                canFire = evRule[2] <= 2 || !moveRule || blockersLeft > 0 && freePieces > 0;
                break;
            case 12:
                canFire = sumPieceStats(player) > 0;
                break;
            default:
                canFire = false;
                break;
            }
            eventChecked = canFire;
            break;

        case 1012:
            hasPendingPlay = true;
            allowBlockers = true;
            allowRiskObjects = true;
            freeSteps = 1;
            break;
        }

        return action;
    }

    /// Returns the action code for the slot the current player stands on.
    public static int chooseActionType()
    {
        int positionSlot = players[currentPlayer].getPosition();
        int action = 1005;
        int pieceId = getPieceId(positionSlot);
        int owner = getSlotOwner(positionSlot);

        if (!players[currentPlayer].isDone())
        {
            if (pieceId == -1)
                action = 1001;
            else if (pieceId == -6)
                action = 1002;
            else if (pieceId == -7)
                action = 1003;
            else
                action = 1004;
        }
        else if (pieceId > 0)
        {
            if (owner != -1 && owner != -2)
            {
                if (owner == currentPlayer)
                {
                    action = 1005;
                }
                else if (isSlotLocked(positionSlot))
                {
                    action = 1008;
                }
                else if (paymentWaived)
                {
                    action = 1014;
                }
                else
                    action = 1007;
            }
            else
                action = 1006;
        }
        else
        {
            switch (pieceId)
            {
            case -4:
                action = 1011;
                break;
            case -1:
                action = 1013;
                break;
            case -5:
                action = 1012;
                break;
            case -6:
                action = 1009;
                break;
            }
        }

        return action;
    }

    public static boolean canMakeMove()
    {
        // At most three moves per turn. The trial keeps its own count.
        int moves = inTrial ? trialMoveCount : moveCount;
        if (moves >= 3)
            return false;

        for (int i = 0; i < 2; i++)
        {
            if (buildingStock[i] > 0)
                return true;
        }

        return false;
    }

    // === Trial mechanics ===
    /// Starts a trial for the player (-1 = current player).
    public static void startTrial(int player)
    {
        if (player == -1)
            player = currentPlayer;
        trialPlayer = player;
        inTrial = true;
        resetTrialState();
    }

    /// Cancels the trial.
    public static void cancelTrial()
    {
        inTrial = false;
        resetTrialState();
    }

    /// Applies the trial to the real state if the trial player can pay for
    /// it, then ends the trial.
    public static boolean commitTrial()
    {
        // Any failed check ends the trial but keeps the queued state. It is cleared on the next
        // start or reset.
        if (trialPlayer < 0 || trialPlayer >= playerCount || !inTrial || !canAffordTrial())
        {
            inTrial = false;
            return false;
        }

        // Copy lock flags and stat changes of the trial player's slots.
        for (int i = 0; i < slotCount; i++)
        {
            // Only the trial player's slots are changed. The trial copies of other slots keep
            // their real values.
            if (slotPlayer[i] == trialPlayer)
            {
                slotLocked[i] = trialSlotLocked[i];
                for (int j = 0; j < 2; j++)
                    slotStats[i][j] += slotPendingStats[i][j];
            }
        }

        // Building stocks only change when the free-resource rule is on.
        if (freeResourceRules)
        {
            for (int i = 0; i < 2; i++)
                buildingStock[i] += buildingStockDelta[i];
        }

        if (keepMoveCount)
            moveCount = trialMoveCount;

        // Turn the queued trial actions into extras and apply their effects.
        lastPlacedKind = 0;
        for (int i = 0; i < queuedCount; i++)
        {
            if (queuedKinds[i] == 0)
                continue;

            extraKinds[extraCount] = queuedKinds[i];
            extraX[extraCount] = queuedX[i];
            extraY[extraCount] = queuedY[i];
            extraFlags[extraCount] = queuedFlags[i];
            extraOwner[extraCount] = queuedOwner[i];
            extraCount++;

            // The first kind is kept; several actions give -19.
            if (lastPlacedKind == 0)
                lastPlacedKind = queuedKinds[i];
            else
                lastPlacedKind = -19;

            lastPlacedX = queuedX[i];
            lastPlacedY = queuedY[i];

            switch (queuedKinds[i])
            {
            case -16:
            case -15:
            case -14:
            {
                // Put the adjacent slots at risk.
                int cx = queuedX[i];
                int cy = queuedY[i];
                for (int j = 0; j < slotCount; j++)
                    if (isAdjacentTo(cx, cy, j))
                        slotRisk[j]++;
            }
                break;
            case -13:
            case -12:
            case -11:
            {
                // Block the adjacent slots.
                int cx = queuedX[i];
                int cy = queuedY[i];
                for (int j = 0; j < slotCount; j++)
                    if (isAdjacentTo(cx, cy, j))
                        slotBlocked[j] = true;
            }
                break;
            case -10:
            {
                // Upgrade all slots of the same piece type.
                int pieceId = getPieceId(queuedOwner[i]);
                for (int j = 0; j < slotCount; j++)
                {
                    if (pieceId == getPieceId(j))
                        slotUpgraded[j] = true;
                }
            }
                break;
            case -9:
                players[trialPlayer].markStarted();
                break;
            case -8:
                players[trialPlayer].markStopped();
                break;
            }
        }

        // The trial counters are zero or negative, so adding them lowers the remaining quotas.
        kind10Left += kind10LeftDelta;
        kind9Left += kind9LeftDelta;
        kind8Left += kind8LeftDelta;
        riskObjectsLeft += riskObjectsLeftDelta;
        blockersLeft += blockersLeftDelta;

        hasPendingPlay = trialPlay;

        // Pay the net cost, or receive it when negative.
        if (pendingCost > 0)
        {
            spendAndLog(trialPlayer, -1, pendingCost, 7);
        }
        else
        {
            int gain = -pendingCost;
            spendAndLog(-1, trialPlayer, gain, 7);
        }

        inTrial = false;
        resetTrialState();
        return true;
    }

    /// Returns whether a trial is running.
    public static boolean isInTrial()
    {
        return inTrial;
    }

    /// Returns the net cost of the running trial.
    public static int getTrialCost()
    {
        return pendingCost;
    }

    /**
     * The snapshot copies the real state, so every trial starts from the values it had when it
     * began.
     */
    private static void resetTrialState()
    {
        pendingCost = 0;
        trialMoveCount = moveCount;
        trialPlay = hasPendingPlay;
        queuedCount = 0;

        kind10LeftDelta = 0;
        kind9LeftDelta = 0;
        kind8LeftDelta = 0;
        riskObjectsLeftDelta = 0;
        blockersLeftDelta = 0;

        for (int i = 0; i < 2; i++)
            buildingStockDelta[i] = 0;

        for (int i = 0; i < slotCount; i++)
        {
            trialSlotLocked[i] = slotLocked[i];
            for (int j = 0; j < 2; j++)
                slotPendingStats[i][j] = 0;
        }

        for (int i = 0; i < 12; i++)
        {
            queuedKinds[i] = 0;
            queuedX[i] = 0;
            queuedY[i] = 0;
            queuedFlags[i] = 0;
            queuedOwner[i] = -1;
        }
    }

    public static boolean canAffordTrial()
    {
        return players[trialPlayer].canAfford(pendingCost);
    }

    public static int collectSlotIncome(int slot)
    {
        if (inTrial)
        {
            // In a trial, locking an unlocked own slot pays out its base value, which lowers the
            // trial cost.
            if ((slotPlayer[slot] != trialPlayer) || trialSlotLocked[slot])
                return 0;

            int value = getSlotBaseValue(slot);
            pendingCost -= value;
            trialSlotLocked[slot] = true;
            return value;
        }
        else
        {
            int value = players[currentPlayer].dispatch(13, slot);
            // Outside a trial the player does the work. The trial copy of the lock flag is
            // refreshed so later checks see it.
            trialSlotLocked[slot] = slotLocked[slot];
            return value;
        }
    }

    public static int claimSlotIncome(int slot)
    {
        return claimOrRefund(slot, true);
    }

    /// Unlocks a locked slot for its value; with isCollect false it only
    /// returns the value.
    private static int claimOrRefund(int slot, boolean isCollect)
    {
        if (inTrial)
        {
            // Unlocking costs the base value and requires the funds for it on top of the queued
            // cost.
            if ((slotPlayer[slot] != trialPlayer) || !trialSlotLocked[slot])
                return 0;

            int value = getSlotBaseValue(slot);
            if (!players[trialPlayer].canAfford(pendingCost + value))
                return 0;

            if (isCollect)
            {
                pendingCost += value;
                trialSlotLocked[slot] = false;
            }

            return value;
        }
        else if (isCollect)
        {
            int value = players[currentPlayer].dispatch(14, slot);
            trialSlotLocked[slot] = slotLocked[slot];
            return value;
        }
        else if ((slotPlayer[slot] == currentPlayer) && isSlotLocked(slot))
        {
            return getSlotBaseValue(slot);
        }
        else
            return 0;
    }

    /// Returns whether the current player could raise a slot's stat.
    public static boolean canCurrentPlayerUpgrade(int slot, int stat)
    {
        int player = currentPlayer;
        // applyPieceCost reads trialPlayer, so it is swapped to the current player for this check
        // and restored after.
        int savedTrialPlayer = trialPlayer;
        trialPlayer = player;
        boolean ok;
        if (applyPieceCost(slot, stat, false, false) == 0)
        {
            ok = false;
        }
        else
        {
            ok = true;
        }
        trialPlayer = savedTrialPlayer;
        return ok;
    }

    /// Returns whether the trial player can raise and afford a slot's stat.
    public static boolean canAffordUpgrade(int slot, int stat)
    {
        if (applyPieceCost(slot, stat, false, true) == 0)
            return false;
        return true;
    }

    /// Raises a stat of a trial player's slot (or unlocks a locked one) and
    /// returns the cost; commit applies it, checkFunds checks the funds.
    public static int applyPieceCost(int slot, int stat, boolean commit, boolean checkFunds)
    {
        // Only a trial can apply a cost. Outside a trial this returns the price without change.
        if (commit && !inTrial)
            return 0;

        if (slotPlayer[slot] == trialPlayer && getPieceId(slot) > 0)
        {
            if (trialSlotLocked[slot])
                return claimOrRefund(slot, commit);

            // A raise needs a stat total below 8, fewer than 3 moves, and a building stock left,
            // each rule only when enabled.
            if (getPendingStatTotal(slot) < 8 && (!keepMoveCount || trialMoveCount < 3)
                    && (!freeResourceRules || buildingStock[stat] + buildingStockDelta[stat] > 0))
            {
                int cost = getPieceStat(slot, stat);
                if (checkFunds && !players[trialPlayer].canAfford(pendingCost + cost))
                    return 0;

                if (commit)
                {
                    pendingCost += cost;
                    slotPendingStats[slot][stat]++;
                    buildingStockDelta[stat]--;
                    trialMoveCount++;
                }

                return cost;
            }

            return 0;
        }

        return 0;
    }

    /// Takes back one trial raise of a slot's stat; without raises it
    /// locks the slot for its income.
    private static int tryRefundPiece(int slot, int stat)
    {
        if (slotPlayer[slot] == trialPlayer && getPieceId(slot) > 0)
        {
            // With no pending raise on either stat, the slot is locked for its income instead. A
            // raise on the other stat blocks this.
            if (slotPendingStats[slot][stat] == 0)
            {
                int other = stat == 0 ? 1 : 0;
                if (slotPendingStats[slot][other] == 0)
                    return collectSlotIncome(slot);
                return 0;
            }

            int cost = getPieceStat(slot, stat);
            pendingCost -= cost;
            slotPendingStats[slot][stat]--;
            buildingStockDelta[stat]++;
            trialMoveCount--;
            return cost;
        }

        return 0;
    }

    /// Lowers a slot's stat by one.
    private static boolean tryRelease(int slot, int stat)
    {
        if (getPieceId(slot) <= 0)
            return false;

        if (slotStats[slot][stat] <= 0)
            return false;

        slotStats[slot][stat]--;
        if (freeResourceRules)
            buildingStock[stat]++;

        return true;
    }

    /// Raises a slot's stat by one while its total is below 8.
    private static boolean tryAcquire(int slot, int stat)
    {
        if (getPieceId(slot) <= 0)
            return false;

        if (getSlotStatTotal(slot) >= 8)
            return false;

        slotStats[slot][stat]++;
        if (freeResourceRules)
            buildingStock[stat]--;

        return true;
    }

    /// Returns the stat total of a slot including the trial raises.
    private static int getPendingStatTotal(int slot)
    {
        int total = 0;
        for (int i = 0; i < 2; i++)
            total += slotStats[slot][i] + slotPendingStats[slot][i];
        return total;
    }

    public static int getPendingStat(int slot, int stat)
    {
        return slotPendingStats[slot][stat];
    }

    public static boolean isBuildingKind1Active()
    {
        return buildingKindActive[1];
    }

    /// Returns a building stock including the trial change.
    public static int getBuildingStock(int buildingKind)
    {
        return buildingStock[buildingKind] + buildingStockDelta[buildingKind];
    }

    /// Returns the value a slot would have after the trial.
    public static int getTrialSlotValue(int slot)
    {
        int value;
        if (resolveSlot(slot) >= 0 && !trialSlotLocked[slot])
        {
            int valueIndex;
            if (isSlotAtRisk(slot) && !isSlotBlocked(slot))
                valueIndex = slotStats[slot][1] + slotPendingStats[slot][1];
            else
                valueIndex = getPendingStatTotal(slot);
            value = getPieceValueEntry(slot, valueIndex);
            if (isSlotProtected(slot))
                value <<= 1;
        }
        else
        {
            value = 0;
        }
        return value;
    }

    /// Returns whether the trial changed any of the trial player's slots.
    public static boolean hasTrialChanges()
    {
        for (int i = 0; i < slotCount; i++)
        {
            if (slotPlayer[i] == trialPlayer && (slotPendingStats[i][0] != 0 || slotPendingStats[i][1] != 0
                    || slotLocked[i] != trialSlotLocked[i]))
                return true;
        }
        return false;
    }

    /// Returns the play flag of the trial, or the real one outside a trial.
    public static boolean isTrialAllowed()
    {
        if (inTrial)
            return trialPlay;
        return hasPendingPlay;
    }

    public static int getLastPlacedKind()
    {
        return lastPlacedKind;
    }

    public static int getLastPlacedX()
    {
        return lastPlacedX;
    }

    public static int getLastPlacedY()
    {
        return lastPlacedY;
    }

    public static boolean hasKind10Quota()
    {
        if (kind10Quota > 0)
            return true;
        return false;
    }

    public static boolean hasKind9Quota()
    {
        if (kind9Quota > 0)
            return true;
        return false;
    }

    public static boolean hasKind8Quota()
    {
        if (kind8Quota > 0)
            return true;
        return false;
    }

    public static boolean hasUsedRiskObjects()
    {
        if (riskObjectsLeft != riskObjectCount)
            return true;
        return false;
    }

    /// Fills out with extra kinds -13..-11 (recruits) or -16..-14: the
    /// placed ones, or the stage list minus the placed ones.
    public static int collectExtraKinds(int[] out, boolean placed, boolean recruits)
    {
        // With placed false the list starts from the stage list of kinds. Each placed extra
        // removes one matching entry, so the result is what is still left to place.
        int count = placed ? 0 : recruits ? blockerCount : riskObjectCount;
        if (!placed)
        {
            for (int i = 0; i < count; i++)
                out[i] = recruits ? blockerKinds[i] : riskObjectKinds[i];
        }

        for (int i = 0; i < extraCount; i++)
        {
            if (recruits && extraKinds[i] >= -13 && extraKinds[i] <= -11
                    || !recruits && extraKinds[i] >= -16 && extraKinds[i] <= -14)
            {
                if (!placed)
                {
                    // Remove the first matching entry.
                    int j = 0;
                    while (j < count)
                    {
                        if (out[j] != extraKinds[i])
                        {
                            j++;
                            continue;
                        }
                        // Shifts the remaining entries down over the removed one.
                        for (; j < count - 1; j++)
                            out[j] = out[j + 1];
                        break;
                    }
                    // The count drops for every placed extra of the group, found in the list or
                    // not.
                    count--;
                    continue;
                }

                // With placed true the placed kinds are appended in extra order.
                out[count] = extraKinds[i];
                count++;
            }
        }

        return count;
    }

    public static boolean canPlaceRiskObjects()
    {
        if (isTrialAllowed() && allowRiskObjects && riskObjectsLeft > 0)
            return true;
        return false;
    }

    public static boolean canPlaceBlockers()
    {
        if (isTrialAllowed() && allowBlockers && blockersLeft > 0)
            return true;
        return false;
    }

    /// Returns whether the acting player may upgrade a piece type this turn.
    public static boolean canBuildSlot()
    {
        int player;
        int moves;
        if (inTrial)
        {
            player = trialPlayer;
            moves = trialMoveCount;
        }
        else
        {
            player = currentPlayer;
            moves = moveCount;
        }

        int types = countOwnedTypes(player);
        if (kind10Left > 0 && types > 0 && moves <= 0)
            return true;

        return false;
    }

    /// Returns whether the acting player may pay 7000000 for a placement
    /// and owns at least two whole piece types.
    public static boolean canMoveSlot()
    {
        int cost = 7000000;
        int player;
        int moves;
        if (inTrial)
        {
            player = trialPlayer;
            cost = 7000000 + pendingCost;
            moves = trialMoveCount;
        }
        else
        {
            player = currentPlayer;
            moves = moveCount;
        }

        if (!players[player].canAfford(cost))
            return false;

        int types = countOwnedTypes(player);
        if (kind9Left > 0 && types >= 2 && moves <= 0)
            return true;

        return false;
    }

    /// Returns whether the acting player may pay 2000000 for a placement
    /// and owns two slots of one piece type.
    public static boolean canFortify()
    {
        int cost = 2000000;
        int player;
        int moves;
        if (inTrial)
        {
            player = trialPlayer;
            cost = 2000000 + pendingCost;
            moves = trialMoveCount;
        }
        else
        {
            player = currentPlayer;
            moves = moveCount;
        }

        if (players[player].canAfford(cost) && moves <= 0)
        {
            int[] counts = new int[9];
            for (int i = 0; i < 9; i++)
                counts[i] = 0;

            for (int i = 0; i < slotCount; i++)
            {
                int pieceId = getPieceId(i);
                int owner = getSlotOwner(i);
                if (pieceId > 0 && owner == player)
                    counts[pieceId]++;
            }

            int max = 0;
            for (int i = 0; i < 9; i++)
            {
                if (max < counts[i])
                    max = counts[i];
            }

            if (kind8Left > 0 && max >= 2)
                return true;

            return false;
        }

        return false;
    }

    public static boolean canPlaceExtra(int x, int y)
    {
        if (!canPlaceRiskObjects())
            return false;

        return canPlaceNextToOther(x, y);
    }

    /// Returns true when (x, y) is free and next to another player's slot,
    /// with no blocked slot around it.
    private static boolean canPlaceNextToOther(int x, int y)
    {
        for (int i = 0; i < extraCount; i++)
        {
            if ((extraKinds[i] != 0) && (extraX[i] == x) && (extraY[i] == y))
                return false;
        }

        boolean found = false;
        for (int i = 0; i < slotCount; i++)
        {
            if ((x == getSlotX(i)) && (y == getSlotY(i)))
                return false;

            if (isAdjacentTo(x, y, i))
            {
                if (slotBlocked[i])
                    return false;

                int owner;
                if ((owner = getSlotOwner(i)) >= 0 && owner != currentPlayer)
                    found = true;
            }
        }

        if (found)
            return true;

        return false;
    }

    /// Returns true when (x, y) is free and next to a slot of the current
    /// player, with no slot at risk around it.
    public static boolean canPlaceOwned(int x, int y)
    {
        if (!canPlaceBlockers())
            return false;

        for (int i = 0; i < extraCount; i++)
        {
            if ((extraKinds[i] != 0) && (extraX[i] == x) && (extraY[i] == y))
                return false;
        }

        boolean found = false;
        for (int i = 0; i < slotCount; i++)
        {
            if ((x == getSlotX(i)) && (y == getSlotY(i)))
                return false;

            if (isAdjacentTo(x, y, i))
            {
                if (slotRisk[i] > 0)
                    return false;

                int owner;
                if ((owner = getSlotOwner(i)) >= 0 && owner == currentPlayer)
                    found = true;
            }
        }

        if (found)
            return true;

        return false;
    }

    // === Candidate checking ===
    /// Collects the distinct cells next to owned slots where an extra can
    /// be placed: the current player's own slots when isScan is set,
    /// otherwise the other players' slots. Returns the count.
    private static int collectCandidates(boolean isScan)
    {
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            int pieceId = getPieceId(i);
            int owner = getSlotOwner(i);

            if (pieceId <= 0 || owner < 0)
                continue;

            if (isScan)
            {
                // Own slots that are not at risk.
                if (slotRisk[i] > 0 || owner != currentPlayer)
                    continue;
            }
            else
            {
                // Other players' slots that are not blocked.
                if (slotBlocked[i] || owner == currentPlayer)
                    continue;
            }

            // Column parity decides which diagonal neighbours exist (DIR_VALID).
            int parity = slotX[i] & 1;
            int cx = slotX[i];
            int cy = slotY[i];

            // Check each neighbour direction valid for this column parity.
            for (int dir = 0; dir < 8; dir++)
            {
                if (!DIR_VALID[dir][parity])
                    continue;

                int nx = cx + DIR_DX[dir];
                int ny = cy + DIR_DY[dir];

                if ((isScan && !canPlaceOwned(nx, ny)) || (!isScan && !canPlaceNextToOther(nx, ny)))
                    continue;
                candidateX[count] = nx;
                candidateY[count] = ny;
                count++;
            }
        }

        if (count <= 0)
        {
            candidateCount = 0;
            return 0;
        }

        // Remove duplicate coordinates.
        candidateCount = 1;
        // In-place removal of duplicates. The first cell found is kept and the order is preserved.
        for (int i = 1; i < count; i++)
        {
            int nx = candidateX[i];
            int ny = candidateY[i];
            boolean dup = false;

            for (int j = 0; j < candidateCount; j++)
            {
                if (nx == candidateX[j] && ny == candidateY[j])
                {
                    dup = true;
                    break;
                }
            }

            if (!dup)
            {
                if (candidateCount != i)
                {
                    candidateX[candidateCount] = nx;
                    candidateY[candidateCount] = ny;
                }

                candidateCount++;
            }
        }

        return candidateCount;
    }

    /// Returns whether the acting player owns at least two slots of the
    /// slot's piece type.
    public static boolean canFortifySlot(int slot)
    {
        if (!canFortify())
            return false;

        int player = inTrial ? trialPlayer : currentPlayer;
        int owner = getSlotOwner(slot);
        int pieceId = getPieceId(slot);

        if (owner == player && pieceId > 0)
        {
            int count = 0;
            for (int i = 0; i < slotCount; i++)
            {
                if (pieceId == getPieceId(i) && getSlotOwner(i) == player)
                    count++;
            }

            if (count >= 2)
                return true;

            return false;
        }

        return false;
    }

    // === Slot ownership checks ===
    public static boolean canSwapSlot(int x, int y, int target)
    {
        if (!canFortify())
            return false;

        int player = inTrial ? trialPlayer : currentPlayer;
        int pieceId = getPieceId(target);
        int owner = getSlotOwner(target);

        if (owner != player || pieceId <= 0)
            return false;

        if (!isAdjacentTo(x, y, target))
            return false;

        // Cannot stack on an existing extra entry.
        for (int i = 0; i < extraCount; i++)
        {
            if ((extraKinds[i] != 0) && (extraX[i] == x) && (extraY[i] == y))
                return false;
        }

        // The cell must be free of board slots and the piece type must
        // have at least two slots.
        int count = 0;
        for (int i = 0; i < slotCount; i++)
        {
            if ((x == getSlotX(i)) && (y == getSlotY(i)))
                return false;

            if (pieceId == getPieceId(i))
                count++;
        }

        if (count >= 2)
            return true;

        return false;
    }

    /// Returns whether the acting player can upgrade the piece type of a
    /// slot it owns alone.
    public static boolean canTakeSlot(int target)
    {
        if (!canBuildSlot())
            return false;

        if (isSlotUpgraded(target))
            return false;

        int cost = getPieceStat(target, 2);
        int player;
        if (inTrial)
        {
            player = trialPlayer;
            cost += pendingCost;
        }
        else
            player = currentPlayer;

        if (!players[player].canAfford(cost))
            return false;

        int owner = getSlotOwner(target);
        int pieceId = getPieceId(target);

        if (owner != player || pieceId <= 0)
            return false;

        if (isExclusiveOwner(player, pieceId))
            return true;

        return false;
    }

    /// Returns whether the acting player can upgrade the target's piece
    /// type with an extra at (x, y).
    public static boolean canMoveTo(int x, int y, int target)
    {
        if (!canBuildSlot())
            return false;

        if (isSlotUpgraded(target))
            return false;

        int cost = getPieceStat(target, 2);
        int player;
        if (inTrial)
        {
            player = trialPlayer;
            cost += pendingCost;
        }
        else
            player = currentPlayer;

        if (!players[player].canAfford(cost))
            return false;

        int pieceId = getPieceId(target);
        int owner = getSlotOwner(target);

        if (owner != player || pieceId <= 0)
            return false;

        if (!isAdjacentTo(x, y, target))
            return false;

        for (int i = 0; i < extraCount; i++)
        {
            if ((extraKinds[i] != 0) && (extraX[i] == x) && (extraY[i] == y))
                return false;
        }

        // The cell must be free and every slot of the piece type must belong to the player.
        for (int i = 0; i < slotCount; i++)
        {
            if ((x == getSlotX(i)) && (y == getSlotY(i)))
                return false;

            int slotPieceId = getPieceId(i);
            int slotOwner = getSlotOwner(i);

            if ((pieceId == slotPieceId) && (player != slotOwner))
                return false;
        }

        return true;
    }

    public static boolean canUpgradeSlot(int slot)
    {
        if (!canMoveSlot())
            return false;

        int player = inTrial ? trialPlayer : currentPlayer;
        int owner = getSlotOwner(slot);
        int pieceId = getPieceId(slot);

        if (owner != player || pieceId <= 0)
            return false;

        if (isExclusiveOwner(player, pieceId))
            return true;

        return false;
    }

    public static boolean canStackAt(int x, int y, int target)
    {
        if (!canMoveSlot())
            return false;

        int player = inTrial ? trialPlayer : currentPlayer;
        int pieceId = getPieceId(target);
        int owner = getSlotOwner(target);

        if (owner != player || pieceId <= 0)
            return false;

        if (!isAdjacentTo(x, y, target))
            return false;

        for (int i = 0; i < extraCount; i++)
        {
            if ((extraKinds[i] != 0) && (extraX[i] == x) && (extraY[i] == y))
                return false;
        }

        for (int i = 0; i < slotCount; i++)
        {
            if ((x == getSlotX(i)) && (y == getSlotY(i)))
                return false;

            int slotPieceId = getPieceId(i);
            int slotOwner = getSlotOwner(i);

            if ((pieceId == slotPieceId) && (player != slotOwner))
                return false;
        }

        return true;
    }

    /**
     * Matches the neighbour tables: even columns also reach the row below in the next column, odd
     * columns the row above.
     */
    private static boolean isAdjacentTo(int x, int y, int slot)
    {
        int sx = getSlotX(slot);
        int sy = getSlotY(slot);

        // Same column, one row apart.
        if ((sx == x) && ((sy + 1 == y) || (sy - 1 == y)))
            return true;

        // Neighbouring column: same row, or the row offset given by the column parity.
        if ((sx + 1 == x) || (sx - 1 == x))
        {
            if (sy == y)
                return true;

            if ((sx & 1) == 0)
            {
                if (sy == y - 1)
                    return true;
            }
            else
            {
                if (sy == y + 1)
                    return true;
            }
        }

        return false;
    }

    public static int getCandidateCount()
    {
        return candidateCount;
    }

    // === Candidate arrays (for rendering) ===
    public static int[] getCandidateXs()
    {
        return candidateX;
    }

    public static int[] getCandidateYs()
    {
        return candidateY;
    }

    public static int[] getCandidateCosts()
    {
        return candidateCost;
    }

    /// Copies candidate data into output arrays.
    public static int copyCandidates(int[] xOut, int[] yOut, int[] costOut)
    {
        System.arraycopy(candidateX, 0, xOut, 0, candidateCount);
        System.arraycopy(candidateY, 0, yOut, 0, candidateCount);
        System.arraycopy(candidateCost, 0, costOut, 0, candidateCount);
        return candidateCount;
    }

    // === Selection ===
    /// Returns true when the board is not locked and an extra of kind
    /// -16..-14 exists.
    public static boolean hasMovableExtra()
    {
        if (boardLocked)
            return false;

        int count = 0;

        for (int i = 0; i < extraCount; i++)
        {
            int kind;
            if ((kind = extraKinds[i]) <= -14 && kind >= -16)
                count++;
        }

        if (count > 0)
            return true;

        return false;
    }

    public static void clearCandidates()
    {
        selectedExtra = -1;
        candidateCount = 0;
    }

    /// Selects an extra and collects the cells it can move to within two
    /// steps, with their costs.
    public static boolean selectExtra(int index)
    {
        if (index < 0 || (extraCount <= 0) || boardLocked)
            return false;
        if (index >= extraCount)
        {
            if (index >= slotCount)
            {
                index -= slotCount;
            }
        }
        if (index >= extraCount || index < 0)
            return false;

        int kind;
        if ((kind = extraKinds[index]) > -14 || kind < -16)
            return false;

        selectedExtra = index;

        // Centre a 9x9 grid on the extra.
        gridOriginX = extraX[index] - 4;
        gridOriginY = extraY[index] - 4;

        // Reset the grid: distance 9 and no neighbouring slots.
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                gridDistance[i][j] = 9;
                for (int k = 0; k < 6; k++)
                    gridNeighborSlots[i][j][k] = -1;
            }
        }

        // Board slots are not passable (-1); record each slot as a neighbour of the cells around it.
        for (int i = 0; i < slotCount; i++)
        {
            int gx = slotX[i] - gridOriginX;
            int gy = slotY[i] - gridOriginY;
            int slotKind = slotKinds[i];

            if (gx >= 0 && gx < 9 && gy >= 0 && gy < 9)
                gridDistance[gx][gy] = -1;

            // -7 slots are not recorded as neighbours. The range -1..9 covers slots just outside
            // the grid whose neighbours fall inside it.
            if (slotKind != -7 && gx >= -1 && gx < 10 && gy >= -1 && gy < 10)
            {
                int parity = slotX[i] & 1;
                for (int dir = 0; dir < 8; dir++)
                {
                    if (!DIR_VALID[dir][parity])
                        continue;
                    int nx = gx + DIR_DX[dir];
                    int ny = gy + DIR_DY[dir];
                    if (nx >= 0 && nx < 9 && ny >= 0 && ny < 9)
                    {
                        for (int k = 0; k < 6; k++)
                        {
                            if (gridNeighborSlots[nx][ny][k] < 0)
                            {
                                gridNeighborSlots[nx][ny][k] = i;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Other extras are not passable (-2).
        for (int i = 0; i < extraCount; i++)
        {
            if (i == index)
                continue;
            int gx = extraX[i] - gridOriginX;
            int gy = extraY[i] - gridOriginY;
            if (gx >= 0 && gx < 9 && gy >= 0 && gy < 9)
                gridDistance[gx][gy] = -2;
        }

        // Spread distances from the centre until nothing changes.
        gridDistance[4][4] = 0;
        boolean changed = true;
        while (changed)
        {
            changed = false;
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 9; j++)
                {
                    int dist;
                    // Only cells at distance 0 or 1 spread, so no cell gets a distance above 2.
                    if ((dist = gridDistance[i][j]) >= 2 || dist < 0)
                        continue;

                    int parity = (i + gridOriginX) & 1;
                    for (int dir = 0; dir < 8; dir++)
                    {
                        if (!DIR_VALID[dir][parity])
                            continue;
                        int ni = i + DIR_DX[dir];
                        int nj = j + DIR_DY[dir];

                        // A step onto a board slot continues in the next direction.
                        int nextDist;
                        if ((nextDist = gridDistance[ni][nj]) == -1)
                        {
                            int ndir = NEXT_DIR_INDEX[parity][dir];
                            ni += DIR_DX[ndir];
                            nj += DIR_DY[ndir];
                            nextDist = gridDistance[ni][nj];
                        }

                        // Walls (-1, -2) are never replaced, since they are below any dist + 1.
                        if (nextDist > dist + 1)
                        {
                            // The cell needs a neighbouring slot and none of them blocked.
                            boolean ok = true;
                            // A cell is reachable only when it has at least one neighbouring slot
                            // and none of its neighbours is blocked.
                            for (int k = 0; k < 6; k++)
                            {
                                int occupant;
                                if ((occupant = gridNeighborSlots[ni][nj][k]) < 0)
                                {
                                    if (k == 0)
                                        ok = false;
                                    break;
                                }
                                if (occupant >= 0 && slotBlocked[occupant])
                                    ok = false;
                            }

                            if (ok)
                            {
                                gridDistance[ni][nj] = dist + 1;
                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        // Collect the cells at distance 1 or 2.
        candidateCount = 0;
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                int dist;
                if ((dist = gridDistance[i][j]) <= 0 || dist > 2)
                    continue;

                candidateX[candidateCount] = i + gridOriginX;
                candidateY[candidateCount] = j + gridOriginY;

                int moveCost = dist;
                // A pending play gives a discount per step. Example: distance 2 with freeSteps 1
                // costs 1000000.
                if (isTrialAllowed())
                    moveCost -= freeSteps;
                if (moveCost < 0)
                    moveCost = 0;

                // Each step costs 1000000.
                candidateCost[candidateCount] = moveCost * 1000000;
                candidateCount++;
            }
        }

        return candidateCount > 0;
    }

    /// Returns the cost of moving the selected extra to (x, y); negative
    /// when it cannot go there.
    public static int getSelectedCost(int x, int y)
    {
        int dist;
        if (selectedExtra >= 0 && selectedExtra < extraCount)
        {
            int gx = x - gridOriginX;
            int gy = y - gridOriginY;
            if (gx >= 0 && gx < 9 && gy >= 0 && gy < 9)
            {
                int cellDist = gridDistance[gx][gy];
                if (cellDist > 2 || cellDist <= 0)
                    dist = -1;
                else
                    dist = cellDist;
            }
            else
                dist = -1;
        }
        else
            dist = -1;

        int moves = dist;
        // Unreachable cells give -1 when there is no discount. With a discount they are raised to
        // 0, so callers that test for a negative value also accept them.
        if (isTrialAllowed() && freeSteps > 0)
        {
            moves -= freeSteps;
            if (moves < 0)
                moves = 0;
        }

        return moves * 1000000;
    }

    public static boolean canAffordSelection(int x, int y)
    {
        int cost;
        if ((cost = getSelectedCost(x, y)) < 0)
            return false;

        if (!players[currentPlayer].canAfford(cost))
            return false;

        return true;
    }

    /// Moves the selected extra to (x, y), pays the cost and moves the
    /// risk marks from the old neighbours to the new ones.
    public static int applySelection(int x, int y)
    {
        int cost;
        if ((cost = getSelectedCost(x, y)) < 0)
            return cost;

        int kind;
        if ((kind = extraKinds[selectedExtra]) > -14 && kind < -16)
            return -1;

        if (!players[currentPlayer].canAfford(cost))
            return -1;

        extraX[selectedExtra] = x;
        extraY[selectedExtra] = y;
        // The board is locked after one move until the next turn (action 4 clears the lock).
        boardLocked = true;

        spendAndLog(currentPlayer, -1, cost, 8);

        if (isTrialAllowed())
        {
            trialPlay = false;
            hasPendingPlay = false;
        }

        // Remove the risk from the slots around the old position (grid centre).
        int occupant;
        // Grid cell (4, 4) is the old position, so its neighbours lose one risk mark each.
        for (int i = 0; i < 6 && (occupant = gridNeighborSlots[4][4][i]) >= 0; i++)
        {
            if (occupant < 0)
                continue;
            if (slotRisk[occupant] > 0)
                slotRisk[occupant]--;
        }

        // Add risk to the slots around the new position.
        int gx = x - gridOriginX;
        int gy = y - gridOriginY;
        // The grid must not be rebuilt between selectExtra and this call, since the new neighbours
        // come from it.
        for (int i = 0; i < 6 && (occupant = gridNeighborSlots[gx][gy][i]) >= 0; i++)
        {
            if (occupant >= 0)
                slotRisk[occupant]++;
        }

        return cost;
    }

    /// Sums the first stat of the slots around a grid cell: the player's
    /// own slots subtract, other owned slots add (halved for human owners
    /// when halveHumans is set).
    public static int computeSelectionDelta(int x, int y, int player, boolean halveHumans)
    {
        if (selectedExtra >= 0 && selectedExtra < extraCount)
        {
            int gx = x - gridOriginX;
            int gy = y - gridOriginY;
            if (gx >= 0 && gx < 9 && gy >= 0 && gy < 9)
            {
                int delta = 0;

                for (int i = 0; i < 6; i++)
                {
                    int occupant;
                    if ((occupant = gridNeighborSlots[gx][gy][i]) < 0)
                        break;

                    if (occupant < 0)
                        continue;

                    int stat = getSlotStat(occupant, 0);
                    int owner = getSlotOwner(occupant);
                    if (player >= 0 && owner == player)
                        delta -= stat;
                    else if (owner >= 0)
                    {
                        int share = stat;
                        if (halveHumans && players[owner].isHuman())
                        {
                            share >>= 1;
                        }
                        delta += share;
                    }
                }

                return delta;
            }
        }

        return 0;
    }

    /// Same sum as computeSelectionDelta, over the board slots adjacent to (x, y).
    public static int computeCandidateDelta(int x, int y, int player, boolean halveHumans)
    {
        int delta = 0;

        for (int i = 0; i < slotCount; i++)
        {
            if (resolveSlot(i) < 0)
                continue;

            if (!isAdjacentTo(x, y, i))
                continue;

            int stat = getSlotStat(i, 0);
            int owner = getSlotOwner(i);

            if (player >= 0 && owner == player)
                delta -= stat;
            else if (owner >= 0)
            {
                int share = stat;
                if (halveHumans && players[owner].isHuman())
                    share >>= 1;
                delta += share;
            }
        }

        return delta;
    }

    public static void beginTransfer(int firstPlayer, int secondPlayer)
    {
        transferSides[0] = firstPlayer;
        transferSides[1] = secondPlayer;

        players[firstPlayer].setOwnSide(0);
        players[secondPlayer].setOwnSide(1);

        resetTransfer();

        transferPending = true;
    }

    /// Clears the transfer state and its saved copy.
    public static void resetTransfer()
    {
        transferAmount = 0;
        savedTransferAmount = 0;
        transferPending = false;

        for (int i = 0; i < 2; i++)
        {
            sideConfirmed[i] = false;
            savedConfirmed[i] = false;
        }

        for (int i = 0; i < 22; i++)
        {
            slotAccepted[i] = false;
            savedAccepted[i] = false;
        }

        for (int i = 0; i < 4; i++)
        {
            playerFlags[i] = false;
            savedFlags[i] = false;
        }
    }

    public static boolean completeTransfer()
    {
        // Both sides must confirm.
        if (!transferPending || !sideConfirmed[0] || !sideConfirmed[1])
            return false;

        for (int i = 0; i < 2; i++)
            players[transferSides[i]].recountSides();

        // Pay the agreed amount.
        if (transferAmount > 0)
            spendAndLog(transferSides[0], transferSides[1], transferAmount, 9);
        else if (transferAmount < 0)
        {
            int amount = -transferAmount;
            spendAndLog(transferSides[1], transferSides[0], amount, 9);
        }

        // Rescale the stored paid price of each accepted piece.
        for (int i = 0; i < 22; i++)
        {
            int slot;
            if ((slot = pieceIndexById[i]) < 0)
                continue;
            if (!isSlotAccepted(i))
                continue;

            int receiverSide;
            int ownerSide;

            if (players[transferSides[0]].ownsSlot(slot))
            {
                receiverSide = 1;
                ownerSide = 0;
            }
            else if (players[transferSides[1]].ownsSlot(slot))
            {
                receiverSide = 0;
                ownerSide = 1;
            }
            else
                continue;

            // Evaluated by the receiving side and scaled by its counters.
            int receiver = transferSides[receiverSide];
            int cost = players[receiver].evaluate(i, receiver);
            cost *= players[receiver].getCounter(receiverSide);
            cost /= players[receiver].getCounter(ownerSide);

            setPaidPrice(i, cost);
        }

        // Hand each accepted piece to the other side.
        for (int i = 0; i < 22; i++)
        {
            int slot;
            if ((slot = pieceIndexById[i]) < 0)
                continue;
            if (!isSlotAccepted(i))
                continue;

            int to;
            // Ownership is read again here. The loop above did not change it, so the same side is
            // chosen.
            if (players[transferSides[0]].ownsSlot(slot))
                to = transferSides[1];
            else if (players[transferSides[1]].ownsSlot(slot))
                to = transferSides[0];
            else
                continue;

            setSlotOwner(slot, to);
        }

        // Move each flagged player slot to the other side.
        for (int i = 0; i < 4; i++)
        {
            if (!playerFlags[i])
                continue;

            int holder, receiver;
            if (players[transferSides[0]].hasFlag(i))
            {
                holder = transferSides[0];
                receiver = transferSides[1];
            }
            else if (players[transferSides[1]].hasFlag(i))
            {
                holder = transferSides[1];
                receiver = transferSides[0];
            }
            else
                continue;

            // The player slot is added to the receiver before it is removed from the holder.
            players[receiver].setFlag(i, true);
            players[holder].setFlag(i, false);
        }

        transferPending = false;
        resetTransfer();
        return true;
    }

    public static boolean isTransferPending()
    {
        return transferPending;
    }

    public static void setSideConfirmed(int side, boolean confirmed)
    {
        sideConfirmed[side] = confirmed;
    }

    public static int getTransferSide(int side)
    {
        return transferSides[side];
    }

    public static Player getTransferPlayer(int side)
    {
        if (side >= 0 && side < 2 && transferSides[side] >= 0 && transferSides[side] < playerCount)
            return getPlayer(transferSides[side]);
        return null;
    }

    private static void clearSideConfirmations()
    {
        for (int i = 0; i < 2; i++)
            sideConfirmed[i] = false;
    }

    // === Transfer save/restore ===
    /// Saves a copy of the transfer state.
    public static void saveTransferState()
    {
        savedTransferAmount = transferAmount;

        for (int i = 0; i < 2; i++)
            savedConfirmed[i] = sideConfirmed[i];

        for (int i = 0; i < 22; i++)
            savedAccepted[i] = slotAccepted[i];

        for (int i = 0; i < 4; i++)
            savedFlags[i] = playerFlags[i];
    }

    /// Restores the saved copy of the transfer state.
    public static void restoreTransferState()
    {
        transferAmount = savedTransferAmount;

        for (int i = 0; i < 2; i++)
            sideConfirmed[i] = savedConfirmed[i];

        for (int i = 0; i < 22; i++)
            slotAccepted[i] = savedAccepted[i];

        for (int i = 0; i < 4; i++)
            playerFlags[i] = savedFlags[i];
    }

    /// Marks a piece as part of the transfer.
    public static boolean setSlotAccepted(int id, boolean accepted)
    {
        if (id >= 0 && id < 22)
        {
            // The piece must belong to one of the two sides.
            int owner = getSlotOwner(pieceIndexById[id]);
            if (transferSides[0] != owner && transferSides[1] != owner)
                return false;

            slotAccepted[id] = accepted;
            // Any change to the offer clears both confirmations, so a completed transfer is always
            // the one both sides saw last.
            clearSideConfirmations();
            return true;
        }
        return false;
    }

    public static boolean isSlotAccepted(int id)
    {
        if (id < 0 || id >= 22)
            return false;
        return slotAccepted[id];
    }

    /// Returns whether the transfer contains a piece, a flagged slot or an amount.
    public static boolean hasTransferContent()
    {
        if (countAcceptedSlots(-1) == 0)
        {
            int count = 0;
            for (int i = 0; i < 4; i++)
            {
                if (playerFlags[i])
                    count++;
            }

            if (count == 0 && transferAmount == 0)
                return false;
        }

        return true;
    }

    /// Counts the accepted pieces owned by a side (-1 = both).
    public static int countAcceptedSlots(int side)
    {
        int count = 0;
        for (int i = 0; i < 22; i++)
        {
            int slot;
            if ((slot = pieceIndexById[i]) >= 0 && isSlotAccepted(i)
                    && (side == -1 || transferSides[side] == getSlotOwner(slot)))
                count++;
        }
        return count;
    }

    /// Marks a player slot as part of the transfer.
    public static boolean setPlayerFlag(int flag, boolean flagged)
    {
        if (!players[transferSides[0]].hasFlag(flag)
                && !players[transferSides[1]].hasFlag(flag))
            return false;

        playerFlags[flag] = flagged;
        clearSideConfirmations();
        return true;
    }

    public static boolean isPlayerFlagged(int flag)
    {
        return playerFlags[flag];
    }

    /// Limits the amount to what the paying side has, stores it and clears
    /// the confirmations when it changed.
    public static int clampTransferAmount(int amount)
    {
        int clamped = amount;

        // The amount is capped at the payer's funds, or 0 when the funds are negative. The sign
        // gives the paying side.
        if (amount > 0 && !players[transferSides[0]].canAfford(amount))
        {
            if (players[transferSides[0]].getFunds() >= 0)
                clamped = players[transferSides[0]].getFunds();
            else
                clamped = 0;
        }
        else if (amount < 0 && !players[transferSides[1]].canAfford(-amount))
        {
            if (players[transferSides[1]].getFunds() >= 0)
                clamped = -players[transferSides[1]].getFunds();
            else
                clamped = 0;
        }

        if (transferAmount != clamped)
        {
            transferAmount = clamped;
            clearSideConfirmations();
        }

        return clamped;
    }

    public static int getTransferAmount()
    {
        return transferAmount;
    }

    public static int getDifficulty()
    {
        return difficulty;
    }

    /// Returns the slot of the current score round.
    public static int getRoundSlot()
    {
        return roundSlot;
    }

    /// Returns the score the winner pays.
    public static int getBestScore()
    {
        return bestScore;
    }


    /// Resets the round scores: 0 for remaining players, -1 for the others.
    private static void resetRoundScores()
    {
        winnerIndex = -1;
        bestScore = 0;
        scoresLocked = false;

        for (int i = 0; i < 4; i++)
        {
            // Players outside the match or already eliminated are out of the round (-1).
            if ((i >= playerCount) || players[i].isEliminated())
            {
                playerScores[i] = -1;
                continue;
            }

            playerScores[i] = 0;
        }
    }

    public static int getPlayerScore(int player)
    {
        return playerScores[player];
    }

    /// Stores a player's score, limited to its funds, and re-evaluates the round.
    public static int setPlayerScore(int player, int score)
    {
        int amount = score;
        if (!players[player].canAfford(amount))
        {
            amount = players[player].getFunds();
        }

        playerScores[player] = amount;

        // A positive score re-evaluates the round. At difficulty 1 a zero score does as well.
        if (amount > 0 || difficulty == 1)
        {
            scoresLocked = false;
            selectWinner();
        }

        return amount;
    }

    /// Picks the winner of the round and the score it pays; drops players
    /// who cannot reach that score.
    private static int selectWinner()
    {
        int startPos = startIndex;
        int best = startPos;
        int second = startPos;

        // With difficulty 1 every remaining player needs a non-zero score first.
        if (difficulty == 1)
        {
            // At difficulty 1 nothing is decided until every remaining player has entered a
            // non-zero score.
            int i = 0;

            for (i = 0; i < playerCount; ++i)
            {
                if (playerScores[i] != 0 || players[i].isEliminated())
                    continue;
                return -1;
            }
        }

        // Highest score, counting from the start index.
        for (int i = 1; i < playerCount; i++)
        {
            startPos = (startPos + 1) % playerCount;
            if (playerScores[startPos] > playerScores[best])
                best = startPos;
        }

        // Second-highest score among the remaining players.
        startPos = startIndex;
        // When the best is the start, the comparison for the second starts one player later.
        if (best == startPos)
            second = (startPos + 1) % playerCount;

        for (int i = 0; i < playerCount; i++)
        {
            startPos = (startPos + 1) % playerCount;
            if ((startPos != best) && (playerScores[startPos] > playerScores[second]))
            {
                if (!players[startPos].isEliminated())
                    second = startPos;
            }
        }

        scoresLocked = true;

        int amount;

        // -2 when every player is dropped, -1 when nobody bid.
        if (playerScores[best] <= 0)
        {
            if (playerScores[best] < 0)
                winnerIndex = -2;
            else
                winnerIndex = -1;

            amount = 0;
        }

        else
        {
            if (playerScores[second] != playerScores[best])
            {
                winnerIndex = best;
                amount = playerScores[best];

                // Pay the second score plus 10000 when lower, unless difficulty is 2.
                if ((playerScores[second] + 10000) > playerScores[best] || difficulty == 2)
                    amount = playerScores[best];
                else
                    amount = playerScores[second] + 10000;
            }
            else
            {
                winnerIndex = best;
                amount = playerScores[best];

                // At difficulty 1 a tie drops every lower score, resets the tied players to 0 and
                // asks again (-3).
                if (difficulty == 1)
                {
                    // A tie drops the lower scores and restarts the rest.
                    winnerIndex = -3;
                    for (int i = 0; i < playerCount; i++)
                    {
                        if (playerScores[i] < amount)
                        {
                            playerScores[i] = -1;
                            continue;
                        }

                        playerScores[i] = 0;
                    }

                    bestScore = 0;
                    return winnerIndex;
                }
            }
        }

        if (amount < 0)
            amount = 0;

        // bestScore only grows during a round. resetRoundScores sets it back to 0.
        if (amount > bestScore)
            bestScore = amount;

        // Drop players whose projected value is below the score.
        for (int i = 0; i < playerCount; i++)
        {
            if (playerScores[i] == -1 || players[i].isEliminated())
                continue;

            amount = players[i].projectedValue();

            if (bestScore > amount)
                playerScores[i] = -1;
        }

        return winnerIndex;
    }

    // Sequence event info
    /// Returns the current sequence event index.
    public static int getCurrentEvent()
    {
        return currentEvent;
    }

    /// Returns the rule type of the current event, or -1.
    public static int getCurrentEventType()
    {
        int choice = currentChoice;

        int type = -1;
        if (currentEvent != -1)
        {
            int event = currentEvent;
            type = sequenceRules[event][choice][0];
        }

        return type;
    }

    public static int getSequenceType(int event)
    {
        int type = -1;
        if (event != -1)
        {
            type = sequenceValues[event][currentChoice][0];
        }

        return type;
    }

    public static int getSequenceSecond(int event)
    {
        int value = -1;
        if (event != -1)
        {
            value = sequenceValues[event][currentChoice][1];
        }
        return value;
    }

    public static int getSequenceWeight(int event)
    {
        int weight = -1;
        if (event != -1)
        {
            weight = sequenceWeights[event][currentChoice];
        }

        return weight;
    }

    public static boolean isEventChecked()
    {
        return eventChecked;
    }

    public static void setEventEnabled(int event, boolean enabled)
    {
        // The flag is stored inverted: passing false disables the event.
        eventDisabled[event] = !enabled;
    }

    public static int getDataValue(int row, int col)
    {
        return dataTable[row][col];
    }

    /// Returns the stored paid price of a piece id, or 0.
    public static int getPaidPrice(int id)
    {
        if (id >= 0 && id <= 22)
            return paidPrices[id];

        return 0;
    }

    /// Stores the paid price of a piece id and resets its age.
    public static void setPaidPrice(int id, int price)
    {
        if (id >= 0 && id <= 22)
        {
            paidPrices[id] = price;
            paidPriceAges[id] = 0;
        }
    }

    public static int getPaidPriceAge(int id)
    {
        if (id >= 0 && id <= 22)
            return paidPriceAges[id];

        return 0;
    }

    /// Returns the slot reached after stepping forward stepCount slots;
    /// landing on a -7 slot moves two further.
    public static int advanceSlot(int slot, int stepCount)
    {
        while (stepCount > 0)
        {
            slot = (slot + 1) % slotCount;
            stepCount--;

            // Landing on the -7 slot moves two further. It still counts as one step.
            if (slotKinds[slot] == -7)
                slot = (slot + 2) % slotCount;
        }

        return slot;
    }
}
