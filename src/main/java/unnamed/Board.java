package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {
    private static int lastChoice = 1;
    private int enteredNumber;
    private static final int[] cardOffsets = { 0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43,
            47, 49, 51 };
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
    private int infoHeight;
    private int state;
    private int pauseTicks;
    private int count2;
    private int returnState;
    private int column;
    private int cursorRow;
    private int cursorCol;
    private int moveCount;
    private int pendingMessage;
    private int blinkTimer;
    private boolean flagged;
    private boolean hasDefault;
    private boolean dirty;
    private int savedLeftSoftKey;
    private int savedRightSoftKey;
    private int savedMenuState;
    private int bonus;
    private int selectedSetting;
    private boolean settingEnabled;
    private TrackRacer board;
    private CompactString textBuffer;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private CompactString[] bufferArray;
    private CompactString[] args;
    private int baseX;
    private int animFrame;
    private CompactString current;
    private CompactString pendingText;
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
    private AnimatedSprite bitmapA;
    private AnimatedSprite backgroundSprite;
    private AnimatedSprite iconSprite;
    private AnimatedSprite barSprite;
    private AnimatedSprite bitmapC;
    private AnimatedSprite arrowSprite;
    private MenuScreen footer;
    private ImageSource tileImage;
    private ImageSource fillTile;
    private ImageSource bgImage;
    private ImageSource ambientTrack;
    private AnimatedSprite handSprite;
    private AnimatedSprite quitButton;
    private AnimatedSprite bitmapD;
    private ImageSource banner;
    private int animFrame2;
    private int animTick;
    private int animMax;
    private Rect clipRect = new Rect();
    private int clipRegion;
    /**
     * Indexed by player number up to getPlayerCount(), so at most four players fit.
     */
    private int[] highScores = new int[4];
    private int[] displayedValues = new int[4];
    private int chosenIndex;
    private ImageSource backdrop;
    private DrawContext position;
    private int partnerIndex;
    private int tradeSide;
    private int depth;
    private int lastPhase;
    private boolean wasLocked;
    private int nextPhase;
    private boolean hasOption;
    private boolean dualPanel;
    private boolean isLocked;
    private boolean counterEnabled;
    private boolean reversed;
    private int activeSlot;
    private int colorIndex;
    private int pageCount;
    private boolean[] playerFlags = new boolean[4];
    private int dragStep;
    private int caretOffset;
    private int menuIndex;
    private int dayOfWeek;
    private CompactString dayLabel;
    private Dialog actionPanel;
    private int homeIndex;
    private Dialog listPanel = new Dialog();
    private int bitIndex;
    private int effectValue;
    private boolean alertShown;
    private int activeFlags;
    private int demoTimer;
    private boolean demoFlip;
    private AnimatedSprite bannerSprite;
    private Dialog errorBox;
    private int pendingIconLeft;
    private int endTick;
    private int deferredCount;
    private int listHeight;
    private int highLimit;
    private int listOffset;
    private int[] itemCounts = new int[4];
    private int[] itemLevels = new int[4];
    private int[][] cellGrid = new int[4][2];
    private int cursorSlot;
    private int cursorSlot2;
    private int chosenSlot;
    private int baseIndex;
    private int alignment;
    private int direction;
    private int fieldType;
    private boolean changed;
    private int countA;
    private int countB;
    private int counter;
    private int altCount;
    private int choiceCount;
    private int choiceIndex;
    private int[] matchList = new int[3];
    private Dialog cancelButton = new Dialog();
    private int blinkTick;
    private int blinkPhase;
    private boolean isFlashing;
    private boolean[] dialogFlags = new boolean[4];
    private int languageIndex;
    private boolean autoMode;
    private static TextBox audioMixer;
    private ParticleSystem canvas;
    private boolean bottomVisible;
    private int suspendX;
    private int deckSize;
    private Rect actionBounds = new Rect();
    private int loadStep;
    private static boolean debugMode2 = false;
    private CompactString[] handSprites = new CompactString[4];
    private CompactString scratch = new CompactString(32);
    private static final int[] colorPalette = { 9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297,
            29372 };
    private static final int[] codes = { 29372, 9786422, 41297, 16225309, 15539236, 16773632 };

    public Board(GameScreen renderer) {
        this.renderer = renderer;
        // -1 is not a valid state, so the first gotoState always runs the entry steps. pauseTicks
        // then holds -1.
        this.state = -1;
        this.blinkTimer = 0;
        this.flagged = false;
        this.board = null;
        this.moveCount = 0;
        this.pendingMessage = -1;
        this.dirty2 = false;
        this.elapsedMarker = -1;
        this.cursorAtEnd = false;
        this.bottomVisible = false;
        this.bitmapA = null;
        this.backgroundSprite = null;
        this.iconSprite = null;
        this.barSprite = null;
        this.bitmapC = null;
        this.footer = null;
        this.tileImage = null;
        this.fillTile = null;
        this.bgImage = null;
        this.ambientTrack = null;
        this.handSprite = null;
        this.quitButton = null;
        this.bannerSprite = null;
        for (int i = 0; i < 4; i++) {
            this.handSprites[i] = new CompactString();
        }
        this.scratch.setLength(0);
        this.delayTimer = 0;
        this.bonus = -1;
        this.selectedSetting = 0;
        this.settingEnabled = false;
        this.dirty = false;
        this.flags = 0;
        this.altCount = 0;
        this.dayOfWeek = 0;
        this.dayLabel = null;
        this.actionPanel = null;
        this.activeFlags = 0;
        this.errorBox = null;
        this.deferredCount = -1;
        this.counter2 = -1;
        this.columnWidth = -1;
        this.canvas = null;
        this.hasDefault = false;
        // Settings load before chosenSlot is reset, so chosenSlot is -1 whatever loadSettings
        // does.
        loadSettings();
        this.baseIndex = -1;
    }

    /**
     * Loads tile data 520 and 521, lays out the level, then enters state 0. lastCount is reset to
     * -1 after the state change.
     */
    public final void begin(SessionState model, int x, int y) throws IOException {
        this.gameState = model;
        this.tileImage = GameUtil.loadData(520, false);
        this.fillTile = GameUtil.loadData(521, false);

        loadLevel(x, y);
        gotoState(0);
        this.count2 = -1;
    }

    /**
     * Rebuilds the frame for the new size and creates a new Graphics over its columns and rows,
     * then draws the background into it.
     */
    public final void loadLevel(int x, int y) {
        this.width = x;
        this.height = y;
        this.backdrop = BitmapFont.createImage(this.width, this.height);
        this.position = new DrawContext(this.backdrop.getGraphics(), this.backdrop.getWidth(), this.backdrop.getHeight());
        drawPanelBase(this.position);
    }

    /**
     * Returns the width last passed to loadLevel.
     */
    public final int getWidth() {
        return this.width;
    }

    /**
     * Returns the height last passed to loadLevel.
     */
    public final int getHeight() {
        return this.height;
    }

    public final int getPadding() {
        return this.bottomBarHeight;
    }

    /**
     * Reads two ints in the same order writeProgress writes them. Changing either method breaks
     * saved data.
     */
    public final void readProgress(DataInputStream in) throws IOException {
        this.count2 = in.readInt();
        this.activeFlags = in.readInt();
    }

    public final void writeProgress(DataOutputStream out) throws IOException {
        out.writeInt(this.count2);
        out.writeInt(this.activeFlags);
    }

    private void gotoState(int state) throws IOException {
        // States that chain straight into another state go round the loop again instead of recursing.
        while (true) {
            int prev = this.state;

            // Every entry resets timer to 0 and cooldown to 100, so a state that needs a delay
            // must set timer inside its own branch below.
            this.timer = 0;
            this.cooldown = 100;

            // Exit actions run for the state being left, before this.state changes.
            switch (this.state) {
            case 17:
                this.counter = 0;
                break;
            case 50:
                if (this.canvas != null) {
                    this.canvas.clear();
                }
                break;
            default:
                break;
            }
            // Keeps the state being left. State 34 reads it as returnState to decide which slot to
            // focus.
            this.pauseTicks = prev;
            this.state = state;

            switch (this.state) {
            case 0:
                return;
            case 1:
                this.renderer.setProgressMax(12);
                this.loadStep = 0;
                this.timer = 3000;
                this.renderer.selectItem(-1);
                return;
            case 2:
                this.timer = 3000;
                return;
            case 4:
                this.renderer.setProgressMax(7);
                this.loadStep = 0;
                this.renderer.selectItem(-1);
                return;
            case 5:
                SessionState.performSimpleAction(2);
                this.board.resetState();
                this.board.initCars();
                this.board.resizeSparks();
                layoutColumns();
                computeColumnWidth();
                for (int i = 0; i < SessionState.getPlayerCount(); i++) {
                    // Displayed values start equal to each player's funds. State 45 zeroes them.
                    this.displayedValues[i] = SessionState.getPlayer(i).getFunds();
                }
                return;
            case 6:
                // Negative funds switch the stage to 9, but the hand-off to the next seat below
                // still runs.
                if (SessionState.getCurrentPlayer().getFunds() < 0) {
                    setStage(9);
                }
                // The seat is handed over only if the next player is a different seat, more than
                // one player is active, and that next player is marked. Otherwise the event is
                // dispatched for the current seat.
                if (SessionState.getCurrentPlayerIndex() != SessionState.findNextPlayerIndex()
                        && SessionState.countActivePlayers() > 1
                        && SessionState.getNextPlayer().isMarked()) {
                    selectSeat(SessionState.findNextPlayerIndex(), 223);
                    return;
                }
                dispatch(223);
                return;
            case 7:
                setIconIndices(-1, 52);
                // settings[3] selects the animated path, which sets flag 4 and a 500 timer.
                if (this.dialogFlags[3]) {
                    this.board.moveToCenter();
                    this.flags |= 4;
                    this.timer = 500;
                }
                // Without a default, action 5 runs and stage 1 is set. Otherwise the state waits
                // for input.
                if (!this.hasDefault) {
                    SessionState.performSimpleAction(5);
                    setStage(1);
                    return;
                }
                break;
            case 8:
                setIconIndices(-1, 52);
                // With settings[3] the move is animated and completed later. Without it, the car
                // is placed and the move finished at once with a 1000 timer.
                if (this.dialogFlags[3]) {
                    this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                    this.flags |= 4;
                    return;
                }
                this.timer = 1000;
                normalizeFooterState();
                SessionState.performSimpleAction(6);
                this.board.startCarAt(SessionState.getCurrentPlayerIndex(),
                        SessionState.getCurrentPlayer().getPrevEnergy());
                setStage(2);
                this.board.finishCurrentMove(true);
                return;
            case 9:
                // Marked players go to state 11, others to state 10. This is a direct nested call
                // rather than a loop continue.
                if (SessionState.getCurrentPlayer().isMarked()) {
                    gotoState(11);
                    return;
                }
                gotoState(10);
                return;
            case 10:
                return;
            case 11:
                setIconIndices(54, 52);
                emitCase(1);
                if (SessionState.getCurrentPlayer().isMarked()) {
                    startEffect(1);
                    return;
                }
                break;
            case 12:
                setIconIndices(54, 52);
                this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                emitCase(2);
                return;
            case 13:
                setStage(6);
                setIconIndices(54, 52);
                this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                this.flags |= 8;
                emitCase(3);
                if (SessionState.getCurrentPlayer().isMarked()) {
                    // Effect 6 is added only when the player owns at least one piece. Effect 2
                    // always follows for marked players.
                    if (SessionState.countPiecesOwnedBy(SessionState.getCurrentPlayerIndex()) > 0) {
                        startEffect(6);
                    }
                    startEffect(2);
                    return;
                }
                break;
            case 14:
                setStage(7);
                setIconIndices(54, 52);
                this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                emitCase(4);
                if (SessionState.getCurrentPlayer().isMarked()) {
                    startEffect(3);
                    return;
                }
                break;
            case 15:
                setStage(8);
                setIconIndices(54, 52);
                this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                emitCase(5);
                if (SessionState.getCurrentPlayer().getFunds() < 0) {
                    startEffect(16);
                    return;
                }
                break;
            case 16:
                setIconIndices(54, 52);
                this.board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
                emitCase(10);
                break;
            case 34:
                this.renderer.hoverItem(10);
                this.returnState = this.pauseTicks;
                normalizeFooterState();
                setIconIndices(-1, 55);
                // Coming from state 12, the focus is the current player's square. From any other
                // state it is chosenSlot.
                if (this.returnState == 12) {
                    drawScorePanel(this.position,
                            SessionState.resolveSlot(SessionState.getCurrentPlayer().getEnergy()));
                    return;
                }
                drawScorePanel(this.position, SessionState.resolveSlot(this.baseIndex));
                return;
            case 17:
                normalizeFooterState();
                this.countA = 0;
                this.countB = 0;
                this.counter = 0;
                emitResult();
                // Only the first set bit in this order picks the message, and 0x1000 is tested
                // before 0x800. If none of these bits is set, compiledOp keeps whatever it last
                // held and that is logged.
                if ((this.flags & 0x200) != 0) {
                    this.compiledOp = GameScreen.getString(267);
                } else if ((this.flags & 0x400) != 0) {
                    this.compiledOp = GameScreen.getString(268);
                } else if ((this.flags & 0x1000) != 0) {
                    this.compiledOp = GameScreen.getString(270);
                } else if ((this.flags & 0x800) != 0) {
                    this.compiledOp = GameScreen.getString(269);
                } else if ((this.flags & 0x2000) != 0) {
                    this.compiledOp = GameScreen.getString(271);
                } else if ((this.flags & 0x100) != 0) {
                    this.compiledOp = GameScreen.getString(147);
                    if (SessionState.getCurrentPlayer().isMarked()) {
                        startEffect(7);
                    }
                }
                appendLog(this.compiledOp);
                this.board.jumpToTileIndex(this.baseIndex, false);
                // Bit 0x20000 is cleared on every entry to this state, whichever message was
                // chosen.
                this.flags &= ~0x20000;
                return;
            case 18:
                setIconIndices(54, 55);
                this.board.jumpToTileIndex(this.baseIndex, false);
                emitCase(9);
                return;
            case 19:
                normalizeFooterState();
                setIconIndices(-1, 55);
                this.alignment = 0;
                this.direction = 0;
                SessionState.performAction(1000, SessionState.getCurrentPlayerIndex());
                this.board.jumpToTileIndex(this.baseIndex, true);
                this.board.moveBy(0, 50, false);
                startEffect(8);
                return;
            case 20:
                normalizeFooterState();
                setIconIndices(54, 55);
                this.fieldType = -10;
                cycleSelection(true);
                this.direction = 0;
                startEffect(9);
                return;
            case 21: {
                this.compiledOp = GameScreen.getString(144);
                appendLog(this.compiledOp);
                setIconIndices(54, 55);
                int count = 0;
                int[] xs = new int[6];
                int[] ys = new int[6];
                int baseCol = SessionState.getSlotX(this.baseIndex);
                int baseRow = SessionState.getSlotY(this.baseIndex);
                // Odd and even columns sit half a row apart, so the diagonal neighbours depend on
                // column parity. For column 3, row 5 (odd), direction 2 gives (2,4) and direction
                // 4 gives (2,5). For column 4, row 5 (even), they give (3,5) and (3,6).
                int oddShift = (baseCol & 1) != 0 ? 1 : 0;
                int stat = 0;
                // Holds -8, -9 or -10 here as a marker of which value to show. In states 23, 26
                // and 27 the same field holds a slot index instead.
                if (this.fieldType == -8) {
                    stat = 2000000;
                } else if (this.fieldType == -9) {
                    stat = 7000000;
                } else if (this.fieldType == -10) {
                    stat = SessionState.getPieceStat(this.baseIndex, 2);
                }
                int[] values = { stat, stat, stat, stat, stat, stat };

                // Collects only the free cells around the slot, up to six, in direction order
                // 0..5. The arrays are sized 6 for that reason, and count ends between 0 and 6.
                if (this.board.findNextTile(this.baseIndex, 0) == -1) {
                    xs[0] = baseCol;
                    ys[0] = baseRow - 1;
                    count++;
                }
                if (this.board.findNextTile(this.baseIndex, 1) == -1) {
                    xs[count] = baseCol;
                    ys[count] = baseRow + 1;
                    count++;
                }
                if (this.board.findNextTile(this.baseIndex, 2) == -1) {
                    xs[count] = baseCol - 1;
                    ys[count] = oddShift != 0 ? baseRow - 1 : baseRow;
                    count++;
                }
                if (this.board.findNextTile(this.baseIndex, 3) == -1) {
                    xs[count] = baseCol + 1;
                    ys[count] = oddShift != 0 ? baseRow - 1 : baseRow;
                    count++;
                }
                if (this.board.findNextTile(this.baseIndex, 4) == -1) {
                    xs[count] = baseCol - 1;
                    ys[count] = oddShift != 0 ? baseRow : baseRow + 1;
                    count++;
                }
                if (this.board.findNextTile(this.baseIndex, 5) == -1) {
                    xs[count] = baseCol + 1;
                    ys[count] = oddShift != 0 ? baseRow : baseRow + 1;
                    count++;
                }

                this.board.loadPath(xs, ys, values, count, true, false);
                return;
            }
            case 22: {
                normalizeFooterState();
                appendLog(GameScreen.getString(146));

                // The right icon is dropped only when flag 0x4000 is set, exactly one alternative
                // was used, and the trial check fails.
                if ((this.flags & 0x4000) != 0 && this.altCount == 1 && !SessionState.isTrialAllowed()) {
                    setIconIndices(54, -1);
                } else {
                    setIconIndices(54, 55);
                }

                this.choiceCount = SessionState.collectExtraKinds(this.matchList, true, false);

                int[] xs = new int[this.choiceCount];
                int[] ys = new int[this.choiceCount];

                for (int i = 0; i < this.choiceCount; i++) {
                    // Markers sit at the owning slot's position, not at the collected entry
                    // itself.
                    xs[i] = SessionState.getSlotX(SessionState.getSlotOwner(this.matchList[i]));
                    ys[i] = SessionState.getSlotY(SessionState.getSlotOwner(this.matchList[i]));
                }

                this.board.loadPath(xs, ys, null, this.choiceCount, false, true);

                if (SessionState.getCurrentPlayer().isMarked()) {
                    startEffect(4);
                    return;
                }
                break;
            }
            case 23: {
                if ((this.flags & 0x4000) != 0 && this.altCount == 1 && !SessionState.isTrialAllowed()) {
                    setIconIndices(-1, -1);
                } else {
                    setIconIndices(-1, 55);
                }
                // baseX holds the slot picked in state 26 or 27. Here it is resolved to its owner
                // before the action runs.
                int owner = SessionState.getSlotOwner(this.fieldType);
                this.compiledOp = GameScreen.getString(145);
                appendLog(this.compiledOp);
                SessionState.performAction(1100, owner);
                this.board.startPathAt(owner);
                if (SessionState.getCurrentPlayer().isMarked()) {
                    startEffect(5);
                    return;
                }
                break;
            }
            case 24:
            case 25:
                this.compiledOp = GameScreen.getString(144);
                appendLog(this.compiledOp);
                this.board.loadPath(SessionState.getCandidateXs(), SessionState.getCandidateYs(),
                        SessionState.getCandidateCosts(), SessionState.getCandidateCount(), true, false);
                if ((this.flags & 0x4000) != 0 && this.altCount < 2 && this.choiceCount <= 1) {
                    setIconIndices(54, -1);
                    return;
                }
                setIconIndices(54, 55);
                break;
            case 26:
            case 27:
                normalizeFooterState();
                SessionState.performSimpleAction(this.state == 26 ? 1015 : 1016);
                if (this.state == 26) {
                    this.listPanel.setText(GameScreen.getString(140));
                } else {
                    this.listPanel.setText(GameScreen.getString(141));
                }
                if ((this.flags & 0x4000) != 0 && this.altCount < 2) {
                    setIconIndices(54, -1);
                } else {
                    setIconIndices(54, 55);
                }
                // With no side slots a prompt is shown and choiceCount becomes 0. In that case
                // baseX is left untouched.
                if (SessionState.getSideCount() == 0) {
                    this.compiledOp = GameScreen.getString(186);
                    showPrompt(null, this.compiledOp, 700);
                    this.choiceCount = 0;
                } else {
                    this.choiceCount = SessionState.collectExtraKinds(this.matchList, false, this.state == 26);
                    this.choiceIndex = 0;
                    this.fieldType = this.matchList[this.choiceIndex];
                    // With a single candidate the selection step is skipped and the matching state
                    // 24 or 25 is entered at once. The ternary reads this.state before the nested
                    // call changes it to 24 or 25.
                    if (this.choiceCount == 1) {
                        gotoState(this.state == 26 ? 24 : 25);
                    } else {
                        this.direction = 0;
                    }
                }
                // Runs after any nested gotoState. choiceCount is still 0 or 1 in those paths, so
                // hasChoices is false for them.
                this.changed = this.choiceCount > 1;
                return;
            case 28:
                normalizeFooterState();
                setIconIndices(54, 55);
                this.partnerIndex = 0;
                this.tradeSide = 0;
                this.dualPanel = false;
                this.counterEnabled = false;
                this.reversed = false;
                this.dragStep = -1;
                this.caretOffset = 0;
                // The partner starts as the first seat other than the current player: seat 0, or
                // seat 1 when the current player is seat 0.
                if (SessionState.getCurrentPlayerIndex() == this.partnerIndex) {
                    this.partnerIndex++;
                }
                drawBoardView(this.position, false);
                this.depth = 22;
                this.nextPhase = this.depth;
                this.lastPhase = -1;
                this.isLocked = true;
                this.wasLocked = true;
                // With more than two players a partner is chosen in state 30. With two, the only
                // other seat is the partner and the trade opens directly in state 31.
                if (SessionState.getPlayerCount() > 2) {
                    gotoState(30);
                    return;
                }
                SessionState.performActionWithTarget(2000, SessionState.getCurrentPlayerIndex(), this.partnerIndex);
                gotoState(31);
                return;
            case 29:
                normalizeFooterState();
                setIconIndices(54, -1);
                // A forced trade takes its partner from die 1 rather than letting the player
                // choose. Because of that, the cancel icon is removed.
                this.partnerIndex = SessionState.getDiceValue(1);
                this.tradeSide = 1;
                this.dualPanel = true;
                this.counterEnabled = false;
                this.reversed = true;
                drawBoardView(this.position, false);
                this.depth = 22;
                this.nextPhase = this.depth;
                this.lastPhase = -1;
                this.isLocked = true;
                this.wasLocked = true;

                this.dialogTemplate = GameScreen.getString(208);
                // Character names are strings 110 onward, indexed by character id. args must
                // already be allocated with at least two entries.
                this.args[0] = GameScreen.getString(110 + SessionState.getBattlePlayer(0).getScore());
                this.args[1] = GameScreen.getString(110 + SessionState.getBattlePlayer(1).getScore());
                this.compiledOp = this.dialogTemplate.join(this.args);
                showPrompt(null, this.compiledOp, 809);

                SessionState.performSimpleAction(2101);
                gotoState(31);
                return;
            case 30:
                setIconIndices(54, 55);
                this.depth = 22;
                this.nextPhase = this.depth;
                this.lastPhase = -1;
                this.isLocked = true;
                this.hasOption = false;
                this.partnerIndex = 0;
                if (SessionState.getCurrentPlayerIndex() == this.partnerIndex) {
                    this.partnerIndex++;
                }
                startEffect(10);
                return;
            case 31:
                if (!this.dualPanel) {
                    setIconIndices(54, 55);
                } else {
                    setIconIndices(54, -1);
                    startEffect(13);
                }
                // A forced trade, or one with a transfer already pending, starts locked.
                this.hasOption = SessionState.hasTransferContent() || this.dualPanel;
                queueHint();
                return;
            case 32:
                setIconIndices(54, 55);
                // Maps depth 23..26 to string offsets 0..2, and depth 26 reuses offset 2. Depth 24
                // shows strings 191 and 194. Depths 25 and 26 both show 192 and 195.
                if (this.depth >= 23 && this.depth < 27) {
                    int offset;
                    if ((offset = this.depth - 23) == 3) {
                        offset = 2;
                    }
                    showDialog(GameScreen.getString(offset + 190), GameScreen.getString(offset + 193), 800, 801);
                }
                break;
            case 35:
                // All four seats start as bidders. The arrays here are fixed at four entries, so
                // player count must not exceed 4.
                for (int i = 0; i < 4; i++) {
                    this.playerFlags[i] = true;
                }
                // Bid step is the last event value in units of 10000, plus one. 25000 gives 3 and
                // 0 gives 1. State 36 recomputes it the same way.
                this.pageCount = SessionState.getLastEventX() / 10000 + 1;
                SessionState.performAction(3000, SessionState.getPieceIndex(this.colorIndex));
                this.activeSlot = SessionState.getCurrentPlayerIndex();
                // The nested state's entry steps, including its timer reset, run before effect 14
                // starts below.
                if (SessionState.getPlayer(this.activeSlot).isMarked()) {
                    gotoState(36);
                } else {
                    gotoState(38);
                }
                startEffect(14);
                return;
            case 36:
                setIconIndices(54, 52);
                this.pageCount = SessionState.getLastEventX() / 10000 + 1;
                emitCase(6);
                return;
            case 37:
                setIconIndices(54, 55);
                emitCase(7);
                startEffect(15);
                return;
            case 38:
                setIconIndices(54, -1);
                normalizeFooterState();
                return;
            case 39:
                normalizeFooterState();
                setIconIndices(54, 55);
                drawScorePanel(this.position, this.colorIndex);
                break;
            case 40:
                // The quick path is used only when settings[3] is on and flag 0x200000 is clear.
                // The other path moves the token and shows the named prompt.
                if (this.dialogFlags[3] && (this.flags & 0x200000) == 0) {
                    this.board.startSpecialMove(SessionState.getCurrentPlayerIndex());
                    SessionState.performSimpleAction(8);
                    this.flags |= 4;
                    setIconIndices(-1, -1);
                } else {
                    SessionState.performSimpleAction(8);
                    this.board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
                    GameScreen.getText(156, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    showPrompt(null, this.compiledOp, 229);
                }
                this.renderer.hoverItem(13);
                return;
            case 41:
                normalizeFooterState();
                setIconIndices(-1, 52);
                // Without settings[3] no skip animation runs, and the roll in state 42 starts on
                // this same call.
                if (!this.dialogFlags[3]) {
                    state = 42;
                    continue;
                }
                this.board.startBanner();
                return;
            case 42:
                this.blinkTick = 0;
                this.blinkPhase = 0;
                this.isFlashing = true;
                // Bit 0x200000 selects the manual roll: icon 56 with no timer. The bit is always
                // cleared here, so it affects only one roll.
                if (this.dialogFlags[3] && (this.flags & 0x200000) == 0) {
                    this.timer = 600;
                } else {
                    setIconIndices(56, -1);
                    this.timer = 0;
                }
                this.flags &= ~0x200000;
                break;
            case 45:
                this.renderer.hoverItem(3);
                setStage(9);
                this.renderer.startTimer();
                setIconIndices(56, -1);
                for (int i = 0; i < SessionState.getPlayerCount(); i++) {
                    this.displayedValues[i] = 0;
                }
                return;
            case 48:
                setIconIndices(54, -1);
                this.flags &= ~0x80000;
                state = 49;
                continue;
            case 49:
                showDialog(null, GameScreen.getString(188), 1009, 1010);
                return;
            case 50:
                // The background image and resource cache are released before the page data is
                // read.
                this.bgImage = null;
                GameUtil.collectGarbage();
                this.menuIndex = SessionState.isRunning() ? 0 : 1;
                normalizeFooterState();
                // The page is built once and kept in a static field across boards.
                // Layouts.setMode(2) and the font setup run only on that first entry.
                if (audioMixer == null) {
                    BitmapFont.loadGlyph(2);
                    audioMixer = new TextBox(this.renderer.getWidth(),
                            this.renderer.getHeight());
                    byte[] data = GameUtil.readResource("/moregames");
                    audioMixer.setBytes(data);
                    Object[] fonts = new Object[5];
                    fonts[0] = this.renderer.getTile(1).getData();
                    // Every font slot uses font 1 except slot 1, which is then set to font 3.
                    for (int i = 1; i < 5; i++) {
                        fonts[i] = this.renderer.getTile(1).getData();
                    }
                    fonts[1] = this.renderer.getTile(3).getData();
                    audioMixer.setItems(fonts);
                }
                setIconIndices(54, 233);
                return;
            case 51:
                setIconIndices(56, 55);
                emitCase(11);
                SessionState.startStage(this.selectedSetting, this.settingEnabled);
                this.board.resetState();
                this.board.resizeSparks();
                this.timer = 4000;
                // Lowest scroll position for the results view. A height of 320 with a bottom bar
                // of 20 gives 320 - (128 + 20) = 172.
                this.listHeight = this.height - (128 + this.bottomBarHeight);
                this.highLimit = this.board.getTrackWidth();
                this.listOffset = 0;
                return;
            case 53:
                setIconIndices(248, 55);
                // Row 0 holds one cell and row 1 holds two. Rows 2 and 3 are empty and carry
                // offset -1.
                this.itemCounts[0] = 1;
                this.itemCounts[1] = 2;
                this.itemCounts[2] = 0;
                this.itemCounts[3] = 0;

                this.itemLevels[0] = 0;
                this.itemLevels[1] = 1;
                this.itemLevels[2] = -1;
                this.itemLevels[3] = -1;

                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 2; j++) {
                        this.cellGrid[i][j] = -1;
                    }
                }

                this.cursorSlot = 0;
                this.chosenSlot = -1;
                this.cursorSlot2 = 0;
                return;
            case 54:
                setIconIndices(-1, -1);
                // One second-sized step per player plus one. Four players give 5000.
                this.timer = 1000 * SessionState.getPlayerCount() + 1000;
                return;
            case 55:
            case 56: {
                this.dayOfWeek = 0;
                this.direction = 0;
                if (this.state == 56) {
                    // State 56 shows the MIDlet-Version attribute from the application descriptor.
                    // State 55 shows string 290.
                    this.dayLabel = GameScreen.getString(304).formatSingle(SDKMIDlet.getProperty("MIDlet-Version"));
                } else {
                    this.dayLabel = GameScreen.getString(290);
                }

                // The panel top is banner height + 6 + 17 + 28 + 4. A 30-high banner gives 85.
                // banner must be loaded before this state is entered.
                int top = 0 + (6 + this.banner.getHeight());
                top += 17;
                top += 28;
                top += 4;

                this.actionPanel = new Dialog();
                // The panel height fills what remains above the bottom bar, less 21.
                this.actionBounds.set(20, top, 200, this.height - top - this.bottomBarHeight - 21);
                this.actionPanel.init(this.renderer.getTile(0), this.dayLabel, this.actionBounds, this.backgroundSprite, 9,
                        9, 256, false);
                setIconIndices(-1, 55);
                return;
            }
            case 57:
                emitCase(13);
                this.autoMode = false;
                setIconIndices(54, 55);
                return;
            case 58:
                // When settings[0] is set, music is stopped with -1 and musicMuted is recorded as
                // true.
                if (this.dialogFlags[0]) {
                    this.renderer.selectItem(-1);
                    debugMode2 = true;
                }
                if (audioMixer != null) {
                    audioMixer.setText("mnu");
                    return;
                }
                break;
            case 62:
                this.timer = 1000;
                return;
            case 100:
                this.enteredNumber = 0;
                return;
            default:
                break;
            }
            return;
        }
    }

}
