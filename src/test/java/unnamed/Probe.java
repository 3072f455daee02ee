package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.lang.reflect.Field;

/**
 * Loaded by Game into the running MIDlet's own class loader, where it reads and drives the live
 * game: the screen, the board's fields and the session. Its methods take and return plain values,
 * so the test calls them across the two loaders.
 */
public final class Probe {
    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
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
        // The screen's state is checked before the board's, so -2 is reported even while a board
        // exists.
        if (s != null && ((Integer) get(s, "state")).intValue() == -2) return -2;
        Board b = s == null ? null : board();
        // A null screen or board gives -100, the value callers wait past.
        return b == null ? -100 : ((Integer) get(b, "state")).intValue();
    }

    /** A board field, as text: e.g. field("menuIndex"). */
    public static String field(String name) throws Exception {
        // Values cross the class-loader boundary as text; a null field gives "null".
        return String.valueOf(get(board(), name));
    }

    /** A field of an object the board holds, as text: e.g. field("footer", "cursor"). */
    public static String field(String holder, String name) throws Exception {
        return String.valueOf(get(get(board(), holder), name));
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

    /** A no-argument int/boolean Player query by name, e.g. player(0, "getPosition"); true = 1. */
    public static int player(int p, String name) throws Exception {
        java.lang.reflect.Method m = Player.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        Object r = m.invoke(SessionState.getPlayer(p), new Object[0]);
        // Only Boolean and Integer results are handled; any other return type throws
        // ClassCastException.
        return r instanceof Boolean ? (((Boolean) r).booleanValue() ? 1 : 0) : ((Integer) r).intValue();
    }

    /** An entry of a board int[] or int[][] field: cell("cellGrid", i, j), or cell("itemCounts", i, -1). */
    public static int cell(String name, int i, int j) throws Exception {
        Object a = get(board(), name);
        // A negative j selects the one-dimensional form, and then only i is used.
        return j < 0 ? ((int[]) a)[i] : ((int[][]) a)[i][j];
    }

    /** Makes the next roll of two dice show a and b: stores a dice seed that gives them. */
    public static void nextDice(int a, int b) throws Exception {
        // Seeds are tried from 0 upward, and the loop only ends when some seed gives both values.
        // As a side effect the shared generator is left seeded with the found s, with up to two
        // draws taken from it.
        for (int s = 0;; s++) {
            GameUtil.seedRandom(s);
            // randomInt(6) + 1 gives 1 to 6. The second draw is taken only when the first one
            // matches.
            if (GameUtil.randomInt(6) + 1 == a && GameUtil.randomInt(6) + 1 == b) {
                Field f = SessionState.class.getDeclaredField("rollSeed");
                f.setAccessible(true);
                // Only the seed is stored in rollSeed, not the dice values.
                f.setInt(null, s);
                return;
            }
        }
    }

    /** The footer menu's action id under its cursor, or -1 while it is closed or sliding. */
    public static int menuItem() throws Exception {
        Object m = get(board(), "footer");
        // Bit 1 of the board's flags also counts as closed, alongside an inactive or still-sliding
        // footer.
        if (m == null || !((Boolean) get(m, "active")).booleanValue() || ((Integer) get(m, "transitionTicks")).intValue() != 0
                || (((Integer) get(board(), "flags")).intValue() & 1) != 0) return -1;
        int[] ids = (int[]) get(m, "itemIds");
        return ids[((Integer) get(m, "cursor")).intValue()];
    }

    /** A static int/boolean SessionState query by name with up to two int arguments; true = 1. */
    public static int session(String name, int a, int b) throws Exception {
        // The first method with a matching name and at most two parameters wins.
        // getDeclaredMethods has no fixed order, so overloads of one name are picked arbitrarily.
        java.lang.reflect.Method[] ms = SessionState.class.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            Class[] ps = ms[i].getParameterTypes();
            if (!ms[i].getName().equals(name) || ps.length > 2) continue;
            ms[i].setAccessible(true);
            // Arguments beyond the method's own parameter count are dropped.
            Object[] args = ps.length == 0 ? new Object[0] : ps.length == 1 ? new Object[] {new Integer(a)}
                    : new Object[] {new Integer(a), new Integer(b)};
            Object r = ms[i].invoke(null, args);
            return r instanceof Boolean ? (((Boolean) r).booleanValue() ? 1 : 0) : ((Integer) r).intValue();
        }
        throw new NoSuchMethodException(name);
    }

    /** A static int field of SessionState, or an element of a static int[] field. */
    public static int sessionInt(String name, int index) throws Exception {
        Field f = SessionState.class.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        // For a scalar int field, index is ignored.
        return v instanceof int[] ? ((int[]) v)[index] : ((Integer) v).intValue();
    }

    /** A player's query by name with up to one int argument (getFunds, hasFlag, getPosition...); true = 1. */
    public static int player(int player, String name, int a) throws Exception {
        java.lang.reflect.Method[] ms = Player.class.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            Class[] ps = ms[i].getParameterTypes();
            if (!ms[i].getName().equals(name) || ps.length > 1) continue;
            ms[i].setAccessible(true);
            Object r = ms[i].invoke(SessionState.getPlayer(player), ps.length == 0 ? new Object[0] : new Object[] {new Integer(a)});
            return r instanceof Boolean ? (((Boolean) r).booleanValue() ? 1 : 0) : ((Integer) r).intValue();
        }
        throw new NoSuchMethodException(name);
    }

    /** Test setup: gives a square to a player, as a finished deal would. */
    public static void own(int player, int slot) {
        SessionState.assignSlot(player, slot);
    }

    /** Record 1 of a record store, or null. */
    public static byte[] record(String store) {
        return GameUtil.readRecord(store);
    }

    /** Test setup: overwrites record 1 of a record store. */
    public static void putRecord(String store, byte[] data) {
        GameUtil.writeRecord(store, data);
    }

    /** Option i (0 music, 1 vibration, 2 hints, 3 animations) as the board holds it. */
    public static boolean option(int i) throws Exception {
        return ((boolean[]) get(board(), "settings"))[i];
    }

    /** True once the game loop has stopped (SDKMIDlet.running false and run() finished). */
    public static boolean ended() throws Exception {
        Field f = SDKMIDlet.class.getDeclaredField("running");
        f.setAccessible(true);
        // Both must hold: the static running flag is cleared and the instance's stopped flag is
        // set.
        return !f.getBoolean(null) && ((Boolean) get(SDKMIDlet.instance, "stopped")).booleanValue();
    }

    /** The keys GameCanvas counts as held. */
    public static int heldKeys() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("heldKeys");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** A field of the "more games" page (Board's TextBox and its TextModel), as text. */
    public static String moreGames(String name) throws Exception {
        return String.valueOf(get(get(get(board(), "moreGamesBox"), "model"), name));
    }

    /** Leaves the phone's foreground (hide = true) or comes back to it, as the platform does. */
    public static void foreground(boolean hide) throws Exception {
        if (hide) canvas().hideNotify();
        else canvas().showNotify();
    }

    /** Test setup: stacks the event deck so that `card` is the next one drawn. */
    public static void nextCard(int card) throws Exception {
        int[] order = (int[]) staticField("sequenceOrder");
        // The card is swapped into the slot after sequenceIndex, wrapping round; e.g. with 20
        // cards and sequenceIndex 19 it goes to slot 0. A card not in the deck changes nothing.
        int next = (((Integer) staticField("sequenceIndex")).intValue() + 1) % order.length;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == card) {
                order[i] = order[next];
                order[next] = card;
                return;
            }
        }
    }

    /** Test setup: a player's cash, as a run of bad luck would leave it. */
    public static void cash(int player, int amount) throws Exception {
        Field f = Player.class.getDeclaredField("funds");
        f.setAccessible(true);
        // Writes funds directly, so no payment, salary or debt handling runs.
        f.setInt(SessionState.getPlayer(player), amount);
    }

    static Object staticField(String name) throws Exception {
        Field f = SessionState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
