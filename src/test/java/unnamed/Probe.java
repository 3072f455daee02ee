package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.lang.reflect.Field;

/**
 * Loaded by Game into the running MIDlet's own class loader, where it reads and drives the live
 * game: the screen, the board's fields and the session. Its methods take and return plain values,
 * so the test calls them across the two loaders.
 */
public final class Probe {
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) get(SDKMIDlet.instance, "canvas");
    }

    static Object screen() throws Exception {
        GameCanvas c = canvas();
        return c == null ? null : c.screen;
    }

    static Board board() throws Exception {
        Object s = screen();
        return s == null ? null : (Board) get(s, "board");
    }

    /** The board's state, -100 before the board exists, or -2 once the error dialog is up. */
    public static int state() throws Exception {
        Object s = screen();
        if (s != null && ((Integer) get(s, "state")).intValue() == -2) return -2;
        Board b = s == null ? null : board();
        return b == null ? -100 : ((Integer) get(b, "state")).intValue();
    }

    /** A board field, as text: e.g. field("menuIndex"). */
    public static String field(String name) throws Exception {
        return String.valueOf(get(board(), name));
    }

    /** The error dialog's text once the game has failed. */
    public static String error() throws Exception {
        Object d = get(screen(), "dialog");
        return d == null ? null : String.valueOf(get(d, "text"));
    }

    public static void press(int key) throws Exception {
        canvas().keyPressed(key);
    }

    public static void release(int key) throws Exception {
        canvas().keyReleased(key);
    }

    public static void seed(int seed) {
        GameUtil.seedRandom(seed);
    }

    public static boolean running() {
        return SessionState.isRunning();
    }

    public static int funds(int player) {
        return SessionState.getPlayer(player).getFunds();
    }

    public static int current() {
        return SessionState.getCurrentPlayerIndex();
    }
}
