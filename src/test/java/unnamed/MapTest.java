package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Map objects, the board overview and the hints, played with two human seats on board 1 (20
 * squares; colour group 2 = squares 1, 2, 4; free-placement squares 5 and 10), moving with the
 * Cheat dice entry.
 */
public class MapTest {
    private Game g;

    private boolean is(String field) throws Exception {
        // Fields are read back as strings, so only the exact text "true" counts.
        return g.field(field).equals("true");
    }

    /** Waits for a state, paging hints and confirming hand-over prompts and dialogs on the way. */
    private void reach(int state) throws Exception {
        // Give up after 20 seconds. State -2 is the game's error state, which is reported with the
        // game's error text.
        long end = System.currentTimeMillis() + 20000;
        while (g.state() != state && System.currentTimeMillis() < end) {
            if (g.state() == -2) throw new AssertionError("game error: " + g.call("error"));
            // FIRE both pages a hint and confirms a dialog. The loop after the wait pages any hint
            // that opened on arrival.
            if (is("alertShown") || is("dialogOpen")) g.key(Game.FIRE);
            Thread.sleep(50);
        }
        at(state);
        while (is("alertShown")) g.key(Game.FIRE);
    }

    /** Waits for a state and for the key cooldown its entry set to run out. */
    private void at(int state) throws Exception {
        g.await(state);
        // Polls for at most 2 seconds (100 × 20 ms), so keys sent afterwards land after the
        // cooldown.
        for (int i = 0; i < 100 && Integer.parseInt(g.field("cooldown")) > 0; i++) Thread.sleep(20);
    }

    /** Starts the MIDlet on the store it has and answers the sound question. */
    private void start() throws Exception {
        // The "Cheat: 1" setting keeps the Cheat dice entry (action 100) that move uses on offer.
        g = Game.start("Cheat: 1");
        // State 49 is the sound question and FIRE answers it. State 50 is the main menu.
        at(49);
        g.key(Game.FIRE);
        at(50);
    }

    /** Picks the footer menu item with this action code. */
    private void choose(int id) throws Exception {
        for (int i = 0; i < 150 && g.menuItem() == -1; i++) Thread.sleep(20);
        // At most 8 DOWN presses. If the item is never reached, the assert reports the state the
        // menu was in.
        for (int i = 0; i < 8 && g.menuItem() != id; i++) g.key(Game.DOWN);
        assertEquals("menu item in state " + g.state(), id, g.menuItem());
        g.key(Game.FIRE);
    }

    /** The current player moves n squares through the Cheat dice entry (state 100). */
    private void move(int n) throws Exception {
        choose(100);
        at(100);
        // Multi-digit moves are typed digit by digit: 19 becomes '1', then '9'.
        for (char c : String.valueOf(n).toCharArray()) g.key(c);
        g.key(Game.FIRE);
    }

    private void moveAndBuy(int n) throws Exception {
        move(n);
        reach(12);
        choose(207);
        g.key(Game.FIRE); // yes to the price dialog
        reach(13);
    }

    /** Continue (and its dialog), end turn, hand-over prompt, up to the next player's turn. */
    private void endTurn() throws Exception {
        choose(218);
        long end = System.currentTimeMillis() + 20000;
        // Continue can open dialogs. Reaching whatever state follows state 13 lets its cooldown
        // and hints settle before end turn (213).
        while (g.state() == 13 && System.currentTimeMillis() < end) {
            if (is("dialogOpen")) g.key(Game.FIRE);
            Thread.sleep(50);
        }
        reach(g.state());
        choose(213);
        reach(11);
    }

    /** A fresh store, the MIDlet started and a new game opened: board choice (state 51). */
    private void newGame() throws Exception {
        // An empty store means no saved game and no hints marked as seen.
        Game.clearStore();
        start();
        g.key(Game.FIRE);
        at(51);
    }

