package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Trades, and managing holdings from the board browser. */
public class HoldingsTest {
    private Game g;

    @After
    public void stop() {
        if (g != null) g.stop();
    }

    // ---- queries through Probe ----
    private boolean is(String field) throws Exception {
        return g.field(field).equals("true");
    }

    // ---- play ----
    /** Plays on, confirming dialogs and cards with FIRE, until the board rests in one of the states. */
    private int until(int... states) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int now = g.state();
            if (now == -2) throw new AssertionError(g.call("error"));
            // Alerts and dialogs get FIRE first; a target state counts only while no box is
            // showing.
            boolean box = is("alertShown") || is("dialogOpen");
            if (!box) for (int st : states) if (now == st) {
                // The state is checked again after 200 ms so that one merely passed through is not
                // taken as resting.
                Thread.sleep(200);
                if (g.state() == st && !is("alertShown") && !is("dialogOpen")) return st;
            }
            // State 42 is confirmed once its timer has run down.
            if (box || (now == 42 && Integer.parseInt(g.field("timer")) <= 0)) g.key(Game.FIRE);
            else if (now == 36 && g.menuItem() != -1) choose(551); // pass in an auction
            Thread.sleep(50);
        }
        throw new AssertionError("state " + g.state());
    }

    /** Picks a footer menu item by its action id. */
    private void choose(int id) throws Exception {
        // The search takes at most eight steps; the assertion names the state if the id never
        // comes under the cursor.
        for (int i = 0; i < 8 && g.menuItem() != id; i++) g.key(Game.DOWN);
        assertEquals("menu item in state " + g.state(), id, g.menuItem());
        g.key(Game.FIRE);
    }

    /** The cheat entry: moves the current player on by n squares. */
    private void cheat(int n) throws Exception {
        choose(100);
        g.await(100);
        // Digits go in as their character codes, which are MIDP's number key codes.
        for (char c : String.valueOf(n).toCharArray()) g.key(c);
        g.key(Game.FIRE);
    }

    private void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Any letter other than D, U, L, R or F, such as X, is the right soft key.
            g.key(c == 'D' ? Game.DOWN : c == 'U' ? Game.UP : c == 'L' ? Game.LEFT : c == 'R' ? Game.RIGHT
                    : c == 'F' ? Game.FIRE : Game.SOFT_RIGHT);
        }
    }

    private int tradeItem() throws Exception {
        return Integer.parseInt(g.field("depth"));
    }

    /** Moves the trade cursor up to the cash (22), or down to the left button (27). */
    private void tradeCursor(int item, String key) throws Exception {
        // Cash is item 22 and the buttons are 27 and up; from 28, LEFT reaches 27.
        for (int i = 0; i < 6 && (item == 22 ? tradeItem() != 22 : tradeItem() < 27); i++) keys(key);
        if (tradeItem() == 28) keys("L");
        assertEquals(item, tradeItem());
    }

    /** In the board browser: waits for the view to settle on the square and opens its menu. */
    private void openSquare(int slot) throws Exception {
        until(17);
        while (!g.call("field", "board", "panTimer").equals("0")) Thread.sleep(20);
        // This is read only after the pan timer reaches 0, so it is the square the view settled
        // on.
        assertEquals("" + slot, g.field("baseIndex"));
        g.key(Game.FIRE);
        until(18);
    }

    private void endTurn() throws Exception {
        // From 13, item 218 leads on to 14 or 15, where item 213 ends the turn.
        if (until(13, 14, 15) == 13) {
            choose(218);
            until(14, 15);
        }
        choose(213);
        until(11);
    }

    /**
     * A new match from a fresh start with hints and animations off: seat 1 human or computer, on
     * the given board (0-4). The deck is shuffled from `seed` as the match starts.
     */
    private void newGame(boolean twoHumans, int board, int seed) throws Exception {
        // A fresh record store keeps settings from earlier tests from carrying over.
        Game.clearStore();
        g = Game.start("Cheat: 1");
        g.toMainMenu();
        while (!g.field("menuIndex").equals("3")) g.key(Game.RIGHT);
        // Menu entry 3 opens the settings (state 57), where items 1015 and 1016 turn hints and
        // animations off.
        g.key(Game.FIRE);
        g.await(57);
        choose(1015);
        choose(1016);
        g.key(Game.SOFT_RIGHT);
        g.await(50);
        while (!g.field("menuIndex").equals("1")) g.key(Game.LEFT);
        g.key(Game.FIRE);
        until(51);
        for (int i = 0; i < board; i++) g.key(Game.RIGHT);
        g.key(Game.FIRE);
        until(53);
        // DDL sets seat 1 to human.
        if (twoHumans) keys("DDL");
        g.call("seed", seed); // and the dice for the first player
        g.key(Game.FIRE);
        g.await(54);
        while (!g.field("delayedPhase").equals("1003")) Thread.sleep(20);
        // The seed is set again at phase 1003 and on every poll while FIRE is held through states
        // 54 and 4, so the deck and the first dice use the seed whenever they are drawn.
        g.call("seed", seed);
        // Press and release are split from key() so the reseeding runs while FIRE is held.
        g.call("press", Game.FIRE);
        while (g.state() == 54 || g.state() == 4) g.call("seed", seed);
        g.call("release", Game.FIRE);
        until(11);
    }

    /**
     * Two humans: A offers a property, a keepable card and 20 000 for B's property and card; B
     * counters with 10 000, A accepts, and everything changes hands.
     */
    @Test
    public void tradeBetweenHumansWithCounterOffer() throws Exception {
        newGame(true, 0, 62); // seed 62: the first two cards drawn are the keepable cards 3 and 2
        // There are two seats, 0 and 1.
        int a = g.current(), b = 1 - a;
        cheat(1); // A buys slot 1 (property 2)
        until(12);
        choose(207);
        endTurn();
        cheat(2); // B buys slot 2 (property 3)
        until(12);
        choose(207);
        endTurn();
        cheat(2); // A draws card 3 on slot 3
        endTurn();
        cheat(12); // B draws card 2 on slot 14
        endTurn();
        assertEquals(1, g.player(a, "hasFlag", 3));
        assertEquals(1, g.player(b, "hasFlag", 2));
        int fundsA = g.funds(a), fundsB = g.funds(b);

        choose(203);
        until(31);
        keys("DFF" + "RFF" + "RFF" + "RFF"); // own property, own card, partner's card, partner's property
        tradeCursor(22, "U");
        // Each step right on the cash adds 10 000; LEFT from zero asks 10 000 of the partner.
        keys("RR"); // A adds 20 000
        tradeCursor(27, "D");
        keys("FF"); // propose, hand over to B
        until(31);
        tradeCursor(22, "U");
        keys("R"); // B asks only 10 000
        tradeCursor(27, "D");
        keys("FF"); // counter-offer, hand back to A
        until(31);
        tradeCursor(27, "D");
        keys("FF"); // accept
        until(11);

        assertEquals(b, g.session("getSlotOwner", 1));
        assertEquals(a, g.session("getSlotOwner", 2));
        assertEquals("A's cards 2,3", "10", g.player(a, "hasFlag", 2) + "" + g.player(a, "hasFlag", 3));
        assertEquals("B's cards 2,3", "01", g.player(b, "hasFlag", 2) + "" + g.player(b, "hasFlag", 3));
        // Only the countered 10 000 moves, not the first 20 000.
        assertEquals(fundsA - 10000, g.funds(a));
        assertEquals(fundsB + 10000, g.funds(b));
    }

    /** A computer partner decides through Player: a bare demand for cash is refused, a gift taken. */
    @Test
    public void computerPartnerDecides() throws Exception {
        newGame(false, 0, 62);
        int pos = g.player(0, "getPosition", 0), to = pos + 1;
        while (g.session("resolveSlot", to) < 0 || g.session("getSlotOwner", to) != -1) to++;
        // This moves to the first later slot that resolves to a square and has no owner (-1).
        cheat(to - pos);
        until(12);
        choose(207);
        until(13);
        int mine = g.funds(0), its = g.funds(1);

        choose(203);
        until(31);
        keys("L"); // ask for 10 000, offer nothing
        tradeCursor(27, "D");
        keys("F");
        until(13);
        // The offer was refused, so ownership and both funds stay as they were.
        assertEquals(0, g.session("getSlotOwner", to));
        assertEquals(mine, g.funds(0));
        assertEquals(its, g.funds(1));

        choose(203);
        until(31);
        keys("DFF"); // the property
        tradeCursor(22, "U");
        keys("RRR"); // and 30 000
        tradeCursor(27, "D");
        keys("F");
        until(13);
        assertEquals(1, g.session("getSlotOwner", to));
        assertEquals(mine - 30000, g.funds(0));
        assertEquals(its + 30000, g.funds(1));
    }

    /**
     * On board 2 (both building kinds) the human buys slot 1 and manages it: a batch of one kind-0
     * and two kind-1 buildings, a fourth refused (three a turn), one taken back, committed; a
     * second batch cancelled; mortgage with its amount in the dialog, unmortgage, the deed card.
     */
    @Test
    public void manageHoldings() throws Exception {
        newGame(false, 1, 62);
        assertEquals("seed 62: the human begins", 0, g.current());
        cheat(1);
        until(12);
        choose(207);
        until(13);
        int cash = g.funds(0); // 14 000 000; buildings cost 500 000 (kind 0) and 1 000 000 (kind 1) here

        choose(204);
        openSquare(1);
        choose(600);
        until(19);
        // U adds kind 0, R switches to kind 1, and UU adds two of those; the fourth U is refused.
        keys("URUUU"); // kind 0, then kind 1 twice; the fourth is refused
        assertEquals("pending", "12", g.session("getPendingStat", 1, 0) + "" + g.session("getPendingStat", 1, 1));
        keys("D"); // take one kind 1 back
        keys("FF"); // confirm the cost
        openSquare(1);
        assertEquals("built", "11", g.session("getSlotStat", 1, 0) + "" + g.session("getSlotStat", 1, 1));
        // One of each costs 500 000 plus 1 000 000.
        assertEquals(cash -= 1500000, g.funds(0));

        choose(600);
        until(19);
        keys("UX"); // one more, then back: cancelled
        until(18);
        assertEquals("kept", "11", g.session("getSlotStat", 1, 0) + "" + g.session("getSlotStat", 1, 1));
        assertEquals(cash, g.funds(0));

        choose(602); // mortgage: the dialog names what the bank pays, the rent at this level
        // The bank pays 1 000 000, shown as $1M.
        assertTrue(g.call("field", "dialogBody", "text").toString().endsWith(" $1M"));
        until(18);
        assertEquals(1, g.session("isSlotLocked", 1));
        assertEquals(cash + 1000000, g.funds(0));
        choose(606); // unmortgage
        until(18);
        assertEquals(0, g.session("isSlotLocked", 1));
        // Unmortgaging costs exactly what the mortgage paid here.
        assertEquals(cash, g.funds(0));
        choose(609); // deed card
        until(34);
        g.key(Game.SOFT_RIGHT);
        until(18);
    }
}
