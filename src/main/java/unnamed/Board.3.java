package unnamed;
import java.io.IOException;

public final class Board
{
    private static final int[] cardOffsets =
        new int[] {
            0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 
            36, 38, 40, 43, 47, 49, 51
        };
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
    private int cursorRow;
    private int cursorCol;
    private int moveCount;
    private int pendingMessage;
    private int blinkTimer;
    private boolean flagged;
    private boolean hasDefault;
    private boolean dirty;
    private TrackRacer board;
    private CompactString textBuffer;
    private CompactString dialogTemplate;
    private CompactString compiledOp;
    private CompactString[] bufferArray;
    private CompactString[] args;
    private CompactString current;
    private CompactString pendingText;
    private CompactString dialogTitle = new CompactString();
    private boolean dirty2;
    private Dialog dialogBody = new Dialog();
    private int delayedPhase;
    private int delayTimer;
    private int elapsedMarker;
    private Dialog buffer = new Dialog();
    private AnimatedSprite bitmapA;
    private AnimatedSprite backgroundSprite;
    private AnimatedSprite iconSprite;
    private AnimatedSprite barSprite;
    private AnimatedSprite bitmapC;
    private AnimatedSprite arrowSprite;
    private MenuScreen footer;
    private ImageSource bgImage;
    private ImageSource ambientTrack;
    private AnimatedSprite handSprite;
    private AnimatedSprite quitButton;
    private AnimatedSprite bitmapD;
    private ImageSource banner;
    private int clipRegion;
    private int[] highScores = new int[4];
    private int[] displayedValues = new int[4];
    private int chosenIndex;
    private boolean hasOption;
    private boolean dualPanel;
    private boolean counterEnabled;
    private boolean reversed;
    private int activeSlot;
    private int pageCount;
    private int dragStep;
    private int caretOffset;
    private Dialog listPanel = new Dialog();
    private boolean alertShown;
    private int activeFlags;
    private int demoTimer;
    private boolean demoFlip;
    private AnimatedSprite bannerSprite;
    private Dialog errorBox;
    private int listHeight;
    private int highLimit;
    private int listOffset;
    private int baseIndex;
    private int countA;
    private int countB;
    private int counter;
    private Dialog cancelButton = new Dialog();
    private int blinkPhase;
    private boolean[] dialogFlags = new boolean[4];
    private static TextBox audioMixer;
    private ParticleSystem canvas;
    private Rect actionBounds = new Rect();
    private int loadStep;
    private static boolean debugMode2 = false;

