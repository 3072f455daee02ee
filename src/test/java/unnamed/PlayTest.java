package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game setup, a human turn, buying and auctions, the hand-over
 * between two humans, and the cheat dice. Boards are played as the ResourceGen tables lay them out:
 * board 1 has 20 squares and one die (a 6 counts as a double), square 0 is the start, 1 and 2 are
 * properties, 6 the jail (just visiting), 11 a rest square.
 */
public class PlayTest {
    /**
     * Seat kinds for newGameSetup's expected line-up; only HUMAN is compared, as isHuman reads 1
     * for a human seat and 0 otherwise.
     */
    static final int HUMAN = 1, COMPUTER = 2;

    /** A fresh start with hints switched off in Options, then New game: the board choice (state 51). */
    static Game toBoardChoice(String... jad) throws Exception {
        Game.clearStore();
        Game game = Game.start(jad);
        game.toMainMenu();
        while (!game.field("menuIndex").equals("3")) game.key(Game.RIGHT);
        game.key(Game.FIRE);
        // State 57 is Options. Two DOWNs reach the hints row, so the FIRE below toggles hints from
        // on to off.
        game.await(57);
        game.key(Game.DOWN);
        game.key(Game.DOWN);
        game.key(Game.FIRE); // hints off
        // SOFT_RIGHT leaves Options for the main menu (state 50), and the board choice is reached
        // from there.
        game.key(Game.SOFT_RIGHT);
        game.await(50);
        while (!game.field("menuIndex").equals("1")) game.key(Game.LEFT);
        game.key(Game.FIRE);
        game.await(51);
        return game;
    }

    /** Board 1 with two human seats; player 0 wins the roll for first player and holds the phone (state 11). */
    static Game twoHumans(String... jad) throws Exception {
        Game game = toBoardChoice(jad);
        game.key(Game.FIRE);
        game.await(53);
        game.key(Game.DOWN);
        game.key(Game.DOWN);
        game.key(Game.LEFT); // seat 1: computer -> human
        // The seed must be set before the FIRE that leaves the seat setup, since the roll for
        // first player is drawn after it; seed 1 makes player 0 win.
        game.call("seed", 1); // the roll for first player: player 0 wins
        game.key(Game.FIRE);
        game.await(54);
        game.key(Game.FIRE); // skip the roll: its result prompt
        awaitDialog(game);
        game.key(Game.FIRE);
        awaitDialog(game); // hand the phone to player 0
        game.key(Game.FIRE);
        game.await(11);
        assertEquals(0, game.current());
        return game;
    }

