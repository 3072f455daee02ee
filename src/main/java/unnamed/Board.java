/*
 * Runs the game's screens as one state machine kept in state: gotoState does a state's entry work,
 * update runs the per-frame logic, handleKey and processKey take key presses and releases,
 * dispatch carries out the numbered action codes that menus, dialogs and prompts hand back, and
 * paint draws the current state. Rules and money sit behind static SessionState calls, the board
 * view is a TrackRacer, and emitCase builds the soft menus in a MenuScreen footer. handleCommand
 * parks follow-up work in moveCount or pendingMessage for the next update. begin must run before
 * update, whose first pass in state 0 builds the footer and the shared text buffers.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {
    /**
     * Menu entry painted in the previous state-50 frame. It is compared with menuIndex to choose
     * which side arrow lights up. Being static, it is shared by every Board and survives reset.
     */
    private static int lastChoice = 1;
    private int enteredNumber;
    /**
     * Start page of each hint. Hint i shows pages cardOffsets[i] to cardOffsets[i+1] - 1 as
     * strings 305 + page, so hint 0 has pages 0 to 2 and hint 1 has pages 3 to 5. The entry after
     * the hint is read as well, so with 21 entries hints 0 to 19 can be shown.
     */
    private static final int[] cardOffsets = { 0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43,
            47, 49, 51 };
    /**
     * Bitfield shared by most methods. Bits used here include 1 (menu change pending), 2 (turn
     * menu to restore after the pause menu), 4 (animation start pending), 8, 16 and 0x4000
     * (per-turn bits cleared in 223), 0x40 (load the saved game), 0x80 (set once state 4 finishes
     * loading), 0x100 to 0x2000 (map modes), 0x10000 (fire held), 0x100000 (set while a move is
     * finished quietly) and 0x200000 (skip animations).
     */
    private int flags;
    private GameScreen renderer;
    private SessionState gameState;
    /**
     * Menu shown in the footer, or -1. emitCase sets it, and update moves it to closedMenu once
     * the footer's closing transition has ended.
     */
    private int currentMenu;
    /**
     * Last menu that finished closing. update compares it with 0 to tell when the pause menu has
     * fully gone.
     */
    private int closedMenu;
    /**
     * Menu waiting to be shown once the current one has closed, or -1 when nothing waits.
     */
    private int queuedMenu;
    /**
     * Milliseconds passed in the current update call. Every countdown in this class subtracts it.
     */
    private int frameTime;
    /**
     * Per-state countdown in milliseconds. gotoState zeroes it on every entry, so a state that
     * needs a delay sets it inside its own entry case.
     */
    private int timer;
    /**
     * Key lockout in milliseconds. gotoState sets 100 on every state change and update counts it
     * down; handleKey and processKey swallow keys while it is positive.
     */
    private int cooldown;
    private int width;
    private int height;
    /**
     * Height of the soft key bar, read in state 0 from frame 22 of backgroundSprite. Many layouts
     * are measured up from the screen bottom by this amount.
     */
    private int bottomBarHeight;
    /**
     * Height of frame 19 of backgroundSprite, used to centre the main menu arrows vertically.
     */
    private int columnCount;
    /**
     * Height of bitmapA frame 0, used to centre the buttons of the final ranking.
     */
    private int infoHeight;
    /**
     * Current state number. It is -1 until begin enters state 0.
     */
    private int state;
    /**
     * State that was left when the current one was entered. gotoState fills it; states 34, 55 to
     * 58 and 100 return to it.
     */
    private int pauseTicks;
    /**
     * Stage written to the save by writeProgress; state 4 resumes from it. -1 means there is
     * nothing to resume.
     */
    private int savedStage;
    /**
     * State to return to when the tile card of state 34 is closed with back.
     */
    private int returnState;
    /**
     * State the map (state 17) was opened from. Back returns there, and menu 9 treats 35 to 39 as
     * auction states.
     */
    private int column;
    /**
     * State to return to when a trade ends, whether declined, accepted or cancelled.
     */
    private int cursorRow;
    /**
     * State to enter once a held move in state 63 has finished.
     */
    private int cursorCol;
    /**
     * State to enter at the start of the next update; 0 means none. handleCommand fills it.
     */
    private int moveCount;
    /**
     * Action code to dispatch at the start of the next update; -1 means none.
     */
    private int pendingMessage;
    /**
     * 230 ms window started by a fire press in a skippable state. A release while it runs and
     * flagged is set skips the running animation.
     */
    private int blinkTimer;
    /**
     * Set together with blinkTimer when the fire press happened in a state whose animation can be
     * skipped.
     */
    private boolean flagged;
    /**
     * Set by state 4 only around gotoState(7) when resuming stage 1, so state 7 shows the saved
     * roll instead of rolling again.
     */
    private boolean hasDefault;
    /**
     * True while the pause menu is open. update returns early and most keys go to the footer.
     */
    private boolean menuOpen;
    /**
     * Soft keys and turn menu saved when the pause menu opens and restored when it closes.
     */
    private int savedLeftSoftKey;
    private int savedRightSoftKey;
    private int savedMenuState;
    /**
     * Seat last given a hand-over prompt by selectSeat. A second request for the same seat skips
     * the prompt. reset sets it back to -1.
     */
    private int bonus;
    /**
     * Stage layout option picked in state 51 and passed to SessionState.startStage.
     */
    private int selectedSetting;
    /**
     * Second stage option from state 51; while on, the slots are shuffled.
     */
    private boolean settingEnabled;
    /**
     * Board view, created at load step 6 of state 2 and null before that.
     */
    private TrackRacer board;
    /**
     * Shared text buffers created in state 0. dialogTemplate receives a template, args or
     * bufferArray its arguments, and join builds compiledOp.
     */
    private CompactString textBuffer;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private CompactString[] bufferArray;
    private CompactString[] args;
    /**
     * Text ids of the left and right soft keys, -1 for none. setIconIndices keeps current and
     * pendingText holding their strings.
     */
    private int leftIconId;
    private int rightIconId;
    private CompactString current;
    private CompactString pendingText;
    private CompactString dialogTitle = new CompactString();
    /**
     * True while a dialog or prompt is up; keys then go only to it.
     */
    private boolean dialogOpen;
    private Dialog dialogBody = new Dialog();
    /**
     * Action dispatched by confirm in a two-button dialog. -1 marks a one-button prompt.
     */
    private int confirmAction;
    /**
     * Action dispatched by back in a two-button dialog; -1 means back only closes it.
     */
    private int cancelAction;
    /**
     * Action dispatched when a prompt closes, by a key or when delayTimer runs out; -1 means none.
     */
    private int delayedPhase;
    /**
     * Milliseconds until a queued prompt closes by itself; 0 when none is queued.
     */
    private int delayTimer;
    /**
     * Event index drawn above the dialog through drawOverlay, or -1. startRound sets it and
     * clearDialog resets it.
     */
    private int elapsedMarker;
    /**
     * Soft keys in place when the dialog opened, restored by the key handler when it closes.
     */
    private int leftIconBeforeDialog;
    private int rightIconBeforeDialog;
    /**
     * True while the one-line log box above the soft key bar is shown.
     */
    private boolean logVisible;
    private Dialog logBox = new Dialog();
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
    /**
     * Space left between status columns, from computeColumnGap.
     */
    private int columnGap;
    /**
     * Width of a collapsed status column, set by layoutColumns and shrunk when many players do not
     * fit.
     */
    private int narrowColumnWidth;
    /**
     * Width of the fully opened status column.
     */
    private int wideColumnWidth;
    /**
     * Scratch rectangle for the clip of drawItemButton's middle part.
     */
    private Rect clipRect = new Rect();
    /**
     * Milliseconds left in the status column hand-over animation. It starts at 600 when a turn
     * passes to another seat.
     */
    private int clipRegion;
    /**
     * Horizontal centre of each player's status button, recorded while drawing. playSequence uses
     * it as the start or end point of coins.
     */
    private int[] highScores = new int[4];
    /**
     * Amounts shown per player. update moves them a little toward the real value each frame.
     */
    private int[] displayedValues = new int[4];
    /**
     * Height of bitmapA frame 24, the top status strip. It is also the top of the map's name bar
     * and the row coins fly to.
     */
    private int chosenIndex;
    /**
     * Screen-sized off-screen image. loadLevel tiles it once, the trade and card screens redraw
     * it, and position draws into it.
     */
    private ImageSource backdrop;
    private DrawContext position;
    /**
     * Other player chosen for a trade; the code steps over the current player.
     */
    private int partnerIndex;
    /**
     * Which transfer side is acting, 0 or 1. It flips when the turn inside the trade passes over.
     */
    private int tradeSide;
    /**
     * Cursor position on the trade screen: below 22 a piece card, 22 the money row, 23 to 26 the
     * four flags and 27 and 28 the offer buttons.
     */
    private int depth;
    /**
     * Last cursor move on the trade screen: 0 up, 1 down, 6 left, 7 right. The opposite key then
     * steps straight back to nextPhase.
     */
    private int lastPhase;
    /**
     * Side the cursor was on before the last side change, so swapSide can return to it.
     */
    private boolean wasLocked;
    /**
     * Cursor position before the last move, used to step back.
     */
    private int nextPhase;
    /**
     * True when the offer buttons are shown at the bottom of the trade screen.
     */
    private boolean hasOption;
    /**
     * True when the trade screen shows two buttons, the case once an offer has gone to the other
     * party.
     */
    private boolean dualPanel;
    /**
     * Which transfer party the cursor is on: true for party 0, false for party 1.
     */
    private boolean isLocked;
    /**
     * In a two-button trade, picks the button labels and what confirm on button 28 does. Action
     * 2102 and a hand-over clear it.
     */
    private boolean counterEnabled;
    /**
     * Swaps the screen column each transfer party is drawn in and flips the sign of money steps.
     */
    private boolean reversed;
    /**
     * Player currently bidding in the auction.
     */
    private int activeSlot;
    /**
     * Slot type of the piece being auctioned or shown on a card.
     */
    private int colorIndex;
    /**
     * Auction bid in units of 10000.
     */
    private int pageCount;
    /**
     * True for each player still in the auction.
     */
    private boolean[] playerFlags = new boolean[4];
    /**
     * Milliseconds a money or bid arrow has been held, or -1 when no repeat runs. From 500 ms
     * update adds caretOffset each frame, and from 2000 ms five times that.
     */
    private int dragStep;
    /**
     * Step added per repeat: plus or minus 10000 for trade money, plus or minus 1 for bid units.
     */
    private int caretOffset;
    /**
     * Main menu entry, 0 to 6.
     */
    private int menuIndex;
    /**
     * Page shown in state 55, 0 to 6, picking strings 290 and 297 onward.
     */
    private int dayOfWeek;
    /**
     * Text shown in the panel of states 55 and 56.
     */
    private CompactString dayLabel;
    /**
     * Text panel of states 55 and 56, built on entry and dropped when they close.
     */
    private Dialog actionPanel;
    /**
     * Tile the dice total reaches, kept while the player picks a tile in state 44.
     */
    private int homeIndex;
    /**
     * Panel above the soft keys in states 20, 26 and 27 naming the chosen kind.
     */
    private Dialog listPanel = new Dialog();
    /**
     * Hint being shown.
     */
    private int bitIndex;
    /**
     * Page of that hint.
     */
    private int effectValue;
    /**
     * True while a hint box is up. State logic and the board pause, and setIconIndices only
     * records the keys asked for.
     */
    private boolean alertShown;
    /**
     * One bit per hint already shown, saved with progress so each hint appears once.
     */
    private int activeFlags;
    /**
     * Countdown for the hint figure's blink; demoFlip swaps frames each time it runs out.
     */
    private int demoTimer;
    private boolean demoFlip;
    private AnimatedSprite bannerSprite;
    /**
     * Text box of the hint.
     */
    private Dialog errorBox;
    /**
     * Soft keys to apply when the hint closes.
     */
    private int pendingIconLeft;
    private int pendingIconRight;
    /**
     * Hint asked for while another was up, started when that one closes; -1 for none.
     */
    private int deferredCount;
    /**
     * Visible height of the stage preview in state 51.
     */
    private int listHeight;
    /**
     * Full height of that preview.
     */
    private int highLimit;
    /**
     * Current vertical sway of the preview.
     */
    private int listOffset;
    /**
     * Setup entry per seat: 0 empty, 1 human, 2 computer.
     */
    private int[] itemCounts = new int[4];
    /**
     * Setup score per seat, 0 to 5 and unique among used seats, or -1.
     */
    private int[] itemLevels = new int[4];
    /**
     * Two dice per seat, rolled to decide who starts.
     */
    private int[][] cellGrid = new int[4][2];
    /**
     * Choice on the last setup row, 0 to 2, passed to action 18.
     */
    private int profileChoice;
    /**
     * Setup cursor row, 0 to 8.
     */
    private int setupRow;
    /**
     * Seat that starts, found by the dice in state 53.
     */
    private int chosenSlot;
    /**
     * Tile selected on the map and by the build and placement steps; -1 for none.
     */
    private int baseIndex;
    /**
     * Which of the two kinds, 0 or 1, the build and tile actions work on.
     */
    private int alignment;
    /**
     * Arrow held for highlighting: 1 or -1, kept until that same key is released; 0 for none.
     */
    private int direction;
    /**
     * Kind chosen for placement: -10, -9 or -8 in state 20, or an entry of matchList in states 22
     * to 27.
     */
    private int fieldType;
    /**
     * Whether the side arrows are drawn, true when there is more than one choice.
     */
    private boolean changed;
    /**
     * Pan direction held per axis on the map, cleared when that axis's key is released.
     */
    private int countA;
    private int countB;
    /**
     * Milliseconds a pan direction has been held, which ramps the pan speed.
     */
    private int scrollHoldTime;
    /**
     * Number of extra actions offered, counted by menu 10 and by command 4007.
     */
    private int altCount;
    /**
     * Number of entries in matchList.
     */
    private int choiceCount;
    /**
     * Index of the current entry of matchList.
     */
    private int choiceIndex;
    /**
     * Kinds collected by SessionState.collectExtraKinds.
     */
    private int[] matchList = new int[3];
    /**
     * Text box of the event overlay drawn by drawOverlay.
     */
    private Dialog cancelButton = new Dialog();
    /**
     * Number of cancelButton updates run per paint in drawOverlay. It grows by one every 2000 ms
     * of blinkPhase while isFlashing, and shrinks back to 0 once the text reports finished.
     */
    private int blinkTick;
    /**
     * Milliseconds gathered toward the next blinkTick change.
     */
    private int blinkPhase;
    private boolean isFlashing;
    /**
     * User settings saved in settings.dat. 0 is music, 2 allows hints, 3 turns board animations
     * on, and 1 makes the code call renderer.startTimer.
     */
    private boolean[] settings = new boolean[4];
    /**
     * Language picked, or -1 when none is chosen; saved with the settings.
     */
    private int languageIndex;
    /**
     * Flipped together with settings[3] by 1016. Leaving the settings with it set moves a waiting
     * state along.
     */
    private boolean autoMode;
    /**
     * More-games page, built on the first entry to state 50 and kept for all Boards.
     */
    private static TextBox moreGamesBox;
    /**
     * Particle system, created at load step 9.
     */
    private ParticleSystem canvas;
    /**
     * True while the board overview (action 238) is shown.
     */
    private boolean bottomVisible;
    /**
     * Soft keys saved when the overview opens.
     */
    private int leftIconBeforeMap;
    private int rightIconBeforeMap;
    /**
     * Scratch rectangle for laying out panels.
     */
    private Rect actionBounds = new Rect();
    /**
     * Load step counter of states 1, 2 and 4; one step runs per frame.
     */
    private int loadStep;
    /**
     * Set when entering the more-games page stopped the music, so leaving it starts the music
     * again.
     */
    private static boolean resumeMusic = false;
    /**
     * Four text buffers reused by appendNumber for its prefix, suffix and separator strings.
     */
    private CompactString[] handSprites = new CompactString[4];
    /**
     * Buffer numberToText formats into before copying.
     */
    private CompactString scratch = new CompactString(32);
    /**
     * Colour per piece group, indexed by group minus one.
     */
    private static final int[] colorPalette = { 9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297,
            29372 };
    /**
     * Colour per player score index.
     */
    private static final int[] codes = { 29372, 9786422, 41297, 16225309, 15539236, 16773632 };
    /**
     * Text ids used as soft key labels.
     */
    private static final int BEST_MAN = 54;
    private static final int NEW_BEST = 52;
    private static final int QUIT = 55;
    private static final int BLANK = 56;
    /**
     * Map modes. setModeFlag leaves exactly one of them set.
     */
    private static final int MODE_SELECT = 256;
    private static final int MODE_REMOVE = 512;
    private static final int MODE_SHIELD = 1024;
    private static final int MODE_BOMB = 2048;
    private static final int MODE_BLOCK = 4096;
    private static final int MODE_INVADE = 8192;
    private static final int MUSIC_SETTING = 0;
    /**
     * Header written before the settings and checked when reading; a mismatch resets all settings.
     */
    private static final int MAGIC_MAJOR = 21074;
    private static final int MAGIC_MINOR = 6;
    private static final String SETTINGS_DATA = "settings.dat";

    /**
     * Sets each field to its idle value and reads the saved settings. State -1 means no state yet,
     * so the first gotoState(0) records -1 as the state left. Nothing is drawn or loaded until
     * begin.
     */
    public Board(GameScreen renderer) {
        this.renderer = renderer;
        this.state = -1;
        this.blinkTimer = 0;
        this.flagged = false;
        this.board = null;
        this.moveCount = 0;
        this.pendingMessage = -1;
        this.dialogOpen = false;
        this.elapsedMarker = -1;
        this.logVisible = false;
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
        // One reusable buffer per entry for appendNumber.
        for (int i = 0; i < 4; i++) {
            this.handSprites[i] = new CompactString();
        }
        this.scratch.setLength(0);
        this.delayTimer = 0;
        this.bonus = -1;
        this.selectedSetting = 0;
        this.settingEnabled = false;
        this.menuOpen = false;
        this.flags = 0;
        this.altCount = 0;
        this.dayOfWeek = 0;
        this.dayLabel = null;
        this.actionPanel = null;
        this.activeFlags = 0;
        this.errorBox = null;
        this.deferredCount = -1;
        this.currentMenu = -1;
        this.closedMenu = -1;
        this.canvas = null;
        this.hasDefault = false;
        // Settings load here, so isMusicEnabled answers before begin runs. A missing or foreign
        // record leaves all four settings on and no language chosen.
        loadSettings();
        this.baseIndex = -1;
    }

    /**
     * Loads tile data 520 and 521, lays out the level, then enters state 0. savedStage is reset to
     * -1 after the state change.
     */
    public final void begin(SessionState model, int x, int y) throws IOException {
        this.gameState = model;
        // Tile 520 is the plain tile and 521 the top-row tile used by drawTileGrid.
        this.tileImage = GameUtil.loadData(520, false);
        this.fillTile = GameUtil.loadData(521, false);

        // loadLevel draws the backdrop with these tiles, so they must be loaded first; without
        // them drawTileGrid falls back to a flat fill.
        loadLevel(x, y);
        // State 0 has no entry work. The first update then loads the bar sprite and builds the
        // footer and buffers.
        gotoState(0);
        this.savedStage = -1;
    }

    /**
     * Sets the screen size, creates the backdrop at that size and tiles it. position draws into
     * the backdrop, so anything drawn through it stays on screen until the backdrop is tiled
     * again.
     */
    public final void loadLevel(int x, int y) {
        this.width = x;
        this.height = y;
        this.backdrop = BitmapFont.createImage(this.width, this.height);
        this.position = new DrawContext(this.backdrop.getGraphics(), this.backdrop.getWidth(), this.backdrop.getHeight());
        drawPanelBase(this.position);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getBottomBarHeight() {
        return this.bottomBarHeight;
    }

    /**
     * Reads the two ints in the order writeProgress writes them. begin sets savedStage back to -1,
     * so a value read before begin is lost.
     */
    public final void readProgress(DataInputStream in) throws IOException {
        this.savedStage = in.readInt();
        this.activeFlags = in.readInt();
    }

    /**
     * Writes the resume stage and the shown-hint bits, the two ints readProgress expects in this
     * order.
     */
    public final void writeProgress(DataOutputStream out) throws IOException {
        out.writeInt(this.savedStage);
        out.writeInt(this.activeFlags);
    }

    /**
     * Leaves the current state and enters the given one: it runs the leaving work of the old
     * state, records it in pauseTicks, clears timer, starts the 100 ms key lockout and runs the
     * entry work of the new one. Several entries call gotoState again, so when this returns state
     * may differ from the argument. States past 2 expect the footer and buffers built in state 0.
     */
    private void gotoState(int state) throws IOException {
        // States that chain straight into another state go round the loop again instead of recursing.
        while (true) {
            int prev = this.state;

            // Every entry restarts timer at 0, so a case that needs a delay sets timer itself
            // further down.
            this.timer = 0;
            this.cooldown = 100;

            // Leaving work for the state being left: the map stops its scroll ramp and the main
            // menu clears its particles.
            switch (this.state) {
            case 17:
                this.scrollHoldTime = 0;
                break;
            case 50:
                if (this.canvas != null) {
                    this.canvas.clear();
                }
                break;
            default:
                break;
            }
            // pauseTicks now holds the state just left.
            this.pauseTicks = prev;
            this.state = state;

            switch (this.state) {
            case 0:
                return;
            // Splash loading: a progress bar of 12 steps shared by states 1 and 2, music stopped,
            // and at least 3000 ms on screen.
            case 1:
                this.renderer.setProgressMax(12);
                this.loadStep = 0;
                this.timer = 3000;
                this.renderer.selectItem(-1);
                return;
            // State 2 keeps loadStep from state 1, so loading carries on where state 1 stopped.
            case 2:
                this.timer = 3000;
                return;
            // Game data loading, shown as 7 steps on the progress bar.
            case 4:
                this.renderer.setProgressMax(7);
                this.loadStep = 0;
                this.renderer.selectItem(-1);
                return;
            // A new game begins: action 2 runs, the board is reset, the status columns are laid
            // out, and the amounts shown are set to each player's funds so they do not count up
            // from 0.
            case 5:
                SessionState.performSimpleAction(2);
                this.board.resetState();
                this.board.initCars();
                this.board.resizeDice();
                layoutColumns();
                computeColumnGap();
                for (int i = 0; i < SessionState.getPlayerCount(); i++) {
                    this.displayedValues[i] = SessionState.getPlayer(i).getFunds();
                }
                return;
            // End of a turn: a player in debt has stage 9 saved before the turn passes.
            case 6:
                if (SessionState.getCurrentPlayer().getFunds() < 0) {
                    setStage(9);
                }
                // The seat is handed over only if the next player is a different seat, more than
                // one player is active, and that next player is human. Otherwise the event is
                // dispatched for the current seat.
                if (SessionState.getCurrentPlayerIndex() != SessionState.findNextPlayerIndex()
                        && SessionState.countHumanPlayers() > 1
                        && SessionState.getNextPlayer().isHuman()) {
                    selectSeat(SessionState.findNextPlayerIndex(), 223);
                    return;
                }
                dispatch(223);
                return;
            // Dice roll. With animation on, the view pans to the centre and bit 4 makes update
            // throw the dice once the pan ends; timer 500 is the pause after they stop.
            case 7:
                setIconIndices(-1, 52);
                if (this.settings[3]) {
                    this.board.panToCenter();
                    this.flags |= 4;
                    this.timer = 500;
                }
                // When resuming stage 1 the roll is kept; otherwise action 5 rolls and stage 1 is
                // saved.
                if (!this.hasDefault) {
                    SessionState.performSimpleAction(5);
                    setStage(1);
                    return;
                }
                break;
            // Car move. With animation on, bit 4 lets update start the move once the pan to the
            // car ends. Otherwise the car is started, stage 2 saved and finishCurrentMove called
            // at once, and update waits 1000 ms.
            case 8:
                setIconIndices(-1, 52);
                if (this.settings[3]) {
                    this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                    this.flags |= 4;
                    return;
                }
                this.timer = 1000;
                normalizeFooterState();
                SessionState.performSimpleAction(6);
                this.board.startCarAt(SessionState.getCurrentPlayerIndex(),
                        SessionState.getCurrentPlayer().getPrevPosition());
                setStage(2);
                this.board.finishCurrentMove(true);
                return;
            case 9:
                // Human players go to state 11, others to state 10. This is a direct nested call
                // rather than a loop continue.
                if (SessionState.getCurrentPlayer().isHuman()) {
                    gotoState(11);
                    return;
                }
                gotoState(10);
                return;
            // Computer turn; update drives it each frame.
            case 10:
                return;
            // Menu 1 for the player whose turn begins; humans also get hint 1.
            case 11:
                setIconIndices(54, 52);
                emitCase(1);
                if (SessionState.getCurrentPlayer().isHuman()) {
                    startEffect(1);
                    return;
                }
                break;
            // Menu 2 after landing on a tile.
            case 12:
                setIconIndices(54, 52);
                this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                emitCase(2);
                return;
            // Stage 6 is saved and bit 8 set. Bit 8 lets menu 9 offer building and placing; 219
            // and 223 clear it.
            case 13:
                setStage(6);
                setIconIndices(54, 52);
                this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                this.flags |= 8;
                emitCase(3);
                if (SessionState.getCurrentPlayer().isHuman()) {
                    // Effect 6 is added only when the player owns at least one piece. Effect 2
                    // always follows for human players.
                    if (SessionState.countPiecesOwnedBy(SessionState.getCurrentPlayerIndex()) > 0) {
                        startEffect(6);
                    }
                    startEffect(2);
                    return;
                }
                break;
            // Menu 4 with stage 7 saved.
            case 14:
                setStage(7);
                setIconIndices(54, 52);
                this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                emitCase(4);
                if (SessionState.getCurrentPlayer().isHuman()) {
                    startEffect(3);
                    return;
                }
                break;
            // Menu 5 with stage 8 saved; a player in debt gets hint 16.
            case 15:
                setStage(8);
                setIconIndices(54, 52);
                this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                emitCase(5);
                if (SessionState.getCurrentPlayer().getFunds() < 0) {
                    startEffect(16);
                    return;
                }
                break;
            // Menu 10 of extra actions.
            case 16:
                setIconIndices(54, 52);
                this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                emitCase(10);
                break;
            // Tile card: drawn once into the backdrop through position, then paint shows it each
            // frame through drawGameOver.
            case 34:
                this.renderer.hoverItem(10);
                this.returnState = this.pauseTicks;
                normalizeFooterState();
                setIconIndices(-1, 55);
                // From state 12 the card is for the tile the player stands on; from anywhere else
                // it is for baseIndex.
                if (this.returnState == 12) {
                    drawScorePanel(this.position,
                            SessionState.resolveSlot(SessionState.getCurrentPlayer().getPosition()));
                    return;
                }
                drawScorePanel(this.position, SessionState.resolveSlot(this.baseIndex));
                return;
            // Map. setModeFlag left exactly one mode bit set, so only one branch below matches and
            // its text goes to the log; mode 0x100 also gives humans hint 7.
            case 17:
                normalizeFooterState();
                this.countA = 0;
                this.countB = 0;
                this.scrollHoldTime = 0;
                emitResult();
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
                    if (SessionState.getCurrentPlayer().isHuman()) {
                        startEffect(7);
                    }
                }
                appendLog(this.compiledOp);
                this.board.panToSlot(this.baseIndex, false);
                // Bit 0x20000 asks update to re-read baseIndex from the view centre; clearing it
                // keeps the tile chosen here.
                this.flags &= ~0x20000;
                return;
            case 18:
                setIconIndices(54, 55);
                this.board.panToSlot(this.baseIndex, false);
                emitCase(9);
                return;
            // Building on baseIndex: action 1000 for the current player, then the view pans to the
            // tile and moves by 50 on the vertical axis, and hint 8 plays.
            case 19:
                normalizeFooterState();
                setIconIndices(-1, 55);
                this.alignment = 0;
                this.direction = 0;
                SessionState.performAction(1000, SessionState.getCurrentPlayerIndex());
                this.board.panToSlot(this.baseIndex, true);
                this.board.panBy(0, 50, false);
                startEffect(8);
                return;
            // Choosing a kind to place. Starting from -10, cycleSelection steps forward, so -9 is
            // tried first, then -8, then -10.
            case 20:
                normalizeFooterState();
                setIconIndices(54, 55);
                this.fieldType = -10;
                cycleSelection(true);
                this.direction = 0;
                startEffect(9);
                return;
            // Placement targets: each of the six neighbour cells of baseIndex that has no slot
            // gets a marker with the same price. Neighbours 0 and 1 are above and below; 2 to 5
            // are left and right, shifted by column parity.
            case 21: {
                this.compiledOp = GameScreen.getString(144);
                appendLog(this.compiledOp);
                setIconIndices(54, 55);
                int count = 0;
                int[] xs = new int[6];
                int[] ys = new int[6];
                int baseCol = SessionState.getSlotX(this.baseIndex);
                int baseRow = SessionState.getSlotY(this.baseIndex);
                // In odd columns neighbours 2 to 5 sit one row higher. For column 3 row 5,
                // neighbours 2 and 3 are at row 4 and 4 and 5 at row 5; for column 4 row 5 they
                // are at rows 5 and 6.
                int oddShift = (baseCol & 1) != 0 ? 1 : 0;
                int stat = 0;
                // Price shown on every marker: fixed for -8 and -9, read from the tile's piece for
                // -10.
                if (this.fieldType == -8) {
                    stat = 2000000;
                } else if (this.fieldType == -9) {
                    stat = 7000000;
                } else if (this.fieldType == -10) {
                    stat = SessionState.getPieceStat(this.baseIndex, 2);
                }
                int[] values = { stat, stat, stat, stat, stat, stat };

                if (this.board.findNeighbourSlot(this.baseIndex, 0) == -1) {
                    xs[0] = baseCol;
                    ys[0] = baseRow - 1;
                    count++;
                }
                if (this.board.findNeighbourSlot(this.baseIndex, 1) == -1) {
                    xs[count] = baseCol;
                    ys[count] = baseRow + 1;
                    count++;
                }
                if (this.board.findNeighbourSlot(this.baseIndex, 2) == -1) {
                    xs[count] = baseCol - 1;
                    ys[count] = oddShift != 0 ? baseRow - 1 : baseRow;
                    count++;
                }
                if (this.board.findNeighbourSlot(this.baseIndex, 3) == -1) {
                    xs[count] = baseCol + 1;
                    ys[count] = oddShift != 0 ? baseRow - 1 : baseRow;
                    count++;
                }
                if (this.board.findNeighbourSlot(this.baseIndex, 4) == -1) {
                    xs[count] = baseCol - 1;
                    ys[count] = oddShift != 0 ? baseRow : baseRow + 1;
                    count++;
                }
                if (this.board.findNeighbourSlot(this.baseIndex, 5) == -1) {
                    xs[count] = baseCol + 1;
                    ys[count] = oddShift != 0 ? baseRow : baseRow + 1;
                    count++;
                }

                // Only the first count entries, 0 to 6, are read.
                this.board.loadPath(xs, ys, values, count, true, false);
                return;
            }
            // Choosing which placed extra to move: one marker at the placed extra of each
            // collected kind.
            case 22: {
                normalizeFooterState();
                appendLog(GameScreen.getString(146));

                if ((this.flags & 0x4000) != 0 && this.altCount == 1 && !SessionState.isTrialAllowed()) {
                    setIconIndices(54, -1);
                } else {
                    setIconIndices(54, 55);
                }

                // choiceCount also sizes the marker arrays below.
                this.choiceCount = SessionState.collectExtraKinds(this.matchList, true, false);

                int[] xs = new int[this.choiceCount];
                int[] ys = new int[this.choiceCount];

                for (int i = 0; i < this.choiceCount; i++) {
                    // Markers sit at the placed extra of each collected kind.
                    xs[i] = SessionState.getSlotX(SessionState.findExtraIndex(this.matchList[i]));
                    ys[i] = SessionState.getSlotY(SessionState.findExtraIndex(this.matchList[i]));
                }

                // No values are passed, so the markers carry no price.
                this.board.loadPath(xs, ys, null, this.choiceCount, false, true);

                if (SessionState.getCurrentPlayer().isHuman()) {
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
                // fieldType holds the kind picked in state 22. Here it is resolved to its extra
                // before the action runs.
                int extraSlot = SessionState.findExtraIndex(this.fieldType);
                this.compiledOp = GameScreen.getString(145);
                appendLog(this.compiledOp);
                // Action 1100 runs on the extra's slot and the path starts there, so state 23
                // steers from that slot.
                SessionState.performAction(1100, extraSlot);
                this.board.startPathAt(extraSlot);
                if (SessionState.getCurrentPlayer().isHuman()) {
                    startEffect(5);
                    return;
                }
                break;
            }
            // Choosing where to place: candidate cells and costs come from the list that action
            // 1015 or 1016 filled in state 26 or 27.
            case 24:
            case 25:
                this.compiledOp = GameScreen.getString(144);
                appendLog(this.compiledOp);
                this.board.loadPath(SessionState.getCandidateXs(), SessionState.getCandidateYs(),
                        SessionState.getCandidateCosts(), SessionState.getCandidateCount(), true, false);
                // With bit 0x4000, fewer than two alternatives and at most one kind, no right key
                // is offered.
                if ((this.flags & 0x4000) != 0 && this.altCount < 2 && this.choiceCount <= 1) {
                    setIconIndices(54, -1);
                    return;
                }
                setIconIndices(54, 55);
                break;
            // Kind selection for placement. Action 1015 in state 26 or 1016 in state 27 fills the
            // candidate list first.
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
                // With no candidate cells a prompt is shown and choiceCount becomes 0. In that case
                // choiceIndex and fieldType are left untouched.
                if (SessionState.getCandidateCount() == 0) {
                    this.compiledOp = GameScreen.getString(186);
                    showPrompt(null, this.compiledOp, 700);
                    this.choiceCount = 0;
                } else {
                    this.choiceCount = SessionState.collectExtraKinds(this.matchList, false, this.state == 26);
                    this.choiceIndex = 0;
                    this.fieldType = this.matchList[this.choiceIndex];
                    // With a single kind, the selection step is skipped and placement starts at
                    // once.
                    if (this.choiceCount == 1) {
                        gotoState(this.state == 26 ? 24 : 25);
                    } else {
                        this.direction = 0;
                    }
                }
                // Runs after any nested gotoState. choiceCount is still 0 or 1 in those paths, so
                // changed is false for them.
                this.changed = this.choiceCount > 1;
                return;
            // Trade setup. The partner starts at player 0, or 1 when the current player is 0, and
            // the backdrop is redrawn for the trade screen.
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
                if (SessionState.getCurrentPlayerIndex() == this.partnerIndex) {
                    this.partnerIndex++;
                }
                drawBoardView(this.position, false);
                // The cursor starts on the money row with no earlier position and on party 0.
                this.depth = 22;
                this.nextPhase = this.depth;
                this.lastPhase = -1;
                this.isLocked = true;
                this.wasLocked = true;
                // With more than two players a partner is chosen in state 30; otherwise action
                // 2000 opens the trade with the other player at once.
                if (SessionState.getPlayerCount() > 2) {
                    gotoState(30);
                    return;
                }
                SessionState.performActionWithTarget(2000, SessionState.getCurrentPlayerIndex(), this.partnerIndex);
                gotoState(31);
                return;
            // Trade offered through result 2010 in state 10: the partner comes from
            // getDiceValue(1), both buttons show, the columns are reversed and a prompt naming
            // both parties leads to 809.
            case 29:
                normalizeFooterState();
                setIconIndices(54, -1);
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
                this.args[0] = GameScreen.getString(110 + SessionState.getTransferPlayer(0).getScore());
                this.args[1] = GameScreen.getString(110 + SessionState.getTransferPlayer(1).getScore());
                this.compiledOp = this.dialogTemplate.join(this.args);
                showPrompt(null, this.compiledOp, 809);

                // Action 2101 runs before the editing state.
                SessionState.performSimpleAction(2101);
                gotoState(31);
                return;
            // Partner choice: left and right run 812 and 813 and confirm opens the trade.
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
            // Trade editing. In a two-button trade the right key is hidden and hint 13 plays.
            case 31:
                if (!this.dualPanel) {
                    setIconIndices(54, 55);
                } else {
                    setIconIndices(54, -1);
                    startEffect(13);
                }
                // The buttons show once anything is offered, and always in a two-button trade.
                this.hasOption = SessionState.hasTransferContent() || this.dualPanel;
                queueHint();
                return;
            // Flag details: depth 23 to 26 are the four flags, and offset 3 uses the strings of
            // offset 2. For depth 26 the dialog shows strings 192 and 195; confirm 800 toggles the
            // flag and back 801 returns.
            case 32:
                setIconIndices(54, 55);
                if (this.depth >= 23 && this.depth < 27) {
                    int offset;
                    if ((offset = this.depth - 23) == 3) {
                        offset = 2;
                    }
                    showDialog(GameScreen.getString(offset + 190), GameScreen.getString(offset + 193), 800, 801);
                }
                break;
            // Auction start. Every player is in, action 3000 opens bidding for the piece of
            // colorIndex, and the current player bids first.
            case 35:
                for (int i = 0; i < 4; i++) {
                    this.playerFlags[i] = true;
                }
                // Bid step is the best bid in units of 10000, plus one. 25000 gives 3 and 0 gives
                // 1. State 36 recomputes it the same way.
                this.pageCount = SessionState.getBestScore() / 10000 + 1;
                SessionState.performAction(3000, SessionState.getPieceIndex(this.colorIndex));
                this.activeSlot = SessionState.getCurrentPlayerIndex();
                if (SessionState.getPlayer(this.activeSlot).isHuman()) {
                    // A human bids with menu 6; a computer bids in state 38. startEffect(14) runs
                    // after the nested call returns.
                    gotoState(36);
                } else {
                    gotoState(38);
                }
                startEffect(14);
                return;
            // Bid menu for a human; the bid step is worked out again from the best bid.
            case 36:
                setIconIndices(54, 52);
                this.pageCount = SessionState.getBestScore() / 10000 + 1;
                emitCase(6);
                return;
            // Bid amount menu with hint 15.
            case 37:
                setIconIndices(54, 55);
                emitCase(7);
                startEffect(15);
                return;
            // Computer bid; update performs action 3004 each frame until a prompt opens.
            case 38:
                setIconIndices(54, -1);
                normalizeFooterState();
                return;
            // Tile card during the auction, drawn into the backdrop.
            case 39:
                normalizeFooterState();
                setIconIndices(54, 55);
                drawScorePanel(this.position, this.colorIndex);
                break;
            // Event 40: action 8 runs. With animation and no skip, a special move starts and bit 4
            // makes update show prompt 156 once the board is idle; otherwise the prompt shows now.
            // The prompt leads to 229.
            case 40:
                if (this.settings[3] && (this.flags & 0x200000) == 0) {
                    this.board.startSpecialMove(SessionState.getCurrentPlayerIndex());
                    SessionState.performSimpleAction(8);
                    this.flags |= 4;
                    setIconIndices(-1, -1);
                } else {
                    SessionState.performSimpleAction(8);
                    this.board.panToCar(SessionState.getCurrentPlayerIndex(), true);
                    GameScreen.getText(156, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    showPrompt(null, this.compiledOp, 229);
                }
                this.renderer.hoverItem(13);
                return;
            // Banner before an event card. Without animation the loop runs again with state 42, so
            // the card follows at once.
            case 41:
                normalizeFooterState();
                setIconIndices(-1, 52);
                if (!this.settings[3]) {
                    state = 42;
                    continue;
                }
                this.board.startBanner();
                return;
            // Event card. With animation the overlay slides in over 600 ms; otherwise it is in
            // place and icon 56 confirms at once. The blink counters restart so the card text is
            // revealed again.
            case 42:
                this.blinkTick = 0;
                this.blinkPhase = 0;
                this.isFlashing = true;
                if (this.settings[3] && (this.flags & 0x200000) == 0) {
                    this.timer = 600;
                } else {
                    setIconIndices(56, -1);
                    this.timer = 0;
                }
                this.flags &= ~0x200000;
                break;
            // Game over: stage 9 is saved and the amounts shown start from 0, so update counts
            // them up to each player's projected total.
            case 45:
                this.renderer.hoverItem(3);
                setStage(9);
                this.renderer.startTimer();
                setIconIndices(56, -1);
                for (int i = 0; i < SessionState.getPlayerCount(); i++) {
                    this.displayedValues[i] = 0;
                }
                return;
            // Start-up path: on to the music question of state 49.
            case 48:
                setIconIndices(54, -1);
                this.flags &= ~0x80000;
                state = 49;
                continue;
            case 49:
                showDialog(null, GameScreen.getString(188), 1009, 1010);
                return;
            // Main menu. The splash image is dropped first; entry 0 is the start when a game is
            // running, else entry 1.
            case 50:
                this.bgImage = null;
                GameUtil.collectGarbage();
                this.menuIndex = SessionState.isRunning() ? 0 : 1;
                normalizeFooterState();
                // The page is built once and kept in a static field across boards.
                // BitmapFont.loadTextBlock(2) and the font setup run only on that first entry.
                if (moreGamesBox == null) {
                    BitmapFont.loadTextBlock(2);
                    moreGamesBox = new TextBox(this.renderer.getWidth(),
                            this.renderer.getHeight());
                    byte[] data = GameUtil.readResource("/moregames");
                    moreGamesBox.setBytes(data);
                    // Every font entry is font 1 except entry 1, which is font 3.
                    Object[] fonts = new Object[5];
                    fonts[0] = this.renderer.getFont(1).getData();
                    for (int i = 1; i < 5; i++) {
                        fonts[i] = this.renderer.getFont(1).getData();
                    }
                    fonts[1] = this.renderer.getFont(3).getData();
                    moreGamesBox.setFonts(fonts);
                }
                setIconIndices(54, 233);
                return;
            // Stage setup: the option groups are shown, the stage and tiles are rebuilt from the
            // current options, and timer 4000 is the sway cycle update uses.
            case 51:
                setIconIndices(56, 55);
                emitCase(11);
                SessionState.startStage(this.selectedSetting, this.settingEnabled);
                this.board.sortTiles();
                this.board.resetState();
                this.board.resizeDice();
                this.timer = 4000;
                // The preview area is the screen height less 128 and the soft key bar.
                this.listHeight = this.height - (128 + this.bottomBarHeight);
                this.highLimit = this.board.getMiniTrackHeight();
                this.listOffset = 0;
                return;
            // Player setup defaults: seat 0 human with score 0, seat 1 computer with score 1,
            // seats 2 and 3 empty, and no dice yet.
            case 53:
                setIconIndices(248, 55);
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

                this.profileChoice = 0;
                this.chosenSlot = -1;
                this.setupRow = 0;
                return;
            // Start order roll: 1000 ms per player plus 1000. drawPlayerList turns the time left
            // into dice.
            case 54:
                setIconIndices(-1, -1);
                this.timer = 1000 * SessionState.getPlayerCount() + 1000;
                return;
            case 55:
            case 56: {
                this.dayOfWeek = 0;
                this.direction = 0;
                if (this.state == 56) {
                    // Version text: string 304 filled with the MIDlet-Version application
                    // property.
                    this.dayLabel = GameScreen.getString(304).formatSingle(SDKMIDlet.getProperty("MIDlet-Version"));
                } else {
                    this.dayLabel = GameScreen.getString(290);
                }

                // Panel top: 6 above the banner, the banner, 17 to the heading, 28 below it and 4
                // of padding. With a banner 40 high the panel starts at 95.
                int top = 6 + this.banner.getHeight();
                top += 17;
                top += 28;
                top += 4;

                this.actionPanel = new Dialog();
                // The panel is 200 wide from x 20 and ends 21 above the soft key bar.
                this.actionBounds.set(20, top, 200, this.height - top - this.bottomBarHeight - 21);
                this.actionPanel.init(this.renderer.getFont(0), this.dayLabel, this.actionBounds, this.backgroundSprite, 9,
                        9, 256, false);
                setIconIndices(-1, 55);
                return;
            }
            // Settings menu 13.
            case 57:
                emitCase(13);
                this.autoMode = false;
                setIconIndices(54, 55);
                return;
            case 58:
                // When the music setting is on, music is stopped with -1 and resumeMusic is recorded as
                // true.
                if (this.settings[MUSIC_SETTING]) {
                    this.renderer.selectItem(-1);
                    resumeMusic = true;
                }
                if (moreGamesBox != null) {
                    moreGamesBox.openPage("mnu");
                    return;
                }
                break;
            // A 1000 ms pause, after which update enters state 40.
            case 62:
                this.timer = 1000;
                return;
            // Number entry starts empty; handleKey builds the number digit by digit.
            case 100:
                this.enteredNumber = 0;
                return;
            default:
                break;
            }
            return;
        }
    }


    /**
     * Carries out one action code. Menus, dialogs, prompts and keys all arrive here, and codes are
     * grouped by hundreds: 100 to 299 turn menus, 550 to 599 auction, 600 to 699 map and building,
     * 700 to 799 placing extras, 800 to 899 trade, 900 to 999 tile events and 1000 to 1099 menus
     * and settings. Many codes call gotoState or dispatch again.
     */
    public final void dispatch(int action) throws IOException {
        if (action >= 100 && action <= 299) {
            switch (action) {
                // Number entry, offered in the turn menus only when cheats are enabled.
                case 100:
                    this.normalizeFooterState();
                    this.gotoState(100);
                    return;
                case 200:
                    this.setMenuOpen(false);
                    return;
                // Quit question: yes resets to the main menu (227), no reopens the pause menu
                // (228).
                case 201:
                    this.showDialog(null, GameScreen.getString(257), 227, 228);
                    this.normalizeFooterState();
                    return;
                case 202:
                    this.normalizeFooterState();
                    this.gotoState(7);
                    return;
                // Trade; cursorRow keeps the state to come back to.
                case 203:
                    this.cursorRow = this.state;
                    this.gotoState(28);
                    return;
                case 204:
                    // baseIndex is taken from the player's position, and column keeps the state
                    // being left.
                    this.baseIndex = SessionState.getCurrentPlayer().getPosition();
                    this.column = this.state;
                    this.setModeFlag(256);
                    this.gotoState(17);
                    return;
                case 205:
                    this.gotoState(22);
                    return;
                // Card of the tile the player stands on.
                case 206:
                    this.gotoState(34);
                    return;
                // Buy offer naming the tile and its price: yes 208, no 209.
                case 207:
                    GameScreen.getText(168, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(SessionState.getCurrentPlayer().getPosition()));
                    this.args[1] = this.numberToText(SessionState.getPiecePrice(SessionState.getCurrentPlayer().getPosition()));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog(null, this.compiledOp, 208, 209);
                    this.normalizeFooterState();
                    return;
                case 208:
                    // Action 12 returns 0 when the purchase fails; a prompt then returns to menu
                    // 2.
                    if (SessionState.performSimpleAction(12) != 0) {
                        this.gotoState(13);
                        return;
                    }
                    this.showPrompt(null, GameScreen.getString(170), 209);
                    return;
                case 209:
                    this.emitCase(2);
                    return;
                // Auction offer: yes 211 starts it, no returns to menu 2.
                case 210:
                    this.showDialog(null, GameScreen.getString(171), 211, 212);
                    this.normalizeFooterState();
                    return;
                case 211:
                    // Action 13 starts the auction; the prompt leads to 555, which opens state 35
                    // for this tile.
                    SessionState.performSimpleAction(13);
                    GameScreen.getText(221, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                    this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(SessionState.getCurrentPlayer().getPosition()));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showPrompt(null, this.compiledOp, 555);
                    return;
                case 212:
                    this.emitCase(2);
                    return;
                case 213:
                    // End of the turn: state 6 hands play on.
                    this.normalizeFooterState();
                    this.gotoState(6);
                    return;
                case 214:
                    // Dialog 178: yes 619, no 618.
                    this.showDialog(null, GameScreen.getString(178), 619, 618);
                    this.normalizeFooterState();
                    return;
                case 215:
                    // Dialog 177: yes 213 ends the turn, no 236 returns to menu 5.
                    this.showDialog(null, GameScreen.getString(177), 213, 236);
                    this.normalizeFooterState();
                    return;
                case 216:
                    // Dialog 176 with event overlay 2 above it: yes 232, no 233.
                    this.normalizeFooterState();
                    this.startRound(2);
                    this.showDialog(null, GameScreen.getString(176), 232, 233);
                    return;
                case 217:
                    this.normalizeFooterState();
                    // Dialog 175 with 500000 formatted: yes 230, no 231.
                    GameScreen.getText(175, this.dialogTemplate);
                    this.bufferArray[0].setLength(0);
                    this.appendNumber(500000, this.bufferArray[0]);
                    this.compiledOp = this.dialogTemplate.join(this.bufferArray);
                    this.showDialog(null, this.compiledOp, 230, 231);
                    return;
                case 218:
                    if (SessionState.getCurrentPlayer().ownsAnySlot() && (SessionState.canMoveSlot() || SessionState.canBuildSlot() || SessionState.canFortify() || SessionState.canMakeMove())) {
                        this.showDialog(null, GameScreen.getString(172), 219, 220);
                        this.normalizeFooterState();
                        return;
                    }
                    // nothing to offer: continue as if confirmed
                case 219:
                    // Clears bit 8, which turns off menu 9's building and placing for the rest of
                    // the turn.
                    this.flags &= -9;
                    // With risk objects used and an extra that can move, the turn goes on in menu
                    // 4.
                    if (SessionState.hasUsedRiskObjects() && SessionState.hasMovableExtra()) {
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
                    // The check runs before action 4 hands the turn on. Once one turn has been
                    // played (bit 0x40000), a change of seat starts the 600 ms hand-over animation
                    // of the status columns.
                    if ((this.flags & 262144) != 0 && SessionState.getCurrentPlayerIndex() != SessionState.findNextPlayerIndex()) {
                        this.clipRegion = 600;
                    }

                    SessionState.performSimpleAction(4);
                    // Marks that a turn has started; drawStatus then highlights the current player
                    // instead of the starting seat.
                    this.flags |= 262144;
                    if (SessionState.isRunning()) {
                        this.setStage(0);
                    }

                    // The per-turn bits 8, 16 and 0x4000 are cleared for the new turn.
                    this.flags &= -9;
                    this.flags &= -17;
                    this.flags &= -16385;
                    this.board.setBoostFlag(SessionState.getCurrentPlayer().isBusy());
                    this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                    return;
                // After the roll result. Bit 0x8000, set by command 2019, first shows notice 281
                // with the dice total, and its prompt comes back here as 224.
                case 225:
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
                        this.args[1] = new CompactString();
                        this.showPrompt(null, this.compiledOp, 224);
                        return;
                    }
                    // no pending notice: handle the landing right away
                case 224:
                    // Busy player: with bit 0x20 (set by command 3) action 9 runs and notice 157
                    // shows before the car moves; otherwise the view pans to the car and a human
                    // goes to menu 5 while a computer has stage 6 saved and goes to state 9.
                    if (SessionState.getCurrentPlayer().isBusy()) {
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
                            this.showPrompt(null, this.compiledOp, 234);
                            return;
                        }
                        this.board.panToCar(SessionState.getCurrentPlayerIndex(), false);
                        if (SessionState.getCurrentPlayer().isHuman()) {
                            this.gotoState(15);
                            return;
                        }
                        this.setStage(6);
                        this.gotoState(9);
                        return;
                    }
                    // Three doubles lead to event 40.
                    if (SessionState.hasThreeDoubles()) {
                        this.gotoState(40);
                        return;
                    }

                    if (SessionState.getCurrentPlayer().isHuman() && SessionState.getCurrentPlayer().hasFlag(0)) {
                        // homeIndex keeps the tile reached from the position plus the dice total. Case
                        // 916 compares the chosen baseIndex against the tile after it, so
                        // homeIndex must stay unchanged until then.
                        this.homeIndex = SessionState.advanceSlot(SessionState.getCurrentPlayer().getPosition(), SessionState.getDiceTotal());
                        this.baseIndex = this.homeIndex;
                        this.board.panToSlot(this.homeIndex, true);
                        this.gotoState(44);
                        // Dialog 277: confirm 913 goes on choosing, back 914 gives up.
                        this.showDialog(null, GameScreen.getString(277), 913, 914);
                        return;
                    }
                    // Normal landing: the car moves.
                    this.gotoState(8);
                    return;
                case 226:
                    // After notice 153: menu 3 for humans, stage 6 and state 9 for computers.
                    if (SessionState.getCurrentPlayer().isHuman()) {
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
                    // After event prompt 229: a solvent player goes on to state 6; a bankrupt
                    // human gets menu 5 and a bankrupt computer state 10.
                    if (!SessionState.getCurrentPlayer().isBankrupt()) {
                        this.gotoState(6);
                    } else if (SessionState.getCurrentPlayer().isHuman()) {
                        this.gotoState(15);
                    } else {
                        this.gotoState(10);
                    }

                    return;
                case 230:
                    // Paying from dialog 217: action 9 runs, then menu 1 again. The boost flag is
                    // cleared only when the player is no longer busy afterwards.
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
                    // Leaving from state 15 continues with emitCase(5); leaving from any other
                    // state continues with emitCase(1).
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
                    // After notice 157 the car moves.
                    this.gotoState(8);
                    return;
                case 235:
                    // After notice 187 from command 3003: action 7 runs and the slow flag is
                    // cleared.
                    SessionState.performSimpleAction(7);
                    this.setIconIndices(-1, 52);
                    this.board.setSlowFlag(false);
                    // With settings[3] on (toggled by 1016), the car is not restarted here
                    // unless bit 2097152 is set. The icons and the slow flag are still reset
                    // first.
                    if (this.settings[3] && (this.flags & 2097152) == 0) {
                        return;
                    }

                    this.board.startCarAt(SessionState.getCurrentPlayerIndex(), SessionState.getCurrentPlayer().getPrevPosition());
                    this.timer = 1000;
                    this.board.finishCurrentMove(true);
                    return;
                case 236:
                    this.emitCase(5);
                    return;
                case 237:
                    // Next page of the shown hint. For hint 0, pages 0 to 2, the fourth press
                    // makes effectValue 3, equal to cardOffsets[1], so bit 0 is set in activeFlags
                    // and the box closes. alertShown is cleared first, because setIconIndices only
                    // records keys while it is set.
                    ++this.effectValue;
                    if (this.effectValue == cardOffsets[this.bitIndex + 1]) {
                        this.activeFlags |= 1 << this.bitIndex;
                        this.alertShown = false;
                        // A positive deferredCount starts the effect with the saved pendingIconLeft
                        // and pendingIconRight written straight to leftIconId and rightIconId; otherwise
                        // these go through setIconIndices. deferredCount is then set to
                        // -1, which the > 0 test treats the same as 0.
                        if (this.deferredCount > 0) {
                            this.leftIconId = this.pendingIconLeft;
                            this.rightIconId = this.pendingIconRight;
                            this.startEffect(this.deferredCount);
                        } else {
                            this.setIconIndices(this.pendingIconLeft, this.pendingIconRight);
                        }

                        this.deferredCount = -1;
                        // Saving keeps the shown-hint bit.
                        this.renderer.saveGame();
                    } else {
                        this.errorBox.setText(GameScreen.getString(305 + this.effectValue));
                    }

                    return;
                case 238:
                    this.bottomVisible = true;
                    // Cases 238 and 239 are a pair: 238 saves leftIconId and rightIconId, and 239
                    // restores them. A second 238 in between overwrites the saved values.
                    this.leftIconBeforeMap = this.leftIconId;
                    this.rightIconBeforeMap = this.rightIconId;
                    this.setIconIndices(-1, 55);
                    return;
                case 239:
                    this.bottomVisible = false;
                    this.setIconIndices(this.leftIconBeforeMap, this.rightIconBeforeMap);
                    break;
                default:
            }
        } else if (action >= 550 && action <= 599) {
            switch (action) {
                case 550:
                    // Bid: the amount menu opens.
                    this.gotoState(37);
                    return;
                case 551:
                    // Pass: the player leaves the auction with a bid of -1. Then either the
                    // auction ends or the next bidder is chosen.
                    this.playerFlags[this.activeSlot] = false;
                    SessionState.performActionWithTarget(3003, this.activeSlot, -1);
                    if (!this.tryFinishSlots()) {
                        this.advanceSelection();
                        return;
                    }
                    break;
                case 552:
                    // Raise by 10000 over the best bid when affordable; otherwise prompt 226 with
                    // 227 leads through 560 back to the amount menu.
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
                    // Bids the amount set with the arrows, which must beat the best bid and be
                    // affordable.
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
                    // Auction of the tile the player stands on.
                    this.colorIndex = SessionState.resolveSlot(SessionState.getCurrentPlayer().getPosition());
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
                    // After the auction ends: menu 3 for humans, stage 6 and state 9 for
                    // computers.
                    if (SessionState.getCurrentPlayer().isHuman()) {
                        this.gotoState(13);
                    } else {
                        this.setStage(6);
                        this.gotoState(9);
                    }

                    return;
                case 559:
                    // The tile card; break then leaves dispatch.
                    this.gotoState(39);
                    break;
                case 560:
                    // The bid resets to the lowest allowed and the amount menu reopens.
                    this.pageCount = SessionState.getBestScore() / 10000 + 1;
                    this.emitCase(7);
                    return;
                case 561:
                    // Bid arrows. Arrow 6 lowers by one unit, not below the best bid plus one
                    // unit; arrow 7 raises, not above the bidder's funds. With a best bid of 25000
                    // and funds of 95000 the range is 3 to 9, shown as 30000 to 90000. dragStep 0
                    // starts the hold repeat in update.
                    if (this.footer.getPressedArrow() == 6) {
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

                    if (this.footer.getPressedArrow() == 7) {
                        this.dragStep = 0;
                        this.caretOffset = 1;
                        ++this.pageCount;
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
                    // Building.
                    this.gotoState(19);
                    return;
                case 601:
                    // Choosing a kind to place.
                    this.gotoState(20);
                    return;
                case 602:
                    // Dialog 181 with the tile name and its base value: yes 603, no 605.
                    GameScreen.getText(181, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.args[1] = this.numberToText(SessionState.getSlotBaseValue(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog(null, this.compiledOp, 603, 605);
                    this.normalizeFooterState();
                    return;
                case 603:
                    // Action 1003 on the tile, a save, then notice 161 leading back to menu 9.
                    SessionState.performAction(1003, this.baseIndex);
                    this.renderer.saveGame();
                    GameScreen.getText(161, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showPrompt(null, this.compiledOp, 604);
                    return;
                case 604:
                case 605:
                case 608:
                    this.emitCase(9);
                    return;
                case 606:
                    // Dialog 182 with the tile name and base value: yes 607, no 608.
                    GameScreen.getText(182, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.args[1] = this.numberToText(SessionState.getSlotBaseValue(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog(null, this.compiledOp, 607, 608);
                    this.normalizeFooterState();
                    return;
                case 607:
                    // Action 1004 returns 0 on failure, which shows prompt 183.
                    if (SessionState.performAction(1004, this.baseIndex) != 0) {
                        this.renderer.saveGame();
                        this.emitCase(9);
                        return;
                    }

                    this.showPrompt(null, GameScreen.getString(183), 608);
                    return;
                case 609:
                    this.gotoState(34);
                    return;
                case 610:
                    // Trade from the map.
                    this.cursorRow = this.state;
                    this.gotoState(28);
                    return;
                case 611:
                    // Back from menu 9: the map in select mode.
                    this.setModeFlag(256);
                    this.gotoState(17);
                    return;
                case 612:
                    // Leaving building: action 1001, then menu 9.
                    SessionState.performSimpleAction(1001);
                    this.gotoState(18);
                    return;
                case 613:
                    // Placement confirmed. The action code follows fieldType and targets the path
                    // cell with baseIndex as its source. With animation on, the piece is shown
                    // arriving in state 63, which then returns to state 18.
                    int pathColumn = this.board.getPathColumn();
                    int pathRow = this.board.getPathRow();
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
                    this.logVisible = false;
                    this.board.sortTiles();
                    this.board.updateViewBounds(false);
                    if (this.settings[3]) {
                        this.cursorCol = 18;
                        this.board.startHeldMove(pathColumn, pathRow);
                        this.gotoState(63);
                        return;
                    }
                    this.gotoState(18);
                    return;
                case 614:
                    // Moving an extra to the path cell. Started from menu 10 (bit 16) it returns
                    // to menu 3; otherwise to menu 4 when another extra can move, else to menu 5.
                    SessionState.performActionWithTarget(1101, this.board.getPathColumn(), this.board.getPathRow());
                    this.renderer.saveGame();
                    this.logVisible = false;
                    this.board.resetPath();
                    this.board.sortTiles();
                    this.board.updateViewBounds(false);
                    this.renderer.hoverItem(1);
                    if ((this.flags & 16) != 0) {
                        this.flags &= -17;
                        this.flags &= -16385;
                        this.gotoState(13);
                    } else if (SessionState.hasMovableExtra()) {
                        this.gotoState(14);
                    } else {
                        this.gotoState(15);
                    }

                    return;
                case 615:
                    // Building confirmed: action 1002 runs, the game is saved and the map reopens
                    // in select mode.
                    SessionState.performSimpleAction(1002);
                    this.renderer.saveGame();
                    this.renderer.hoverItem(1);
                    this.setModeFlag(256);
                    this.gotoState(17);
                    break;
                case 616:
                    // Down key: lowers the pending count of the current kind when above 0, then
                    // hides the confirm key once nothing is pending on either kind.
                    if (this.direction == 0) {
                        this.direction = -1;
                    }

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
                    // Up key: raises the pending count when it can be afforded.
                    if (this.direction == 0) {
                        this.direction = 1;
                    }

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
                    // Action 15, a save, then menu 5.
                    SessionState.performSimpleAction(15);
                    this.renderer.saveGame();
                    this.emitCase(5);
                    return;
                case 620:
                    // Prompt 179 leading back to menu 5.
                    this.showPrompt(null, GameScreen.getString(179), 621);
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
                    // Menu 10 of extra actions.
                    this.gotoState(16);
                    return;
                case 701:
                    // Extras picked from menu 10 set bit 16, so backing out of states 22 and 23
                    // returns to menu 10 and 614 returns to menu 3.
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
                    // Dialog 189: yes 706 skips the extras, no 705 reopens menu 10.
                    this.normalizeFooterState();
                    this.showDialog(null, GameScreen.getString(189), 706, 705);
                    return;
                case 705:
                    this.emitCase(10);
                    return;
                case 706:
                    // Skipping the extras saves stage 6 and ends in state 13 below.
                    this.flags &= -17;
                    this.flags &= -16385;
                    this.setStage(6);
                    break;
                case 707:
                // Places a blocker (707) or risk object (708) of kind fieldType on the path cell,
                // with actions 1012 and 1013.
                case 708:
                    this.flags &= -17;
                    this.flags &= -16385;
                    int pathColumn = this.board.getPathColumn();
                    int pathRow = this.board.getPathRow();
                    SessionState.performTargetedAction(action == 707 ? 1012 : 1013, pathColumn, pathRow, this.fieldType);
                    this.renderer.saveGame();
                    this.logVisible = false;
                    this.board.resetPath();
                    this.board.sortTiles();
                    this.board.updateViewBounds(false);
                    this.renderer.hoverItem(1);
                    if (this.settings[3]) {
                        this.cursorCol = 13;
                        this.board.startHeldMove(pathColumn, pathRow);
                        this.gotoState(63);
                        return;
                    }
                    break;
                // Codes without a case return here, so only 706 to 708 reach the gotoState(13)
                // below.
                default:
                    return;
            }
            this.gotoState(13);
            return;
        } else if (action >= 800 && action <= 899) {
            switch (action) {
                case 800:
                    this.clearDialog();
                    // depth - 23 is the item index, so depth 25 means item 2. adding
                    // is true when the item is not yet in the trade. Adding shows notice 5;
                    // removal shows notice 41 + index, which is 43 in this example.
                    boolean adding = !SessionState.isPlayerFlagged(this.depth - 23);
                    SessionState.performActionWithTarget(2006, this.depth - 23, adding ? 1 : 0);
                    this.drawSeatCards(this.position, adding ? 5 : 41 + (this.depth - 23), this.isOpposite());
                    this.hasOption = SessionState.hasTransferContent() || this.dualPanel;
                    this.counterEnabled = this.dualPanel;
                    this.gotoState(31);
                    return;
                case 801:
                    // Closing the flag dialog without a change.
                    this.clearDialog();
                    this.gotoState(31);
                    return;
                case 802:
                    // Hand-over: action 2101 runs, the acting side flips, both buttons appear and
                    // the backdrop is redrawn with offer marks shown.
                    SessionState.performSimpleAction(2101);
                    this.tradeSide = this.tradeSide == 0 ? 1 : 0;
                    this.dualPanel = true;
                    this.hasOption = true;
                    // reversed flips only when both trade parties are human. It decides the
                    // sign of the offer steps in 810 and 811 and the side passed to drawCardRow.
                    if (SessionState.getTransferPlayer(0).isHuman() && SessionState.getTransferPlayer(1).isHuman()) {
                        this.reversed = !this.reversed;
                    }
                    this.drawBoardView(this.position, true);
                    this.setIconIndices(54, -1);
                    this.startEffect(13);
                    return;
                case 803:
                    // Prompt 198 leading to 806.
                    this.showPrompt(null, GameScreen.getString(198), 806);
                    return;
                case 804:
                    // Prompt 197 leading to 807.
                    this.showPrompt(null, GameScreen.getString(197), 807);
                    return;
                case 805:
                    int otherSide = this.tradeSide == 0 ? 1 : 0;
                    int otherPlayer = SessionState.getTransferPlayer(otherSide).getOwner();
                    // A computer other party is switched to directly with 2008, while a human
                    // one is handed over with 802 as the follow-up code. counterEnabled is cleared
                    // on both paths.
                    if (!SessionState.getPlayer(otherPlayer).isHuman()) {
                        this.counterEnabled = false;
                        this.tradeSide = otherSide;
                        SessionState.performAction(2008, otherSide);
                        return;
                    }
                    this.selectSeat(otherPlayer, 802);
                    this.counterEnabled = false;
                    return;
                case 806:
                    // Trade declined: action 2001, then back to the state the trade began from.
                    SessionState.performSimpleAction(2001);
                    this.gotoState(this.cursorRow);
                    return;
                case 807:
                    // Trade accepted: action 2002, a save, then back.
                    SessionState.performSimpleAction(2002);
                    this.renderer.saveGame();
                    this.gotoState(this.cursorRow);
                    return;
                case 809:
                    // The other party of an incoming offer gets a hand-over prompt if human.
                    int partner = SessionState.getTransferSide(1);
                    this.selectSeat(partner, -1);
                    break;
                case 810:
                    // Money left. With reversed false, an amount of 30000 becomes 20000; with
                    // reversed true it becomes 40000. caretOffset is the step the hold repeat then
                    // applies.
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
                    if (this.partnerIndex < 0) {
                        this.partnerIndex = SessionState.getPlayerCount() - 1;
                    }
                    if (this.partnerIndex == SessionState.getCurrentPlayerIndex()) {
                        this.partnerIndex--;
                        if (this.partnerIndex < 0) {
                            this.partnerIndex = SessionState.getPlayerCount() - 1;
                        }
                    }
                    this.drawCardRow(this.position, this.partnerIndex, this.reversed ? 0 : 1, false);
                    return;
                case 813:
                    // next partner, skipping the current player
                    this.partnerIndex++;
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
                    // End of a tile event: stage 6 saved, then menu 3 or state 9.
                    this.setStage(6);
                    if (SessionState.getCurrentPlayer().isHuman()) {
                        this.gotoState(13);
                        return;
                    }
                    this.gotoState(9);
                    return;
                case 901:
                    // Auction of the tile in colorIndex.
                    this.gotoState(35);
                    return;
                case 902:
                    // Action 4007 on the chosen tile, then menu 3.
                    this.logVisible = false;
                    SessionState.performAction(4007, this.baseIndex);
                    this.baseIndex = -1;
                    this.gotoState(13);
                    return;
                case 903:
                    // The chosen tile goes to auction.
                    this.logVisible = false;
                    this.colorIndex = SessionState.resolveSlot(this.baseIndex);
                    this.baseIndex = -1;
                    this.gotoState(35);
                    return;
                case 904:
                    // Dialog 275 with the tile name: yes 906, no 905 shows the log again.
                    this.logVisible = false;
                    GameScreen.getText(275, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog(null, this.compiledOp, 906, 905);
                    return;
                case 905:
                    // Back from dialog 275: the log reappears and the map stays open.
                    this.logVisible = true;
                    return;
                case 906:
                    if (this.alignment == 0) {
                        SessionState.performAction(4005, this.baseIndex);
                    } else if (this.alignment == 1) {
                        SessionState.performAction(4006, this.baseIndex);
                    }
                    this.logVisible = false;
                    // Re-enters dispatch with 900 to set stage 6 and choose state 13 or 9 based on
                    // the human flag; 910 does the same.
                    this.dispatch(900);
                    return;
                case 907:
                // Dialog 274 with the tile name: yes 910, no 909.
                case 908:
                    this.logVisible = false;
                    GameScreen.getText(274, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(88 + SessionState.resolveSlot(this.baseIndex));
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showDialog(null, this.compiledOp, 910, 909);
                    return;
                case 909:
                    // When both alignments hold something at baseIndex, state 12 is entered.
                    // Otherwise logVisible is set and nothing else changes.
                    if (SessionState.getSlotStat(this.baseIndex, 0) > 0 && SessionState.getSlotStat(this.baseIndex, 1) > 0) {
                        this.emitCase(12);
                        return;
                    }
                    this.logVisible = true;
                    return;
                case 910:
                    // Action 4002 or 4003 by the chosen kind, then 900 ends the event.
                    if (this.alignment == 0) {
                        SessionState.performAction(4002, this.baseIndex);
                    } else if (this.alignment == 1) {
                        SessionState.performAction(4003, this.baseIndex);
                    }
                    this.logVisible = false;
                    this.dispatch(900);
                    return;
                case 911:
                    // Kind 0 picked from menu 12. The mode then decides: mode 2048 goes to 907 and
                    // mode 8192 to 908.
                    this.alignment = 0;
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
                case 912:
                    // Kind 1 picked from menu 12, routed the same way.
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
                    // Going on choosing: log text 278 and both soft keys.
                    this.compiledOp = GameScreen.getString(278);
                    this.appendLog(this.compiledOp);
                    this.setIconIndices(54, 55);
                    return;
                case 914:
                case 915:
                    // Giving up, or confirming on home: the view returns to the car and the move
                    // goes on.
                    this.board.panToCar(SessionState.getCurrentPlayerIndex(), true);
                    this.baseIndex = -1;
                    this.logVisible = false;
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
                    this.board.panToCar(SessionState.getCurrentPlayerIndex(), true);
                    this.baseIndex = -1;
                    this.logVisible = false;
                    this.gotoState(8);
                    return;
                case 917:
                    // Humans get action 4010 before menu 3; computers go to state 9.
                    if (SessionState.getCurrentPlayer().isHuman()) {
                        SessionState.performSimpleAction(4010);
                        this.setStage(6);
                        this.gotoState(13);
                        return;
                    }
                    this.setStage(6);
                    this.gotoState(9);
                    return;
                case 918:
                    // Action 11, stage 6 saved, then state 60.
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
                    // and getMiniTrackHeight is read only after the rebuild. listOffset then starts
                    // again from 0.
                    this.selectedSetting = this.footer.getFrameIndex();
                    SessionState.startStage(this.selectedSetting, this.settingEnabled);
                    this.board.sortTiles();
                    this.board.updateViewBounds(true);
                    this.highLimit = this.board.getMiniTrackHeight();
                    this.listOffset = 0;
                    return;
                case 1001:
                    // Shuffle option: on shuffles the slots, off rebuilds the stage from the
                    // layout option.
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
                    // On to player setup.
                    this.normalizeFooterState();
                    this.gotoState(53);
                    return;
                case 1003:
                    // Loading game data in state 4.
                    this.gotoState(4);
                    return;
                case 1004:
                    this.reset();
                    return;
                case 1005:
                    // Leaves the application.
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
                    // Music on, then loading begins.
                    this.settings[MUSIC_SETTING] = true;
                    this.gotoState(1);
                    return;
                case 1010:
                    // Music off and stopped, then loading begins.
                    this.settings[MUSIC_SETTING] = false;
                    this.renderer.selectItem(-1);
                    this.gotoState(1);
                    return;
                case 1011:
                    // Announces the starting player; the prompt leads to 1003. Setting timer to 0
                    // stops state 54 from dispatching 1011 a second time.
                    this.setIconIndices(54, -1);
                    GameScreen.getText(255, this.dialogTemplate);
                    this.args[0] = GameScreen.getString(110 + SessionState.getPlayer(this.chosenSlot).getScore());
                    this.compiledOp = this.dialogTemplate.join(this.args);
                    this.showPrompt(null, this.compiledOp, 1003);
                    this.timer = 0;
                    break;
                case 1012:
                    // New game confirmed while one runs: progress bits cleared, the game stopped,
                    // setup opened and hint 0 shown.
                    this.activeFlags = 0;
                    SessionState.stop();
                    this.flags &= -65;
                    this.savedStage = -1;
                    this.gotoState(51);
                    this.startEffect(0);
                    return;
                case 1013:
                    this.settings[MUSIC_SETTING] = !this.settings[MUSIC_SETTING];
                    // Strings 356 to 359 are the on labels and 360 to 363 the off labels, four
                    // apart, matching the four settings entries in order.
                    this.footer.replaceItemText(1013, GameScreen.getString(this.settings[MUSIC_SETTING] ? 356 : 360));
                    // Outside the pause menu the music starts or stops at once; inside,
                    // renderer.hoverItem(6) is called only when it was turned on.
                    if (!this.menuOpen) {
                        if (this.settings[MUSIC_SETTING]) {
                            this.renderer.selectItem(0);
                            return;
                        }
                        this.renderer.selectItem(-1);
                        return;
                    }
                    if (this.settings[MUSIC_SETTING]) {
                        this.renderer.hoverItem(6);
                        return;
                    }
                    break;
                case 1014:
                    // settings[1]: renderer.startTimer is called when turned on, with label 357 or
                    // 361.
                    this.settings[1] = !this.settings[1];
                    if (this.settings[1]) {
                        this.renderer.startTimer();
                    }
                    this.footer.replaceItemText(1014, GameScreen.getString(this.settings[1] ? 357 : 361));
                    return;
                case 1015:
                    // settings[2] allows hints; label 358 or 362.
                    this.settings[2] = !this.settings[2];
                    this.footer.replaceItemText(1015, GameScreen.getString(this.settings[2] ? 358 : 362));
                    return;
                case 1016:
                    // autoMode and settings[3] are both flipped here, so they keep whatever
                    // relation they had before.
                    this.autoMode = !this.autoMode;
                    this.settings[3] = !this.settings[3];
                    this.footer.replaceItemText(1016, GameScreen.getString(this.settings[3] ? 359 : 363));
                    return;
                case 1017:
                    // Dialog 284: yes 1018 only.
                    this.showDialog(null, GameScreen.getString(284), 1018, -1);
                    return;
                case 1018:
                    // Reset, then the start-up path from state 48.
                    this.reset();
                    this.gotoState(48);
                    return;
                case 1019:
                case 1020:
                case 1021:
                case 1022:
                case 1023:
                    // Codes 1019 to 1023 select languages 0 to 4. Cached text is cleared before
                    // the pack changes, and leftIconId and rightIconId are set to -1. Bit 524288 sends
                    // the first selection to state 49 and is then cleared, so later selections go
                    // to state 50.
                    this.languageIndex = action - 1019;
                    this.clearTextCache();
                    BitmapFont.setCurrentPage(this.languageIndex);
                    this.leftIconId = -1;
                    this.rightIconId = -1;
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
                    if (this.menuIndex == 0 && !SessionState.isRunning()) {
                        this.menuIndex--;
                    }
                    if (this.menuIndex < 0) {
                        this.menuIndex += 7;
                    }
                    if (this.menuIndex == 2 && (moreGamesBox == null || moreGamesBox.isEmpty())) {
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
                    // moreGamesBox is missing or not ready.
                    if (this.menuIndex >= 7) {
                        this.menuIndex -= 7;
                    }
                    if (this.menuIndex == 0 && !SessionState.isRunning()) {
                        this.menuIndex++;
                    }
                    if (this.menuIndex >= 7) {
                        this.menuIndex -= 7;
                    }
                    if (this.menuIndex == 2 && (moreGamesBox == null || moreGamesBox.isEmpty())) {
                        this.menuIndex++;
                    }
                    if (this.menuIndex >= 7) {
                        this.menuIndex -= 7;
                        return;
                    }
                    break;
                case 1026:
                    // Activates the main menu entry shown.
                    switch (this.menuIndex) {
                        case 0:
                            if (SessionState.isRunning()) {
                                // Continue: bit 0x40 makes state 4 load the saved stage.
                                this.flags |= 64;
                                this.dispatch(1003);
                                return;
                            }
                            break;
                        case 1:
                            // New game: while a game runs, a confirmation leading to 1012 comes
                            // first; otherwise setup opens now with hint 0.
                            if (SessionState.isRunning()) {
                                this.showDialog(null, GameScreen.getString(50), 1012, -1);
                                return;
                            }
                            SessionState.stop();
                            this.flags &= -65;
                            this.savedStage = -1;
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
                            // Quit question leading to 1005.
                            this.showDialog(null, GameScreen.getString(258), 1005, -1);
                            break;
                        default:
                            break;
                    }
                    return;
                case 1027:
                    // Switches between the stage preview (51) and the option summary (52). state
                    // is set directly, so no entry work runs and timer, cooldown and pauseTicks
                    // keep their values.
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

    private void clearTextCache() {
    }

    /**
     * Advances one frame of elapsed milliseconds: deferred requests, the footer's transition,
     * amounts, timers, the current state's per-frame logic, then the board and particles. While
     * the pause menu is open it stops after the hint blink; while a hint is up the amounts still
     * move but state logic and the board do not.
     */
    public final void update(int elapsed) throws IOException
    {
        frameTime = elapsed;
        if (cooldown > 0)
        {
            // The lockout may go below 0; only its sign is tested.
            cooldown = -frameTime + cooldown;
        }
        if (moveCount > 0)
        {
            // State changes asked for by handleCommand run here, before the state's own logic.
            gotoState(moveCount);
            moveCount = 0;
        }
        if (pendingMessage >= 0)
        {
            dispatch(pendingMessage);
            pendingMessage = -1;
        }
        if (blinkTimer > 0)
        {
            blinkTimer = -frameTime + blinkTimer;
            // Running out also clears flagged, so a later fire release no longer skips.
            if (blinkTimer <= 0)
            {
                blinkTimer = 0;
                flagged = false;
            }
        }
        // The footer exists only after the state 0 setup.
        if (footer != null)
        {
            footer.updateTransition(frameTime);
            // currentMenu holds the menu shown, with -1 meaning none. It moves to closedMenu only once
            // the bar's transition has finished.
            if (currentMenu != -1 && !footer.isActive())
            {
                closedMenu = currentMenu;
                currentMenu = -1;
            }
            // Clears bit 2 once menu 0 has closed, nothing is queued and menuOpen is clear. If bit
            // 1 is still set, queuedMenu must also be non-zero. This check runs before the bit 1
            // check below in the same frame.
            if (closedMenu == 0 && currentMenu == -1 && !menuOpen && (flags & 2) != 0 && ((flags & 1) == 0 || queuedMenu != 0))
            {
                flags = -3 & flags;
            }
            // Bit 1 marks a pending emitCase(queuedMenu), applied once nothing is queued. The bit is
            // cleared first and queuedMenu is reset to -1, so it fires once.
            if ((flags & 1) != 0 && currentMenu == -1)
            {
                flags = -2 & flags;
                emitCase(queuedMenu);
                queuedMenu = -1;
            }
        }
        if (alertShown)
        {
            // The hint figure blinks with a random period of 100 to 399 ms.
            demoTimer = -frameTime + demoTimer;
            if (demoTimer <= 0)
            {
                demoTimer = 100 + GameUtil.randomInt(300) + demoTimer;
                demoFlip = !demoFlip;
            }
        }
        // Returning here freezes the displayed amounts, the remaining timers, the state machine,
        // the board simulation and the particles until menuOpen is cleared. The steps above this
        // still run.
        if (menuOpen)
        {
            return;
        }
        // Move each displayed amount toward the player's real value, faster for large gaps
        for (int player = 0; player < SessionState.getPlayerCount(); player++)
        {
            int funds = SessionState.getPlayer(player).getFunds();
            if (state == 45)
            {
                // On the game over screen the amounts move toward projectedCost instead of funds.
                funds = SessionState.getPlayer(player).projectedCost();
            }
            if (displayedValues[player] != funds)
            {
                if (displayedValues[player] < funds)
                {
                    if (funds - displayedValues[player] > 0x4c4b40)
                    {
                        displayedValues[player] += 0x88b8 * frameTime;
                    } else
                    if (funds - displayedValues[player] > 0xf4240)
                    {
                        displayedValues[player] += 0x1388 * frameTime;
                    } else
                    {
                        displayedValues[player] += 500 * frameTime;
                    }
                    if (displayedValues[player] > funds)
                    {
                        displayedValues[player] = funds;
                    }
                } else
                {
                    if (displayedValues[player] - funds > 0x4c4b40)
                    {
                        displayedValues[player] -= 0x88b8 * frameTime;
                    } else
                    if (displayedValues[player] - funds > 0xf4240)
                    {
                        displayedValues[player] -= 0x1388 * frameTime;
                    } else
                    {
                        displayedValues[player] -= 500 * frameTime;
                    }
                    if (displayedValues[player] < funds)
                    {
                        displayedValues[player] = funds;
                    }
                }
            }
        }
        if (clipRegion > 0)
        {
            // The status column hand-over animation.
            clipRegion = -frameTime + clipRegion;
            if (clipRegion <= 0)
            {
                clipRegion = 0;
            }
        }
        if (!alertShown && delayTimer > 0)
        {
            delayTimer = -frameTime + delayTimer;
            if (delayTimer <= 0)
            {
                int phase = delayedPhase;
                clearDialog();
                if (phase != -1)
                {
                    dispatch(phase);
                }
                delayTimer = 0;
            }
        }
        if (elapsedMarker != -1)
        {
            // The overlay reveal clock runs while an event overlay is attached to a dialog.
            blinkPhase = blinkPhase + frameTime;
        }
        if (!alertShown)
        {
            stateSwitch:
            switch (state)
            {
            default:
                break;

            case 0:
                // One-time setup. bottomBarHeight and columnCount are frame heights, so the sprite
                // is switched to frames 22 and 19 in turn before each is read.
                backgroundSprite = GameUtil.loadBundle(515, 514);
                backgroundSprite.setSequence(22);
                bottomBarHeight = backgroundSprite.frameBounds.height;
                backgroundSprite.setSequence(19);
                columnCount = backgroundSprite.frameBounds.height;
                footer = new MenuScreen(backgroundSprite, this, renderer);
                // Dialog body box: 200 wide, centred, 168 down and 36 high.
                actionBounds.set(width - 200 >> 1, 168, 200, 36);
                dialogBody.setup(renderer.getFont(1), GameScreen.getString(88), actionBounds, 1, true);
                textBuffer = new CompactString(32);
                dialogTemplate = new CompactString(32);
                current = new CompactString(32);
                pendingText = new CompactString(32);
                bufferArray = new CompactString[3];
                args = new CompactString[3];
                for (int slot = 0; slot < 3; slot++)
                {
                    bufferArray[slot] = new CompactString(16);
                    args[slot] = new CompactString();
                }

                compiledOp = new CompactString();
                flags |= 0x80000;
                // The start-up path begins in state 48.
                gotoState(48);
                break;

            case 1:
            case 2:
                // Splash loading. One step runs per frame: state 1 does steps 0 to 4 and state 2,
                // keeping loadStep, steps 5 to 11; step 3 has no work. Once the steps are done and
                // timer has run out, state 1 moves to 2, and state 2 starts the music when it is
                // on and opens the main menu.
                if (timer > 0)
                {
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        timer = 0;
                    }
                }
                // Resources are loaded one step per frame
                if (state == 1 && loadStep < 5 || state == 2 && loadStep < 12)
                {
                    switch (loadStep)
                    {
                    case 3:
                    default:
                        break;

                    case 0:
                        // Memory is freed before the first splash image loads.
                        GameUtil.collectGarbage();
                        bgImage = GameUtil.loadData(530, false);
                        break;

                    case 1:
                        handSprite = GameUtil.loadBundle(534, 533);
                        break;

                    case 2:
                        quitButton = GameUtil.loadBundle(536, 535);
                        break;

                    case 4:
                        iconSprite = GameUtil.loadBundle(517, 516);
                        break;

                    case 5:
                        arrowSprite = GameUtil.loadBundle(275, 276);
                        break;

                    case 6:
                        // The board takes arrowSprite from step 5, so that step must come first.
                        board = new TrackRacer(gameState, this, renderer);
                        board.attachSprites(arrowSprite);
                        break;

                    case 7:
                        // The first splash image is dropped before the second loads.
                        bgImage = null;
                        GameUtil.collectGarbage();
                        bgImage = GameUtil.loadData(531, false);
                        break;

                    case 8:
                        // Layouts of the log box, the event overlay text and the list panel,
                        // measured from the soft key bar.
                        actionBounds.set(width - 216 >> 1, height - (27 + bottomBarHeight), 216, 29);
                        logBox.setup(renderer.getFont(0), GameScreen.getString(88), actionBounds, 5, false);
                        actionBounds.set(10, height - 153 - 20 + 55, 120, 85);
                        cancelButton.setup(renderer.getFont(4), GameScreen.getString(88), actionBounds, 101, false);
                        actionBounds.set(width - 230 >> 1, height - 35 - bottomBarHeight, 230, 35);
                        listPanel.setup(renderer.getFont(2), GameScreen.getString(88), actionBounds, 5, false);
                        setIconIndices(54, 55);
                        break;

                    case 9:
                        canvas = new ParticleSystem();
                        canvas.loadResources();
                        break;

                    case 10:
                        bannerSprite = GameUtil.loadBundle(525, 524);
                        actionBounds.set(21, 75, 130, 150);
                        errorBox = new Dialog();
                        errorBox.setup(renderer.getFont(3), GameScreen.getString(305), actionBounds, 13, true);
                        break;

                    case 11:
                        // The splash image is dropped and the menu images load.
                        bgImage = null;
                        GameUtil.collectGarbage();
                        ambientTrack = GameUtil.loadData(532, false);
                        banner = GameUtil.loadData(537, false);
                        break;
                    }
                    loadStep++;
                } else
                if (timer == 0)
                {
                    if (state == 1)
                    {
                        gotoState(2);
                    } else
                    {
                        if (settings[MUSIC_SETTING])
                        {
                            renderer.selectItem(0);
                        }
                        gotoState(50);
                    }
                }
                break;

            // State 4 loads game data over seven frames, then resumes the state selected by
            // savedStage. When savedStage is -1 it goes to state 5 instead.
            case 4:
                if (loadStep < 7)
                {
                    switch (loadStep)
                    {
                    default:
                        break;

                    case 0:
                        // The menu images are freed before the game data loads.
                        handSprite = null;
                        quitButton = null;
                        ambientTrack = null;
                        GameUtil.collectGarbageAgain();
                        break;

                    case 1:
                        // Continue loads the saved game and sets bit 0x40000, so the first turn
                        // counts as one already played. A new game clears all hint bits and marks
                        // hint 0 as shown.
                        if ((flags & 0x40) != 0)
                        {
                            SessionState.loadStage();
                            flags |= 0x40000;
                        } else
                        {
                            activeFlags = 0;
                            activeFlags |= 1;
                        }
                        break;

                    case 2:
                        board.loadSprites();
                        board.sortTiles();
                        board.initCars();
                        board.resizeDice();
                        board.panToSlot(0, true);
                        break;

                    case 3:
                        bitmapA = GameUtil.loadBundle(513, 512);
                        bitmapA.setSequence(24);
                        // chosenIndex and infoHeight come from frame heights, read by switching
                        // frames.
                        chosenIndex = bitmapA.frameBounds.height;
                        bitmapA.setSequence(0);
                        infoHeight = bitmapA.frameBounds.height;
                        break;

                    case 4:
                        renderer.setStatus((new StringBuffer()).append("loadGameData 4: ").append(GameUtil.freeMemory()).toString());
                        barSprite = GameUtil.loadBundle(519, 518);
                        break;

                    case 5:
                        bitmapC = GameUtil.loadBundle(523, 522);
                        break;

                    case 6:
                        bitmapD = GameUtil.loadBundle(529, 528);
                        break;
                    }
                    loadStep++;
                } else
                {
                    // Bit 0x80 marks the data as loaded; bit 0x40 has done its job.
                    flags |= 0x80;
                    flags = -65 & flags;
                    if (savedStage != -1)
                    {
                        // The human flag is read before the board is rebuilt and is used by
                        // cases 6 to 8.
                        boolean human = SessionState.getCurrentPlayer().isHuman();
                        layoutColumns();
                        computeColumnGap();
                        board.sortTiles();
                        board.initCars();
                        board.resizeDice();
                        switch (savedStage)
                        {
                        default:
                            break;

                        case 0:
                            gotoState(9);
                            break;

                        case 1:
                            hasDefault = true;
                            gotoState(7);
                            hasDefault = false;
                            break;

                        case 2:
                            // Set directly, so state 8's entry work does not start the move again.
                            state = 8;
                            break;

                        case 3:
                            chooseCosmicTile();
                            break;

                        case 4:
                            // state is set to 10 directly before 211 runs action 13 and its
                            // prompt.
                            state = 10;
                            dispatch(211);
                            break;

                        case 5:
                            gotoState(42);
                            break;

                        case 6:
                            gotoState(human ? 13 : 6);
                            break;

                        case 7:
                            gotoState(human ? 14 : 6);
                            break;

                        case 8:
                            gotoState(human ? 15 : 6);
                            break;

                        case 9:
                            if (SessionState.isRunning())
                            {
                                SessionState.performSimpleAction(4);
                            }
                            gotoState(45);
                            break;
                        }
                        // Stage 1 leaves the view where state 7 put it.
                        if (savedStage != 1)
                        {
                            board.panToCar(SessionState.getCurrentPlayerIndex(), true);
                        }
                        board.setBoostFlag(SessionState.getCurrentPlayer().isBusy());
                    } else
                    {
                        // With no stage to resume, a new game starts in state 5.
                        gotoState(5);
                    }
                }
                break;

            case 5:
                // One frame, then state 6.
                SessionState.advanceTime(frameTime);
                gotoState(6);
                break;

            case 6:
                SessionState.advanceTime(frameTime);
                // Waits until dialogOpen is clear and the board has stopped.
                if (!dialogOpen && !board.isPanning())
                {
                    gotoState(9);
                }
                break;

            case 7:
                // When settings[3] is off or 0x200000 is set, the roll animation is skipped and
                // the result is shown at once. Otherwise the steps below wait in turn for the
                // board to stop, the dice to finish and timer to run out, and no time is
                // advanced while waiting.
                if (!settings[3] || (flags & 0x200000) != 0)
                {
                    if (!dialogOpen)
                    {
                        if (SessionState.getCurrentPlayer().isHalted())
                        {
                            renderer.hoverItem(15);
                        } else
                        if (SessionState.isDoubleRolled())
                        {
                            renderer.hoverItem(12);
                        }
                        showSumResult();
                    }
                    SessionState.advanceTime(frameTime);
                    break;
                }
                if (board.isPanning())
                {
                    break;
                }
                // Bit 4 is cleared as the dice start, so they spawn once per roll.
                if ((flags & 4) != 0)
                {
                    flags = -5 & flags;
                    int dice[] = new int[SessionState.getActiveDice()];
                    for (int die = 0; die < dice.length; die++)
                    {
                        dice[die] = SessionState.getDiceValue(die);
                    }

                    board.throwDice(dice);
                }
                if (board.anyDieRolling())
                {
                    break;
                }
                if (timer > 0)
                {
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        timer = 0;
                        setIconIndices(56, -1);
                    }
                    break;
                }
                if (!dialogOpen)
                {
                    if (SessionState.getCurrentPlayer().isHalted())
                    {
                        renderer.hoverItem(15);
                    } else
                    if (SessionState.isDoubleRolled())
                    {
                        renderer.hoverItem(12);
                    }
                    showSumResult();
                }
                SessionState.advanceTime(frameTime);
                break;

            case 8:
                // Car move. With animation: wait for the pan, start the move once through bit 4
                // and save stage 2, then wait for the move and any warning. Without: wait for the
                // move and the 1000 ms timer. Then the skip bit is cleared, stage 3 saved and the
                // tile's action chosen.
                SessionState.advanceTime(frameTime);
                if (settings[3] && (flags & 0x200000) == 0)
                {
                    if (board.isPanning())
                    {
                        break;
                    }
                    if ((flags & 4) != 0)
                    {
                        flags = -5 & flags;
                        SessionState.performSimpleAction(6);
                        board.startCarAt(SessionState.getCurrentPlayerIndex(), SessionState.getCurrentPlayer().getPrevPosition());
                        setStage(2);
                        break;
                    }
                    if (board.hasActiveMove() || board.isWarningShown())
                    {
                        break;
                    }
                } else
                {
                    if (board.hasActiveMove())
                    {
                        break;
                    }
                    if (timer > 0)
                    {
                        timer = -frameTime + timer;
                        break;
                    }
                }
                flags = -2097153 & flags;
                setStage(3);
                chooseCosmicTile();
                break;

            case 10:
                // While state stays 10 and dialogOpen is clear, action 14 is performed again every
                // frame, and result 2008 changes nothing. break stateSwitch leaves the whole
                // switch, while 2005 and 2007 use a plain break to reach the shared message below.
                if (!dialogOpen)
                {
                    int result = SessionState.performSimpleAction(14);
                    switch (result)
                    {
                    case 2002:
                        gotoState(7);
                        break stateSwitch;

                    case 2003:
                        // Notices use -1 as their target, so once a notice closes the next frame
                        // performs action 14 again.
                        board.setBoostFlag(false);
                        renderer.hoverItem(15);
                        dialogTemplate = GameScreen.getString(157);
                        args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                        args[1] = numberToText(500000);
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, -1);
                        break stateSwitch;

                    case 2004:
                        board.setBoostFlag(false);
                        renderer.hoverItem(15);
                        startRound(2);
                        dialogTemplate = GameScreen.getString(158);
                        args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayerIndex());
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, -1);
                        break stateSwitch;

                    case 2005:
                        renderer.hoverItem(1);
                        break;

                    case 2006:
                        GameScreen.getText(162, dialogTemplate);
                        args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, -1);
                        break stateSwitch;

                    case 2007:
                        break;

                    case 2008:
                        break stateSwitch;

                    case 2009:
                        setStage(4);
                        dispatch(211);
                        break stateSwitch;

                    case 2010:
                        // Result 2010 opens an incoming trade; cursorRow returns to state 10
                        // afterwards.
                        cursorRow = state;
                        gotoState(29);
                        break stateSwitch;

                    case 2011:
                        dialogTemplate = GameScreen.getString(209);
                        args[0] = GameScreen.getString(110 + SessionState.getTransferPlayer(0).getScore());
                        args[1] = GameScreen.getString(110 + SessionState.getTransferPlayer(1).getScore());
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, -1);
                        break stateSwitch;

                    case 2012:
                        // Result 2012: a piece was placed. With animation it arrives through state
                        // 63, which then returns to state 10.
                        board.sortTiles();
                        board.setBoostFlag(false);
                        renderer.hoverItem(1);
                        if (settings[3])
                        {
                            cursorCol = state;
                            board.startHeldMove(SessionState.getLastPlacedX(), SessionState.getLastPlacedY());
                            gotoState(63);
                            break stateSwitch;
                        }
                        showMenuPrompt();
                        break stateSwitch;

                    case 2021:
                        renderer.hoverItem(1);
                        dialogTemplate = GameScreen.getString(167);
                        args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, -1);
                        board.sortTiles();
                        board.setBoostFlag(false);
                        break stateSwitch;

                    default:
                        // Any other result ends the computer turn: stage 8 saved and state 6
                        // entered.
                        setStage(8);
                        gotoState(6);
                        break stateSwitch;
                    }
                    // Results 2005 and 2007 share this message
                    GameScreen.getText(163, dialogTemplate);
                    args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                    compiledOp = dialogTemplate.join(args);
                    showPrompt(null, compiledOp, -1);
                }
                break;

            case 17:
                // scrollHoldTime grows only while a direction is held and is not reset here.
                if (countA != 0 || countB != 0)
                {
                    scrollHoldTime = scrollHoldTime + frameTime;
                }
                if ((flags & 0x100) != 0)
                {
                    int previous = baseIndex;
                    if (countA == 0 && countB == 0)
                    {
                        if (board.isPanning())
                        {
                            baseIndex = board.findSlotAtViewCenter();
                        } else
                        if ((flags & 0x20000) != 0)
                        {
                            flags = 0xfffdffff & flags;
                            baseIndex = board.findSlotAtViewCenter();
                        }
                    } else
                    {
                        // Scroll speed ramps up over the first 500 ms
                        int step;
                        if (scrollHoldTime > 500)
                        {
                            // The multiplier ramps from 0 to 32768 over the first 500 units of
                            // scrollHoldTime and stays at 32768 after that.
                            step = GameUtil.fixedToInt(GameUtil.fixedMultiply(32768, GameUtil.intToFixed(frameTime)));
                        } else
                        {
                            step = GameUtil.fixedToInt(GameUtil.fixedMultiply(GameUtil.interpolate(0, 32768, scrollHoldTime, 500), GameUtil.intToFixed(frameTime)));
                        }
                        board.panBy(countA * step, countB * step, true);
                        baseIndex = board.findSlotAtViewCenter();
                    }
                    if (previous != baseIndex)
                    {
                        emitResult();
                    }
                }
                break;

            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Money hold repeat. With caretOffset 10000 and reversed false, each frame from
                // 500 ms adds 10000 and from 2000 ms adds 50000.
                if (dragStep >= 0)
                {
                    dragStep += frameTime;
                    if (dragStep >= 500 && dragStep < 2000)
                    {
                        SessionState.performAction(2007, SessionState.getTransferAmount() + (reversed ? -caretOffset : caretOffset));
                        hasOption = SessionState.hasTransferContent() || dualPanel;
                        counterEnabled = dualPanel;
                    } else
                    if (dragStep >= 2000)
                    {
                        SessionState.performAction(2007, SessionState.getTransferAmount() + (reversed ? -caretOffset * 5 : caretOffset * 5));
                        hasOption = SessionState.hasTransferContent() || dualPanel;
                        counterEnabled = dualPanel;
                    }
                }
                break;

            case 37:
                // Bid hold repeat, clamped each frame to the range from the best bid plus one unit
                // to the bidder's funds.
                if (dragStep >= 0)
                {
                    int maxPages = SessionState.getPlayer(activeSlot).getFunds() / 10000;
                    int minPages = SessionState.getBestScore() / 10000 + 1;
                    dragStep += frameTime;
                    if (dragStep >= 500 && dragStep < 2000)
                    {
                        pageCount += caretOffset;
                        if (pageCount < minPages)
                        {
                            pageCount = minPages;
                        }
                        if (pageCount > maxPages)
                        {
                            pageCount = maxPages;
                        }
                        emitCurrency();
                    } else
                    if (dragStep >= 2000)
                    {
                        pageCount += caretOffset * 5;
                        if (pageCount < minPages)
                        {
                            pageCount = minPages;
                        }
                        if (pageCount > maxPages)
                        {
                            pageCount = maxPages;
                        }
                        emitCurrency();
                    }
                }
                break;

            case 38:
                // Action 3004 repeats every frame while dialogOpen is clear.
                if (!dialogOpen)
                {
                    SessionState.performAction(3004, activeSlot);
                }
                break;

            case 40:
                // With animation, once the board is idle, prompt 156 shows one time through bit 4.
                // The skip bit is cleared every frame.
                if (settings[3] && (flags & 0x200000) == 0)
                {
                    if (board.isBusy())
                    {
                        break;
                    }
                    if ((flags & 4) != 0)
                    {
                        GameScreen.getText(156, dialogTemplate);
                        args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, 229);
                        flags = -5 & flags;
                    }
                }
                flags = -2097153 & flags;
                break;

            case 41:
                // Banner finished: on to the event card.
                if (!board.isBannerActive())
                {
                    gotoState(42);
                }
                break;

            case 42:
                // The card slides in while timer runs; once it is in place blinkPhase drives the
                // text reveal.
                if (timer > 0)
                {
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        timer = 0;
                        setIconIndices(56, -1);
                    }
                } else
                {
                    blinkPhase = blinkPhase + frameTime;
                }
                flags = -2097153 & flags;
                break;

            case 43:
                // The jump started by command 4011 has ended: stage 3 is saved and the tile action
                // chosen.
                if (!board.isBusy())
                {
                    setStage(3);
                    chooseCosmicTile();
                }
                break;

            case 45:
                // Game over confetti: two one-in-ten chances per frame of a particle falling in
                // the left half.
                if (GameUtil.randomInt(10) == 0)
                {
                    int x = GameUtil.randomInt(width >> 1);
                    canvas.addParticle(x, -(height >> 3), x, 0, 0, 0, 2300, 2, 6);
                }
                if (GameUtil.randomInt(10) == 0)
                {
                    int x = GameUtil.randomInt(width >> 1);
                    canvas.addParticle(x, -(height >> 3), x, 0, 0, 0, 2300, 2, 24 + GameUtil.randomInt(5));
                }
                break;

            case 50:
                // Main menu sparkles, with an occasional burst from spawnParticles.
                if (GameUtil.randomInt(75) == 0)
                {
                    canvas.addParticle(width >> 1, 0, (width >> 2) + GameUtil.randomInt(width >> 1), GameUtil.randomInt(height >> 1) + (height >> 1), 0xffffff, 0xffffff, 1000, 8, 7);
                }
                if (GameUtil.randomInt(150) == 0)
                {
                    spawnParticles(6, 20, 10);
                }
                break;

            case 51:
                // Sway the list back and forth when it is taller than the visible area
                if (highLimit > listHeight)
                {
                    // A preview 300 high in a 200 area gives a swing of 50. Over each 4000 ms
                    // cycle the offset moves from -50 to 50 in the first 2000 ms and back in the
                    // next.
                    int swing = highLimit - listHeight >> 1;
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        timer = 0xfa0 + timer;
                    }
                    if (timer > 0x7d0)
                    {
                        listOffset = GameUtil.interpolate(-swing, swing, 0xfa0 - timer, 2000);
                    } else
                    {
                        listOffset = GameUtil.interpolate(swing, -swing, 2000 - timer, 2000);
                    }
                } else
                {
                    listOffset = 0;
                }
                break;

            case 54:
                // When the start order roll ends, 1011 announces who starts.
                if (timer > 0)
                {
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        dispatch(1011);
                    }
                }
                break;

            case 58:
                // Each frame that moreGamesBox reports open, its list is scrolled to the choice and
                // the state is held. The move happens on a frame where it is absent or closed. State 50
                // is set directly when pauseTicks is 50, otherwise it is entered through
                // gotoState.
                if (moreGamesBox != null && moreGamesBox.isOpen())
                {
                    moreGamesBox.scrollToSelection();
                } else
                {
                    Sprite.reset();
                    if (pauseTicks == 50)
                    {
                        state = pauseTicks;
                    } else
                    {
                        gotoState(50);
                    }
                    // resumeMusic is static, so the music is restarted once across all instances and
                    // the flag is then cleared.
                    if (resumeMusic)
                    {
                        renderer.selectItem(0);
                        resumeMusic = false;
                        System.out.println("dev1");
                    }
                }
                break;

            case 62:
                // After the pause, event 40.
                if (timer > 0)
                {
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        gotoState(40);
                    }
                }
                break;

            case 63:
                // Waits until the board is no longer held. A human player re-enters cursorCol
                // through gotoState; otherwise state is set directly after the menu prompt.
                if (!board.isHeld())
                {
                    if (SessionState.getCurrentPlayer().isHuman())
                    {
                        gotoState(cursorCol);
                    } else
                    {
                        showMenuPrompt();
                        state = cursorCol;
                    }
                }
                break;
            }
        }
        if (!alertShown && board != null)
        {
            // The board runs at double speed in these states when flag 0x10000 is set
            if ((flags & 0x10000) != 0 && (state == 8 || state == 7 || state == 40 || state == 41 || state == 43))
            {
                board.updateSimulation(frameTime << 1);
            } else
            {
                board.updateSimulation(frameTime);
            }
        }
        // Particles move even while a hint is up, but not while the pause menu is open.
        if (canvas != null)
        {
            canvas.update(frameTime);
        }

    }

    /**
     * Picks what happens on the tile the car stopped on from SessionState.chooseActionType and
     * enters the matching state. Without animation the view snaps back to the car first. 1006
     * leads to menu 2, 1007 to action 11 or dialog 282, 1009 to the event banner, 1011 to event 40
     * (through the 62 pause without animation), 1012 to menu 10 and 1014 to notice 283; anything
     * else ends in menu 3 or the computer turn.
     */
    private void chooseCosmicTile() throws IOException {
        if (!settings[3]) {
            board.panToCar(SessionState.getCurrentPlayerIndex(), true);
        }
        switch (SessionState.chooseActionType()) {
            case 1006:
                if (SessionState.getCurrentPlayer().isHuman()) {
                    gotoState(12);
                } else {
                    setStage(6);
                    gotoState(9);
                }
                break;
            case 1007:
                // Only a human player holding cosmic tile 1 gets the dialog with the action
                // value. Everyone else has action 11 applied at once.
                if (SessionState.getCurrentPlayer().isHuman()
                        && SessionState.getCurrentPlayer().hasFlag(1)) {
                    // startRound(1) shows event overlay 1 above the dialog: yes 917, no 918. State
                    // 61 holds until it closes.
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
                if (settings[3]) {
                    gotoState(40);
                } else {
                    gotoState(62);
                }
                break;
            case 1012:
                if (SessionState.getCurrentPlayer().isHuman()) {
                    gotoState(16);
                    startEffect(17);
                } else {
                    setStage(6);
                    gotoState(9);
                }
                break;
            case 1014:
                // Notice 283 with overlay 1 leading to 917; state 61 holds, and stage 6 is saved
                // after entering it.
                startRound(1);
                GameScreen.getText(283, dialogTemplate);
                args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                compiledOp = dialogTemplate.join(args);
                showPrompt(null, compiledOp, 917);
                gotoState(61);
                setStage(6);
                break;
            default:
                setStage(6);
                if (SessionState.getCurrentPlayer().isHuman()) {
                    gotoState(13);
                } else {
                    setStage(6);
                    gotoState(9);
                }
                break;
        }
    }

    /**
     * Shows footer menu number menu. A change takes two steps: the open menu starts closing, its
     * replacement is kept in queuedMenu with bit 1 set, and update calls emitCase again once the
     * footer has closed. While bit 1 is set, only the latest request is kept. Asking for the menu
     * already showing and not closing does nothing.
     */
    private void emitCase(int menu) {
        // A menu change is still pending: remember the latest request only
        if ((flags & 1) != 0) {
            queuedMenu = menu;
            return;
        }
        if (currentMenu == menu && footer.isActive() && !footer.isClosing()) {
            return;
        }
        // Close the current menu first; the new one is shown once it is gone
        if (currentMenu != -1) {
            // With menu 3 open, emitCase(5) closes it, sets bit 1 and queues 5. A later
            // emitCase(4) before it has closed replaces 5 with 4.
            footer.setActive(false);
            flags |= 1;
            queuedMenu = menu;
            return;
        }
        switch (menu) {
            // Pause menu: resume (200), settings (1006), the two text pages (1007, 1008) and quit
            // (201).
            case 0:
                footer.reset();
                footer.setTitle(51);
                footer.addItem(200, 58);
                footer.addItem(1006, 59);
                footer.addItem(1007, 60);
                footer.addItem(1008, 61);
                footer.addItem(201, 62);
                break;
            case 1:
                // Turn start: roll (202), map (204) and trade (203). A busy player may also get
                // the 500000 payment (217) and 216 when locked. Item 100 appears only with cheats
                // enabled.
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(0);
                if (SessionState.getCurrentPlayer().isBusy()) {
                    footer.addItem(202, 63);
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
                // After landing: card (206), buy (207), auction (210), map and trade.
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
                // After buying: 218, then the map with label 66 when the player has something to
                // build or move, else 65.
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(1);
                footer.addItem(218, 57);
                if (SessionState.getCurrentPlayer().ownsAnySlot()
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
                // End of turn choice: 222 when in debt, 221 after a double, else 213; moving an
                // extra adds 205.
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(2);
                if (SessionState.getCurrentPlayer().getFunds() < 0)
                    footer.addItem(222, 57);
                else if (SessionState.isDoubleRolled())
                    footer.addItem(221, 57);
                else
                    footer.addItem(213, 71);
                footer.addItem(204, 65);
                footer.addItem(203, 64);
                if (SessionState.hasMovableExtra())
                    footer.addItem(205, 67);
                if (renderer.isCheatEnabled())
                    footer.addItem(100, 63);
                break;
            case 5:
                // Debt menu: 216 for a locked busy player, and in debt 214 or 620 when pieces are
                // unlocked, plus 215.
                footer.reset();
                footer.enableHeader();
                footer.setHighlight(3);
                if (SessionState.getCurrentPlayer().isBusy() && SessionState.getCurrentPlayer().isLocked())
                    footer.addItem(216, 75);
                if (SessionState.getCurrentPlayer().getFunds() < 0) {
                    if (SessionState.hasUnlockedPieces()) {
                        if (SessionState.currentPlayerIsSolvent())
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
                // Auction: bid (550), pass (551), card (559) and map.
                footer.reset();
                footer.addItem(550, 77);
                footer.addItem(551, 78);
                footer.addItem(559, 68);
                footer.addItem(204, 65);
                break;
            case 7:
                // Bid amount: raise (552) and amount (562); emitCurrency writes the current bid.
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
                // baseIndex is the slot tested for ownership and actions, while column (the state the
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
                // Extra actions.
                footer.reset();
                // altCount counts how many of the three actions are offered and is rebuilt each
                // time this menu is built.
                altCount = 0;
                footer.setTitle(87);
                if (SessionState.canPlaceBlockers()) {
                    altCount++;
                    footer.addItem(701, 85);
                }
                if (SessionState.canPlaceRiskObjects()) {
                    altCount++;
                    footer.addItem(702, 86);
                }
                if (SessionState.hasMovableExtra()) {
                    altCount++;
                    footer.addItem(703, 67);
                }
                // The skip item shows unless bit 0x4000 is set, in which case it stays only when
                // the single alternative is moving an extra.
                if ((flags & 0x4000) == 0 || (altCount == 1 && SessionState.hasMovableExtra()))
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
                // Three option groups with 5, 2 and 2 frames for codes 1000, 1027 and 1001, each
                // starting at its current choice.
                footer.addAnimatedItem(5, handlers, 1000, selectedSetting);
                handlers[0] = 246;
                handlers[1] = 245;
                footer.addAnimatedItem(2, handlers, 1027, 0);
                handlers[0] = 238;
                handlers[1] = 237;
                footer.addAnimatedItem(2, handlers, 1001, settingEnabled ? 1 : 0);
                break;
            }
            case 12:
                // Kind choice for a tile action: 911 for kind 0, 912 for kind 1.
                footer.reset();
                footer.setTitle(276);
                footer.addItem(911, 215);
                footer.addItem(912, 216);
                break;
            case 13:
                footer.reset();
                footer.setTitle(59);
                // Each option's value reflects its toggle, so option 1013 returns 356 when
                // settings[MUSIC_SETTING] is set and 360 when it is clear.
                footer.addItem(1013, settings[MUSIC_SETTING] ? 356 : 360);
                footer.addItem(1014, settings[1] ? 357 : 361);
                footer.addItem(1015, settings[2] ? 358 : 362);
                footer.addItem(1016, settings[3] ? 359 : 363);
                break;
            case 14:
                // Language list, codes 1019 to 1023.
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
        // Every menu number reaches this point, including numbers with no case.
        currentMenu = menu;
        footer.setActive(true);
    }

    /**
     * Starts closing the footer menu. currentMenu keeps its value until update sees the footer
     * inactive. Nothing happens when no menu is shown.
     */
    private void normalizeFooterState() {
        if (currentMenu == -1)
            return;

        footer.setActive(false);
    }

    /**
     * Writes the current bid into footer item 553 with string 45 between groups of three digits,
     * and sets a style: 0 when the bidder cannot beat the best bid at all, 2 at the lowest bid, 1
     * at the highest affordable one and 3 between. A bid of 0 shows string 80 with style 2.
     */
    private void emitCurrency() {
        // The bid is stored in units of 10000, so a pageCount of 12 is shown as 120000.
        int amount = pageCount * 10000, place = 0, digits = 0;
        int style;
        if (amount == 0) {
            footer.replaceItemText(553, GameScreen.getString(80));
            footer.setDefaultFlags(2);
            return;
        }
        if (SessionState.getBestScore() >= SessionState.getPlayer(activeSlot).getFunds())
            style = 0;
        else if (amount <= SessionState.getBestScore() + 10000)
            style = 2;
        else if (amount >= SessionState.getPlayer(activeSlot).getFunds())
            style = 1;
        else
            style = 3;
        GameScreen.getText(45, dialogTemplate);
        textBuffer.setLength(0);
        textBuffer.appendString("$");
        // Count the digits and find the place value of the leading one
        while (amount != 0) {
            amount /= 10;
            digits++;
            if (place == 0)
                place = 1;
            else
                place *= 10;
        }
        int rest = pageCount * 10000;
        while (digits != 0) {
            int digit = rest / place;
            textBuffer.appendInt(digit);
            rest -= digit * place;
            if (rest < 0)
                rest = 0;
            place /= 10;
            digits--;
            if (digits != 0 && digits % 3 == 0)
                textBuffer.append(dialogTemplate);
        }
        footer.replaceItemText(553, textBuffer);
        footer.setDefaultFlags(style);
    }

    /**
     * Opens or closes the pause menu and returns whether it changed. Nothing changes while a
     * dialog, hint or board overview is up. Opening saves the soft keys and any turn menu to
     * restore; closing brings them back.
     */
    public final boolean setMenuOpen(boolean open) {
        if (!dialogOpen && !alertShown && !bottomVisible) {
            // Opening is allowed only in the listed states. In state 17 it is allowed only when
            // bit 0x100 is clear and the footer has nothing pending, and in state 42 only while
            // timer is above zero.
            if (open && state != 7 && state != 8 && state != 11 && state != 12 && state != 13 && state != 14
                    && state != 15 && state != 16 && state != 36 && state != 41
                    && (state != 17 || (flags & 0x100) != 0 || footer.isClosing())
                    && (state != 42 || timer <= 0)) {
                return false;
            }
            // Asking for the current state returns false.
            if (menuOpen == open)
                return false;
            if (open) {
                savedLeftSoftKey = leftIconId;
                savedRightSoftKey = rightIconId;
                setIconIndices(54, 53);
                // Remember the menu to restore when this one closes
                if (currentMenu != -1 && currentMenu != 0) {
                    flags |= 2;
                    savedMenuState = currentMenu;
                } else if (currentMenu == 0 && queuedMenu != -1 && queuedMenu != 0) {
                    flags |= 2;
                    savedMenuState = queuedMenu;
                }
                emitCase(0);
                menuOpen = true;
            } else {
                // Bit 2 brings back the saved turn menu; without it the pause menu just closes.
                if ((flags & 2) != 0)
                    emitCase(savedMenuState);
                else
                    normalizeFooterState();
                setIconIndices(savedLeftSoftKey, savedRightSoftKey);
                menuOpen = false;
            }
            return true;
        }
        return false;
    }

	/**
	 * Handles a key press. The checks run in order: fire press bookkeeping, lockout, pause key,
	 * pause menu, hint, dialog, board overview, then the current state's own keys. Keys are bit
	 * codes: 16, 32 and 4096 act as confirm and 64 and 524288 as back.
	 */
	public final boolean handleKey(int keyCode)
		throws IOException
	{
		// States 0 to 2 take no keys. The return value is true when the key is consumed; false
		// comes only from a one-button confirmation given a non-confirm key, or from
		// handleTradeKey.
		if (state == 0 || state == 1 || state == 2) return true;
		// Fire press: bit 0x10000 doubles the board speed while held; processKey clears it on
		// release.
		if (keyCode == 16 || keyCode == 4096)
		{
			this.flags |= 0x10000;
			this.flagged = false;
			// The hint icon is offered only with a board, bit 0x200000 clear, settings[3] set
			// and no confirmation open.
			if (this.board != null && (this.flags & 0x200000) == 0 && this.settings[3] && !this.dialogOpen)
			{
				if (this.state == 8 && this.board.hasActiveMove())
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if ((this.state == 62) || (this.state == 40 && !this.dialogOpen))
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 41)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 42)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 63)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 7 && !this.dialogOpen)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
			}
		}

		// Keys are swallowed while the cooldown runs.
		if (this.cooldown > 0) return true;

		// Any accepted press stops a running hold repeat.
		this.dragStep = -1;
		this.caretOffset = 0;
		// Key 524288 first tries to suspend. Only when setMenuOpen refuses does it reach the
		// dialogs and states below.
		if (keyCode == 524288 && this.setMenuOpen(true))
		{
			return true;
		}

		// When the bottom bar is active, it gets all keys except back.
		if (this.menuOpen && this.footer.isActive() && this.currentMenu == 0)
		{
			if (keyCode != 64 && keyCode != 524288)
			{
				footer.handleKey(keyCode);
				return true;
			}
			this.setMenuOpen(false);
			return true;
		}
		// When a message box is active, it's the only thing that gets keypresses.
		if (this.alertShown)
		{
			// Confirm keys turn hint pages through 237; other keys are swallowed.
			if (keyCode == 32 || keyCode == 16 || keyCode == 4096)
			{
				dispatch(237);
			}
			return true;
		}
		// When a confirmation is active, it's the only thing that gets keypresses.
		if (this.dialogOpen)
		{
			// A confirmAction of -1 marks a one-button box. Only confirm keys close it, and
			// delayedPhase runs unless it is -1.
			if (this.confirmAction == -1)
			{
				if (keyCode != 32 && keyCode != 16 && keyCode != 4096)
				{
					return false;
				}
				int opCode = delayedPhase;
				clearDialog();
				setIconIndices(leftIconBeforeDialog, rightIconBeforeDialog);
				if (opCode != -1) dispatch(opCode);
				return true;
			}
			// Two-button box: confirm always dispatches confirmAction, back dispatches cancelAction
			// unless it is -1, and other keys are swallowed.
			if (keyCode != 32 && keyCode != 16 && keyCode != 4096)
			{
				if (keyCode == 64 || keyCode == 524288)
				{
					int opCode = cancelAction;
					clearDialog();
					setIconIndices(leftIconBeforeDialog, rightIconBeforeDialog);
					if (opCode != -1) dispatch(opCode);
				}
			}
			else
			{
				int opCode = confirmAction;
				clearDialog();
				setIconIndices(leftIconBeforeDialog, rightIconBeforeDialog);
				dispatch(opCode);
			}
			return true;
		}

		// While the overview is up, only back closes it through 239.
		if (this.bottomVisible)
		{
			if (keyCode == 64 || keyCode == 524288)
			{
				dispatch(239);
			}
			return true;
		}

		// While menuOpen, only states 55, 56 and 57 reach the state switch below.
		if (this.menuOpen && this.state != 55 && this.state != 56 && this.state != 57) return true;

		// Key 131072 opens the board overview during a running game in the map and turn states.
		if (keyCode == 131072)
		{
			if (!this.bottomVisible && !this.menuOpen && !this.dialogOpen && !this.alertShown && SessionState.isRunning()
					&& (this.state == 11 || this.state == 12 || this.state == 13 || this.state == 14 || this.state == 15
					|| this.state == 16 || this.state == 17 || this.state == 18 || this.state == 21 || this.state == 23))
			{
				dispatch(238);
				return true;
			}
		}

		// With a footer menu up, it takes every key except back. In states 51 and 52 it sees back
		// as well, and the state handles the key only when the footer does not.
		if (this.footer.isActive())
		{
			if (this.state != 51 && this.state != 52)
			{
				if (keyCode != 64 && keyCode != 524288)
				{
					footer.handleKey(keyCode);
					return true;
				}
			}
			else if (this.footer.handleKey(keyCode)) return true;
		}

		switch (this.state)
		{
		// Turn states: back opens the pause menu.
		case 7:
		case 8:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 36:
		case 41:
			switch (keyCode)
			{
			case 64:
			case 524288:
				this.setMenuOpen(true);
				break;
			default:
				break;
			}
			break;

		case 10:
			// In state 10 a key resets the dialog fields.
			clearDialog();
			break;

		case 17:
		case 44:
			{
				switch (this.state)
				{
				case 17:
					{
						int target = -1;
						switch (keyCode)
						{
						// Up. With mode 0x100 it pans while held; otherwise it jumps to neighbour
						// 0, else 2, else 3.
						case 1:
						case 512:
							if ((flags & 0x100) != 0)
							{
								countB--;
								break;
							}
							target = pickAlternative(0, 2, 3);
							break;

						case 2:
						case 32768:
							if ((flags & 0x100) != 0)
							{
								countB++;
								break;
							}
							target = pickAlternative(1, 4, 5);
							break;

						case 4:
						case 2048:
							if ((flags & 0x100) != 0)
							{
								countA--;
								break;
							}
							target = pickAlternative(-1, 2, 4);
							break;

						case 8:
						case 8192:
							if ((flags & 0x100) != 0)
							{
								countA++;
								break;
							}
							target = pickAlternative(-1, 3, 5);
							break;

						case 16:
						case 32:
						case 4096:
							{
								// Tile 0 is not recentred.
								if (baseIndex > 0)
								{
									board.panToSlot(baseIndex, false);
									flags |= 0x20000;
								}

								if (canSelect())
								{
									if ((flags & 0x100) != 0)
									{
										int slotType;
										// Negative slot types -16 to -14 show strings 121 to 123
										// with 143, and -13 to -11 strings 124 to 126 with 142.
										// canSelect has already rejected other negative types.
										// Tiles open menu 9 in state 18.
										if ((slotType = SessionState.resolveSlot(baseIndex)) < 0)
										{
											if (slotType >= -16 && slotType <= -14)
												showPrompt(GameScreen.getString(121 + (slotType - -16)), GameScreen.getString(143), -1);
											else if (slotType >= -13 && slotType <= -11)
												showPrompt(GameScreen.getString(124 + (slotType - -13)), GameScreen.getString(142), -1);
										}
										else
										{
											logVisible = false;
											gotoState(18);
										}
									}

									int owner = SessionState.getSlotOwner(baseIndex);
									int statA = 0;
									int statB = 0;
									if (owner >= 0)
									{
										statA = SessionState.getSlotStat(baseIndex, 0);
										statB = SessionState.getSlotStat(baseIndex, 1);
									}

									// The other modes act on the tile's two stats: 0x200 dialog
									// 903, 0x400 dialog 902, 0x800 and 0x2000 the kind choice when
									// both kinds are present or 907 and 908 directly, and 0x1000
									// dialog 904.
									if ((flags & 0x200) != 0)
									{
										GameScreen.getText(272, dialogTemplate);
										args[0] = GameScreen.getString(88 + SessionState.resolveSlot(baseIndex));
										compiledOp = dialogTemplate.join(args);
										showDialog(null, compiledOp, 903, -1);
									}
									else if ((flags & 0x400) != 0)
									{
										GameScreen.getText(273, dialogTemplate);
										args[0] = GameScreen.getString(88 + SessionState.resolveSlot(baseIndex));
										compiledOp = dialogTemplate.join(args);
										showDialog(null, compiledOp, 902, -1);
									}
									else if ((flags & 0x800) != 0)
									{
										if (statA > 0 && statB > 0)
										{
											logVisible = false;
											emitCase(12);
										}
										else
										{
											alignment = (statA > 0) ? 0 : 1;
											dispatch(907);
										}
									}
									else if ((flags & 0x1000) != 0)
									{
										alignment = 0;
										dispatch(904);
									}
									else if ((flags & 0x2000) != 0)
									{
										if (statA > 0 && statB > 0)
										{
											logVisible = false;
											emitCase(12);
										}
										else
										{
											alignment = (statA > 0) ? 0 : 1;
											dispatch(908);
										}
									}
								}
								break;
							}

						case 64:
						case 524288:
							// Back: select mode returns to where the map was opened; other modes
							// close the menu and show the log, or open the pause menu when no menu
							// is up.
							if ((flags & 0x100) != 0)
							{
								baseIndex = -1;
								logVisible = false;
								board.panToCar(SessionState.getCurrentPlayerIndex(), false);
								// Return to where the map was opened from.
								gotoState(column);
							}
							else if (footer.isActive())
							{
								normalizeFooterState();
								logVisible = true;
							}
							else
							{
								setMenuOpen(true);
							}
							break;

						default:
							break;
						}
						if (target != -1)
						{
							baseIndex = target;
							emitResult();
							board.panToSlot(baseIndex, false);
						}
						break;
					}
				case 44:
					{
						// State 44: choosing the tile next to home. Confirm on home gives up
						// (915); elsewhere it confirms through 916 with event overlay 0.
						int target = -1;
						switch (keyCode)
						{
						case 1:
						case 512:
							target = pickAlternative(0, 2, 3);
							break;
						case 2:
						case 32768:
							target = pickAlternative(1, 4, 5);
							break;
						case 4:
						case 2048:
							target = pickAlternative(-1, 2, 4);
							break;
						case 8:
						case 8192:
							target = pickAlternative(-1, 3, 5);
							break;
						case 16:
						case 32:
						case 4096:
							if (baseIndex == homeIndex)
							{
								showDialog(null, GameScreen.getString(279), 915, -1);
							}
							else
							{
								startRound(0);
								showDialog(null, GameScreen.getString(280), 916, -1);
							}
							break;
						case 64:
						case 524288:
							showDialog(null, GameScreen.getString(279), 915, -1);
							break;
						default:
							break;
						}
						if (target != -1)
						{
							// The selection moves only between home and its two track neighbours,
							// and a -7 neighbour is jumped by two. With 40 slots, home 0 and
							// target 39 of type -7, the selection becomes 37.
							int oldIndex = baseIndex;
							if (baseIndex == homeIndex)
							{
								if (homeIndex == 0)
								{
									if (target == 1 || target == (SessionState.getSlotCount() - 1))
									{
										if (SessionState.resolveSlot(target) == -7)
										{
											if (target == 1) baseIndex = target + 2;
											else baseIndex = SessionState.getSlotCount() - 3;
										}
										else baseIndex = target;
									}
								}
								else if (homeIndex == (SessionState.getSlotCount() - 1))
								{
									if (target == 0 || target == (SessionState.getSlotCount() - 2))
									{
										if (SessionState.resolveSlot(target) == -7)
										{
											if (target == 0) baseIndex = 2;
											else baseIndex = SessionState.getSlotCount() - 4;
										}
										else baseIndex = target;
									}
								}
								else if (target == (homeIndex + 1) || target == (homeIndex - 1))
								{
									if (SessionState.resolveSlot(target) == -7)
									{
										if (target == (homeIndex + 1))
										{
											baseIndex = target + 2;
											baseIndex = baseIndex % SessionState.getSlotCount();
										}
										else
										{
											baseIndex = target - 2;
											if (baseIndex < 0) baseIndex += SessionState.getSlotCount();
										}
									}
									else baseIndex = target;
								}
							}
							else if (target == homeIndex) baseIndex = homeIndex;
							else if (SessionState.resolveSlot(target) == -7)
							{
								// Skipping over a -7 slot lands back on the home spot when home is two steps away.
								boolean stepsBack;
								if (baseIndex == 0)
								{
									stepsBack = target == SessionState.getSlotCount() - 1;
								}
								else
								{
									stepsBack = target == baseIndex - 1;
								}
								if (stepsBack)
								{
									target -= 2;
									if (target < 0) target += SessionState.getSlotCount();
									if (target == homeIndex) baseIndex = homeIndex;
								}
								else if (((target + 2) % SessionState.getSlotCount()) == homeIndex) baseIndex = homeIndex;
							}
							if (baseIndex != oldIndex) board.panToSlot(baseIndex, false);
						}
						break;
					}
				default:
					break;
				}
				return true;
			}

		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			{
				switch (this.state)
				{
				// Back from menu 9 returns to the map in select mode.
				case 18:
					switch (keyCode)
					{
					case 64:
					case 524288:
						dispatch(611);
						break;
					default:
						break;
					}
					break;

				case 19:
					switch (keyCode)
					{
					// Up raises the pending count (617), down lowers it (616).
					case 1:
					case 512:
						dispatch(617);
						break;
					case 2:
					case 32768:
						dispatch(616);
						break;
					case 4:
					case 8:
					case 2048:
					case 8192:
						// The selected kind toggles only while building kind 1 is active.
						if (SessionState.isBuildingKind1Active())
							alignment = (alignment == 0) ? 1 : 0;
						break;
					case 16:
					case 32:
					case 4096:
						// Confirm needs something pending; dialog 184 shows the total cost and
						// leads to 615.
						if (SessionState.getPendingStat(baseIndex, 0) <= 0 && SessionState.getPendingStat(baseIndex, 1) <= 0)
						{
							break;
						}
						GameScreen.getText(184, dialogTemplate);
						args[0] = numberToText(SessionState.getTrialCost());
						compiledOp = dialogTemplate.join(args);
						showDialog(null, compiledOp, 615, -1);
						break;
					case 64:
					case 524288:
						dispatch(612);
						break;
					default:
						break;
					}
					break;

				case 20:
				case 26:
				case 27:
					switch (keyCode)
					{
					// Left sets direction 1 and steps backward through the kinds; right sets -1
					// and steps forward.
					case 4:
					case 2048:
						if (direction == 0) direction = 1;
						cycleSelection(false);
						break;

					case 8:
					case 8192:
						if (direction == 0) direction = -1;
						cycleSelection(true);
						break;

					case 16:
					case 32:
					case 4096:
						// In state 20 only a kind allowed on baseIndex goes on to 21; in 26 and 27
						// confirm goes to 24 or 25.
						if (state == 20)
						{
							if (fieldType == -8 && SessionState.canFortifySlot(baseIndex)
									|| fieldType == -9 && SessionState.canUpgradeSlot(baseIndex)
									|| fieldType == -10 && SessionState.canTakeSlot(baseIndex))
							{
								gotoState(21);
							}
							break;
						}
						gotoState(state == 26 ? 24 : 25);
						break;

					case 64:
					case 524288:
						if (state == 20)
						{
							gotoState(18);
							break;
						}
						// With bit 0x4000 and fewer than two alternatives, back is ignored.
						if ((flags & 0x4000) != 0 && altCount < 2) break;
						logVisible = false;
						board.resetPath();
						gotoState(16);
						break;

					default:
						break;
					}
					break;

				case 21:
					switch (keyCode)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						// Direction keys steer the path end.
						board.steerTowardDirection(keyCode);
						break;

					case 16:
					case 32:
					case 4096:
						GameScreen.getText(185, dialogTemplate);
						// Name string 121 + (fieldType + 16), so -10 gives 127, with the same
						// price state 21 showed on its markers. Confirm leads to 613.
						args[0] = GameScreen.getString(fieldType - -16 + 121);
						switch (fieldType)
						{
						case -10:
							args[1] = numberToText(SessionState.getPieceStat(baseIndex, 2));
							break;
						case -9:
							args[1] = numberToText(7000000);
							break;
						case -8:
							args[1] = numberToText(2000000);
							break;
						default:
							break;
						}
						compiledOp = dialogTemplate.join(args);
						showDialog(null, compiledOp, 613, -1);
						break;

					case 64:
					case 524288:
						board.resetPath();
						logVisible = false;
						gotoState(20);
						break;

					default:
						break;
					}
					break;

				case 22:
					switch (keyCode)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						board.steerTowardDirection(keyCode);
						break;

					case 16:
					case 32:
					case 4096:
						// The kind under the path end becomes fieldType for state 23.
						fieldType = board.getCurrentTileType();
						board.resetPath();
						logVisible = false;
						gotoState(23);
						break;

					case 64:
					case 524288:
						logVisible = false;
						board.resetPath();
						if ((flags & 0x10) != 0) gotoState(16);
						else gotoState(14);
						break;

					default:
						break;
					}
					break;

				case 23:
					switch (keyCode)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						{
							board.steerTowardDirection(keyCode);
							int px = board.getPathColumn();
							int py = board.getPathRow();
							int extraSlot = SessionState.findExtraIndex(fieldType);
							int forwardIcon = 55;
							if ((flags & 0x4000) != 0 && altCount == 1 && !SessionState.hasMovableExtra()) forwardIcon = -1;
							// No back icon while the path is at its start.
							int backIcon = 54;
							if (px == SessionState.getSlotX(extraSlot) && py == SessionState.getSlotY(extraSlot)) backIcon = -1;
							setIconIndices(backIcon, forwardIcon);
							break;
						}

					case 16:
					case 32:
					case 4096:
						{
							int px = board.getPathColumn();
							int py = board.getPathRow();
							int extraSlot = SessionState.findExtraIndex(fieldType);
							if (px == SessionState.getSlotX(extraSlot) && py == SessionState.getSlotY(extraSlot)) break;

							if (!SessionState.canAffordSelection(px, py))
							{
								showPrompt(null, GameScreen.getString(174), -1);
								break;
							}
							GameScreen.getText(173, dialogTemplate);
							args[0] = GameScreen.getString(fieldType - -16 + 121);
							args[1] = numberToText(SessionState.getSelectedCost(px, py));
							compiledOp = dialogTemplate.join(args);
							showDialog(null, compiledOp, 614, -1);
							break;
						}

					case 64:
					case 524288:
						logVisible = false;
						board.resetPath();
						if ((flags & 0x10) != 0) gotoState(16);
						else gotoState(14);
						break;

					default:
						break;
					}
					break;

				case 24:
				case 25:
					switch (keyCode)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						board.steerTowardDirection(keyCode);
						break;

					case 16:
					case 32:
					case 4096:
						GameScreen.getText(185, dialogTemplate);
						// Name string 124 + (fieldType + 13); the price shows as 0.
						args[0] = GameScreen.getString(fieldType - -13 + 124);
						args[1] = numberToText(0);
						compiledOp = dialogTemplate.join(args);
						showDialog(null, compiledOp, state == 24 ? 707 : 708, -1);
						break;

					case 64:
					case 524288:
						// With several kinds back returns to the choice; with one it leaves
						// placement, unless bit 0x4000 with fewer than two alternatives, which
						// also keeps the path.
						if (choiceCount > 1)
						{
							gotoState(state == 24 ? 26 : 27);
						}
						else
						{
							if ((flags & 0x4000) != 0 && altCount < 2) break;
							gotoState(16);
						}
						logVisible = false;
						board.resetPath();
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
				return true;
			}

		case 30:
		case 31:
		case 32:
			return handleTradeKey(keyCode);

		case 34:
			switch (keyCode)
			{
			case 64:
			case 524288:
				// Back to the state the card was opened from.
				gotoState(returnState);
				break;
			default:
				break;
			}
			break;

		case 37:
			switch (keyCode)
			{
			case 64:
			case 524288:
				// When currentMenu is 8, back returns to menu 7 through emitCase rather than gotoState.
				if (this.currentMenu == 8)
				{
					this.emitCase(7);
					break;
				}
				gotoState(36);
				break;
			default:
				break;
			}
			break;

		case 39:
			// Confirm or back returns to the bid menu.
			switch (keyCode)
			{
			case 16:
			case 32:
			case 64:
			case 4096:
			case 524288:
				gotoState(36);
				break;
			default:
				break;
			}
			break;

		case 42:
			// Event card: confirm after it has landed runs action 4000; back while it slides opens
			// the pause menu.
			switch (keyCode)
			{
			case 16:
			case 32:
			case 4096:
				if (this.timer <= 0)
					SessionState.performSimpleAction(4000);
				break;
			case 64:
			case 524288:
				if (this.timer > 0)
					this.setMenuOpen(true);
				break;
			default:
				break;
			}
			break;

		case 45:
			{
				// Game over: confirm shows the final ranking prompt, which leads to 1004 and the
				// main menu.
				if (keyCode != 32 && keyCode != 16 && keyCode != 4096)
				{
					break;
				}
				GameScreen.getText(152, dialogTemplate);
				args[0] = GameScreen.getString(110 + SessionState.getDifficulty());
				compiledOp = dialogTemplate.join(args);
				showPrompt(GameScreen.getString(151), compiledOp, 1004);
				break;
			}

		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
			{
				switch (this.state)
				{
				case 50:
					// Main menu: left and right move through entries, confirm activates, back asks
					// to quit.
					switch (keyCode)
					{
					case 4:
					case 2048:
						dispatch(1024);
						break;
					case 8:
					case 8192:
						dispatch(1025);
						break;
					case 16:
					case 32:
					case 4096:
						dispatch(1026);
						break;
					case 64:
					case 524288:
						showDialog(null, GameScreen.getString(258), 1005, -1);
						break;
					default:
						break;
					}
					break;

				case 51:
				// Stage setup: confirm goes to player setup, back to the main menu.
				case 52:
					switch (keyCode)
					{
					case 16:
					case 32:
					case 4096:
						dispatch(1002);
						break;
					case 64:
					case 524288:
						gotoState(50);
						break;
					default:
						break;
					}
					break;

				case 53:
					switch (keyCode)
					{
					case 1:
					case 512:
						// setupRow runs 0 to 8: rows 2i and 2i+1 belong to slot i, and row 8 is
						// the profileChoice row. Moving up from row 0 wraps to 8.
						if (setupRow == 0)
						{
							setupRow = 8;
							break;
						}
						setupRow--;
						// Skip the second row of an empty slot.
						if (itemCounts[setupRow >> 1] == 0)
							setupRow--;
						break;

					case 2:
					case 32768:
						if (setupRow == 8)
						{
							setupRow = 0;
							break;
						}
						if (itemCounts[setupRow >> 1] == 0)
						{
							setupRow += 2;
							break;
						}
						setupRow++;
						break;

					case 4:
					case 2048:
						{
							int offset = setupRow >> 1;
							if (setupRow == 8)
							{
								// profileChoice cycles through 0 to 2 in both directions.
								if (profileChoice == 0) profileChoice = 2;
								else profileChoice--;
							}
							else if ((setupRow & 1) == 0)
							{
								itemCounts[offset]--;
								if (itemCounts[offset] < 0) itemCounts[offset] = 2;
								if (itemCounts[offset] == 2) assignFirstSlot(offset);
							}
							else rotateSlot(offset, false);
							break;
						}

					case 8:
					case 8192:
						{
							int offset = setupRow >> 1;
							if (setupRow == 8)
							{
								if (profileChoice == 2) profileChoice = 0;
								else profileChoice++;
							}
							else if ((setupRow & 1) == 0)
							{
								itemCounts[offset]++;
								if (itemCounts[offset] >= 3) itemCounts[offset] = 0;
								if (itemCounts[offset] == 1) assignFirstSlot(offset);
							}
							else rotateSlot(offset, true);
							break;
						}

					case 16:
					case 32:
					case 4096:
						{
							// At least one human and two players are needed; otherwise prompt 256.
							int numPlayers = 0;
							int numOnes = 0;
							for (int i = 0; i < 4; i++)
							{
								if (itemCounts[i] == 1) numOnes++;
								if (itemCounts[i] != 0) numPlayers++;
							}
							if (numOnes <= 0 || numPlayers < 2)
							{
								showPrompt(null, GameScreen.getString(256), -1);
								break;
							}

							SessionState.setPlayerCount(numPlayers);

							// Pack the used slots to the front of the arrays.
							for (int i = 0; i < numPlayers; i++)
							{
								if (itemCounts[i] == 0)
								{
									// With seats human, empty, computer, empty, seat 2 moves into
									// seat 1 and the game has two players.
									for (int j = i + 1; j < 4; j++)
									{
										if (itemCounts[j] != 0)
										{
											itemCounts[i] = itemCounts[j];
											itemLevels[i] = itemLevels[j];
											itemCounts[j] = 0;
											break;
										}
									}
								}
								SessionState.getPlayer(i).setScore(itemLevels[i]);
								// Mode 1 marks a human player.
								SessionState.getPlayer(i).setHuman(itemCounts[i] == 1);
							}

							// Decide who goes first with two dice each; ties are rerolled.
							int winner = -1;
							int maxLevel = -1;
							for (int i = 0; i < numPlayers; i++)
							{
								for (;;)
								{
									// rolled and sum hold the same total. Seats not yet rolled
									// still hold -1 dice from state 53, so they never match.
									int rolled = 0;
									for (int k = 0; k < 2; k++)
									{
										cellGrid[i][k] = GameUtil.randomInt(6) + 1;
										rolled += cellGrid[i][k];
									}

									int sum = 0;
									for (int k = 0; k < 2; k++)
									{
										sum += cellGrid[i][k];
									}
									boolean unique = true;
									for (int k = 0; k < 4; k++)
									{
										if (k == i) continue;
										if (itemCounts[k] == 0) break;

										int otherSum = 0;
										for (int die = 0; die < 2; die++)
											otherSum += cellGrid[k][die];

										if (sum == otherSum)
										{
											unique = false;
											break;
										}
									}
									if (unique)
									{
										if (rolled > maxLevel)
										{
											maxLevel = rolled;
											winner = i;
										}
										break;
									}
								}
							}

							// The action for profileChoice is performed before the starting player is
							// set.
							SessionState.performAction(18, profileChoice);
							SessionState.setCurrentPlayer(winner);
							chosenSlot = winner;
							gotoState(54);
							break;
						}

					case 64:
					case 524288:
						gotoState(51);
						break;

					default:
						break;
					}
					break;

				case 54:
					// Confirm ends the start order roll early through 1011.
					if (this.timer > 0)
					{
						switch (keyCode)
						{
						case 16:
						case 32:
						case 4096:
							dispatch(1011);
							break;
						default:
							break;
						}
					}
					break;

				case 55:
				case 56:
					// Text pages: up and down scroll, left and right change the page only in state
					// 55, and back returns to the state left with its soft keys.
					switch (keyCode)
					{
					case 1:
					case 512:
						this.actionPanel.previous();
						break;
					case 2:
					case 32768:
						this.actionPanel.next();
						break;
					case 4:
					case 2048:
						if (this.state == 55)
						{
							if (this.direction == 0)
								direction = 1;
							dayOfWeek = (dayOfWeek + 1) % 7;
							dayLabel = GameScreen.getString(290 + dayOfWeek);
							actionPanel.setText(dayLabel);
						}
						break;
					case 8:
					case 8192:
						if (this.state == 55)
						{
							if (this.direction == 0)
								direction = -1;
							dayOfWeek = dayOfWeek - 1;
							if (dayOfWeek < 0)
								dayOfWeek = 6;
							dayLabel = GameScreen.getString(290 + dayOfWeek);
							actionPanel.setText(dayLabel);
						}
						break;
					case 64:
					case 524288:
						dayLabel = null;
						actionPanel = null;
						state = pauseTicks;
						if (state == 50)
							setIconIndices(54, 233);
						else if (this.menuOpen)
							setIconIndices(54, 53);
						if (this.menuOpen)
							this.emitCase(0);
						break;
					default:
						break;
					}
					break;

				case 57:
					switch (keyCode)
					{
					case 64:
					case 524288:
						// Leaving the settings saves them.
						saveSettings();
						this.normalizeFooterState();
						state = pauseTicks;
						if (state == 50)
							setIconIndices(54, 233);
						else if (this.menuOpen)
							setIconIndices(54, 53);
						// In debug mode, leaving settings also pushes some states along, depending
						// on settings[3].
						if (this.autoMode && !this.settings[3])
						{
							switch (state)
							{
							case 8:
								timer = 1000;
								board.finishCurrentMove(true);
								break;
							case 41:
								board.clearBanner();
								board.panToCar(SessionState.getCurrentPlayerIndex(), true);
								gotoState(42);
								break;
							case 42:
								timer = 0;
								setIconIndices(56, -1);
								break;
							case 63:
								board.clearHeld();
								board.panToCar(SessionState.getCurrentPlayerIndex(), true);
								break;
							default:
								break;
							}
						}
						else if (this.autoMode && this.settings[3])
						{
							switch (state)
							{
							case 62:
								gotoState(40);
								break;
							default:
								break;
							}
						}
						if (this.menuOpen)
							this.emitCase(0);
						break;
					default:
						break;
					}
					break;

				case 58:
					// When the more-games page returns 1 for a key, it goes back to its "mnu" page
					// and the main menu returns.
					if (moreGamesBox != null && !moreGamesBox.isEmpty() && moreGamesBox.handleKey(keyCode) == 1)
					{
						moreGamesBox.openPage("mnu");
						Sprite.reset();
						if (pauseTicks == 50)
						{
							state = pauseTicks;
							break;
						}
						gotoState(50);
					}
					break;

				default:
					break;
				}
				return true;
			}

		case 100:
			{
				// Number entry: digit keys append, back removes the last digit.
				int digit = -1;
				switch (keyCode)
				{
				case 16:
				case 32:
					if (this.enteredNumber == 0)
					{
						gotoState(this.pauseTicks);
						break;
					}
					SessionState.performAction(19, this.enteredNumber);
					gotoState(8);
					break;
				case 64:
				case 524288:
					if (this.enteredNumber > 0)
					{
						this.enteredNumber = this.enteredNumber / 10;
						break;
					}
					this.enteredNumber = 0;
					gotoState(this.pauseTicks);
					break;
				case 128:
					digit = 0;
					break;
				case 256:
					digit = 1;
					break;
				case 512:
					digit = 2;
					break;
				case 1024:
					digit = 3;
					break;
				case 2048:
					digit = 4;
					break;
				case 4096:
					digit = 5;
					break;
				case 8192:
					digit = 6;
					break;
				case 16384:
					digit = 7;
					break;
				case 32768:
					digit = 8;
					break;
				case 65536:
					digit = 9;
					break;
				default:
					break;
				}

				// 12 followed by key 8192 gives 126. A digit that would take the number past
				// Integer.MAX_VALUE is ignored.
				if (digit != -1 && this.enteredNumber <= (Integer.MAX_VALUE - digit) / 10)
				{
					this.enteredNumber = this.enteredNumber * 10;
					this.enteredNumber = this.enteredNumber + digit;
				}
				break;
			}

		default:
			break;
		}

		return true;
	}

	/**
	 * Handles a key release. A fire release inside the 230 ms window of its press skips the
	 * running animation of the current state, setting bit 0x200000, which the animated states
	 * check. Releases then clear held pan and arrow state and go to the footer. Always returns
	 * true.
	 */
	public final boolean processKey(int keyCode) throws IOException {
		if (state != 0 && state != 1 && state != 2) {
			if (keyCode == 16 || keyCode == 4096) {
				flags &= ~0x10000;
				if (blinkTimer > 0) {
					// fire released: try to skip the running animation
					boolean consumed = false;
					if (board != null && (flags & 0x200000) == 0 && settings[3] && !dialogOpen && flagged) {
						if (state == 8 && board.hasActiveMove()) {
							// State 62 goes to 40 after the skip bit is set, so event 40 shows its
							// prompt without animation.
							flags |= 0x200000;
							timer = 1000;
							board.finishCurrentMove(true);
							consumed = true;
						} else if (state == 62 || state == 40) {
							if (!dialogOpen) {
								flags |= 0x200000;
								if (state == 62) {
									gotoState(40);
								}
								board.finishCurrentMove(true);
								consumed = true;
							}
						} else if (state == 41) {
							board.clearBanner();
							board.panToCar(SessionState.getCurrentPlayerIndex(), true);
							flags |= 0x200000;
							gotoState(42);
							consumed = true;
						} else if (state == 42) {
							// Event card: the slide ends on the next frame, and the release is not
							// consumed.
							if (timer > 0) {
								timer = 1;
							}
							setIconIndices(56, -1);
							consumed = false;
						} else if (state == 63) {
							board.clearHeld();
							board.panToCar(SessionState.getCurrentPlayerIndex(), true);
							consumed = true;
						} else if (state == 7 && !dialogOpen) {
							// State 7 takes the instant path on the next frame; the release is not
							// consumed.
							timer = 0;
							flags |= 0x200000;
						}
					}
					if (consumed) {
						return true;
					}
				}
			}
			if (cooldown > 0) {
				return true;
			}
			// Up and down releases stop vertical panning; left and right stop horizontal panning
			// and any hold repeat.
			switch (keyCode) {
			case 1:
			case 2:
			case 512:
			case 32768:
				resetCounter(false);
				break;
			case 4:
			case 8:
			case 2048:
			case 8192:
				resetCounter(true);
				dragStep = -1;
				caretOffset = 0;
				break;
			}
			if (footer != null) {
				footer.handleKeyReleased(keyCode);
			}
			// The arrow highlight clears only when the key that set it is released.
			switch (state) {
			case 19:
				switch (keyCode) {
				case 1:
				case 512:
					if (direction == 1) {
						direction = 0;
					}
					break;
				case 2:
				case 32768:
					if (direction == -1) {
						direction = 0;
					}
					break;
				}
				break;

			case 20:
			case 26:
			case 27:
			case 55:
				switch (keyCode) {
				case 4:
				case 2048:
					if (direction == 1) {
						direction = 0;
					}
					break;
				case 8:
				case 8192:
					if (direction == -1) {
						direction = 0;
					}
					break;
				}
				break;
			}
			return true;
		}
		return true;
	}

	/**
	 * Keys of the trade screens: partner choice (30), editing (31) and details (32). Always
	 * returns true.
	 */
	private boolean handleTradeKey(int keyCode) throws IOException {
		switch (state) {
		case 30:
			// Left and right change partner; confirm opens the trade with action 2000; back
			// returns to where the trade began.
			switch (keyCode) {
			case 4:
			case 2048:
				dispatch(812);
				break;
			case 8:
			case 8192:
				dispatch(813);
				break;
			case 16:
			case 32:
			case 4096:
				SessionState.performActionWithTarget(2000, SessionState.getCurrentPlayerIndex(), partnerIndex);
				gotoState(31);
				break;
			case 64:
			case 524288:
				gotoState(cursorRow);
				break;
			}
			break;

		case 31:
			switch (keyCode) {
			case 1:
			case 512:
				// After moving down from the money row to a piece, up returns straight to the
				// money row through nextPhase.
				if (lastPhase == 1) {
					selectSlot(nextPhase);
					lastPhase = 0;
				} else if (seekTarget(true)) {
					lastPhase = 0;
				}
				queueHint();
				break;

			case 2:
			case 32768:
				if (lastPhase == 0) {
					selectSlot(nextPhase);
					lastPhase = 1;
				} else if (seekTarget(false)) {
					lastPhase = 1;
				}
				queueHint();
				break;

			case 4:
			case 2048:
				// Left: on the money row it runs 810; from button 28 it moves to 27; elsewhere it
				// undoes a right move or searches sideways.
				if (depth == 22) {
					dispatch(810);
					break;
				}
				if (depth != 27) {
					if (depth == 28) {
						depth = 27;
					} else if (lastPhase == 7) {
						selectSlot(nextPhase);
						swapSide();
						lastPhase = 6;
					} else if (seekTargetInColumn(true)) {
						lastPhase = 6;
					}
				}
				break;

			case 8:
			case 8192:
				// Right: on the money row it runs 811; from button 27 it moves to 28; elsewhere it
				// undoes a left move or searches sideways.
				if (depth == 22) {
					dispatch(811);
					break;
				}
				if (depth == 27) {
					depth = 28;
					break;
				}
				if (depth != 28) {
					if (lastPhase == 6) {
						selectSlot(nextPhase);
						swapSide();
						lastPhase = 7;
					} else if (seekTargetInColumn(false)) {
						lastPhase = 7;
					}
				}
				break;

			case 16:
			case 32:
			case 4096:
				// Confirm. On the money row it moves down. On a single button, or on button 27 in
				// a two-button trade, it asks 805 or 804. On button 28 of a two-button trade it
				// runs action 2102 or asks 803. Anywhere else it opens state 32.
				if (depth == 22) {
					if (lastPhase == 0) {
						selectSlot(nextPhase);
						lastPhase = 1;
					} else if (seekTarget(false)) {
						lastPhase = 1;
					}
					queueHint();
					break;
				}
				if ((!dualPanel && (depth == 27 || depth == 28)) || (dualPanel && depth == 27)) {
					if (dualPanel && !counterEnabled) {
						showDialog(null, GameScreen.getString(206), 804, -1);
						break;
					}
					showDialog(null, GameScreen.getString(205), 805, -1);
					break;
				}
				if (dualPanel && counterEnabled && depth == 28) {
					SessionState.performSimpleAction(2102);
					drawCardRow(position, SessionState.getTransferSide(0), reversed ? 1 : 0, true);
					drawCardRow(position, SessionState.getTransferSide(1), reversed ? 0 : 1, true);
					counterEnabled = false;
					break;
				}
				if (dualPanel && !counterEnabled && depth == 28) {
					showDialog(null, GameScreen.getString(207), 803, -1);
					break;
				}
				gotoState(32);
				break;

			case 64:
			case 524288:
				// Back cancels with action 2001 only before an offer has been sent; with more than
				// two players it returns to partner choice.
				if (!dualPanel) {
					SessionState.performSimpleAction(2001);
					if (SessionState.getPlayerCount() > 2) {
						drawCardRow(position, SessionState.getCurrentPlayerIndex(), reversed ? 1 : 0, false);
						drawCardRow(position, partnerIndex, reversed ? 0 : 1, false);
						gotoState(30);
					} else {
						gotoState(cursorRow);
					}
				}
				break;
			}
			break;

		case 32:
			switch (keyCode) {
			case 16:
			case 32:
			case 4096:
				// Confirm adds or removes the piece at depth with action 2005 and marks its card:
				// frame 5 when added, 21 + group - 1 when removed.
				if (depth < 23 || depth >= 27) {
					boolean transferred = !SessionState.isSlotAccepted(depth);
					int[] cards = new int[2];
					SessionState.performActionWithTarget(2005, depth, transferred ? 1 : 0);
					drawCenteredCards(
							position,
							transferred ? 5 : 21 + (SessionState.getPieceId(SessionState.getPieceIndex(depth)) - 1),
									cards,
									isOpposite());
				}
				hasOption = SessionState.hasTransferContent() || dualPanel;
				counterEnabled = dualPanel;
				gotoState(31);
				break;

			case 64:
			case 524288:
				gotoState(31);
				break;
			}
			break;
		}
		return true;
	}

	/**
	 * Finds the map tile to move to from baseIndex. It returns the neighbour in direction reasonA
	 * when there is one (-1 skips that step), otherwise the neighbour in direction reasonB,
	 * otherwise the one in reasonC, or -1 when none exists or nothing is selected.
	 */
	private int pickAlternative(int reasonA, int reasonB, int reasonC) {
		if (baseIndex == -1) {
			return -1;
		}
		int tileA;
		if (reasonA != -1 && (tileA = board.findNeighbourSlot(baseIndex, reasonA)) != -1) {
			return tileA;
		}
		int tileB = board.findNeighbourSlot(baseIndex, reasonB);
		if (tileB != -1 && (SessionState.resolveSlot(tileB) < -16 || SessionState.resolveSlot(tileB) > -8)) {
			return tileB;
		}
		int tileC = board.findNeighbourSlot(baseIndex, reasonC);
		if (tileB == -1 && tileC != -1) {
			return tileC;
		}
		if (tileB == -1 || (SessionState.resolveSlot(tileB) >= -16 && SessionState.resolveSlot(tileB) <= -8)) {
			return tileB;
		}
		return tileC;
	}

	/**
	 * In state 20 cycles the kind through -10 to -8, skipping kinds without quota, and names it
	 * with string 137 + fieldType + 10, so -9 gives 138. Elsewhere steps choiceIndex through
	 * matchList with wraparound.
	 */
	private void cycleSelection(boolean forward) {
		if (state == 20) {
			boolean found = false;
			int oldField = fieldType;
			do {
				if (forward) {
					fieldType++;
					if (fieldType > -8) fieldType = -10;
				} else {
					fieldType--;
					if (fieldType < -10) fieldType = -8;
				}
				switch (fieldType) {
				default:
					break;
				case -10:
					found = SessionState.hasKind10Quota();
					break;
				case -9:
					found = SessionState.hasKind9Quota();
					break;
				case -8:
					found = SessionState.hasKind8Quota();
					break;
				}
			} while (!found);
			changed = oldField != fieldType;
			listPanel.setText(GameScreen.getString(fieldType + 10 + 137));
			return;
		}
		if (forward) {
			choiceIndex = (choiceIndex + 1) % choiceCount;
		} else {
			choiceIndex--;
			if (choiceIndex < 0) {
				choiceIndex = choiceCount - 1;
			}
		}
		fieldType = matchList[choiceIndex];
		changed = (choiceCount > 1);
	}

	/**
	 * Moves the trade cursor vertically; forward is the up key. From the money row down goes back
	 * to nextPhase or to the first piece or flag either party holds, else to the buttons. On the
	 * flags it walks the party's flags, leaving for the money row at the top. From a piece it
	 * scans groups above or below for one the party owns. Returns false when the cursor does not
	 * move.
	 */
	private boolean seekTarget(boolean forward) {
		if (depth == 22) {
			if (forward) {
				return false;
			}
			if (nextPhase != depth) {
				wasLocked = isLocked;
				selectSlot(nextPhase);
				return true;
			}
			Player playerA = SessionState.getTransferPlayer(0);
			Player playerB = SessionState.getTransferPlayer(1);
			// Pieces are checked before flags, and party 0 before party 1 at each one.
			for (int i = 0; i < 22; i++) {
				int piece = SessionState.getPieceIndex(i);
				if (playerA.ownsSlot(piece)) {
					setSide(true);
					selectSlot(i);
					return true;
				}
				if (playerB.ownsSlot(piece)) {
					setSide(false);
					selectSlot(i);
					return true;
				}
			}
			for (int i = 0; i < 4; i++) {
				if (playerA.hasFlag(i)) {
					setSide(true);
					selectSlot(i + 23);
					return true;
				}
				if (playerB.hasFlag(i)) {
					setSide(false);
					selectSlot(i + 23);
					return true;
				}
			}
			if (hasOption) {
				if (isOpposite()) {
					selectSlot(27);
				} else {
					selectSlot(28);
				}
				return true;
			}
			return false;
		}
		if (depth >= 23 && depth < 27) {
			Player playerA = SessionState.getTransferPlayer(isLocked ? 0 : 1);
			if (forward) {
				for (int i = depth - 23 - 1; i >= 0; i--) {
					if (playerA.hasFlag(i)) {
						wasLocked = isLocked;
						selectSlot(i + 23);
						return true;
					}
				}
				wasLocked = isLocked;
				selectSlot(22);
				return true;
			}
			for (int i = depth - 23 + 1; i < 4; i++) {
				if (playerA.hasFlag(i)) {
					wasLocked = isLocked;
					selectSlot(i + 23);
					return true;
				}
			}
			if (hasOption) {
				wasLocked = isLocked;
				if (isOpposite()) {
					selectSlot(27);
				} else {
					selectSlot(28);
				}
				return true;
			}
			return false;
		} else if (depth == 27 || depth == 28) {
			if (!forward) {
				return false;
			}
			wasLocked = isLocked;
			selectSlot(nextPhase);
			return true;
		} else {
			int column = SessionState.getPieceId(SessionState.getPieceIndex(depth));
			int pos = SessionState.findSlotIndex(column, depth);
			boolean backward = forward;
			boolean found = false;
			int foundSlot = -1;
			Player playerB = SessionState.getTransferPlayer(isLocked ? 0 : 1);
			for (int row = column + (backward ? -1 : 1); backward ? row > 0 : row < 9; row += backward ? -1 : 1) {
				for (int col = 0; col < 3; col++) {
					if (SessionState.getPieceIndex(SessionState.getSlotPiece(row, col)) != -1
							&& playerB.ownsSlot(SessionState.getPieceIndex(SessionState.getSlotPiece(row, col)))) {
						found = true;
						foundSlot = SessionState.getSlotPiece(row, col);
						if (col >= pos) {
							break;
						}
					}
				}
				if (found) {
					wasLocked = isLocked;
					selectSlot(foundSlot);
					return true;
				}
			}
			// Moving up past the first group lands on the money row.
			if (backward) {
				wasLocked = isLocked;
				selectSlot(22);
				return true;
			}
			if (hasOption) {
				wasLocked = isLocked;
				if (isOpposite()) {
					selectSlot(27);
				} else {
					selectSlot(28);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Moves the trade cursor sideways, between the two parties' columns or along a group. Returns
	 * false when there is nowhere to go, which is always so on the money row and the buttons.
	 */
	private boolean seekTargetInColumn(boolean forward) {
		Player playerA = SessionState.getTransferPlayer(isLocked ? 0 : 1);
		Player playerB = SessionState.getTransferPlayer(isLocked ? 1 : 0);
		if (depth == 22) {
			return false;
		} else if (depth >= 23 && depth < 27) {
			if (isOpposite() && !forward || !isOpposite() && forward) {
				// The other party's flags: from the upper two flags the search starts at the top,
				// from the lower two at the bottom.
				if (depth == 23 || depth == 24) {
					for (int i = 0; i < 4; i++) {
						if (playerB.hasFlag(i)) {
							setSide(!isLocked);
							selectSlot(i + 23);
							return true;
						}
					}
				} else {
					for (int i = 3; i >= 0; i--) {
						if (playerB.hasFlag(i)) {
							setSide(!isLocked);
							selectSlot(i + 23);
							return true;
						}
					}
				}
			}
			Player player = (isOpposite() && forward) || (!isOpposite() && !forward) ? playerA : playerB;
			for (int i = 0; i < 3; i++) {
				for (int j = 8; j > 0; j--) {
					if (SessionState.getPieceIndex(SessionState.getSlotPiece(j, i)) != -1 && player.ownsSlot(SessionState.getPieceIndex(SessionState.getSlotPiece(j, i)))) {
						if (player == playerB) {
							setSide(!isLocked);
						} else {
							wasLocked = isLocked;
						}
						selectSlot(SessionState.getSlotPiece(j, i));
						return true;
					}
				}
			}
			return false;
		} else if (depth == 27) {
			return false;
		} else if (depth == 28) {
			return false;
		} else {
			int column = SessionState.getPieceId(SessionState.getPieceIndex(depth));
			int posInColumn = SessionState.findSlotIndex(column, depth);
			// Groups 1 and 8 have two pieces and the others three, matching drawCardRow's rows.
			int limit = (column == 1 || column == 8) ? 2 : 3;
			if ((isOpposite() && forward) || (!isOpposite() && !forward)) {
				if ((posInColumn + 1) < limit) {
					do {
						posInColumn++;
						if (playerA.ownsSlot(SessionState.getPieceIndex(SessionState.getSlotPiece(column, posInColumn)))) {
							wasLocked = isLocked;
							selectSlot(SessionState.getSlotPiece(column, posInColumn));
							return true;
						}
					} while ((posInColumn + 1) < limit);
				}
			} else {
				if (posInColumn > 0) {
					do {
						posInColumn--;
						if (playerA.ownsSlot(SessionState.getPieceIndex(SessionState.getSlotPiece(column, posInColumn)))) {
							wasLocked = isLocked;
							selectSlot(SessionState.getSlotPiece(column, posInColumn));
							return true;
						}
					} while (posInColumn > 0);
				}
				for (int i = 0; i < 4; i++) {
					if (playerA.hasFlag(i)) {
						wasLocked = isLocked;
						selectSlot(i + 23);
						return true;
					}
				}
				for (int i = 0; i < 4; i++) {
					if (playerB.hasFlag(i)) {
						setSide(!isLocked);
						selectSlot(i + 23);
						return true;
					}
				}
				// The other party's nearest owned piece, checking groups outward above and below
				// the current one in turn.
				int lowerCol = column - 1;
				for (int upperCol = column; upperCol < 9 || lowerCol > 0; upperCol++, lowerCol--) {
					if (upperCol < 9) {
						int size = (upperCol == 1 || upperCol == 8) ? 2 : 3;
						for (int j = 0; j < size; j++) {
							if (playerB.ownsSlot(SessionState.getPieceIndex(SessionState.getSlotPiece(upperCol, j)))) {
								setSide(!isLocked);
								selectSlot(SessionState.getSlotPiece(upperCol, j));
								return true;
							}
						}
					}
					if (lowerCol > 0) {
						int size = (lowerCol == 1 || lowerCol == 8) ? 2 : 3;
						for (int j = 0; j < size; j++) {
							if (playerB.ownsSlot(SessionState.getPieceIndex(SessionState.getSlotPiece(lowerCol, j)))) {
								setSide(!isLocked);
								selectSlot(SessionState.getSlotPiece(lowerCol, j));
								return true;
							}
						}
					}
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * Moves the cursor to newDepth and keeps the old position in nextPhase for stepping back.
	 */
	private void selectSlot(int newDepth) {
		nextPhase = depth;
		depth = newDepth;
	}

	/**
	 * Changes the cursor's party and keeps the previous one in wasLocked.
	 */
	private void setSide(boolean locked) {
		wasLocked = isLocked;
		isLocked = locked;
	}

	/**
	 * Swaps back to the party the cursor was on before.
	 */
	private void swapSide() {
		boolean tmp = isLocked;
		isLocked = wasLocked;
		wasLocked = tmp;
	}

	/**
	 * True when the cursor's party is drawn in the left column (seat 0), which happens when
	 * isLocked and reversed differ.
	 */
	private boolean isOpposite() {
		return (isLocked && !reversed) || (!isLocked && reversed);
	}

	/**
	 * Clears one pan axis when its key is released. On the map, once both axes are still, the hold
	 * time resets, and in select mode or with no mode the view snaps to the nearest tile and bit
	 * 0x20000 asks update to re-read the selection.
	 */
	private void resetCounter(boolean forward) {
		if (forward) {
			countA = 0;
		} else {
			countB = 0;
		}
		if (state == 17 &&
				((!forward && countA == 0) || (forward && countB == 0))) {
			scrollHoldTime = 0;
			if ((flags & 0x200) == 0 && (flags & 0x400) == 0 &&
				(flags & 0x800) == 0 && (flags & 0x1000) == 0 &&
				(flags & 0x2000) == 0) {
				board.snapToNearestTile();
				flags |= 0x20000;
			}
		}
	}

	/**
	 * Steps a seat's score forward or back through 0 to 5, skipping scores used by other seats.
	 * With seats 0 and 1 used at scores 0 and 1, rotating seat 0 forward skips 1 and picks 2. The
	 * seat's own score is cleared first so it does not block itself.
	 */
	private void rotateSlot(int slot, boolean forward) {
		int value = itemLevels[slot];
		itemLevels[slot] = -1;
		do {
			if (forward) {
				value += 1;
				if (value >= 6) {
					value = 0;
				}
			} else {
				value -= 1;
				if (value < 0) value = 5;
			}
		} while (!isSlotFree(value));
		itemLevels[slot] = value;
	}

	/**
	 * Gives a seat the lowest score no other used seat has. With four seats and six scores, one is
	 * always free.
	 */
	private void assignFirstSlot(int slot) {
		itemLevels[slot] = -1;
		for (int i = 0; i < 6; i++) {
			if (isSlotFree(i)) {
				itemLevels[slot] = i;
				return;
			}
		}
	}

	/**
	 * True when no used seat has this score.
	 */
	private boolean isSlotFree(int value) {
		for (int i = 0; i < 4; i++) {
			if (itemCounts[i] != 0 && itemLevels[i] == value) return false;
		}
		return true;
	}

    /**
     * Draws the current state. Most game states draw the board, then drawStatus for the top strip,
     * log and dialogs, then drawFooter for the soft keys. A hint box and then the particles go on
     * top.
     */
    public final void paint(DrawContext ctx) {
        switch (this.state) {
            case 1:
            case 2:
                if (this.bgImage != null) {
                    ctx.fillRectAt(0, 0, this.width, this.height, 16777215);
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
                // The name bar shows on the map only without a dialog, and always in state 44.
                // Tiles use string 88 + type and negative types 121 + (type + 16), so -10 gives
                // 127.
                if (!this.dialogOpen && this.state == 17 || this.state == 44) {
                    int iconIndex = -1;
                    if (this.baseIndex >= 0) {
                        int slot;
                        if ((slot = SessionState.resolveSlot(this.baseIndex)) >= 0) {
                            iconIndex = slot + 88;
                        } else {
                            iconIndex = slot + 121 - -16;
                        }
                    }

                    this.drawFrame(ctx, this.backgroundSprite, 1, 0, 2, 15482, this.width - 200 >> 1, this.chosenIndex, 200, 22, true, false);
                    ctx.fillRectAt((this.width - 200 >> 1) + 2, this.chosenIndex + 2, 196, 18, 2960685);
                    if (iconIndex != -1) {
                        this.renderer.getFont(2).drawCenter(ctx, GameScreen.getString(iconIndex), this.width >> 1, this.chosenIndex + 9 + 2);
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
                // In states 26 and 27 the panel is left out when there were no kinds to choose.
                if (this.state != 26 && this.state != 27 || this.choiceCount != 0) {
                    Sprite font = this.renderer.getFont(2);
                    int rowY = this.height - (168 + this.bottomBarHeight);
                    this.drawFramedBox(ctx, this.backgroundSprite, -2, rowY, this.width - -4, 168, false);
                    ctx.fillRectAt(0, rowY + 2, this.width, 18, 2960685);
                    this.board.paintHazardMarker(ctx, this.fieldType, this.width >> 1, rowY + 79);
                    // Side arrows show only with more than one choice; the one matching direction
                    // uses frame 20.
                    if (this.changed) {
                        AnimatedSprite bg = this.backgroundSprite;
                        int seq = this.direction == 1 ? 20 : 19;
                        bg.setSequence(seq);
                        this.backgroundSprite.drawSprite(ctx, 55, rowY + 79);
                        bg = this.backgroundSprite;
                        seq = this.direction == -1 ? 20 : 19;
                        bg.setSequence(seq);
                        this.backgroundSprite.drawWithFlags(ctx, this.width - 55, rowY + 79, Integer.MIN_VALUE);
                    }

                    GameScreen.getText(this.fieldType + 16 + 121, this.dialogTemplate);
                    // In state 20 the name is followed by the price, and frame 21 marks a kind
                    // that may not go on the tile.
                    if (this.state == 20) {
                        this.compiledOp = this.dialogTemplate.concatString(" ");
                        switch(this.fieldType) {
                            case -10:
                                if (!SessionState.canTakeSlot(this.baseIndex)) {
                                    AnimatedSprite bg = this.backgroundSprite;
                                    int seq = 21;
                                    bg.setSequence(seq);
                                    this.backgroundSprite.drawSprite(ctx, this.width >> 1, rowY + 79);
                                }

                                this.compiledOp = this.compiledOp.concat(this.numberToText(SessionState.getPieceStat(this.baseIndex, 2)));
                                break;
                            case -9:
                                if (!SessionState.canUpgradeSlot(this.baseIndex)) {
                                    AnimatedSprite bg = this.backgroundSprite;
                                    int seq = 21;
                                    bg.setSequence(seq);
                                    this.backgroundSprite.drawSprite(ctx, this.width >> 1, rowY + 79);
                                }

                                this.compiledOp = this.compiledOp.concat(this.numberToText(7000000));
                                break;
                            case -8:
                                if (!SessionState.canFortifySlot(this.baseIndex)) {
                                    AnimatedSprite bg = this.backgroundSprite;
                                    int seq = 21;
                                    bg.setSequence(seq);
                                    this.backgroundSprite.drawSprite(ctx, this.width >> 1, rowY + 79);
                                }

                                this.compiledOp = this.compiledOp.concat(this.numberToText(2000000));
                                break;
                            default:
                                break;
                        }

                        font.drawCenter(ctx, this.compiledOp, this.width >> 1, rowY + 2 + 9);
                    } else {
                        font.drawCenter(ctx, this.dialogTemplate, this.width >> 1, rowY + 2 + 9);
                    }

                    this.listPanel.paint(ctx);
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
                if (this.dialogOpen) {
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
                if (this.dialogOpen) {
                    this.drawDialog(ctx);
                }
                break;
            case 42:
                this.board.paint(ctx);
                if (!this.dialogOpen) {
                    this.drawOverlay(ctx, SessionState.getCurrentEvent());
                }

                this.drawStatus(ctx);
                this.drawFooter(ctx);
                break;
            case 45:
                this.board.paint(ctx);
                this.drawHandRow(ctx);
                if (this.dialogOpen) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 48:
                ctx.drawImage(this.backdrop, 0, 0);
                this.footer.paint(ctx);
                if (this.dialogOpen) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 49:
                ctx.drawImage(this.backdrop, 0, 0);
                if (this.dialogOpen) {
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
                hand.setSequence(seq);
                // The menu row sits just above the soft key bar.
                int rowY = this.height - (this.bottomBarHeight + 2 + this.handSprite.frameBounds.height);
                this.drawTiledRow(ctx, this.handSprite, 30, 31, 32, 21, rowY, 198);
                System.out.println(" " + lastChoice + " " + this.menuIndex);
                // treat a wrap-around between the first and last choice as a single step
                if (SessionState.isRunning()) {
                    if (lastChoice == 6 && this.menuIndex == 0) {
                        lastChoice = -1;
                    }

                    if (lastChoice == 0 && this.menuIndex == 6) {
                        lastChoice = 7;
                    }
                } else {
                    if (lastChoice == 6 && this.menuIndex == 1) {
                        lastChoice = 0;
                    }

                    if (lastChoice == 1 && this.menuIndex == 6) {
                        lastChoice = 7;
                    }
                }

                AnimatedSprite bg = this.backgroundSprite;
                // The left arrow lights when the entry moved back, the right when it moved
                // forward.
                seq = this.menuIndex < lastChoice ? 20 : 19;
                bg.setSequence(seq);
                this.backgroundSprite.drawSprite(ctx, 58, rowY + 15 - (this.columnCount >> 1));
                bg = this.backgroundSprite;
                seq = this.menuIndex > lastChoice ? 20 : 19;
                bg.setSequence(seq);
                this.backgroundSprite.drawWithFlags(ctx, 212, rowY + 15 - (this.columnCount >> 1), Integer.MIN_VALUE);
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
                    default:
                        break;
                }

                this.renderer.getFont(1).drawCenter(ctx, GameScreen.getString(text), 135, rowY + 15);
                this.drawFooter(ctx);
                if (this.dialogOpen) {
                    this.drawDialog(ctx);
                }
                break;
            }
            case 51:
            case 52:
                ctx.drawImage(this.backdrop, 0, 0);
                this.renderer.getFont(2).drawCenter(ctx, GameScreen.getString(236), this.width >> 1, 10);
                // The stage preview is clipped below the title; state 52 shows the option summary
                // instead.
                if (this.state == 51) {
                    ctx.pushClip();
                    ctx.setClipRect(0, 22, this.width, this.listHeight);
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
                if (this.dialogOpen) {
                    this.drawDialog(ctx);
                }
                break;
            case 55:
            case 56: {
                this.drawPanelBase(ctx);
                ctx.drawImage(this.banner, this.width - this.banner.getWidth() >> 1, 6);
                int rowY = 6 + this.banner.getHeight();
                rowY += 17;
                // Heading 60 or 61 over the text panel. State 55 also shows the page name from 297
                // onward and side arrows.
                this.renderer.getFont(2).drawCenter(ctx, GameScreen.getString(this.state == 55 ? 60 : 61), this.width >> 1, rowY);
                this.drawFramedBox(ctx, this.backgroundSprite, this.width - 210 >> 1, rowY + 28, 210, this.height - (rowY + 28), false);
                this.actionPanel.paint(ctx);
                if (this.state == 55) {
                    this.renderer.getFont(2).drawCenter(ctx, GameScreen.getString(297 + this.dayOfWeek), this.width >> 1, this.height - this.bottomBarHeight - 10);
                    AnimatedSprite bg = this.backgroundSprite;
                    int seq = this.direction == 1 ? 20 : 19;
                    bg.setSequence(seq);
                    this.backgroundSprite.drawSprite(ctx, 26, this.height - this.bottomBarHeight - 18);
                    bg = this.backgroundSprite;
                    seq = this.direction == -1 ? 20 : 19;
                    bg.setSequence(seq);
                    this.backgroundSprite.drawWithFlags(ctx, this.width - 26, this.height - this.bottomBarHeight - 18, Integer.MIN_VALUE);
                }

                this.drawFooter(ctx);
                break;
            }
            case 57:
                this.drawPanelBase(ctx);
                ctx.drawImage(this.banner, this.width - this.banner.getWidth() >> 1, 6);
                this.footer.paint(ctx);
                if (this.dialogOpen) {
                    this.drawDialog(ctx);
                }

                this.drawFooter(ctx);
                break;
            case 58:
                // Drawing happens only once moreGamesBox exists and reports open.
                if (moreGamesBox != null && moreGamesBox.isOpen()) {
                    moreGamesBox.paint(ctx.graphics);
                }
                break;
            default:
                break;
        }

        // Hint box: a framed panel with a figure whose frame blinks with demoFlip, and the hint
        // text.
        if (this.alertShown) {
            this.drawFramedBox(ctx, this.backgroundSprite, this.width - 232 >> 1, 63, 232, 173, true);
            ctx.fillRectAt(20, 73, 132, 152, 16777215);
            ctx.drawLineAt(20, 73, 152, 73, 0);
            ctx.drawLineAt(20, 225, 152, 225, 0);
            AnimatedSprite bannerSprite = this.bannerSprite;
            int seq = 2;
            bannerSprite.setSequence(seq);
            this.bannerSprite.drawSprite(ctx, 20 - this.bannerSprite.frameBounds.width, 73);
            this.bannerSprite.drawWithFlags(ctx, 152, 73, 536870912);
            bannerSprite = this.bannerSprite;
            seq = this.demoFlip ? 1 : 0;
            bannerSprite.setSequence(seq);
            this.bannerSprite.drawSprite(ctx, 154, 95);
            this.errorBox.paint(ctx);
        }

        // The canvas is painted exactly once per frame. State 50 paints it under the banner. When
        // menuOpen is set, drawStatus paints it before the bottom bar. Otherwise it is painted here,
        // on top of everything.
        if (this.state != 50 && !this.menuOpen && this.canvas != null) {
            this.canvas.draw(ctx);
        }

    }

    /**
     * Overlays shared by the board states, in this order: log box, dialog, status columns,
     * particles while paused, the footer menu, then the board overview. While clipRegion runs, the
     * columns animate the hand-over from the previous player.
     */
    private void drawStatus(DrawContext ctx) {
        if (this.logVisible) {
            this.drawFramedBox(ctx, this.backgroundSprite, this.width - 216 >> 1, this.height - (28 + this.bottomBarHeight), 216, 28 + this.bottomBarHeight, false);
            this.logBox.paint(ctx);
        }

        if (this.dialogOpen) {
            this.drawDialog(ctx);
        }

        if (this.clipRegion > 0) {
            int previousPlayer;
            if ((previousPlayer = SessionState.getCurrentPlayerIndex() - 1) < 0) {
                previousPlayer = SessionState.getPlayerCount() - 1;
            }

            this.drawColumns(ctx, this.clipRegion, SessionState.getCurrentPlayerIndex(), previousPlayer);
        } else {
            int chosen;
            // Before the first turn (bit 0x40000 clear), the starting seat from setup is
            // highlighted.
            if ((this.flags & 262144) == 0) {
                chosen = this.chosenSlot;
            } else {
                chosen = SessionState.getCurrentPlayerIndex();
            }

            this.drawColumns(ctx, -1, chosen, -1);
        }

        if (this.menuOpen && this.canvas != null) {
            this.canvas.draw(ctx);
        }

        this.footer.paint(ctx);
        if (this.bottomVisible) {
            this.drawFramedBox(ctx, this.backgroundSprite, this.width - 236 >> 1, 60, 236, 200, true);
            this.board.paintRegion(ctx, true, this.width >> 1, 160);
        }

    }

    /**
     * Draws one status button: left cap, body tiled and clipped between the caps, right cap, and
     * an optional centred label. The primary look uses frames style + 6, style and 18; the
     * secondary uses 19 on both sides, mirrored on the right, and style + 12 for the body. With
     * highlight, the button's centre x goes to highScores for coin animations.
     */
    private void drawItemButton(DrawContext ctx, int x, int y, int width, int style, int index, CompactString label, int mode, boolean highlight) {
        // Bit 2 of mode chooses the secondary look, which uses font 0 and the same cap on both
        // sides. Bit 1 draws the label. Callers pass a null label only when bit 1 is clear.
        boolean primary = (mode & 2) == 0;
        Sprite font;
        if (primary) {
            font = this.renderer.getFont(1);
        } else {
            font = this.renderer.getFont(0);
        }

        AnimatedSprite bitmap = this.bitmapA;
        int bitmapSeq = primary ? 0 : 12;
        bitmap.setSequence(bitmapSeq);
        int frameW = this.bitmapA.frameBounds.width;
        bitmap = this.bitmapA;
        int seqIdx = primary ? style + 6 : 19;
        bitmap.setSequence(seqIdx);
        this.bitmapA.drawSprite(ctx, x, y);
        int leftW = this.bitmapA.frameBounds.width;
        int rightW;
        if (primary) {
            bitmap = this.bitmapA;
            seqIdx = 18;
            bitmap.setSequence(seqIdx);
            rightW = this.bitmapA.frameBounds.width;
            this.bitmapA.drawSprite(ctx, x + width - rightW, y);
        } else {
            bitmap = this.bitmapA;
            seqIdx = 19;
            bitmap.setSequence(seqIdx);
            rightW = this.bitmapA.frameBounds.width;
            this.bitmapA.drawWithFlags(ctx, x + width - rightW, y, 536870912);
        }

        // fill the middle between the two caps, clipped to the button body
        this.clipRect.set(x + leftW, 0, width - leftW - rightW, this.height);
        Rect clip = this.clipRect;
        if (clip.intersects(ctx.clip)) {
            Rect bodyClip = this.clipRect;
            ctx.pushClip();
            ctx.applyClip(bodyClip);
            bitmap = this.bitmapA;
            seqIdx = primary ? style : style + 12;
            bitmap.setSequence(seqIdx);
            int span = width - (leftW + rightW);

            // The tiles run one frame past the body and the clip trims the last one.
            for(int px = 0; px < span + frameW; px += frameW) {
                this.bitmapA.drawSprite(ctx, x + px + leftW, y);
            }

            ctx.popClip();
        }

        if ((mode & 1) != 0) {
            font.drawCenter(ctx, label, x + (width >> 1) + 7, y + 12);
        }

        if (highlight && index >= 0 && index < 4) {
            this.highScores[index] = x + (width >> 1);
        }

    }

    private void drawItemButton(DrawContext ctx, int x, int y, int width, int style, int index, CompactString label, int mode) {
        this.drawItemButton(ctx, x, y, width, style, index, label, mode, false);
    }

    private void layoutColumns() {
        this.wideColumnWidth = 96;
        this.narrowColumnWidth = 48;
        int total;
        if ((total = this.narrowColumnWidth * (SessionState.getPlayerCount() - 1) + this.wideColumnWidth) >= this.width - 3) {
            // If the widest column plus the narrow ones would reach width-3, every narrow column
            // shrinks evenly. For example, with width 240 and 5 players the total is 288 against
            // 237, so narrowColumnWidth drops by 1+51/4 = 13 to 35, giving 236.
            this.narrowColumnWidth -= 1 + (total - this.width + 3) / (SessionState.getPlayerCount() - 1);
        }

    }

    private void computeColumnGap() {
        // This reads both column widths, so layoutColumns must run first. For example, with
        // width 240 and 3 players the gap is (240-96-96)/4 = 12.
        this.columnGap = this.width;
        this.columnGap -= this.wideColumnWidth;
        this.columnGap -= this.narrowColumnWidth * (SessionState.getPlayerCount() - 1);
        this.columnGap /= SessionState.getPlayerCount() + 1;
    }

    /**
     * Draws the status strip: background tiles, then one button per player, left to right. As
     * viewY falls from 600 to 0 the selected column grows from narrow to wide and other, when set,
     * shrinks from wide to narrow, which animates the hand-over.
     */
    private void drawColumns(DrawContext ctx, int viewY, int selected, int other) {
        int used = 0;
        int px = 0;
        // With no selection, player 0 is highlighted.
        if (selected == -1) {
            selected = 0;
        }

        AnimatedSprite bitmap = this.bitmapA;
        int seq = 24;
        bitmap.setSequence(seq);
        int tileW = this.bitmapA.frameBounds.width;

        for(int x = px; x < this.width; x += tileW) {
            this.bitmapA.drawSprite(ctx, x, 0);
        }

        if (viewY < 0) {
            viewY = 0;
        }

        if (viewY > 600) {
            viewY = 600;
        }

        // The clamped viewY from 0 to 600 scales the extra width px linearly. With wideColumnWidth
        // 96 and narrowColumnWidth 48, viewY 0 gives px 48, viewY 300 gives px 24 and viewY 600
        // gives px 0.
        px = (this.wideColumnWidth - this.narrowColumnWidth) * (600 - viewY) / 600;

        for(int idx = 0; idx < SessionState.getPlayerCount(); ++idx) {
            int score = SessionState.getPlayer(idx).getScore();
            // Each column starts after idx+1 gaps plus the widths already used. This matches
            // computeColumnGap, which splits the free space into playerCount+1 gaps.
            int x = this.columnGap * (idx + 1) + used;
            if (idx == selected) {
                this.drawItemButton(ctx, x, 0, this.narrowColumnWidth + px, score, idx, null, 0, true);
                // The number label is drawn only when the selected column is fully expanded, at
                // wideColumnWidth.
                if (viewY == 0) {
                    int value = this.displayedValues[idx];
                    CompactString text = this.textBuffer;
                    this.appendNumber(value, text);
                    this.drawItemButton(ctx, x, 0, this.wideColumnWidth, score, idx, this.textBuffer, 1);
                }

                used += this.narrowColumnWidth + px;
            } else if (idx == other) {
                this.drawItemButton(ctx, x, 0, this.wideColumnWidth - px, score, idx, null, 2, true);
                used += this.wideColumnWidth - px;
            } else {
                this.drawItemButton(ctx, x, 0, this.narrowColumnWidth, score, idx, null, 2, true);
                used += this.narrowColumnWidth;
            }
        }

    }

    /**
     * Tiles the soft key bar along the bottom and draws the left label 4 in from the left and the
     * right label right-aligned 4 in from the right, both centred in the bar's height.
     */
    private void drawFooter(DrawContext ctx) {
        Sprite smallFont = this.renderer.getFont(1);
        AnimatedSprite bg = this.backgroundSprite;
        int step = 22;
        bg.setSequence(step);
        int baseY = this.height - this.bottomBarHeight;
        int stepX = this.backgroundSprite.frameBounds.width;

        for(int x = 0; x < this.width; x += stepX) {
            this.backgroundSprite.drawSprite(ctx, x, baseY);
        }

        int imageHeight = smallFont.getHeight();
        int y = this.height - this.bottomBarHeight + (this.bottomBarHeight - imageHeight >> 1);
        if (this.leftIconId >= 0) {
            smallFont.drawAt(ctx, this.current, 4, y);
        }

        if (this.rightIconId >= 0) {
            int textW = smallFont.width(this.pendingText);
            smallFont.drawAt(ctx, this.pendingText, this.width - textW - 4, y);
        }

    }

    /**
     * Sets the soft key text ids, -1 hiding a key. Text is fetched only when an id changes. While
     * a hint is up the ids go to pendingIconLeft and pendingIconRight instead, for the hint to
     * apply when it closes.
     */
    private void setIconIndices(int left, int right) {
        if (this.alertShown) {
            this.pendingIconLeft = left;
            this.pendingIconRight = right;
        } else {
            if (this.leftIconId != left) {
                this.leftIconId = left;
                if (this.leftIconId >= 0) {
                    GameScreen.getText(this.leftIconId, this.current);
                }
            }

            if (this.rightIconId != right) {
                this.rightIconId = right;
                if (this.rightIconId >= 0) {
                    GameScreen.getText(this.rightIconId, this.pendingText);
                }
            }
        }

    }

    /**
     * Build panel of state 19: the tile name, one column per kind with its base stat, stock,
     * pending count and cost, and on the right the tile's value, trial value and total cost. The
     * column of the current kind is shaded.
     */
    private void drawSlotRows(DrawContext gr) {
        Sprite font = this.renderer.getFont(2);
        // A single kind is shown unless building kind 1 is active; the upgrade row is read only
        // for two kinds, so its count and cost stay 0 otherwise.
        boolean singleKind = SessionState.isBuildingKind1Active() ? false : true;
        int y = this.height - (148 + this.bottomBarHeight);
        int reinforceCount = SessionState.getPendingStat(this.baseIndex, 0);
        int reinforceCost = SessionState.getPieceStat(this.baseIndex, 0) * reinforceCount;
        int upgradeCount = 0;
        int upgradeCost = 0;
        if (!singleKind) {
            upgradeCount = SessionState
                .getPendingStat(this.baseIndex, 1);
            upgradeCost = SessionState.getPieceStat(this.baseIndex, 1)
                * upgradeCount;
        }
        int totalCost = SessionState.getTrialCost();
        drawFramedBox(gr, this.backgroundSprite, -2, y, this.width + 4, 148, false);
        int slots = singleKind ? 1 : 2;
        if (slots == 1) {
            gr.fillRectAt(0, y + 2 + 18, 152, 128, 2515616);
        } else {
            gr.fillRectAt(this.alignment == 0 ? 0 : 76, y + 2 + 18, 76, 128,
                    2515616);
        }
        gr.fillRectAt(0, y + 2, this.width, 18, 2960685);

        GameScreen.getText(88 + SessionState.resolveSlot(this.baseIndex), this.dialogTemplate);
        font.drawCenter(gr, this.dialogTemplate, this.width >> 1, y + 2 + 9);

        GameScreen.getText(119, this.dialogTemplate);
        font.drawCenter(gr, this.dialogTemplate, 196, y + 41);
        this.textBuffer.setLength(0);
        int cost = SessionState.getSlotValue(this.baseIndex);
        appendNumber(cost, this.textBuffer);
        font.drawCenter(gr, this.textBuffer, 196, y + 53);

        GameScreen.getText(120, this.dialogTemplate);
        font.drawCenter(gr, this.dialogTemplate, 196, y + 77);
        this.textBuffer.setLength(0);
        int bonus = SessionState.getTrialSlotValue(this.baseIndex);
        appendNumber(bonus, this.textBuffer);
        font.drawCenter(gr, this.textBuffer, 196, y + 89);

        GameScreen.getText(118, this.dialogTemplate);
        font.drawCenter(gr, this.dialogTemplate, 196, y + 117);
        this.textBuffer.setLength(0);
        appendNumber(totalCost, this.textBuffer);
        font.drawCenter(gr, this.textBuffer, 196, y + 129);

        for (int i = 0; i < slots; ++i) {
            int sx = (slots == 1) ? 76 : (i * 76 + 38);
            // Frame 10 marks the held direction on the current kind; the lower arrow is drawn
            // flipped.
            this.backgroundSprite.setSequence(this.alignment == i
                    && this.direction == 1 ? 10 : 9);
            this.backgroundSprite.drawSprite(gr, sx, y + 35);

            this.textBuffer.setLength(0);

            int startRes = SessionState.getPieceStat(this.baseIndex, i);
            appendNumber(startRes, this.textBuffer);
            font.drawCenter(gr, this.textBuffer, sx, y + 55);

            gr.fillRectAt(sx - 9, y + 69, 32, 19, 2960685);
            this.board.paintDirectionArrow(gr, i, sx - 15, y + 90);
            this.textBuffer.setLength(0);
            this.textBuffer.appendInt(SessionState.getBuildingStock(i));
            font.drawCenter(gr, this.textBuffer, sx + 14 - 1, y + 69 + 9);

            GameScreen.getText(116, this.dialogTemplate);
            this.bufferArray[0].setLength(0);
            this.bufferArray[0]
                .appendInt(i == 0 ? reinforceCount : upgradeCount);
            // join's result replaces dialogTemplate, so the next getText writes into the joined
            // string.
            this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
            font.drawCenter(gr, this.dialogTemplate, sx, y + 99);

            GameScreen.getText(117, this.dialogTemplate);
            this.bufferArray[0].setLength(0);
            int sideCost = (i == 0 ? reinforceCost : upgradeCost);
            appendNumber(sideCost, this.bufferArray[0]);
            this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
            font.drawCenter(gr, this.dialogTemplate, sx, y + 112);

            this.backgroundSprite.setSequence(this.alignment == i
                    && this.direction == -1 ? 10 : 9);
            this.backgroundSprite.drawWithFlags(gr, sx, y + 133, 1 << 30);
        }
    }

    /**
     * A frame whose body is also filled.
     */
    public final void drawFramedBox(DrawContext gr, AnimatedSprite spr, int x, int y,
            int width, int height, boolean nodivider) {
        drawFrame(gr, spr, 1, 0, 2, 15482, x, y, width, height, nodivider, true);
    }

    /**
     * Draws a frame from three sprite frames: 1 for corners, 0 for the horizontal edge and 2 for
     * the vertical edge, with mirrored copies for the other sides. With nodivider false, no bottom
     * edge or bottom corners are drawn and the sides run to the screen bottom. The clip ends at
     * full screen and the offset is restored.
     */
    private void drawFrame(DrawContext gr, AnimatedSprite spr, int corner,
            int rowTile, int colTile, int hover, int x, int y, int width, int height,
            boolean nodivider, boolean background) {
        int prevOffX = gr.offsetX, prevOffY = gr.offsetY;
        spr.setSequence(1);
        spr.drawSprite(gr, x, y);
        int ch = spr.frameBounds.height;
        int cw = spr.frameBounds.width;
        if (nodivider)
            spr.drawWithFlags(gr, x, y + height - cw, 1 << 30);
        spr.drawWithFlags(gr, x + width - ch, y, 1 << 29);
        if (nodivider)
            spr.drawWithFlags(gr, x + width - ch, y + height - cw, 3 << 29);
        spr.setSequence(0);
        int sw = spr.frameBounds.width;
        int sh = spr.frameBounds.height;
        int innerX = x + ch;
        int innerW = width - (ch << 1);
        gr.setClipRect(innerX, 0, innerW, this.height);
        int xseg = innerX;
        for (innerX += innerW; xseg < innerX; xseg += sh) {
            spr.drawSprite(gr, xseg, y);
            if (nodivider)
                spr.drawWithFlags(gr, xseg, y + height - cw, 1 << 30);
        }
        spr.setSequence(2);
        int rh = spr.frameBounds.width;
        int rw = spr.frameBounds.height;
        // the side columns are drawn with the offset cleared, so the vertical offset is added by hand
        int yTop = y + cw + prevOffY;
        int yBottom = (nodivider ? y + height - cw : this.height) + prevOffY;
        // The side columns are drawn with the offset cleared.
        gr.setOffset(0, 0);
        gr.setClipRect(0, yTop, this.width, yBottom - yTop);
        for (int yseg = yTop; yseg < yBottom; yseg += rh) {
            spr.drawSprite(gr, x, yseg);
        }
        for (int yseg = y + cw + prevOffY; yseg < yBottom; yseg += rh) {
            spr.drawWithFlags(gr, x + width - ch, yseg, 1 << 29);
        }
        gr.setClipRect(0, 0, this.width, this.height);
        if (background)
            gr.fillRectAt(x + rw, y + sw + prevOffY, width
                            - (ch << 1), (nodivider ? y + height - cw : this.height)
                            - (y + sw), 15482);
        gr.setOffset(prevOffX, prevOffY);
    }

    /**
     * Draws a bar width wide at (x, y) from a left cap, a tiled middle clipped between the caps,
     * and a right cap.
     */
    public final void drawTiledRow(DrawContext gr, AnimatedSprite spr, int leftTile,
            int inner, int rightTile, int x, int y, int width) {
        spr.setSequence(leftTile);
        int leftW = spr.frameBounds.height;
        spr.drawSprite(gr, x, y);
        spr.setSequence(rightTile);
        int rightW = spr.frameBounds.height;
        spr.drawSprite(gr, x + width - rightW, y);
        spr.setSequence(inner);
        int stepW = spr.frameBounds.height;
        gr.pushClip();
        gr.setClipRect(x + leftW, 0, width - (leftW + rightW), this.height);
        for (int xseg = x + leftW; xseg < x + width - rightW; xseg += stepW) {
            spr.drawSprite(gr, xseg, y);
        }
        gr.popClip();
    }

    /**
     * Summary of the stage options for state 52, drawn in a framed box with the graphics offset at
     * its corner: stage name, dice, risk objects, blockers, starting funds, the two building
     * stocks and the kind quotas. The offset is reset at the end.
     */
    private void drawInfoPanel(DrawContext gr) {
        Sprite smallFont = this.renderer.getFont(1);
        drawFramedBox(gr, this.backgroundSprite, this.width - 215 >> 1, 27, 215, 144,
                true);
        gr.setOffset(this.width - 215 >> 1, 27);

        this.quitButton.setSequence(10);
        this.quitButton.drawSprite(gr, 23, 19);
        GameScreen.getText(365 + this.selectedSetting, this.dialogTemplate);
        smallFont.drawCenter(gr, this.dialogTemplate, 74, 19);

        this.quitButton.setSequence(1);
        this.quitButton.drawSprite(gr, 23, 63);
        if (SessionState.getActiveDice() == 2) {
            this.quitButton.setSequence(2);
            this.quitButton.drawSprite(gr, 43, 63);
        }
        int riskObjects = SessionState.getRiskObjectCount();
        this.quitButton.setSequence(3);
        for (int i = 0; i < riskObjects; ++i) {
            this.quitButton.drawSprite(gr, 23 + i * 20, 105);
        }
        int blockers = SessionState.getBlockerCount();
        this.quitButton.setSequence(0);
        for (int i = 0; i < blockers; ++i) {
            this.quitButton.drawSprite(gr, 23 + i * 20, 130);
        }

        this.quitButton.setSequence(6);
        this.quitButton.drawSprite(gr, 137, 19);
        this.textBuffer.setLength(0);
        int startingFunds = SessionState.getStartingFunds();
        appendNumber(startingFunds, this.textBuffer);
        smallFont.drawCenter(gr, this.textBuffer, 177, 19);

        this.quitButton.setSequence(7);
        this.quitButton.drawSprite(gr, 137, 54);
        this.textBuffer.setLength(0);
        this.textBuffer.appendInt(SessionState.getStartBuildingStock(0));
        smallFont.drawCenter(gr, this.textBuffer, 177, 54);

        this.quitButton.setSequence(4);
        this.quitButton.drawSprite(gr, 137, 81);
        this.textBuffer.setLength(0);
        this.textBuffer.appendInt(SessionState.getStartBuildingStock(1));
        smallFont.drawCenter(gr, this.textBuffer, 177, 81);

        int kind9Quota = SessionState.getKind9Quota();
        this.quitButton.setSequence(5);
        for (int i = 0; i < kind9Quota; ++i) {
            this.quitButton.drawSprite(gr, 137 - ((kind9Quota - 1) * 13 >> 1) + i * 13, 105);
        }
        int kind10Quota = SessionState.getKind10Quota();
        this.quitButton.setSequence(8);
        for (int i = 0; i < kind10Quota; ++i) {
            this.quitButton.drawSprite(gr, 177 - ((kind10Quota - 1) * 13 >> 1) + i * 13, 105);
        }

        if (SessionState.hasKind8Quota()) {
            this.quitButton.setSequence(9);
            this.quitButton.drawSprite(gr, 137, 130);
        }
        gr.setOffset(0, 0);
    }

    /**
     * Auction screen: the piece's colour bar tinted by owner, the other pieces of its group to the
     * right, the price and best bid, and the players' amounts at the top, with the bidder in the
     * primary look. State 39 shows the tile card from the backdrop instead.
     */
    private void drawDetailPanel(DrawContext gr) {
        int mySlot = SessionState.getPieceIndex(this.colorIndex);
        int group = SessionState.getPieceId(mySlot);
        int posInGroup = SessionState.findSlotIndex(group, this.colorIndex);
        Sprite font = this.renderer.getFont(2);

        drawPanelBase(gr);
        if (this.state == 39) {
            drawGameOver(gr);
            return;
        }

        int col;
        int owner = SessionState.getSlotOwner(mySlot);
        if (owner < 0) {
            col = 0xffffff;
        } else {
            col = codes[SessionState.getPlayer(owner).getScore()];
        }
        gr.fillRectAt(41, 108, 64, 21, col);
        // colorPalette has eight entries, so group must be 1..8.
        gr.fillRectAt(48, 90, 50, 18, colorPalette[group - 1]);
        this.barSprite.setSequence(0);
        this.barSprite.drawSprite(gr, 36, 82);

        int barX = 113;
        int rank = 0;
        for (int i = 0; i < 3; ++i) {
            if (i == posInGroup)
                continue;
            int slot = SessionState.getSlotPiece(group, i);
            if (slot == -1)
                continue;
            owner = SessionState.getSlotOwner(SessionState.getPieceIndex(slot));
            if (owner < 0) {
                col = 0xffffff;
            } else {
                col = codes[SessionState.getPlayer(owner).getScore()];
            }
            gr.fillRectAt(barX + 5, 112, 34, 14, col);
            gr.fillRectAt(barX + 9, 103, 26, 8, colorPalette[group - 1]);
            this.barSprite.setSequence(rank + 1);
            this.barSprite.drawSprite(gr, barX, 94);
            barX += 47;
            ++rank;
        }

        drawFramedBox(gr, this.backgroundSprite, this.width - 198 >> 1, 44, 198, 40,
                true);
        gr.fillRectAt((this.width - 198 >> 1) + 2, 46, 194,
                18, 2960685);
        GameScreen.getText(228, this.dialogTemplate);
        this.args[0] = GameScreen.getString(88 + this.colorIndex);
        this.args[1] = numberToText(SessionState.getPiecePrice(mySlot));
        this.dialogTemplate = this.dialogTemplate.join(this.args);
        font.drawCenter(gr, this.dialogTemplate, this.width >> 1, 55);
        GameScreen.getText(229, this.dialogTemplate);
        this.args[0] = numberToText(SessionState.getBestScore());
        this.dialogTemplate = this.dialogTemplate.join(this.args);
        font.drawCenter(gr, this.dialogTemplate, this.width >> 1, 73);

        int idx = 0;

        this.bitmapA.setSequence(24);
        int w = this.bitmapA.frameBounds.height;
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < this.width; x += w) {
                this.bitmapA.setSequence(24);
                this.bitmapA.drawSprite(gr, x, y * 22);
            }
            // Two buttons per row, one in each screen half, until every player is drawn.
            for (int x = 0; x < 2; ++x, ++idx) {
                if (idx >= SessionState.getPlayerCount())
                    break;
                int amount = this.displayedValues[idx];
                appendNumber(amount, this.textBuffer);
                drawItemButton(gr, (this.width >> 2) - 48 + x * (this.width >> 1),
                        y * 22, 96, SessionState.getPlayer(idx).getScore(),
                        idx, this.textBuffer, 1
                                | (idx != this.activeSlot ? 1 << 1 : 0));
            }
            if (idx >= SessionState.getPlayerCount())
                break;
        }
    }

    /**
     * Trade screen: backdrop with the card rows, the offer buttons, both parties at the top, the
     * money balance, and the cursor marks for the current depth. In state 30 the partner gets side
     * arrows for changing it.
     */
    private void drawMatchScreen(DrawContext gr) {
        gr.drawImage(this.backdrop, 0, 0);
        Sprite smallFont = this.renderer.getFont(1);
        Sprite font = this.renderer.getFont(2);
        int[] cursorPos = new int[2];
        if (this.hasOption) {
            Sprite buttonFont = this.renderer.getFont(1);
            int by = this.height - (this.bottomBarHeight + this.footer.fontHeight + 3);
            // Two buttons side by side or one centred; a button under the cursor uses the pressed
            // frames.
            int bx = this.dualPanel ? (this.width - 6 >> 1) - 110 - 16 : this.width - 110 - 32 >> 1;
            for (int i = 0; i < (this.dualPanel ? 2 : 1); ++i) {
                boolean pressed = !this.dualPanel && (this.depth == 27 || this.depth == 28)
                        || this.dualPanel && i == this.depth - 27;
                drawTiledRow(gr, this.backgroundSprite, pressed ? 5 : 3, pressed ? 6 : 4,
                        pressed ? 8 : 7, bx + 16, by, 110);
                int label;
                if (!this.dualPanel) {
                    label = 201;
                } else if (this.counterEnabled) {
                    label = i == 0 ? 201 : 203;
                } else {
                    label = i == 0 ? 202 : 204;
                }
                buttonFont.drawCenter(gr, GameScreen.getString(label), bx + 16 + 55 + 11,
                        by + (this.footer.fontHeight >> 1));
                bx += 116;
            }
        }

        this.bitmapA.setSequence(24);
        int w = this.bitmapA.frameBounds.height;
        for (int x = 0; x < this.width; x += w) {
            this.bitmapA.drawSprite(gr, x, 0);
        }

        int px = (this.width >> 1) - 96 >> 1;
        for (int i = 0; i < 2; ++i) {
            Player player;
            if (this.state == 30) {
                player = i == 0 ? SessionState.getCurrentPlayer() : SessionState.getPlayer(this.partnerIndex);
            } else if (this.reversed) {
                player = SessionState.getTransferPlayer(i == 0 ? 1 : 0);
            } else {
                player = SessionState.getTransferPlayer(i);
            }
            int value = this.displayedValues[player.getOwner()];
            appendNumber(value, this.textBuffer);
            drawItemButton(gr, px, 0, 96, player.getScore(), player.getOwner(),
                    this.textBuffer, 1, true);
            if (this.state == 30 && i == 1) {
                this.iconSprite.setSequence(6);
                this.iconSprite.drawWithFlags(gr, px + 48 - 42 + 7, this.chosenIndex >> 1,
                        Integer.MIN_VALUE);
                this.iconSprite.drawSprite(gr, px + 48 + 42 + 7, this.chosenIndex >> 1);
            }
            px += this.width >> 1;
        }

        if (this.state != 30) {
            if ((this.state == 31 || this.state == 32) && this.depth == 22) {
                // tiled strip whose right cap is the mirrored left cap
                int sx = this.width - 106 >> 1;
                this.iconSprite.setSequence(47);
                int capW = this.iconSprite.frameBounds.height;
                this.iconSprite.drawSprite(gr, sx, 43);
                this.iconSprite.drawWithFlags(gr, sx + 106, 43, Integer.MIN_VALUE);
                this.iconSprite.setSequence(46);
                int stepW = this.iconSprite.frameBounds.height;
                gr.pushClip();
                gr.setClipRect(sx + capW, 0, 106 - (capW << 1), this.height);
                for (int x = sx + capW; x < sx + 106 - capW; x += stepW) {
                    this.iconSprite.drawSprite(gr, x, 43);
                }
                gr.popClip();
            }
            int balance = SessionState.getTransferAmount();
            if (balance != 0) {
                // The arrow points left or right by the sign of the balance, flipped when
                // reversed; the number shows its size.
                if (balance < 0 && !this.reversed || balance > 0 && this.reversed) {
                    this.iconSprite.setSequence(6);
                    this.iconSprite.drawWithFlags(gr, (this.width >> 1) - 44, 33,
                            Integer.MIN_VALUE);
                } else {
                    this.iconSprite.setSequence(6);
                    this.iconSprite.drawSprite(gr, (this.width >> 1) + 44, 33);
                }
            }
            if (balance < 0) {
                balance = -balance;
            }
            this.textBuffer.setLength(0);
            appendNumber(balance, this.textBuffer);
            smallFont.drawCenter(gr, this.textBuffer, this.width >> 1, 33);
        }

        // On a flag the flag row is marked; on a piece its card is highlighted and, in state 31, a
        // name tag shows above or below it.
        if ((this.state == 31 || this.state == 32) && this.depth != 22) {
            if (this.depth >= 23 && this.depth < 27) {
                drawSeatCards(gr, 45, isOpposite());
            } else if (this.depth != 27 && this.depth != 28) {
                drawCenteredCards(gr, 20, cursorPos, isOpposite());
                if (this.state == 31) {
                    boolean below = cursorPos[1] > this.height >> 1;
                    int bx = isOpposite() ? 4 : this.width - 4 - 110;
                    int by = below ? cursorPos[1] - 116 + 118 - 22 : cursorPos[1] + 23;
                    drawFramedBox(gr, this.backgroundSprite, bx, by, 110, 22, true);
                    gr.fillRectAt(bx + 2, by + 2, 106, 18, 2960685);
                    font.drawCenter(gr, GameScreen.getString(88 + this.depth),
                            isOpposite() ? 59 : this.width - 59,
                            below ? cursorPos[1] - 9 : cursorPos[1] + 33);
                }
            }
        }

        // Details box of state 32: the name, the two stats, up to three status icons centred in a
        // row, and the value.
        if (this.state == 32 && (this.depth < 23 || this.depth >= 27)) {
            boolean below = cursorPos[1] > this.height >> 1;
            int bx = isOpposite() ? 4 : this.width - 4 - 110;
            int by = below ? cursorPos[1] - 116 : cursorPos[1] + 23;
            int piece = SessionState.getPieceIndex(this.depth);
            drawFramedBox(gr, this.backgroundSprite, bx, by, 110, 118, true);
            gr.fillRectAt(bx + 2, by + (below ? 98 : 2), 106, 18, 2960685);
            font.drawCenter(gr, GameScreen.getString(88 + this.depth),
                    isOpposite() ? 59 : this.width - 59,
                    below ? cursorPos[1] - 9 : cursorPos[1] + 33);
            if (!below) {
                by += 17;
            }

            this.iconSprite.setSequence(8);
            this.iconSprite.drawSprite(gr, bx + 48, by + 11);
            this.textBuffer.setLength(0);
            this.textBuffer.appendString(":");
            this.textBuffer.appendInt(SessionState.getSlotStat(piece, 0));
            font.drawMiddle(gr, this.textBuffer, bx + 67, by + 11);

            this.iconSprite.setSequence(7);
            this.iconSprite.drawSprite(gr, bx + 48, by + 27);
            this.textBuffer.setLength(0);
            this.textBuffer.appendString(":");
            this.textBuffer.appendInt(SessionState.getSlotStat(piece, 1));
            font.drawMiddle(gr, this.textBuffer, bx + 67, by + 27);

            int iconCount = 0;
            int[] icons = new int[3];
            if (SessionState.isSlotBlocked(piece)) {
                icons[0] = 13;
                ++iconCount;
            }
            int marked;
            if ((marked = SessionState.findExtraIndex(-9)) >= 0 && SessionState.getExtraOwner(marked) == piece) {
                icons[iconCount] = 9;
                ++iconCount;
            } else if (SessionState.isSlotUpgraded(piece)) {
                icons[iconCount] = 10;
                ++iconCount;
            }
            if (SessionState.isSlotAtRisk(piece)) {
                icons[iconCount] = 12;
                ++iconCount;
            }
            for (int i = 0; i < iconCount; ++i) {
                this.iconSprite.setSequence(icons[i]);
                this.iconSprite.drawSprite(gr, bx + (110 - 21 * (iconCount - 1) >> 1) + i * 21, by + 37);
            }

            GameScreen.getText(196, this.dialogTemplate);
            font.drawCenter(gr, this.dialogTemplate, bx + 55, by + 73);
            int value = SessionState.getSlotValue(piece);
            appendNumber(value, this.textBuffer);
            font.drawCenter(gr, this.textBuffer, bx + 55, by + 86);
        }
    }

    /**
     * Tiles the whole screen.
     */
    private void drawPanelBase(DrawContext gr) {
        drawTileGrid(gr, 0, 0, this.width, this.height);
    }

   /**
    * Tiles the area with fillTile on the first row and tileImage below, clipped to it; without
    * tiles the area is filled flat.
    */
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
      // States 30 and 28 compare the current player with partnerIndex. State 29 always reveals
      // marks for both transfer sides. reversed swaps which seat each side takes.
      if(this.state == 30 || this.state == 28) {
         this.drawCardRow(graphics, SessionState.getCurrentPlayerIndex(), this.reversed?1:0, showAll);
         this.drawCardRow(graphics, this.partnerIndex, this.reversed?0:1, showAll);
      } else if(this.state == 29) {
         this.drawCardRow(graphics, SessionState.getTransferSide(0), this.reversed?1:0, true);
         this.drawCardRow(graphics, SessionState.getTransferSide(1), this.reversed?0:1, true);
      } else {
         this.drawCardRow(graphics, SessionState.getTransferSide(0), this.reversed?1:0, showAll);
         this.drawCardRow(graphics, SessionState.getTransferSide(1), this.reversed?0:1, showAll);
      }

   }

   /**
    * Draws one party's cards: eight groups of 2, 3, 3, 3, 3, 3, 3 and 2 slots, matching depth 0 to
    * 21, fanned down one column, then the four flag cards. Owned cards use frame 21 + group row,
    * others 29 + row. With reveal, cards in the offer get mark frame 5, mirrored on the right
    * seat.
    */
   private void drawCardRow(DrawContext graphics, int player, int seat, boolean reveal) {
      int row = 0;
      int slot = 0;
      int dx = seat == 0?-23:23;
      int startX = seat == 0?48:this.width - 48 - 30;

      // Slot indices run 0 to 21 through the groups. A slot with no piece is skipped, and a group
      // with nothing drawn takes no row.
      for(int rowNum = 0; rowNum < 8; ++rowNum) {
         int slotsInRow = rowNum != 0 && rowNum != 7?3:2;
         int count = 0;

         for(int k = 0; k < slotsInRow; ++k) {
            if(SessionState.getPieceIndex(slot) == -1) {
               ++slot;
            } else {
               int owned;
               if(SessionState.getPlayer(player).ownsSlot(SessionState.getPieceIndex(slot))) {
                  owned = 1;
                  this.iconSprite.setSequence(rowNum + 21);
               } else {
                  this.iconSprite.setSequence(rowNum + 29);
                  owned = 0;
               }

               int x = startX + count * dx;
               // Cards within a group fan 23 sideways and 13 up each.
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

         if(count != 0) {
            ++row;
         }
      }

      int x = seat == 0?99:this.width - 99;

      for(int i = 0; i < 4; ++i) {
         int owned;
         if(SessionState.getPlayer(player).hasFlag(i)) {
            owned = 1;
            this.iconSprite.setSequence(i + 41);
         } else {
            owned = 0;
            this.iconSprite.setSequence(i + 37);
         }

         this.iconSprite.drawSprite(graphics, x, 160 + i * 22);
         if(reveal && SessionState.isPlayerFlagged(i) && owned != 0) {
            this.iconSprite.setSequence(5);
            if(seat == 1) {
               this.iconSprite.drawWithFlags(graphics, x - 13, 160 + i * 22 - 4, 536870912);
            } else {
               this.iconSprite.drawSprite(graphics, x - 20, 160 + i * 22 - 4);
            }
         }
      }

   }

   /**
    * Draws frame over the card at depth and returns its corner in positions. The row counts groups
    * with a piece up to the card's group and the place within the group skips empty slots, the
    * same way drawCardRow lays cards out.
    */
   private void drawCenteredCards(DrawContext graphics, int frame, int[] positions, boolean leftAligned) {
      int slot = this.depth;
      int rows = SessionState.getPieceId(SessionState.getPieceIndex(slot));
      int total = SessionState.findSlotIndex(rows, slot);
      int row = -1;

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

   /**
    * Draws frame over the flag card at depth - 23 in the cursor's column; mark frame 5 is drawn
    * offset from the card.
    */
   private void drawSeatCards(DrawContext graphics, int frame, boolean leftAligned) {
      int x = leftAligned?99:this.width - 99;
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

   /**
    * Draws the card of slot type index, 178 by 278 and centred, with the offset at its corner:
    * group colour band, upper-case name, value entry 0, values 1 to 8, and the three piece stats.
    * Drawn into the backdrop, paint then shows it through drawGameOver. Clip and offset are reset
    * to the full screen.
    */
   private void drawScorePanel(DrawContext graphics, int index) {
      Sprite bodyFont = this.renderer.getFont(4);
      Sprite titleFont = this.renderer.getFont(3);
      int piece = SessionState.getPieceIndex(index);
      int top = this.height - 278 >> 1;
      int left = this.width - 178 >> 1;
      graphics.setClipRect(left, top, 178, 278);
      graphics.setOffset(left, top);
      this.actionBounds.set(0, 0, 178, 278);
      graphics.fillRegion(this.actionBounds, 16777215);
      this.actionBounds.set(9, 9, 160, 260);
      graphics.drawOutline(this.actionBounds);
      this.actionBounds.set(17, 17, 144, 52);
      graphics.fillRegion(this.actionBounds, colorPalette[SessionState.getPieceId(piece) - 1]);
      this.actionBounds.set(16, 16, 146, 54);
      graphics.drawOutline(this.actionBounds);
      GameScreen.getText(210, this.dialogTemplate);
      bodyFont.drawCenter(graphics, this.dialogTemplate, 89, 27);
      GameScreen.getText(index + 88, this.dialogTemplate);
      String title = this.dialogTemplate.toString().toUpperCase();
      this.textBuffer.setLength(0);
      this.textBuffer.appendString(title);
      titleFont.drawCenter(graphics, this.textBuffer, 89, 49);
      GameScreen.getText(211, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      int value = SessionState.getPieceValueEntry(piece, 0);
      appendNumber(value, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      bodyFont.drawCenter(graphics, this.dialogTemplate, 89, 83);
      GameScreen.getText(212, this.dialogTemplate);
      bodyFont.drawMiddle(graphics, this.dialogTemplate, 20, 97);
      GameScreen.getText(213, this.dialogTemplate);
      bodyFont.drawRightMiddle(graphics, this.dialogTemplate, 158, 97);

      int row;
      for(row = 0; row < 8; ++row) {
         this.textBuffer.setLength(0);
         this.textBuffer.appendInt(row + 1);
         bodyFont.drawCenter(graphics, this.textBuffer, 59, 111 + row * 13);
         this.textBuffer.setLength(0);
         value = SessionState.getPieceValueEntry(piece, row + 1);
         appendNumber(value, this.textBuffer);
         bodyFont.drawRightMiddle(graphics, this.textBuffer, 144, 111 + row * 13);
      }

      GameScreen.getText(214, this.dialogTemplate);
      bodyFont.drawCenter(graphics, this.dialogTemplate, 89, 218);
      GameScreen.getText(215, this.dialogTemplate);
      bodyFont.drawMiddle(graphics, this.dialogTemplate, 16, 231);
      GameScreen.getText(216, this.dialogTemplate);
      bodyFont.drawMiddle(graphics, this.dialogTemplate, 16, 243);
      GameScreen.getText(217, this.dialogTemplate);
      bodyFont.drawMiddle(graphics, this.dialogTemplate, 16, 255);
      this.textBuffer.setLength(0);
      this.textBuffer.appendString("=");

      for(row = 0; row < 3; ++row) {
         bodyFont.drawCenter(graphics, this.textBuffer, 71, 231 + row * 12);
      }

      GameScreen.getText(218, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      int stat = SessionState.getPieceStat(piece, 0);
      appendNumber(stat, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      bodyFont.drawRightMiddle(graphics, this.dialogTemplate, 154, 231);
      GameScreen.getText(218, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      stat = SessionState.getPieceStat(piece, 1);
      appendNumber(stat, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      bodyFont.drawRightMiddle(graphics, this.dialogTemplate, 154, 243);
      GameScreen.getText(219, this.dialogTemplate);
      this.bufferArray[0].setLength(0);
      stat = SessionState.getPieceStat(piece, 2);
      appendNumber(stat, this.bufferArray[0]);
      this.dialogTemplate = this.dialogTemplate.join(this.bufferArray);
      bodyFont.drawRightMiddle(graphics, this.dialogTemplate, 154, 255);
      graphics.setOffset(0, 0);
      graphics.setClipRect(0, 0, this.width, this.height);
   }

   /**
    * Copies the card area back from the backdrop, clipped to the centred 178 by 278 region.
    */
   private void drawGameOver(DrawContext graphics) {
      int top = this.height - 278 >> 1;
      int left = this.width - 178 >> 1;
      graphics.setOffset(0, 0);
      graphics.setClipRect(left, top, 178, 278);
      graphics.drawImage(this.backdrop, 0, 0);
      graphics.setClipRect(0, 0, this.width, this.height);
      graphics.setOffset(0, 0);
   }

   /**
    * Event card panel, 236 by 153, above the soft keys. While timer runs it slides down from off
    * screen over 600 ms; at timer 300 it sits half a screen height up. The text box advances
    * blinkTick steps per paint, so its text is revealed over time.
    */
   private void drawOverlay(DrawContext graphics, int mode) {
      int offsetY = 0;
      int panelTop = this.height - 153 - 20;
      if(this.timer > 0) {
         offsetY = GameUtil.interpolate(-this.height, 0, 600 - this.timer, 600);
      }

      graphics.setClipRect(this.width - 236 >> 1, panelTop + offsetY, 236, 153);
      graphics.setOffset(0, offsetY);
      Sprite titleFont = this.renderer.getFont(3);
      Sprite bodyFont = this.renderer.getFont(4);
      int top = this.height - 153 - 20;
      graphics.fillRectAt(this.width - 236 >> 1, top, 236, 153, 16777215);
      this.actionBounds.set((this.width - 236 >> 1) + 7, top + 7, 222, 139);
      graphics.drawOutline(this.actionBounds);
      this.bitmapC.setSequence(SessionState.getSequenceWeight(mode));
      int spriteY = top;
      // Events 0 and 1 draw their picture at the panel top, the others 20 lower.
      if(mode != 0 && mode != 1) {
         spriteY += 20;
      }

      this.bitmapC.drawSprite(graphics, this.width >> 1, spriteY);
      GameScreen.getText(1, this.dialogTemplate);
      titleFont.drawCenter(graphics, this.dialogTemplate, this.width >> 1, top + 18);
      GameScreen.getText(SessionState.getSequenceType(mode), this.dialogTemplate);
      int textX = 70 - (bodyFont.width(this.dialogTemplate) >> 1);
      int minX = (this.width - 236 >> 1) + 7 + 2;
      if(textX < minX) {
         textX = minX;
      }

      bodyFont.drawMiddle(graphics, this.dialogTemplate, textX, top + 45);
      int second;
      // Text 17 takes an amount: 3000000 when the player is stopped, else 2000000.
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

      int i;
      // Every 2000 ms of blinkPhase the reveal speeds up by one step, or, once finished, slows
      // down until it starts again.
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
         for(i = 0; i < this.blinkTick; ++i) {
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

   /**
    * Player setup and start order screen: four seat rows 43 apart with type and score, the row
    * with profileChoice, and either the cursor arrows (state 53) or the dice (state 54).
    */
   private void drawPlayerList(DrawContext graphics) {
      Sprite smallFont = this.renderer.getFont(1);
      Sprite font = this.renderer.getFont(2);
      graphics.drawImage(this.backdrop, 0, 0);
      graphics.drawImage(this.banner, this.width - this.banner.getWidth() >> 1, 6);
      int y = 6 + this.banner.getHeight();
      font.drawCenter(graphics, GameScreen.getString(247), this.width >> 1, y + 10);
      int rowY = y + 22;

      int i;
      for(i = 0; i < 4; ++i) {
         if(this.itemCounts[i] == 0) {
            this.drawTiledRow(graphics, this.handSprite, 0, 1, 22, this.width - 200 >> 1, rowY, 200);
            smallFont.drawCenter(graphics, GameScreen.getString(250), 128, rowY + 14);
         } else {
            this.drawTiledRow(graphics, this.handSprite, 2 + (this.itemLevels[i] << 1), 3 + (this.itemLevels[i] << 1), 23 + this.itemLevels[i], this.width - 200 >> 1, rowY, 200);
            smallFont.drawCenter(graphics, GameScreen.getString(this.itemCounts[i] == 1?249:251), 128, rowY + 14);
            smallFont.drawCenter(graphics, GameScreen.getString(110 + this.itemLevels[i]), 128, rowY + 27);
         }

         rowY += 43;
      }

      this.drawTiledRow(graphics, this.handSprite, 14, 15, 29, this.width - 185 >> 1, this.height - this.bottomBarHeight - 26, 185);
      smallFont.drawCenter(graphics, GameScreen.getString(252 + this.profileChoice), 128, this.height - this.bottomBarHeight - 26);
      int roll;
      if(this.state != 54) {
         this.backgroundSprite.setSequence(19);
         int offsetX = 59;
         if(this.setupRow == 8) {
            rowY = this.height - this.bottomBarHeight - 26 - (this.backgroundSprite.frameBounds.height >> 1);
            offsetX = 68;
         } else {
            rowY = y + 22 + (this.setupRow >> 1) * 43 + ((this.setupRow & 1) != 0?27:14) - (this.backgroundSprite.frameBounds.height >> 1);
         }

         this.backgroundSprite.drawSprite(graphics, 128 - offsetX, rowY);
         this.backgroundSprite.drawWithFlags(graphics, offsetX + 128, rowY, Integer.MIN_VALUE);
      } else {
         int playerCount = SessionState.getPlayerCount();
         // With three players the timer starts at 4000. After 2500 ms it holds 1500, so remaining
         // is 2500: players 0 and 1 show their final dice and player 2 is rolling with 500.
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
               // The face comes from the time left, with the second die offset by 3, cycling
               // frames 24 to 28.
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

   /**
    * Final ranking of state 45: places in two columns ordered by getRankedPlayer. The last place
    * shows string 289 and frame 3; the others their amount, frames 0 to 2 and place strings from
    * 285.
    */
   private void drawHandRow(DrawContext graphics) {
      int left = this.width - 232 >> 1;
      Sprite smallFont = this.renderer.getFont(1);
      Sprite font = this.renderer.getFont(2);
      this.drawFrame(graphics, this.backgroundSprite, 1, 0, 2, 15482, left, 56, 232, 208, true, false);
      this.drawTileGrid(graphics, left + 3, 59, 226, 202);
      this.compiledOp = GameScreen.getString(151);
      font.drawCenter(graphics, this.compiledOp, this.width >> 1, 66);
      this.bitmapD.setSequence(0);
      int frameW = this.bitmapD.frameBounds.width;
      int frameH = this.bitmapD.frameBounds.height;

      for(int i = 0; i < SessionState.getPlayerCount(); ++i) {
         boolean last = i == SessionState.getPlayerCount() - 1;
         int player = SessionState.getRankedPlayer(i);
         int px = left + ((i & 1) == 0?58:174);
         int py = 134 + (i >> 1) * 78;
         this.bitmapD.setSequence(last?3:i);
         this.bitmapD.drawSprite(graphics, px - (frameW >> 1), py);
         if(!last) {
            this.compiledOp = numberToText(this.displayedValues[player]);
         } else {
            this.compiledOp = GameScreen.getString(289);
         }

         this.drawItemButton(graphics, px - 48, py + (frameH - this.infoHeight >> 1), 96, SessionState.getPlayer(player).getScore(), i, this.compiledOp, 1);
         if(!last) {
            this.compiledOp = GameScreen.getString(i + 285);
         } else {
            this.compiledOp = GameScreen.getString(288);
         }

         smallFont.drawAt(graphics, this.compiledOp, px - 48, py - 7);
         this.board.paintCarSprite(graphics, player, px, py);
      }

   }

   /**
    * Dialog box 200 wide, its top at 150, or just above the event overlay when one is attached. A
    * title adds 18 to the height and moves the body down 13; the height is at least 30. The body
    * is laid out at y 155 and the offset moves it to the box.
    */
   private void drawDialog(DrawContext graphics) {
      if(this.dialogOpen) {
         int h = this.dialogBody.getBounds().height;
         int y = 150;
         if(this.dialogTitle != null) {
            this.dialogBody.getBounds().y = 155 + 13;
            h += 18;
         } else {
            this.dialogBody.getBounds().y = 155;
            h += 10;
         }

         if(h < 30) {
            h = 30;
         }

         if(this.elapsedMarker != -1) {
            y = this.height - 153 - 20 - h;
            this.drawOverlay(graphics, this.elapsedMarker);
         }

         this.drawFramedBox(graphics, this.backgroundSprite, this.width - 200 >> 1, y, 200, h, true);
         if(this.dialogTitle != null) {
            graphics.fillRectAt((this.width - 200 >> 1) + 2, y + 2, 200 - 4, 18, 2960685);
         }

         graphics.setOffset(0, y - 150);
         if(this.dialogTitle != null) {
            Sprite font = this.renderer.getFont(2);
            CompactString title = this.dialogTitle;
            int titleWidth = font.width(title);
            font.drawAt(graphics, title, this.width - titleWidth >> 1, 155 - 2);
         }

         this.dialogBody.paint(graphics);
         graphics.setOffset(0, 0);
      }
   }

   /**
    * Announces what a computer placed using getLastPlacedKind: string 166 for -19, 165 for -10 and
    * 164 otherwise, with the kind's name from 121 + (kind + 16).
    */
   private void showMenuPrompt() {
      this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
      switch(SessionState.getLastPlacedKind()) {
      case -19:
         GameScreen.getText(166, this.dialogTemplate);
         break;
      case -10:
         GameScreen.getText(165, this.dialogTemplate);
         this.args[1] = GameScreen.getString(SessionState.getLastPlacedKind() - -16 + 121);
         break;
      default:
         GameScreen.getText(164, this.dialogTemplate);
         this.args[1] = GameScreen.getString(SessionState.getLastPlacedKind() - -16 + 121);
      }

      this.compiledOp = this.dialogTemplate.join(this.args);
      this.showPrompt(null, this.compiledOp, -1);
   }

   /**
    * Roll result prompt. Dice 3 and 4 give "3 + 4 = 7"; a double adds string 149 with two dice or
    * 150 otherwise. It closes by itself after 1000 ms and leads to 225.
    */
   private void showSumResult() {
      CompactString result;
      if(SessionState.getActiveDice() > 1) {
         CompactString sum = new CompactString("" + SessionState.getDiceValue(0));
         int total = SessionState.getDiceValue(0);

         for(int i = 1; i < SessionState.getActiveDice(); ++i) {
            sum = sum.concatString(" + ").concatInt(SessionState.getDiceValue(i));
            total += SessionState.getDiceValue(i);
         }

         result = sum.concatString(" = ").concatInt(total);
      } else {
         int single = SessionState.getDiceValue(0);
         result = new CompactString("" + single);
      }

      if(SessionState.isDoubleRolled()) {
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
    * Hand-over between human seats. With at least two humans and a human seat, a prompt naming the
    * seat is shown once and leads to followUp, and true is returned. When that seat was the last
    * one prompted, followUp (unless -1) runs at once and false is returned.
    */
   private boolean selectSeat(int seat, int followUp) throws IOException {
      if(SessionState.countHumanPlayers() >= 2 && SessionState.getPlayer(seat).isHuman()) {
         if(this.bonus == seat) {
            if(followUp != -1) {
               this.dispatch(followUp);
            }

            return false;
         } else {
            this.bonus = seat;
            int score = SessionState.getPlayer(seat).getScore();
            GameScreen.getText(220, this.dialogTemplate);
            this.args[0] = GameScreen.getString(score + 110);
            this.compiledOp = this.dialogTemplate.join(this.args);
            this.showPrompt(null, this.compiledOp, followUp);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Two-button dialog with soft keys 259 and 260. The soft keys in place are saved for restoring
    * when it closes.
    */
   private void showDialog(CompactString title, CompactString body, int confirmAction, int cancelAction) {
      if(title != null) {
         this.dialogTitle = new CompactString();
      }

      this.dialogTitle = title;
      this.dialogBody.setText(body);
      this.dialogOpen = true;
      this.confirmAction = confirmAction;
      this.cancelAction = cancelAction;
      this.delayedPhase = -1;
      this.leftIconBeforeDialog = this.leftIconId;
      this.rightIconBeforeDialog = this.rightIconId;
      this.setIconIndices(259, 260);
   }

   /**
    * One-button prompt with soft key 56; target runs when it closes, unless -1.
    */
   private void showPrompt(CompactString title, CompactString body, int target) {
      if(title != null) {
         this.dialogTitle = new CompactString();
      }

      this.dialogTitle = title;
      this.dialogBody.setText(body);
      this.dialogOpen = true;
      this.delayedPhase = target;
      this.confirmAction = -1;
      this.cancelAction = -1;
      this.leftIconBeforeDialog = this.leftIconId;
      this.rightIconBeforeDialog = this.rightIconId;
      this.setIconIndices(56, -1);
   }

   /**
    * A prompt that also closes by itself after delay ms and dispatches target.
    */
   private void queueDialog(CompactString title, CompactString body, int delay, int target) {
      this.delayTimer = delay;
      this.showPrompt(title, body, target);
   }

   /**
    * Clears every dialog field, including a queued close and an attached overlay. The soft keys
    * are left as they are.
    */
   private void clearDialog() {
      this.dialogOpen = false;
      this.confirmAction = -1;
      this.cancelAction = -1;
      this.delayedPhase = -1;
      this.delayTimer = 0;
      this.elapsedMarker = -1;
   }

   /**
    * Puts text in the log box and shows it.
    */
   private void appendLog(CompactString text) {
      this.logBox.setText(text);
      this.logVisible = true;
   }

   public final int getSelectedSlot() {
      return this.baseIndex;
   }

    /**
     * Whether baseIndex may be acted on in the current map mode. With no tile selected, false.
     */
    private boolean canSelect() {
        if (this.baseIndex == -1) {
            return false;
        }

        if ((this.flags & MODE_SELECT) != 0) {
            int slot = SessionState.resolveSlot(this.baseIndex);
            // In select mode any tile is allowed, and of the negative types only -16 to -14 and
            // -13 to -11.
            return !(slot < 0 && (slot < -16 || slot > -14) && (slot < -13 || slot > -11));
        }

        int owner = SessionState.getSlotOwner(this.baseIndex);
        int statA;
        int statB;
        if (owner < 0) {
            statA = 0;
            statB = 0;
        } else {
            statA = SessionState.getSlotStat(this.baseIndex, 0);
            statB = SessionState.getSlotStat(this.baseIndex, 1);
        }

        // Modes 0x200 and 0x400 need an unowned tile, 0x800 another player's tile with something
        // on it, 0x1000 an own tile with fewer than 8 combined, and 0x2000 an own tile with
        // something on it.
        if ((this.flags & MODE_REMOVE) != 0) {
            return owner == -1;
        } else if ((this.flags & MODE_SHIELD) != 0) {
            return owner == -1;
        } else if ((this.flags & MODE_BOMB) != 0) {
            return owner >= 0 && owner != SessionState.getCurrentPlayerIndex()
                    && (statA > 0 || statB > 0);
        } else if ((this.flags & MODE_BLOCK) != 0) {
            return owner == SessionState.getCurrentPlayerIndex() && statA + statB < 8;
        } else if ((this.flags & MODE_INVADE) != 0) {
            return owner == SessionState.getCurrentPlayerIndex() && (statA > 0 || statB > 0);
        }

        return false;
    }

    /**
     * The confirm key shows BEST_MAN only when the tile can be acted on. The right key is NEW_BEST
     * in the action modes and QUIT in select mode.
     */
    private void emitResult() {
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
     * Clears all six mode bits and sets flag.
     */
    private void setModeFlag(int flag) {
        this.flags = (this.flags & ~(MODE_SELECT)
                & ~(MODE_REMOVE)
                & ~(MODE_SHIELD)
                & ~(MODE_BLOCK)
                & ~(MODE_INVADE)
                & ~(MODE_BOMB)) | flag;
    }

    public final int getFieldType() {
        return this.fieldType;
    }

    /**
     * Passes the bid to the next player still in the auction, wrapping around. A computer then
     * bids through state 38; a human gets a hand-over prompt, or menu 6 at once through 556.
     */
    private void advanceSelection() throws IOException {
        do {
            this.activeSlot = (this.activeSlot + 1) % SessionState.getPlayerCount();
        } while (!this.playerFlags[this.activeSlot]);

        this.emitCurrency();
        if (!SessionState.getPlayer(this.activeSlot).isHuman()) {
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
     * Ends the auction when fewer than two bidders remain and a bid exists (string 225 names the
     * last bidder), or when none remains (string 230). Action 3002 closes it, the game is saved
     * and the prompt leads to 558. Returns true when it ended.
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
     * Handles events raised during SessionState actions. Most set moveCount or pendingMessage so
     * update acts on the next frame, or show a prompt whose target carries the flow on. arg
     * carries a slot or an amount.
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
                // Bit 0x20 is read by 224.
                this.flags |= 0x20;
                return;
            case 1001:
                return;
            case 1002: {
                int position = SessionState.getCurrentPlayer().getPosition();
                this.board.setPendingSlot(position, false);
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
                int position = SessionState.getCurrentPlayer().getPosition();
                this.board.setPendingSlot(position, SessionState.isSlotLockedAt(position));
                return;
            }
            case 2008:
                GameScreen.getText(169, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
                this.args[1] = GameScreen.getString(88 + SessionState.resolveSlot(SessionState.getCurrentPlayer().getPosition()));
                this.args[2] = this.numberToText(SessionState.getPiecePrice(SessionState.getCurrentPlayer().getPosition()));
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
                this.playerFlags[this.activeSlot] = false;
                this.showPrompt(null, this.compiledOp, 557);
                return;
            case 2019:
                // Bit 0x8000 is read by 225.
                this.flags |= 0x8000;
                break;
            case 3001:
                SessionState.performSimpleAction(16);
                SessionState.performSimpleAction(7);
                // With animation on and outside quiet mode, coins fly from the bar centre to the
                // current player's column, and a human also gets a burst.
                if (this.settings[3] && (this.flags & 0x100000) == 0) {
                    if ((this.flags & 0x100000) == 0) {
                        this.renderer.hoverItem(5);
                    }
                    this.playSequence(-1, SessionState.getCurrentPlayerIndex(), SessionState.getStartPayout());
                    if (SessionState.getCurrentPlayer().isHuman()) {
                        this.spawnParticles(GameUtil.randomInt(6) + 3, GameUtil.randomInt(20) + 20, GameUtil.randomInt(5) + 5);
                        return;
                    }
                }
                break;
            case 3002:
                return;
            case 3003: {
                // Waits 3000 when settings[3] is on and 0x200000 is clear, otherwise 4000.
                int delay = this.settings[3] && (this.flags & 0x200000) == 0 ? 3000 : 4000;
                this.board.setSlowFlag(true);
                SessionState.performSimpleAction(17);
                // In quiet mode the notice is skipped and 235 runs at once.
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
                if (this.settings[1]) {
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
                // The map opens in a tile action mode, starting at the player's tile.
                this.setModeFlag(MODE_REMOVE);
                this.baseIndex = SessionState.getCurrentPlayer().getPosition();
                this.moveCount = 17;
                return;
            case 4003:
                this.setModeFlag(MODE_SHIELD);
                this.baseIndex = SessionState.getCurrentPlayer().getPosition();
                this.moveCount = 17;
                return;
            case 4004:
                this.setModeFlag(MODE_BOMB);
                this.baseIndex = SessionState.getCurrentPlayer().getPosition();
                this.moveCount = 17;
                return;
            case 4005:
                this.setModeFlag(MODE_BLOCK);
                this.baseIndex = SessionState.getCurrentPlayer().getPosition();
                this.moveCount = 17;
                return;
            case 4006:
                this.setModeFlag(MODE_INVADE);
                this.baseIndex = SessionState.getCurrentPlayer().getPosition();
                this.moveCount = 17;
                return;
            // Works out which of the three extra actions exist, counted in altCount. Several, or
            // one that is moving an extra, lead to menu 10; a single placement goes straight to
            // 701 or 702; none shows prompt 186 leading to 900. Hints 19 and 18 play unless hint
            // 17 was already shown.
            case 4007: {
                this.flags |= 0x10;
                this.flags |= 0x4000;
                boolean canRecruit = SessionState.canPlaceBlockers();
                boolean canUpgrade = SessionState.canPlaceRiskObjects();
                boolean hasStranded = SessionState.hasMovableExtra();
                this.altCount = 0;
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

                if ((this.activeFlags & 0x20000) == 0) {
                    if (canRecruit) {
                        this.startEffect(19);
                    }

                    if (canUpgrade) {
                        this.startEffect(18);
                    }
                }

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
                // Notices with arg as the amount, leading to 900.
                this.setStage(6);
                GameScreen.getText(265, this.dialogTemplate);
                this.args[0] = GameScreen.getString(110 + SessionState.getCurrentPlayer().getScore());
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
                // The car jumps to arg, stage 3 is saved and state 43 waits for the jump.
                this.board.beginJump(SessionState.getCurrentPlayerIndex(), arg);
                SessionState.performSimpleAction(4008);
                this.setStage(3);
                this.moveCount = 43;
                return;
            case 4101:
                // The tile goes to auction through 901.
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
     * Reacts to money moving between previous and current (player indexes, -1 for the bar). Coins
     * fly when points is non-zero, contents 2 shows notice 153 leading to 226, and
     * renderer.hoverItem cues depend on which side is the current player. Quiet mode skips the
     * cues.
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
     * Formats value into out: prefix string 43, up to four significant digits scaled by thousands
     * with string 44 as the decimal mark, trailing zeros and a bare mark dropped, then suffix
     * string 47 + exponent. 500000 gives 500 with suffix 49; 1250000 gives 1, the mark, 25 and
     * suffix 48. Zero gives a plain 0 with no suffix.
     */
    private void appendNumber(int value, CompactString out) {
        CompactString unitName = GameScreen.getText(43, this.handSprites[0]);
        CompactString groupSep = GameScreen.getText(44, this.handSprites[3]);
        char decimalChar = groupSep.toString().charAt(0);

        int divisor = 1000000000;
        int exponent = 0;
        out.setLength(0);
        out.append(unitName);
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

            CompactString suffix = GameScreen.getText(exponent + 47, this.handSprites[1]);
            // long: for values of a billion or more the step is 10^12.
            long step = divisor * 1000L;
            // size counts the prefix as well, and the digit loop stops once it reaches 8.
            int size = out.size();
            if (negative) {
                out.appendString("-");
                ++size;
            }

            // digitsLeft places the decimal mark after the digits that lie above divisor.
            int digitsLeft = 4;

            while (value / step == 0 && step > 0) {
                step /= 10;
                --digitsLeft;
            }

            int maxDigits = 4;
            do {
                int digit;
                if (step != 0) {
                    digit = (int) (value / step);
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
                    out.append(groupSep);
                    ++size;
                }
            } while (maxDigits > 0 && size < 8);

            // Drop trailing zeros and a dangling separator.
            int end;
            for (end = out.size(); end > 0 && out.charAt(end - 1) == '0'; --end) {
            }

            if (out.charAt(end - 1) == decimalChar) {
                --end;
            }

            out.setLength(end);
            out.append(suffix);
        }
    }

    /**
     * Returns a copy, so the result survives the next call that reuses scratch.
     */
    public final CompactString numberToText(int value) {
        this.appendNumber(value, this.scratch);
        return this.scratch.copy();
    }

    /**
     * Stores the resume stage and saves at once.
     */
    private void setStage(int stage) {
        this.savedStage = stage;
        this.renderer.saveGame();
    }

    /**
     * Returns bit 0x80, set when state 4 finishes loading and cleared by reset.
     */
    public final boolean isGameOver() {
        return (this.flags & 0x80) != 0;
    }

    /**
     * When the save stopped mid-move (stage 2), finishes the move with bit 0x100000 set, which the
     * callbacks check to skip cues and notices.
     */
    public final void redrawQuietly() {
        if (this.savedStage == 2) {
            this.flags |= 0x100000;
            this.board.finishCurrentMove(false);
            this.flags &= ~0x100000;
        }
    }

    /**
     * Leaves the game for the main menu: finishes a pending move quietly, saves, drops the game
     * sprites, clears dialog, menu and flag state, reloads the menu images, retiles the backdrop
     * and starts the music.
     */
    private void reset() throws IOException {
        if (this.savedStage == 2) {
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
        this.dialogOpen = false;
        this.elapsedMarker = -1;
        this.logVisible = false;
        this.delayTimer = 0;
        this.bonus = -1;
        this.selectedSetting = 0;
        this.settingEnabled = false;
        this.menuOpen = false;
        this.flags = 0;
        this.baseIndex = -1;
        this.handSprite = GameUtil.loadBundle(534, 533);
        this.quitButton = GameUtil.loadBundle(536, 535);
        this.ambientTrack = GameUtil.loadData(532, false);
        this.drawPanelBase(this.position);
        this.renderer.selectItem(0);
        this.gotoState(50);
    }

    /**
     * Attaches event overlay tick to the next dialogs and restarts its text reveal.
     */
    private void startRound(int tick) {
        this.blinkTick = 0;
        this.blinkPhase = 0;
        this.isFlashing = true;
        this.elapsedMarker = tick;
    }

    /**
     * Hint 11 on the money row, hint 12 on a piece.
     */
    private void queueHint() {
        if (this.depth == 22) {
            this.startEffect(11);
        } else if (this.depth != 27 && this.depth != 28 && (this.depth < 23 || this.depth > 27)) {
            this.startEffect(12);
        }
    }

    /**
     * Shows hint effect once, only when hints are on and its bit in activeFlags is clear. A
     * request made during another hint is kept in deferredCount and started by 237 when that hint
     * closes.
     */
    private void startEffect(int effect) {
        if (this.settings[2]) {
            if (this.alertShown) {
                // Another hint is showing; remember this one for later.
                if ((this.activeFlags & 1 << effect) == 0) {
                    this.deferredCount = effect;
                }

            } else if ((this.activeFlags & 1 << effect) == 0) {
                this.alertShown = true;
                this.bitIndex = effect;
                this.effectValue = cardOffsets[this.bitIndex];
                this.errorBox.setText(GameScreen.getString(305 + this.effectValue));
                this.demoTimer = 0;
                this.demoFlip = false;
                this.pendingIconLeft = this.leftIconId;
                this.pendingIconRight = this.rightIconId;
                // alertShown is cleared only around setIconIndices so the blank key applies now,
                // while the earlier keys wait in pendingIconLeft and pendingIconRight.
                this.alertShown = false;
                this.setIconIndices(BLANK, -1);
                this.alertShown = true;
            }
        }
    }

    /**
     * Defaults: all four settings on and no language chosen.
     */
    private void resetOptions() {
        for (int i = 0; i < 4; ++i) {
            this.settings[i] = true;
        }

        this.languageIndex = -1;
    }

    public final boolean isMusicEnabled() {
        return this.settings[MUSIC_SETTING];
    }

    /**
     * Writes the record: two header ints, the four settings and the language index. Returns true
     * only when writeRecord returns 1; any exception gives false.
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
                out.writeBoolean(this.settings[i]);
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

    /**
     * Reads the record in the order saveSettings writes it. A missing record, a read error or a
     * wrong header resets the settings to their defaults and returns false.
     */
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
                    this.settings[i] = in.readBoolean();
                }

                this.languageIndex = in.readInt();
                success = true;
            }
        } catch (Exception e) {
        } finally {
            GameUtil.closeInputStream(in);
        }

        if (!success || major != MAGIC_MAJOR || minor != MAGIC_MINOR) {
            this.resetOptions();
            success = false;
        }

        return success;
    }

    /**
     * Coin animation for an amount. Each coin flies in two legs: from the source to a staggered
     * midpoint over 375 ms, then to the target. Sources and targets are status buttons, or the bar
     * centre for -1.
     */
    private void playSequence(int fromA, int fromB, int points) {
        int pieces = 0;
        int off = 0;
        int origPoints = points;
        int count = SessionState.getCoinCount();

        // Count how many pieces the amount breaks into, largest first.
        int denom;
        // Each pass takes the highest-index piece whose value still fits. If the values were 1, 5
        // and 10, then 27 would split into 10, 10, 5, 1, 1: five pieces, with dt 150 and halfDt 75.
        for (; points > 0; points -= SessionState.getCoinValue(denom)) {
            for (denom = count - 1; denom >= 0 && points < SessionState.getCoinValue(denom); --denom) {
            }

            if (denom < 0) {
                break;
            }

            ++pieces;
        }

        if (pieces == 0) {
            pieces = 1;
        }

        int delay = 10 * (pieces + 1);
        int dt = 750 / pieces;
        int halfDt = 375 / pieces;

        int kind;
        for (int remaining = origPoints; remaining > 0; remaining -= SessionState.getCoinValue(kind)) {
            for (kind = count - 1; kind >= 0 && remaining < SessionState.getCoinValue(kind); --kind) {
            }

            if (kind < 0) {
                return;
            }

            int srcX;
            int srcY;
            int midY;
            if (fromA >= 0) {
                srcX = this.highScores[fromA];
                srcY = this.chosenIndex >> 1;
                midY = srcY + (this.chosenIndex << 1) + (off << 2);
            } else {
                srcX = this.width >> 1;
                srcY = this.height - (this.bottomBarHeight >> 1);
                midY = srcY - (this.bottomBarHeight << 1) - (off << 2);
            }

            int midX = srcX - (delay >> 1) + 10 * (off + 1);
            // off * halfDt + 375 + (375 - off * halfDt + (pieces - off) * dt) equals 750 + (pieces -
            // off) * dt, the start time of the second leg added below.
            this.canvas.addParticle(1, srcX, srcY, midX, midY, 0, 0, 375, 1, kind + 30, off * halfDt, 375 - off * halfDt + (pieces - off) * dt);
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
     * Burst of nCoins coins falling from above, nDust drifting particles and nSparks sparks at
     * random spots.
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
