/*
 * Collects key input from the platform callbacks into a 16-slot ring buffer of events and into
 * static bit masks, and processEvents folds those masks into the held-key state and hands each
 * queued press or release to the current Screen. While inputBlockCount is positive the callbacks
 * drop keys, and each processEvents call counts it down by one. Painting is passed to the screen
 * through a CanvasPainter once initGame has created both. The constructor stores the static
 * instance that resetInput uses to empty the queue, so a canvas must exist before resetInput runs.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public GameCanvas() {
        keyEventTypes = new int[MAX_KEY_EVENTS];
        keyCodes = new int[MAX_KEY_EVENTS];
        keyTimes = new long[MAX_KEY_EVENTS];
        instance = this;
    }

    /**
     * A key tapped within one interval sets both its pressed and released bits: this call clears
     * releases first and then adds presses, so the key reads as held for one call, and because
     * releasedKeys keeps only bits also pressed, the next call clears it.
     */
    public void processEvents() {
        if (inputBlockCount > 0) {
            inputBlockCount--;
        }
        heldKeys &= ~releasedKeys;
        heldKeys |= pressedKeys;
        releasedKeys &= pressedKeys;
        pressedKeys = 0;
        repeatedKeys = 0;
        // Entries of type 3 or 4 are taken as masks as stored, others go through keyToMask; only
        // types 1 and 2 reach the screen.
        while (queueTail != queueHead) {
            int type = keyEventTypes[queueHead];
            int triggered;
            if (keyEventTypes[queueHead] == 3
                    || keyEventTypes[queueHead] == 4) {
                triggered = keyCodes[queueHead];
            } else {
                triggered = keyToMask(keyCodes[queueHead]);
            }
            queueHead++;
            if (queueHead == MAX_KEY_EVENTS) {
                queueHead = 0;
            }
            if (type == 1) {
                screen.onKeyPressed(triggered);
            }
            if (type == 2) {
                screen.onKeyReleased(triggered);
            }
        }
    }

    // Maps a raw key code to its bit in the key masks.
    private static int keyToMask(int keyCode) {
        if (keyCode == -1024) {
            return 0x4000000;
        }
        if (keyCode == -1024) {
            return 0x8000000;
        }
        if (keyCode == -1024) {
            return 0x10000000;
        }
        if (keyCode == -1024) {
            return 0x20000000;
        }
        if (keyCode == -1024) {
            return 0x40000000;
        }
        if (keyCode == -1024) {
            return 0x80000000;
        }
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -3) {
            return 4;
        }
        if (keyCode == -4) {
            return 8;
        }
        if (keyCode == -5) {
            return 0x10;
        }
        if (keyCode == -6) {
            return 0x20;
        }
        if (keyCode == -11) {
            return 0x800000;
        }
        if (keyCode == -7) {
            return 0x40;
        }
        if (keyCode == -13) {
            return 0x200000;
        }
        if (keyCode == -14) {
            return 0x400000;
        } else if (keyCode == -8) {
            return 0x80000;
        }
        // Digit keys take consecutive bits from 0x80: KEY_NUM0 gives 0x80, KEY_NUM5 gives 0x80 <<
        // 5 = 0x1000, KEY_NUM9 gives 0x10000, and star and pound continue at 0x20000 and 0x40000.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 0x80 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 0x20000;
        }
        if (keyCode == KEY_POUND) {
            return 0x40000;
        } else {
            // Unrecognised codes map to 0, so they set no bit.
            return 0;
        }
    }

    /**
     * Emptying the queue by moving the tail onto the head discards pending events; this also lifts
     * any input block.
     */
    public static void resetInput() {
        heldKeys = 0;
        inputBlockCount = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        repeatedKeys = 0;
        instance.queueTail = instance.queueHead;
    }

    protected final void keyPressed(int keyCode) {
        if (inputBlockCount > 0) {
            return;
        }
        // The timestamp subtracts the SDK's total paused time, so event times run on a clock that
        // stops while paused.
        enqueueEvent(1, keyCode, System.currentTimeMillis()
                - SDKMIDlet.instance.pausedTotal);
        pressedKeys |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (inputBlockCount > 0) {
            return;
        }
        releasedKeys |= keyToMask(keyCode);
        enqueueEvent(2, keyCode, System.currentTimeMillis()
                - SDKMIDlet.instance.pausedTotal);
    }

    /**
     * Repeats only set repeatedKeys, which is never queued and is cleared on every processEvents
     * call.
     */
    protected final void keyRepeated(int keyCode) {
        if (inputBlockCount > 0) {
            return;
        }
        repeatedKeys |= keyToMask(keyCode);
    }

    private void enqueueEvent(int type, int keyCode, long time) {
        keyEventTypes[queueTail] = type;
        keyCodes[queueTail] = keyCode;
        keyTimes[queueTail] = time;
        queueTail++;
        if (queueTail == MAX_KEY_EVENTS) {
            queueTail = 0;
        }
        // A full buffer makes the tail meet the head, so the oldest event is dropped; at most 15
        // events wait at once.
        if (queueTail == queueHead) {
            queueHead++;
            if (queueHead == MAX_KEY_EVENTS) {
                queueHead = 0;
            }
        }
    }

    protected final void paint(Graphics g) {
        if (screen == null) {
            return;
        }
        if (painter == null) {
            return;
        }
        if (SDKMIDlet.instance.paused) {
            return;
        }
        // The painter is pointed at this call's Graphics every time, since that object belongs to
        // this paint call.
        painter.setTarget(g);
        try {
            BitmapFont.setGraphics(painter);
            screen.render(painter);
        } catch (Exception _ex) {
            // An exception from rendering ends this paint quietly.
            return;
        }
    }

    /**
     * Fixed logical size, whatever the real display size.
     */
    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 304;
    }

    /**
     * Runs at most once; paint does nothing until both screen and painter are set here.
     */
    public final void initGame() {
        if (initialized) {
            return;
        }
        screen = new GameScreen(this);
        screen.update();
        setFullScreenMode(true);
        painter = BitmapFont.createGraphics();
        initialized = true;
    }

    protected final void hideNotify() {
        SDKMIDlet.instance.pause();
    }

    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }

    private CanvasPainter painter;
    public Screen screen;
    /**
     * The three arrays are parallel, indexed by the same ring slot.
     */
    private int[] keyEventTypes;
    private int[] keyCodes;
    private long[] keyTimes;
    private int queueTail;
    private int queueHead;
    private static GameCanvas instance = null;
    private static final int MAX_KEY_EVENTS = 16;
    /**
     * Static bit masks in the layout produced by keyToMask.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int repeatedKeys;
    private static int releasedKeys;
    private static int inputBlockCount;
    private boolean initialized;
}