    /**
     * Advances this screen by one frame, where i is the time since the last call and every
     * countdown below subtracts it. While alertShown is set, the state machine, the board and the
     * delayed dispatch pause, but the displayed amounts and particles keep running.
     */
    public final void update(int i) throws IOException
    {
        frameTime = i;
        if (cooldown > 0)
        {
            // cooldown is not clamped, so it can end below zero.
            cooldown = -frameTime + cooldown;
        }
        if (moveCount > 0)
        {
            gotoState(moveCount);
            moveCount = 0;
        }
        // -1 means no message. The field is reset after dispatch, so the message fires once.
        if (pendingMessage >= 0)
        {
            dispatch(pendingMessage);
            pendingMessage = -1;
        }
        if (blinkTimer > 0)
        {
            blinkTimer = -frameTime + blinkTimer;
            if (blinkTimer < 0)
            {
                blinkTimer = 0;
                flagged = false;
            }
        }
        if (footer != null)
        {
            footer.updateTransition(frameTime);
            // counter2 holds a queued column width, with -1 meaning none. It is applied only once
            // the bar's transition has finished.
            if (counter2 != -1 && !footer.isActive())
            {
                columnWidth = counter2;
                counter2 = -1;
            }
            // Clears bit 2 once the bar has no width, nothing is queued and dirty is clear. If bit
            // 1 is still set, buffer2 must also be non-zero. This check runs before the bit 1
            // check below in the same frame.
            if (columnWidth == 0 && counter2 == -1 && !dirty && (flags & 2) != 0 && ((flags & 1) == 0 || buffer2 != 0))
            {
                flags = -3 & flags;
            }
            // Bit 1 marks a pending setState(buffer2), applied once nothing is queued. The bit is
            // cleared first and buffer2 is reset to -1, so it fires once.
            if ((flags & 1) != 0 && counter2 == -1)
            {
                flags = -2 & flags;
                emitCase(buffer2);
                buffer2 = -1;
            }
        }
        if (alertShown)
        {
            demoTimer = -frameTime + demoTimer;
            if (demoTimer <= 0)
            {
                // The overshoot below zero is carried into the next interval, which is 100 plus a
                // random amount.
                demoTimer = 100 + GameUtil.randomInt(300) + demoTimer;
                demoFlip = !demoFlip;
            }
        }
        // Returning here freezes the displayed amounts, the remaining timers, the state machine,
        // the board simulation and the particles until dirty is cleared. The steps above this
        // still run.
        if (dirty)
        {
            return;
        }
        // Move each displayed amount toward the player's real value, faster for large gaps
        for (int player = 0; player < SessionState.getPlayerCount(); player++)
        {
            // displayedValues has four entries, so this loop assumes getPlayerCount() is at most
            // 4. In state 45 the projected cost is shown instead of funds.
            int funds = SessionState.getPlayer(player).getFunds();
            if (state == 45)
            {
                funds = SessionState.getPlayer(player).projectedCost();
            }
            // Step sizes are per unit of frame time. A gap over 5,000,000 closes at 35,000 per
            // unit, a gap over 1,000,000 at 5,000, and anything smaller at 500. For example, a gap
            // of 1,200,000 at frameTime 20 closes by 100,000 this frame. The clamp below keeps the
            // step from passing the target.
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
            clipRegion = -frameTime + clipRegion;
            if (clipRegion <= 0)
            {
                clipRegion = 0;
            }
        }
        // The delayed dispatch is paused while an alert shows. delayedPhase is captured before
        // clearDialog runs, and -1 means the timer expires without dispatching.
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
            blinkPhase = blinkPhase + frameTime;
        }
        if (!alertShown)
        {
            stateSwitch:
            switch (state)
            {
            default:
                break;

            // One-time setup that must run before any other state. Later states use the string
            // buffers and args slots allocated here, and load step 8 uses bottomBarHeight.
            case 0:
                backgroundSprite = GameUtil.loadBundle(515, 514);
                backgroundSprite.setSequence(22);
                // Sequences are selected only to read frame heights, and the sprite is handed to
                // MenuScreen left on sequence 19.
                bottomBarHeight = backgroundSprite.frameBounds.height;
                backgroundSprite.setSequence(19);
                columnCount = backgroundSprite.frameBounds.height;
                footer = new MenuScreen(backgroundSprite, this, renderer);
                // actionBounds is a shared scratch rectangle that is reset before each setup call.
                // Subtraction binds tighter than the shift, so x is (width - 200) / 2 and centres
                // the box; a width of 240 gives x = 20.
                actionBounds.set(width - 200 >> 1, 168, 200, 36);
                dialogBody.setup(renderer.getTile(1), GameScreen.getString(88), actionBounds, 1, true);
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
                gotoState(48);
                break;

            // States 1 and 2 run one load step per frame. State 1 stops at step 5 and state 2 at
            // step 12, and step 3 does nothing. The state moves on only when loading is done and
            // timer has also reached 0, so timer sets a minimum time on screen.
            case 1:
            case 2:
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
                        // board exists only from this step on. Later states call it without a null
                        // check, so they require this step to have run.
                        board = new TrackRacer(gameState, this, renderer);
                        board.attachSprites(arrowSprite);
                        break;

                    // bgImage is released and collected before the next image loads, so the old
                    // image is no longer referenced during the load.
                    case 7:
                        bgImage = null;
                        GameUtil.collectGarbage();
                        bgImage = GameUtil.loadData(531, false);
                        break;

                    case 8:
                        actionBounds.set(width - 216 >> 1, height - (27 + bottomBarHeight), 216, 29);
                        buffer.setup(renderer.getTile(0), GameScreen.getString(88), actionBounds, 5, false);
                        // y works out to height - 118, so a height of 320 gives 202.
                        actionBounds.set(10, height - 153 - 20 + 55, 120, 85);
                        cancelButton.setup(renderer.getTile(4), GameScreen.getString(88), actionBounds, 101, false);
                        actionBounds.set(width - 230 >> 1, height - 35 - bottomBarHeight, 230, 35);
                        listPanel.setup(renderer.getTile(2), GameScreen.getString(88), actionBounds, 5, false);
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
                        errorBox.setup(renderer.getTile(3), GameScreen.getString(305), actionBounds, 13, true);
                        break;

                    case 11:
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
                        if (dialogFlags[0])
                        {
                            renderer.selectItem(0);
                        }
                        gotoState(50);
                    }
                }
                break;

