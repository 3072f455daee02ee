/*
 * Runs one game session on top of a GameCanvas. update() sets the screen size, draw target and
 * loading state. Each tick() then runs one loading step until the board, session, fonts, sprites,
 * save data and sound player are ready, and from then on passes ticks and keys to the Board. The
 * state field chooses what render() draws and where keys go. Any exception in tick, render or key
 * handling is written into the error dialog and passes through quit(), which either shows that
 * dialog or stops the loop.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * update() must run before render(), since it creates the DrawContext that render() draws into.
 */
public final class GameScreen implements Callback, Screen {
    private static final int BLACK = -16777216;
    
    /**
     * width comes from the canvas in update(); height is fixed there at 304.
     */
    private int width;
    private int height;
    // 0 while loading, 1 while running, -2 while the error dialog is shown
    private int state = -1;
    /**
     * Set by a key press while the error dialog is shown, so a release with no press before it
     * leaves the dialog open.
     */
    private boolean keyPending = false;
    private Dialog dialog;
    /**
     * While positive, both key handlers return at once; tick() lowers it by each frame's delta.
     */
    private int inputLockMillis = 0;
    // True while the game is in the foreground: pause() acts only then.
    private boolean inForeground = true;
    /**
     * Last text passed to setStatus; logError appends it after the error message.
     */
    private CompactString statusText = new CompactString("");
    /**
     * Index of the next loading step run by tick() in state 0; it also fills the progress bar.
     */
    private int stage = 0;
    /**
     * The -1 start never yields a real delta, because firstFrame forces the first delta to 1.
     */
    private long lastTime = -1L;
    private boolean firstFrame = true;
    private CanvasPainter currentPainter = null;
    /**
     * Built at loading stage 4; getFont hands them out by index 0 to 4, and tiles[0] also skins
     * the error dialog.
     */
    private Sprite[] tiles = new Sprite[5];
    /**
     * Holds SessionState.isRunning() as seen when a save began; it is cleared whenever a save or
     * load fails.
     */
    private boolean savedFlag = false;
    private boolean cheatEnabled = false;
    /**
     * Denominator of the loading bar in drawProgress; it divides there, so it must stay non-zero.
     */
    private int progressMax;
    private int progress;
    private GameCanvas canvas;
    private Board board;
    private SessionState session;
    private DrawContext drawContext;
    private SoundPlayer soundPlayer;
    /**
     * Frames left before soundPlayer.onPause() runs; startTimer sets it to 6 and resume() cancels
     * it.
     */
    private int delayTicks = 0;
    private int musicId = -1;
    private int hoveredItem = -1;
    private int hintTimer = -1;

    static {
        int[] colors = {9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
        int[] colorOrder = {29372, 9786422, 41297, 16225309, 15539236, 16773632};
    }
    
    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        GameUtil.initialize();
    }

    
    /**
     * Before the dialog exists, which is from loading stage 4 on, errors are not recorded.
     * Afterwards the dialog text becomes the message, a '|' and the last status text. A failure
     * while building that text is swallowed, so reporting cannot throw again from inside a catch
     * block.
     */
    private void logError(String msg) {
        if (dialog != null) {
            CompactString title = new CompactString(msg);
            try {
                CompactString combined = new CompactString("");
                combined = combined.concat(title);
                combined = combined.concatString("|");
                combined = combined.concat(statusText);
                dialog.setText(combined);
            } catch (Throwable e) {
                // reporting must not fail
            }
        }
    }
    
    @Override
    public final void setStatus(String msg) {
        statusText = new CompactString(msg);
    }
    
    @Override
    public final void startTimer() {
        if (soundPlayer != null) {
            delayTicks = 6;
        }
    }
    
    /**
     * Only item 0 starts music: it maps to id 779, the sound loaded at stage 10, and loops.
     * Selecting it again while it is current does nothing. Any other item clears musicId and stops
     * the current sound. With music off, every item but -1 is ignored, so -1 can still stop
     * playback.
     */
    @Override
    public final void selectItem(int item) {
        if (board != null && item != -1 && !board.isMusicEnabled()) {
            return;
        }
        
        if (item >= 0 && item <= 0) {
            item += 779;
            if (item == -1 || musicId != item) {
                musicId = item;
                hoveredItem = -1;
                playSound(musicId, -1);
            }
            
            return;
        }
        
        musicId = -1;
        stopSound();
        hoveredItem = -1;
        playSound(musicId, -1);
    }
    
