package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;

/**
 * Game-loop MIDlet: the MIDP lifecycle callbacks run on the platform thread while run() drives a
 * separate game thread, and the two coordinate only through the running, stopped, destroyRequested
 * and paused fields.
 */
public class SDKMIDlet extends MIDlet implements Runnable {

    // Static instance for cross-module access
    public static SDKMIDlet instance;

    // Reference to the game canvas
    private GameCanvas canvas;

    // Game loop control
    private static boolean running;
    private boolean stopped;
    private boolean destroyRequested;

    // Pause support for app switching
    public boolean paused;
    private long pausedAt;
    public long pausedTotal;
    private boolean initialized;

    public SDKMIDlet() {
        canvas = null;
        stopped = false;
        destroyRequested = false;
        System.currentTimeMillis();
        paused = false;
        pausedAt = 0L;
        pausedTotal = 0L;
        initialized = false;
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            if (running) {
                // Tells run() not to call destroyApp again once its loop exits, which would call
                // notifyDestroyed a second time. Set before running is cleared, so the game thread
                // never sees the loop end without it.
                destroyRequested = true;
                // Signal the game loop to stop
                running = false;
                // Wait for the game thread to finish
                while (!stopped) {
                    Thread.yield();
                }
            }
        }
        // Reached on both paths: platform-initiated destroy and the game thread's own exit through
        // destroyApp(false).
        notifyDestroyed();
    }

    protected void pauseApp() {
        if (canvas != null) {
            pause();
        }
    }

    protected void startApp() {
        // A null canvas means the first start; later startApp calls come after pauseApp and only
        // resume.
        if (canvas == null) {
            // First start: initialize graphics, canvas, and game thread
            BitmapFont.setMidlet(this);
            // BitmapFont receives the MIDlet before the canvas exists, so GameCanvas construction
            // can already draw on it.
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setFullScreenMode(true);

            // Start the game loop thread
            Thread gameThread = new Thread(this);
            gameThread.start();
        } else {
            // Resume after pause
            resume();
        }
    }

    /**
     * Only acts after a matching pause(); repeated calls are no-ops.
     */
    public final void resume() {
        if (paused) {
            long now = System.currentTimeMillis();
            // Accumulates the time spent paused so the game clock handed to tick() skips over
            // pauses.
            pausedTotal += now - pausedAt;
            // Input is reset so that keys held while paused are not seen as still pressed.
            GameCanvas.resetInput();
            // As in pause(), a screen that initGame() has not created yet has nothing to resume.
            if (canvas.screen != null) {
                canvas.screen.resume();
            }
            paused = false;
        }
    }

    public final void pause() {
        // Guarded so a second pause does not overwrite pausedAt and lose the paused duration.
        if (!paused) {
            pausedAt = System.currentTimeMillis();
            // screen may still be null if the pause comes before initGame() has run.
            if (canvas.screen != null) {
                canvas.screen.pause();
            }
            paused = true;
            SoundPlayer.getInstance().stopCurrent();
        }
    }

    /**
     * Main game loop thread.
     * Targets 40 FPS (25ms per frame).
     */
    public void run() {
        // First-frame initialization
        if (!initialized) {
            // Flag is set first so that this block runs once even if run() is somehow entered
            // again.
            initialized = true;
            canvas.initGame();
            running = true;
            stopped = false;
            destroyRequested = false;
        }

        while (running) {
            if (paused) {
                // Sleep while paused to avoid busy-spinning
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                // Target 25ms per frame (40 FPS)
                long frameStart = System.currentTimeMillis();
                // Frame deadline: a frame starting at 1000 ms should finish by 1025 ms.
                long frameEnd = frameStart + 25L;

                // Poll input events
                canvas.processEvents();

                // Update game state
                try {
                    // Game time excludes paused time: 10000 ms now with 3000 ms paused in total
                    // gives 7000.
                    long gameTime = frameStart - pausedTotal;
                    canvas.screen.tick(gameTime);
                } catch (Exception e) {
                    // Don't let errors kill the game loop
                }

                // Render frame
                canvas.repaint();
                // Blocks until the paint has finished, so drawing never overlaps the next update.
                canvas.serviceRepaints();

                // Frame rate limiting - sleep remaining time
                long now = System.currentTimeMillis();
                long remaining = frameEnd - now;

                try {
                    // Always sleep at least 1ms
                    long sleepTime;
                    // A minimum 1 ms sleep when the frame overran still yields the CPU to other
                    // threads.
                    if (remaining < 1L) {
                        sleepTime = 1L;
                    } else {
                        sleepTime = remaining;
                    }
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        // Cleanup
        canvas.screen.dispose();
        // Releases destroyApp's yield loop; this has to come after dispose().
        stopped = true;

        // The loop ended through stopLoop(), so the game thread starts the teardown itself.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    /**
     * Stop the game loop. Called by screens for exit/back actions.
     */
    public static void stopLoop() {
        running = false;
    }

    /**
     * Returns a MIDlet application property.
     */
    public static String getProperty(String name) {
        return instance.getAppProperty(name);
    }
}