            // State 4 loads game data over seven frames, then resumes the state selected by
            // count2. When count2 is -1 it goes to state 5 instead.
            case 4:
                if (loadStep < 7)
                {
                    switch (loadStep)
                    {
                    default:
                        break;

                    // Frees the loader assets before the game bundles are loaded.
                    case 0:
                        handSprite = null;
                        quitButton = null;
                        ambientTrack = null;
                        GameUtil.collectGarbageAgain();
                        break;

                    case 1:
                        // Flag 0x40 requests a stage load and is cleared once loading finishes.
                        // 0x40000 records that the load happened.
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
                        board.resizeSparks();
                        board.jumpToTileIndex(0, true);
                        break;

                    case 3:
                        bitmapA = GameUtil.loadBundle(513, 512);
                        bitmapA.setSequence(24);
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
                    // 0x80 marks the data as loaded, and -65 & flags clears 0x40.
                    flags |= 0x80;
                    flags = -65 & flags;
                    if (count2 != -1)
                    {
                        // The marked state is read before the board is rebuilt and is used by
                        // cases 6 to 8.
                        boolean flag = SessionState.getCurrentPlayer().isMarked();
                        layoutColumns();
                        computeColumnWidth();
                        board.sortTiles();
                        board.initCars();
                        board.resizeSparks();
                        switch (count2)
                        {
                        default:
                            break;

                        case 0:
                            gotoState(9);
                            break;

                        case 1:
                            // hasDefault is true only during this gotoState call.
                            hasDefault = true;
                            gotoState(7);
                            hasDefault = false;
                            break;

                        case 2:
                            // Cases 2 and 4 assign state directly, so gotoState is not called for
                            // them.
                            state = 8;
                            break;

                        case 3:
                            chooseCosmicTile();
                            break;

                        case 4:
                            state = 10;
                            dispatch(211);
                            break;

                        case 5:
                            gotoState(42);
                            break;

                        case 6:
                            gotoState(flag ? 13 : 6);
                            break;

                        case 7:
                            gotoState(flag ? 14 : 6);
                            break;

                        case 8:
                            gotoState(flag ? 15 : 6);
                            break;

                        case 9:
                            if (SessionState.isRunning())
                            {
                                SessionState.performSimpleAction(4);
                            }
                            gotoState(45);
                            break;
                        }
                        // Case 1 skips moving to the current player's tile.
                        if (count2 != 1)
                        {
                            board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
                        }
                        board.setBoostFlag(SessionState.getCurrentPlayer().isBusy());
                    } else
                    {
                        gotoState(5);
                    }
                }
                break;

            case 5:
                SessionState.advanceTime(frameTime);
                gotoState(6);
                break;

            case 6:
                SessionState.advanceTime(frameTime);
                // Waits until dirty2 is clear and the board has stopped.
                if (!dirty2 && !board.isMoving())
                {
                    gotoState(9);
                }
                break;

            case 7:
                // When dialogFlags[3] is off or 0x200000 is set, the roll animation is skipped and
                // the result is shown at once. Otherwise the steps below wait in turn for the
                // board to stop, the sparks to finish and timer to run out, and no time is
                // advanced while waiting.
                if (!dialogFlags[3] || (flags & 0x200000) != 0)
                {
                    if (!dirty2)
                    {
                        // A halted player takes precedence over the double-roll hover item.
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
                if (board.isMoving())
                {
                    break;
                }
                // Bit 4 is cleared as the sparks start, so they spawn once per roll.
                if ((flags & 4) != 0)
                {
                    flags = -5 & flags;
                    // One value per active die.
                    int dice[] = new int[SessionState.getActiveDice()];
                    for (int die = 0; die < dice.length; die++)
                    {
                        dice[die] = SessionState.getDiceValue(die);
                    }

                    board.spawnSparks(dice);
                }
                if (board.anySparkActive())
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
                if (!dirty2)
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
                // Time advances every frame in state 8, unlike state 7.
                SessionState.advanceTime(frameTime);
                if (dialogFlags[3] && (flags & 0x200000) == 0)
                {
                    if (board.isMoving())
                    {
                        break;
                    }
                    // Bit 4 is cleared here, so the action, the car start and the stage change
                    // happen once.
                    if ((flags & 4) != 0)
                    {
                        flags = -5 & flags;
                        SessionState.performSimpleAction(6);
                        board.startCarAt(SessionState.getCurrentPlayerIndex(), SessionState.getCurrentPlayer().getPrevEnergy());
                        setStage(2);
                        break;
                    }
                    if (board.hasActiveMove() || board.hasPendingTile())
                    {
                        break;
                    }
                } else
                {
                    if (board.hasActiveMove())
                    {
                        break;
                    }
                    // timer is not clamped here, so any value at or below 0 lets the state finish.
                    if (timer > 0)
                    {
                        timer = -frameTime + timer;
                        break;
                    }
                }
                // Clearing 0x200000 makes the animation skip apply to a single turn.
                flags = -2097153 & flags;
                setStage(3);
                chooseCosmicTile();
                break;

            case 10:
                // While state stays 10 and dirty2 is clear, action 14 is performed again every
                // frame, and result 2008 changes nothing. break stateSwitch leaves the whole
                // switch, while 2005 and 2007 use a plain break to reach the shared message below.
                if (!dirty2)
                {
                    int result = SessionState.performSimpleAction(14);
                    switch (result)
                    {
                    case 2002:
                        gotoState(7);
                        break stateSwitch;

                    case 2003:
                        board.setBoostFlag(false);
                        renderer.hoverItem(15);
                        dialogTemplate = GameScreen.getString(157);
                        // String ids start at 110, so a score of 2 selects string 112.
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
                        // Remembers state 10 so it can be returned to after state 29.
                        cursorRow = state;
                        gotoState(29);
                        break stateSwitch;

                    case 2011:
                        dialogTemplate = GameScreen.getString(209);
                        args[0] = GameScreen.getString(110 + SessionState.getBattlePlayer(0).getScore());
                        args[1] = GameScreen.getString(110 + SessionState.getBattlePlayer(1).getScore());
                        compiledOp = dialogTemplate.join(args);
                        showPrompt(null, compiledOp, -1);
                        break stateSwitch;

                    case 2012:
                        board.sortTiles();
                        board.setBoostFlag(false);
                        renderer.hoverItem(1);
                        if (dialogFlags[3])
                        {
                            // State 63 returns to this state once the board is no longer held.
                            cursorCol = state;
                            board.startHeldMove(SessionState.getLastEventX(), SessionState.getLastEventY());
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

                    // Any unlisted result sets stage 8 and returns to state 6.
                    default:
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
                // counter grows only while a direction is held and is not reset here.
                if (countA != 0 || countB != 0)
                {
                    counter = counter + frameTime;
                }
                if ((flags & 0x100) != 0)
                {
                    int previous = baseIndex;
                    // With no direction held, the tile index is refreshed while the board moves.
                    // It is also refreshed once when 0x20000 is set, which is cleared here.
                    if (countA == 0 && countB == 0)
                    {
                        if (board.isMoving())
                        {
                            baseIndex = board.findTileAtPoint();
                        } else
                        if ((flags & 0x20000) != 0)
                        {
                            flags = 0xfffdffff & flags;
                            baseIndex = board.findTileAtPoint();
                        }
                    } else
                    {
                        // Scroll speed ramps up over the first 500 ms
                        int step;
                        if (counter > 500)
                        {
                            // The multiplier ramps from 0 to 32768 over the first 500 units of
                            // counter and stays at 32768 after that.
                            step = GameUtil.fixedToInt(GameUtil.fixedMultiply(32768, GameUtil.intToFixed(frameTime)));
                        } else
                        {
                            step = GameUtil.fixedToInt(GameUtil.fixedMultiply(GameUtil.interpolate(0, 32768, counter, 500), GameUtil.intToFixed(frameTime)));
                        }
                        board.moveBy(countA * step, countB * step, true);
                        baseIndex = board.findTileAtPoint();
                    }
                    // emitResult fires only when the tile under the point changes.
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
                // A negative dragStep means nothing is held. Nothing changes in the first 500
                // units. Up to 2000 the amount moves by caretOffset each frame, and after that by
                // five times caretOffset, negated when reversed.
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
                if (dragStep >= 0)
                {
                    // pageCount is clamped to the range minPages to maxPages. Funds of 85,000 give
                    // maxPages 8, and a best score of 30,000 gives minPages 4. The upper clamp
                    // runs last, so it wins when maxPages is below minPages.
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
                // Action 3004 repeats every frame while dirty2 is clear.
                if (!dirty2)
                {
                    SessionState.performAction(3004, activeSlot);
                }
                break;

            case 40:
                // While the board is busy, the break skips the flag clear below, so 0x200000 stays
                // set until the board is idle. The prompt with follow-up 229 shows once, because
                // bit 4 is cleared.
                if (dialogFlags[3] && (flags & 0x200000) == 0)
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
                if (!board.isBannerActive())
                {
                    gotoState(42);
                }
                break;

            case 42:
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
                if (!board.isBusy())
                {
                    setStage(3);
                    chooseCosmicTile();
                }
                break;

            case 45:
                // The chance is taken per frame, so the spawn rate follows the frame rate rather
                // than elapsed time. Particles start above the top edge by height / 8.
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
                    // The cycle is 4000 units long. While timer is above 2000 the offset moves
                    // from -swing to swing, then it moves back. A highLimit of 300 and a
                    // listHeight of 200 give a swing of 50, so listOffset ranges from -50 to 50.
                    int swing = highLimit - listHeight >> 1;
                    timer = -frameTime + timer;
                    if (timer <= 0)
                    {
                        // The overshoot below zero is carried into the next cycle.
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
                // dispatch(1011) fires once as timer crosses zero. timer is left at or below zero,
                // so it does not fire again.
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
                // Each frame that audioMixer reports complete, it is cleared and the state is
                // held. The move happens on a frame where it is absent or not complete. State 50
                // is set directly when pauseTicks is 50, otherwise it is entered through
                // gotoState.
                if (audioMixer != null && audioMixer.isComplete())
                {
                    audioMixer.clear();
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
                    // debugMode2 is static, so the game is started once across all instances and
                    // the flag is then cleared.
                    if (debugMode2)
                    {
                        renderer.selectItem(0);
                        debugMode2 = false;
                        System.out.println("dev1");
                    }
                }
                break;

            case 62:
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
                // Waits until the board is no longer held. A marked player re-enters cursorCol
                // through gotoState; otherwise state is set directly after the menu prompt.
                if (!board.isHeld())
                {
                    if (SessionState.getCurrentPlayer().isMarked())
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
        // board is null until load step 6. At double speed, a frameTime of 20 passes 40.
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
        // canvas is null until load step 9, and states 45 and 50 call it without a check.
        if (canvas != null)
        {
            canvas.update(frameTime);
        }

    }
}