    public final void hoverItem(int item) {
        if (board != null && !board.isMusicEnabled()) {
            return;
        }
        
        // While hintTimer is still positive (it starts at 500 and falls by each tick's delta),
        // hovering the same item again is ignored, so its sound is not restarted.
        if (hintTimer > 0) {
            if (hoveredItem == item) {
                return;
            }
        }
        
        // Items 1 to 19 map to ids 780 to 798; for example, item 3 becomes 782. Any other item
        // becomes -1, which playSound ignores.
        musicId = -1;
        hoveredItem = item;
        hintTimer = 500;
        
        if (item > 0 && item < 20) {
            item += 780 - 1;
        } else {
            item = -1;
        }
        
        playSound(item, 1);
    }
    
    /**
     * Negative ids, music switched off on the board, and a sound player not yet created before
     * stage 10 all make this a no-op. loops is set before playing, so the -1 passed by selectItem
     * and pause reaches the player.
     */
    private void playSound(int id, int loops) {
        if (id < 0) return;

        if (board != null && !board.isMusicEnabled()) {
            return;
        }
        
        if (soundPlayer != null) {
            soundPlayer.setLoops(loops);
            soundPlayer.playSound(id);
        }
    }
    
    private void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stopCurrent();
        }
    }
    
    /**
     * Seeds the random generator from the clock, creates the DrawContext with no target, enters
     * state 0 with a bar of 10 steps, and turns cheats on whenever the Cheat property is present
     * at all.
     */
    public final void update() {
        GameUtil.ensureBuffer();
        
        GameUtil.seedRandom((int) System.currentTimeMillis());

        width = canvas.getWidth();
        height = 304;

        drawContext = new DrawContext(null, width, height);

        state = 0;
        progressMax = 10;

        if (SDKMIDlet.getProperty("Cheat") != null) {
            cheatEnabled = true;
        } else {
            cheatEnabled = false;
        }

        String showDebug;
        if ((showDebug = SDKMIDlet.getProperty("ShowDebug")) != null) {
            showDebug.equals("true");
        }
    }
    
    /**
     * Writes the save only when the board reports the game is over; sound is stopped either way.
     */
    public final void dispose() {
        if (board != null) {
            board.redrawQuietly();
            if (board.isGameOver()) {
                saveGame();
            }
        }
        
        stopSound();
    }
    
    /**
     * When returning from the background, firstFrame makes the next tick use a delta of 1 instead
     * of the time spent away.
     */
    public final void resume() {
        delayTicks = 0;
        if (!inForeground) {
            inForeground = true;
            firstFrame = true;
        }
    }
    
    /**
     * The body runs once per trip to the background: it opens the board menu (ignoring any
     * failure), marks the next frame as first and replays musicId looping. Input is reset on every
     * call, even when already paused.
     */
    public final void pause() {
        if (inForeground) {
            inForeground = false;

            try {
                if (board != null) {
                    board.setMenuOpen(true);
                }
            } catch (Throwable e) {
                // ignored
            }
            
            firstFrame = true;
            playSound(musicId, -1);
        }

        GameCanvas.resetInput();
    }
    
    public final void exit() {
        quit(0);
    }

    // code 0 quits at once; otherwise the error dialog is shown first if possible
    private void quit(int code) {
        boolean shouldKill = true;

        if (code != 0 && dialog != null) {
            if (state != -2) {
                state = -2;
                shouldKill = false;
                System.gc();
                System.gc();
            }
        }

        if (shouldKill) {
            SDKMIDlet.stopLoop();
        }
    }
    
    /**
     * The delta since the last call is cut to int, passed through GameUtil.clamp1000, and replaced
     * by 1 on a first frame. That same delta drives the hint timer, the input lock and
     * board.update.
     */
    public final void tick(long time) {
        int delta = (int) time - (int) lastTime;
        lastTime = time;
        
        delta = GameUtil.clamp1000(delta);
        
        if (firstFrame) {
            delta = 1;
            firstFrame = false;
        }
        
        GameUtil.updateFrameTime();
        
        // Counts frames, not time. soundPlayer is non-null here because startTimer only sets the
        // count once it exists.
        if (delayTicks > 0) {
            if (--delayTicks == 0) {
                soundPlayer.onPause();
            }
        }
        
        hintTimer -= delta;
        inputLockMillis -= delta;

        try {
            switch(state) {
                default:
                    break;

                case 0:
                    GameUtil.collectGarbageAgain();
                    // One step per tick, in the order later steps need: the board (0) and session
                    // (2) come before board.begin (6), SessionState.initialize (7) and loadGame
                    // (8), which reads into the board. Stages 1 and 9 only advance the bar.
                    switch (stage++) {
                        case 0:
                            board = new Board(this);
                            board.loadLevel(width, height);
                            break;

                        case 2:
                            session = new SessionState(this);
                            break;

                        case 3:
                            BitmapFont.loadFont(GameUtil.readResource("/hdr"));
                            break;

                        case 4:
                            tiles[0] = new Sprite(0);
                            tiles[0].load(0, 1);
                            tiles[1] = new Sprite(1);
                            tiles[1].load(2, 3);
                            tiles[2] = new Sprite(2);
                            tiles[2].load(4, 5);
                            tiles[3] = new Sprite(3);
                            tiles[3].load(6, 7);
                            tiles[4] = new Sprite(4);
                            tiles[4].load(8, 9);

                            CompactString title = new CompactString("No Error");
                            Rect r = new Rect(width, height);
                            dialog = new Dialog();
                            dialog.setup(tiles[0], title, r, 0, false);
                            break;
                            
                        case 5:
                            BitmapFont.loadTextBlock(1);
                            break;

                        case 6:
                            board.begin(session, width, height);
                            break;
                            
                        case 7:
                            SessionState.initialize(board);
                            break;

                        case 8:
                            loadGame();
                            break;

                        // Sound comes last, so playSound is a no-op during loading; setting state
                        // to 1 ends loading.
                        case 10:
                            soundPlayer = SoundPlayer.getInstance();
                            soundPlayer.setDataSource(this);
                            soundPlayer.markDirty();
                            soundPlayer.setVolume(100);
                            soundPlayer.loadSound(779);

                            state = 1;
                            break;
                    }

                    // After stage 10 runs, stage is 11 but state is already 1, so the bar is never
                    // drawn past full.
                    progress = stage;
                    break;

                case 1:
                    if (board != null) {
                        board.update(delta);
                    }
                    break;
            }
        } catch (OutOfMemoryError oom) {
            logError("run " + oom.getClass().getName() + " " + oom.getMessage());
            quit(2);
        } catch (Throwable e) {

            logError("run " + e.getClass().getName() + " " + e.getMessage());

            e.printStackTrace();

            quit(1);
        }
    }

    /**
     * Errors here are reported with the prefix 'paint'. State 2 draws nothing.
     */
    public final synchronized void render(CanvasPainter dest) {
        dest.getClipWidth();
        dest.getClipHeight();
        
        try {
            if (dest != currentPainter) {
                drawContext.setTarget(dest, width, height);
                currentPainter = dest;
            }
            
            switch (state) {
                case 0:
                    drawContext.fillRegion(null, BLACK);
                    drawProgress(drawContext);
                    break;

                case 1:
                    if (board != null) {
                        board.paint(drawContext);
                    }
                    break;
                    
                case 2:
                    break;

                case -2:
                    drawContext.fillRegion(null, BLACK);
                    dialog.paint(drawContext);
                    break;
            }
        } catch (OutOfMemoryError oom) {
            logError("paint " + oom.getClass().getName() + " " + oom.getMessage());
            quit(2);
        } catch (Throwable err) {
            logError("paint " + err.getClass().getName() + " " + err.getMessage());
            quit(1);
        }
    }
    
    /**
     * A press in the error state only arms keyPending; in other states, such as loading, keys are
     * dropped.
     */
    public final void onKeyPressed(int key) {
        if (inputLockMillis > 0) {
            return;
        }

        try {
            if (state == 1 && board != null) {
                board.handleKey(key);
                return;
            }
            switch (state) {
                case -2:
                    keyPending = true;
                    break;
                default:
                    return;
            }
        } catch (OutOfMemoryError oom) {
            logError("KeyPressed " + oom.getClass().getName() + " " + oom.getMessage());
            quit(2);
        } catch (Throwable e) {
            logError("KeyPressed " + e.getClass().getName() + " " + e.getMessage());
            quit(1);
        }
    }

    public final void onKeyReleased(int key) {
        if (inputLockMillis > 0) {
            return;
        }

        try {
            if (state == 1 && board != null) {
                board.processKey(key);
                return;
            }

            switch (state) {
                case -2:
                    // Keys 1 and 2 scroll the dialog; any other key released after a press quits.
                    if (key == 1 && dialog != null) {
                        dialog.previous();
                        return;
                    }
                    if (key == 2 && dialog != null) {
                        dialog.next();
                        return;
                    }
                    if (keyPending) {
                        quit(0);
                        return;
                    }
            }
        } catch (OutOfMemoryError oom) {
            logError("KeyReleased " + oom.getClass().getName() + " " + oom.getMessage());
            quit(2);
        } catch (Throwable err) {
            logError("KeyReleased " + err.getClass().getName() + " " + err.getMessage());
            quit(1);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
    
    /**
     * Returns null when reading fails, so callers must handle null.
     */
    public final byte[] fetch(int index) {
        try {
            return GameUtil.readChunkBytes(index);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Entries stay null until loading stage 4.
     */
    public final Sprite getFont(int index) {
        return tiles[index];
    }
    
    public static CompactString getString(int id) {
        return BitmapFont.getText(id, null);
    }
    
    public static CompactString getText(int textId, CompactString buffer) {
        return BitmapFont.getText(textId, buffer);
    }
    
    /**
     * Record layout: header int, version int, SessionState data, then the board's progress and
     * savedFlag only when a board exists. loadGame reads in this same order. The stream is closed
     * in every case.
     */
    public final void saveGame() {
        boolean saved = SessionState.isRunning();
        DataOutputStream os = null;
        savedFlag = false;
        
        try {
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            os = new DataOutputStream(buff);
            
            os.writeInt(1297433159);
            os.writeInt(164);
            
            SessionState.writeState(os);
            
            if (board != null) {
                savedFlag = saved;
                board.writeProgress(os);
                
                os.writeBoolean(savedFlag);
            }
            
            GameUtil.writeRecord("savegamemub.dat", buff.toByteArray());
        } catch (IOException e) {
            savedFlag = false;
        } finally {
            GameUtil.closeOutputStream(os);
        }
    }
    
    /**
     * Returns false when the record is missing or unreadable, or has another header or version, in
     * which case nothing after those two ints is read. On a match it restores SessionState and, if
     * a board exists, its progress and savedFlag.
     */
    private boolean loadGame() {
        boolean result = false;
        savedFlag = false;
        
        DataInputStream is = null;

        try {
            byte[] save = GameUtil.readRecord("savegamemub.dat");
            if (save == null) {
                return result;
            }
            
            ByteArrayInputStream buff = new ByteArrayInputStream(save);
            is = new DataInputStream(buff);
            int hdr = is.readInt();
            int ver = is.readInt();
                
            if (hdr == 1297433159 && ver == 164) {
                SessionState.readState(is);
                if (board != null) {
                    board.readProgress(is);
                    savedFlag = is.readBoolean();
                }
                
                result = true;
                return result;
            }
            
            GameUtil.closeInputStream(is);
        } catch (IOException e) {
            savedFlag = false;
            return false;
        } finally {
            GameUtil.closeInputStream(is);
        }

        return false;
    }

    public final boolean isCheatEnabled() {
        return cheatEnabled;
    }
    
    public final void setProgressMax(int max) {
        progressMax = max;
    }

    public final void setProgress(int prog) {
        progress = prog;
    }
    
    /**
     * Draws a 20-pixel bar centred vertically with a 3-pixel side margin, then a fill inset by 2
     * pixels that scales with progress. Example: width 240 gives a bar at (3, 142, 234, 20) and a
     * fill at (5, 144) of height 16, whose width at progress 5 of 10 is 230 * 5 / 10 = 115.
     */
    public final void drawProgress(DrawContext dest) {
        if (board != null) {
            board.drawBackdrop(dest);
        } else {
            dest.fillRegion(null, 15482);
        }

        // Borrowed from GameUtil and returned with pushRect at the end, so it must not be kept
        // after that.
        Rect r = GameUtil.popRect();

        r.set(3, (height - 20) >> 1, width - 6, 20);
        dest.fillRegion(r, 2960685);

        r.x += 2;
        r.y += 2;
        r.width -= 4;
        r.height -= 4;

        r.width = (r.width * progress) / progressMax;
        dest.fillRegion(r, 32193);

        GameUtil.pushRect(r);
    }
}