    /** Seats human, human (seed 1: seat 0 starts), up to the first turn. */
    private void seats() throws Exception {
        reach(51);
        g.key(Game.FIRE);
        reach(53);
        // Two DOWNs move to seat 1's row, where LEFT switches the seat type.
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.LEFT); // seat 1: computer -> human
        // The seed must be set before FIRE starts the first-player roll.
        g.call("seed", 1);
        g.key(Game.FIRE);
        reach(54);
        g.key(Game.FIRE);
        reach(11);
        assertEquals(0, g.current());
    }

    @Test
    public void mapObjects() throws Exception {
        newGame();
        seats();
        moveAndBuy(1); // seat 0 buys square 1
        endTurn();
        move(5); // seat 1 lands on free-placement square 5
        reach(16);
        choose(701); // protector: seat 1 owns nothing to protect, so the game says so
        at(26);
        assertTrue(is("dialogOpen"));
        g.key(Game.FIRE);
        reach(16);
        assertEquals(0, g.session("getExtraCount", 0));
        choose(702); // an at-risk object next to seat 0's square 1
        reach(27);
        g.key(Game.FIRE);
        reach(25);
        g.key(Game.FIRE);
        g.key(Game.FIRE); // yes to "place it here"
        reach(13);
        assertEquals(1, g.session("getExtraCount", 0));
        int risky = g.session("getExtraKind", 0);
        // Any of the three at-risk kinds, -16 to -14, is accepted.
        assertTrue(risky >= -16 && risky <= -14);
        assertEquals(1, g.session("isSlotAtRisk", 1));
        endTurn();
        moveAndBuy(1); // seat 0 buys square 2
        endTurn();
        moveAndBuy(2); // seat 1 buys square 7
        endTurn();
        moveAndBuy(2); // seat 0 buys square 4: the whole group 1, 2, 4
        // Rents are taken before building so the doubling can be checked afterwards.
        int rent1 = g.session("getSlotValue", 1), rent4 = g.session("getSlotValue", 4), rent7 = g.session("getSlotValue", 7);
        int cash = g.funds(0);
        choose(204); // browse from square 4
        reach(17);
        g.key(Game.FIRE);
        reach(18);
        choose(601);
        reach(20); // starts on the 7 000 000 object, which needs two whole groups
        g.key(Game.FIRE);
        // FIRE on the 7 000 000 object leaves the state at 20: it cannot be bought here.
        assertEquals(20, g.state());
        g.key(Game.LEFT); // the object priced as the square
        g.key(Game.FIRE);
        reach(21);
        g.key(Game.FIRE);
        g.key(Game.FIRE); // yes to the price
        reach(18);
        assertEquals(2, g.session("getExtraCount", 0));
        assertEquals(-10, g.session("getExtraKind", 1));
        // The object costs the square's own price, getPieceStat(4, 2).
        assertEquals(cash - g.session("getPieceStat", 4, 2), g.funds(0));
        assertEquals(2 * rent1, g.session("getSlotValue", 1)); // the group's rent doubles
        assertEquals(2 * rent4, g.session("getSlotValue", 4));
        // Square 7 is in another group, so its rent stays the same.
        assertEquals(rent7, g.session("getSlotValue", 7));
        g.key(Game.SOFT_RIGHT);
        reach(17);
        g.key(Game.SOFT_RIGHT);
        reach(13);
        choose(218);
        reach(14);
        cash = g.funds(0);
        int x = g.session("getExtraX", 0), y = g.session("getExtraY", 0);
        choose(205); // move the at-risk object off square 1
        reach(22);
        g.key(Game.FIRE);
        reach(23);
        g.key(Game.FIRE); // still on its own cell: nothing happens
        assertFalse(is("dialogOpen"));
        g.key(Game.RIGHT);
        g.key(Game.FIRE);
        assertTrue(is("dialogOpen"));
        g.key(Game.FIRE); // pay the fee
        reach(15);
        assertTrue(g.session("getExtraX", 0) != x || g.session("getExtraY", 0) != y);
        int fee = cash - g.funds(0);
        // The fee may be either 1 000 000 or 2 000 000; both are accepted.
        assertTrue("fee " + fee, fee == 1000000 || fee == 2000000);
        g.stop();
    }

    @Test
    public void salaryObjectRaisesPassStartPay() throws Exception {
        newGame();
        seats();
        moveAndBuy(1);
        endTurn();
        move(6); // seat 1 visits the jail
        reach(13);
        endTurn();
        moveAndBuy(1); // seat 0 owns squares 1 and 2 of group 1, 2, 4
        int cash = g.funds(0);
        choose(204);
        reach(17);
        g.key(Game.FIRE);
        reach(18);
        choose(601);
        reach(20);
        g.key(Game.RIGHT); // the 2 000 000 object
        g.key(Game.FIRE);
        reach(21);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        reach(18);
        assertEquals(-8, g.session("getExtraKind", 0));
        assertEquals(cash - 2000000, g.funds(0));
        g.key(Game.SOFT_RIGHT);
        reach(17);
        g.key(Game.SOFT_RIGHT);
        reach(13);
        endTurn();
        // A full lap of 20 squares brings seat 1 back to square 6.
        move(20);
        reach(13);
        endTurn();
        cash = g.funds(0);
        // From square 2, 19 squares wraps a 20-square board to square 1. Square 1 is seat 0's own,
        // so the 3 000 000 gained is the pass-start pay alone.
        move(19); // past the start onto its own square 1
        reach(13);
        assertEquals(cash + 3000000, g.funds(0));
        g.stop();
    }

    @Test
    public void freeObjectFromCard() throws Exception {
        newGame();
        seats();
        moveAndBuy(1);
        endTurn();
        // The card must be queued before the move that lands on the card square.
        g.call("nextCard", 12); // the free-placement card
        move(3); // seat 1 onto a card square
        reach(42);
        while (Integer.parseInt(g.field("timer")) > 0) Thread.sleep(50);
        g.key(Game.FIRE);
        reach(27); // seat 1 owns nothing to protect: only the at-risk family is offered
        g.key(Game.FIRE);
        reach(25);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        reach(13);
        assertEquals(1, g.session("getExtraCount", 0));
        assertEquals(1, g.session("isSlotAtRisk", 1));
        g.stop();
    }

    @Test
    public void boardOverview() throws Exception {
        newGame();
        seats();
        g.key(Game.STAR);
        assertTrue(is("bottomVisible"));
        g.key(Game.DOWN); // the overview keeps the keys: the menu stays on its first item
        assertEquals(202, g.menuItem());
        g.key(Game.SOFT_RIGHT);
        assertFalse(is("bottomVisible"));
        assertEquals(11, g.state());
        move(1);
        reach(12);
        choose(207);
        // STAR does nothing while the price dialog is open; the following FIRE still answers that
        // dialog.
        g.key(Game.STAR); // not over the price dialog
        assertFalse(is("bottomVisible"));
        g.key(Game.FIRE);
        reach(13);
        g.key(Game.STAR);
        assertTrue(is("bottomVisible"));
        g.key(Game.CLEAR);
        assertFalse(is("bottomVisible"));
        g.stop();
    }

    @Test
    public void hintsShowOnce() throws Exception {
        newGame();
        assertTrue(is("alertShown")); // hint 0: three pages
        assertEquals("0", g.field("bitIndex"));
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        assertTrue(is("alertShown"));
        g.key(Game.FIRE);
        assertFalse(is("alertShown"));
        seats();
        int shown = Integer.parseInt(g.field("activeFlags"));
        // activeFlags is a bit set with one bit per hint shown.
        assertEquals(3, shown & 3); // hints 0 and 1 (the first turn's) were shown
        move(6); // seat 0 visits the jail
        reach(13);
        choose(218);
        reach(15);
        choose(213);
        long end = System.currentTimeMillis() + 20000;
        // This loop is used instead of reach because reach would page away the hint this test
        // asserts is absent.
        while (g.state() != 11 && System.currentTimeMillis() < end) { // hand-over prompt, no hint paged
            if (is("dialogOpen")) g.key(Game.FIRE);
            Thread.sleep(50);
        }
        at(11);
        assertEquals(1, g.current());
        assertFalse(is("alertShown")); // seat 1's first turn: hint 1 is not shown again
        shown = Integer.parseInt(g.field("activeFlags"));
        g.stop();
        // The store is kept, so menu entry 0, Continue, is offered and the hint flags come back
        // with the saved game.
        start(); // the saved game remembers them
        assertEquals("0", g.field("menuIndex"));
        g.key(Game.FIRE);
        at(11);
        assertEquals(String.valueOf(shown), g.field("activeFlags"));
        assertFalse(is("alertShown"));
        g.stop();
    }
}