    /**
     * Polls dialogOpen every 20 ms for up to 20 s. State -2 fails at once with the game's error
     * text instead of waiting out the timeout. After the dialog opens, it waits a further 150 ms
     * before returning.
     */
    static void awaitDialog(Game game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!game.field("dialogOpen").equals("true")) {
            if (game.state() == -2) throw new AssertionError("game error: " + game.call("error"));
            assertTrue("no dialog in state " + game.state(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** Waits until the footer menu is open and has stopped sliding. */
    static void awaitMenu(Game game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Ready means a footer item is under the cursor and transitionTicks reads "0"; both are
        // read as text.
        while (game.menuItem() == -1 || !game.call("field", "footer", "transitionTicks").equals("0")) {
            assertTrue("no menu in state " + game.state(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Moves the footer menu's cursor down to `item` and chooses it. */
    static void choose(Game game, int item) throws Exception {
        awaitMenu(game);
        // Only DOWN is pressed, at most 8 times. An item not reached by then fails the
        // assertEquals below instead of looping.
        for (int i = 0; i < 8 && game.menuItem() != item; i++) game.key(Game.DOWN);
        assertEquals(item, game.menuItem());
        game.key(Game.FIRE);
    }

    /** After landing (state 13): continue, confirming the building question if it comes, and end the turn. */
    static void endTurn(Game game) throws Exception {
        game.await(13);
        // 218 continues from the landing. The 300 ms pause lets the building question open if it
        // is going to, and FIRE confirms it.
        choose(game, 218);
        Thread.sleep(300);
        if (game.field("dialogOpen").equals("true")) game.key(Game.FIRE);
        game.await(15);
        // 213 ends the turn from state 15.
        choose(game, 213);
    }

    /** Rolls (menu item 202) with the die showing `die`; waits for the landing state. */
    static void roll(Game game, int die, int landing) throws Exception {
        // On board 1 only the first die counts, so the second value is fixed at 1.
        game.call("nextDice", die, 1);
        choose(game, 202);
        game.await(landing);
    }

    /** Types `digits` as the dice total in the cheat entry (menu item 100, state 100) and confirms. */
    static void cheat(Game game, String digits) throws Exception {
        choose(game, 100);
        game.await(100);
        // An empty string types no digit, and FIRE then confirms a total of 0 (see cheatDice).
        for (int i = 0; i < digits.length(); i++) game.key(digits.charAt(i));
        game.key(Game.FIRE);
    }

    static int cell(Game game, String name, int i, int j) throws Exception {
        // Probe.cell returns an int, which arrives here boxed as an Integer.
        return ((Integer) game.call("cell", name, i, j)).intValue();
    }

    /** Board 3 with the random layout, three seats with their characters, level 2, roll for first player. */
    @Test
    public void newGameSetup() throws Exception {
        Game game = toBoardChoice();
        game.key(Game.RIGHT);
        game.key(Game.RIGHT); // board 3
        game.key(Game.DOWN);
        game.key(Game.DOWN);
        game.key(Game.RIGHT); // random layout on
        // Setting row 2 is the random layout, and settingEnabled confirms the RIGHT switched it
        // on.
        assertEquals("2", game.field("selectedSetting"));
        assertEquals("true", game.field("settingEnabled"));
        game.key(Game.FIRE);
        game.await(53);

        // With seat 0 a computer no human is left, so FIRE only opens a refusal dialog and the
        // setup stays in state 53.
        game.key(Game.RIGHT); // seat 0: human -> computer: no human left
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
        assertEquals(53, game.state());
        game.key(Game.LEFT); // seat 0 human again
        game.key(Game.DOWN);
        game.key(Game.DOWN);
        // With seat 1 set to none only one seat is left, which is refused the same way.
        game.key(Game.RIGHT); // seat 1: computer -> none: one seat left
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
        assertEquals(53, game.state());

        game.key(Game.RIGHT);
        game.key(Game.RIGHT); // seat 1: none -> human -> computer, character 1 (0 is taken)
        game.key(Game.UP);
        game.key(Game.RIGHT); // seat 0's character: 0 -> 2 (1 is taken)
        for (int i = 0; i < 3; i++) game.key(Game.DOWN);
        game.key(Game.RIGHT); // seat 2: human, first free character 0
        for (int i = 0; i < 3; i++) game.key(Game.DOWN); // past the empty seat 3 to the level row
        game.key(Game.RIGHT);
        game.key(Game.RIGHT); // computer level 2
        game.key(Game.FIRE);
        game.await(54);

        assertEquals(3, game.session("getPlayerCount", 0));
        // Board 3 has 24 squares, where board 1 has 20.
        assertEquals(24, game.session("getSlotCount", 0)); // board 3
        int[] kinds = {HUMAN, COMPUTER, HUMAN};
        int[] characters = {2, 1, 0};
        int first = 0;
        int[] sums = new int[3];
        for (int p = 0; p < 3; p++) {
            assertEquals(kinds[p] == HUMAN ? 1 : 0, game.player(p, "isHuman"));
            assertEquals(characters[p], game.player(p, "getScore"));
            assertEquals(2, game.player(p, "getProfile"));
            // cellGrid[p][0] and [p][1] are player p's two dice in the roll for first player.
            sums[p] = cell(game, "cellGrid", p, 0) + cell(game, "cellGrid", p, 1);
            // The strict > keeps the earlier player on a tie, but the assertion below requires the
            // highest sum to be unique.
            if (sums[p] > sums[first]) first = p;
        }
        for (int p = 0; p < 3; p++) assertTrue("sums are rerolled until distinct", p == first || sums[p] < sums[first]);
        game.key(Game.FIRE);
        awaitDialog(game); // who starts
        game.key(Game.FIRE);
        long end = System.currentTimeMillis() + 20000;
        // State 10 or 11 depending on who starts; when a human starts, the hand-over dialog has to
        // be answered first.
        while (game.state() != 10 && game.state() != 11 && System.currentTimeMillis() < end) {
            if (game.field("dialogOpen").equals("true")) game.key(Game.FIRE); // a human starts: the hand-over
            Thread.sleep(20);
        }
        assertEquals(first, game.current()); // the highest roll starts
        assertTrue(((Boolean) game.call("running")).booleanValue());
        game.stop();
    }

    /**
     * Player 0 rolls 1 and buys square 1; player 1 rolls a 6 (a double: jail, just visiting),
     * rolls again with the cheat total 15, passes the start (salary) and lands on square 1 (rent).
     */
    @Test
    public void humanTurn() throws Exception {
        // "Cheat: 1" as an app property makes menu item 100 (the cheat entry) available.
        Game game = twoHumans("Cheat: 1");
        // Square 1 is an unowned property, so the roll lands in state 12, which offers the
        // purchase (item 207).
        roll(game, 1, 12);
        assertEquals(1, game.player(0, "getPosition"));
        choose(game, 207);
        awaitDialog(game);
        game.key(Game.FIRE);
        endTurn(game);
        awaitDialog(game); // hand-over
        game.key(Game.FIRE);
        game.await(11);
        assertEquals(1, game.current());

        // Square 6 is jail, just visiting, with nothing to buy, so it lands straight in state 13.
        roll(game, 6, 13);
        assertEquals(6, game.player(1, "getPosition"));
        endTurn(game);
        game.await(11); // the double: player 1 again, no hand-over
        assertEquals(1, game.current());

        int owner = game.funds(0);
        int rest = game.funds(1);
        // From square 6 a total of 15 reaches 21, which is square 1 on a 20-square board, passing
        // the start on the way.
        cheat(game, "15");
        awaitDialog(game); // rent paid
        assertEquals(1, game.player(1, "getPosition"));
        int rent = game.funds(0) - owner;
        assertTrue(rent > 0);
        // Player 1's funds change by +2 000 000 salary minus the rent; e.g. 10 000 000 + 2 000 000
        // - rent.
        assertEquals(rest + 2000000 - rent, game.funds(1)); // salary 2 000 000 on passing the start
        game.key(Game.FIRE);
        endTurn(game);
        awaitDialog(game);
        game.key(Game.FIRE);
        game.await(11);
        assertEquals(0, game.current());
        game.stop();
    }

    /**
     * Player 0 buys square 1 at its price. Player 1 declines square 2, which goes to auction:
     * player 1 bids 10 000, player 0's amount field opens at 20 000 and goes no lower, player 0 bids
     * 30 000; player 1 passes and player 0 pays and owns it.
     */
    @Test
    public void buyOrAuction() throws Exception {
        Game game = twoHumans();
        roll(game, 1, 12);
        // The price is read before buying so that the funds can be checked against 10 000 000
        // minus it.
        int price = game.session("getPiecePrice", 1);
        choose(game, 207);
        awaitDialog(game);
        game.key(Game.FIRE);
        game.await(13);
        assertEquals(0, game.session("getSlotOwner", 1));
        assertEquals(10000000 - price, game.funds(0));
        endTurn(game);
        awaitDialog(game);
        game.key(Game.FIRE);
        game.await(11);

        int before = game.funds(0);
        // Player 1 moves from square 0 to the unowned square 2.
        roll(game, 2, 12);
        choose(game, 210); // decline
        awaitDialog(game);
        game.key(Game.FIRE);
        awaitDialog(game); // it goes to auction
        game.key(Game.FIRE);
        // pageCount counts 10 000 steps: 1 means the amount field would open at 10 000.
        game.await(36); // player 1 bids first; the amount field would open at 10 000
        assertEquals("1", game.field("pageCount"));
        choose(game, 550);
        game.await(37);
        choose(game, 552); // quick bid: 10 000
        awaitDialog(game); // hand-over to player 0
        assertEquals(10000, game.session("getBestScore", 0));
        game.key(Game.FIRE);
        game.await(36);
        choose(game, 550);
        game.await(37);
        // With a best bid of 10 000 the field opens one step above it, at 20 000 (pageCount 2).
        choose(game, 562); // amount: opens one step above the best bid
        awaitMenu(game);
        assertEquals("2", game.field("pageCount"));
        // LEFT leaves pageCount at 2, and RIGHT raises it to 3, i.e. 30 000.
        game.key(Game.LEFT); // not below it
        assertEquals("2", game.field("pageCount"));
        game.key(Game.RIGHT);
        assertEquals("3", game.field("pageCount"));
        game.key(Game.FIRE); // 30 000
        awaitDialog(game); // hand-over to player 1
        game.key(Game.FIRE);
        game.await(36);
        choose(game, 551); // pass
        awaitDialog(game); // player 0 wins
        game.key(Game.FIRE);
        game.await(13);
        assertEquals(0, game.session("getSlotOwner", 2));
        assertEquals(before - 30000, game.funds(0));
        // The losing bidder's 10 000 is never charged.
        assertEquals(10000000, game.funds(1));
        game.stop();
    }

    /** An auction where every bidder passes ends with no winner: the square stays unowned, nobody pays. */
    @Test
    public void auctionWithoutBidsLeavesSquareUnowned() throws Exception {
        Game game = twoHumans();
        roll(game, 1, 12);
        choose(game, 210);
        awaitDialog(game);
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
        game.await(36);
        choose(game, 551); // player 0 passes
        awaitDialog(game); // hand-over to player 1
        game.key(Game.FIRE);
        game.await(36);
        choose(game, 551);
        awaitDialog(game); // nobody bought it
        game.key(Game.FIRE);
        game.await(13);
        // An owner of -1 means unowned.
        assertEquals(-1, game.session("getSlotOwner", 1));
        assertEquals(10000000, game.funds(0));
        assertEquals(10000000, game.funds(1));
        game.stop();
    }

    /** Between two humans' turns the game waits in state 6 on the hand-over prompt. */
    @Test
    public void handOver() throws Exception {
        Game game = twoHumans("Cheat: 1");
        // A total of 11 from square 0 reaches the rest square, so nothing there opens a prompt.
        cheat(game, "11"); // to the rest square
        endTurn(game);
        awaitDialog(game);
        // The pause shows that the game stays in state 6 until FIRE is pressed, rather than just
        // passing through it.
        Thread.sleep(500);
        assertEquals(6, game.state());
        assertEquals(0, game.current()); // the turn passes only when the phone is handed over
        game.key(Game.FIRE);
        game.await(11);
        assertEquals(1, game.current());
        game.stop();
    }

    /** The cheat entry is offered only with the app property Cheat; typed digits, back, confirm. */
    @Test
    public void cheatDice() throws Exception {
        Game game = twoHumans();
        for (int i = 0; i < 4; i++) {
            // Without the Cheat property, none of the first four menu positions is item 100.
            assertTrue(game.menuItem() != 100);
            game.key(Game.DOWN);
        }
        game.stop();

        game = twoHumans("Cheat: 1");
        // A total of 0 returns to the turn menu (state 11) without moving the token.
        cheat(game, ""); // a total of 0 leaves without moving
        game.await(11);
        choose(game, 100);
        game.await(100);
        game.key('1');
        game.key('2');
        game.key('3');
        // CLEAR removes only the last digit typed.
        game.key(Game.CLEAR); // 123 -> 12
        assertEquals("12", game.field("enteredNumber"));
        game.key(Game.FIRE);
        // From square 0 a total of 12 lands on the unowned square 12, hence state 12.
        game.await(12);
        assertEquals(12, game.session("getDiceTotal", 0));
        assertEquals(12, game.player(0, "getPosition"));
        game.stop();
    }
}
