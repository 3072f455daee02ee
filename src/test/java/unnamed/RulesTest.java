package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

/**
 * Computer turns, jail, event cards, bankruptcy. Board 1 as
 * ResourceGen lays it out: 20 squares and one die (a 6 is a double); 0 start, 1 2 4 one colour
 * group, 3 and 14 card squares, 5 and 10 free placement, 6 jail, 11 a rest square, 17 go to
 * jail. Player 0 is the human, player 1 the computer (level hard). The human moves by the cheat
 * entry or by known dice; the computer's dice are made known the same way where it matters.
 */
public class RulesTest {
    /**
     * Every player's cash at the start, used as the baseline for the funds checks.
     */
    static final int START_CASH = 10000000;
    private Game game;

    /**
     * Runs even when a test fails, so a failed test still stops its game.
     */
    @After
    public void stop() {
        if (game != null) game.stop();
    }

    /** Hints off, board 1, seat 0 human and seat 1 computer at level 2 (hard); player 0 starts (state 11). */
    Game newGame() throws Exception {
        Game.clearStore();
        game = Game.start("Cheat: 1");
        game.toMainMenu();
        while (!game.field("menuIndex").equals("3")) game.key(Game.RIGHT);
        game.key(Game.FIRE);
        game.await(57);
        game.key(Game.DOWN);
        game.key(Game.DOWN);
        game.key(Game.FIRE); // hints off
        game.key(Game.SOFT_RIGHT);
        game.await(50);
        while (!game.field("menuIndex").equals("1")) game.key(Game.LEFT);
        game.key(Game.FIRE);
        game.await(51);
        game.key(Game.FIRE);
        game.await(53);
        game.key(Game.UP); // the level row
        game.key(Game.LEFT); // level 0 -> 2
        // Set before the FIRE that leaves the seat setup, which draws the roll for first player.
        game.call("seed", 1); // the roll for first player: player 0 wins
        game.key(Game.FIRE);
        game.await(54);
        game.key(Game.FIRE);
        awaitDialog(game); // who starts
        game.key(Game.FIRE);
        game.await(11);
        assertEquals(0, game.current());
        return game;
    }

    /**
     * Both kinds of prompt count as a dialog: the dialog box and the alert.
     */
    static boolean dialog(Game game) throws Exception {
        return game.field("dialogOpen").equals("true") || game.field("alertShown").equals("true");
    }

    static void awaitDialog(Game game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!dialog(game)) {
            if (game.state() == -2) fail("game error: " + game.call("error"));
            assertTrue("no dialog in state " + game.state(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** Answers prompts with FIRE until the board rests in `state` with its menu up. */
    static void fireUntil(Game game, int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // && binds tighter than ||, so the menu is only required outside states 17 and 44. Those
        // are the square-picking modes, which have no footer menu.
        while (game.state() != state || dialog(game) || game.menuItem() < 0 && state != 17 && state != 44) {
            if (game.state() == -2) fail("game error: " + game.call("error"));
            assertTrue("waiting for state " + state + ", in " + game.state(), System.currentTimeMillis() < end);
            // FIRE is pressed only on a prompt or while the menu is closed; a menu open in another
            // state is left alone until the state changes.
            if (dialog(game) || game.menuItem() < 0) game.key(Game.FIRE);
            Thread.sleep(50);
        }
    }

    /**
     * Watches the computer's turn as the human does: FIRE on each of its messages, pass in its
     * auctions, refuse its trade offers, until player 0's turn menu is back (state 11).
     */
    static int untilMyTurn(Game game) throws Exception {
        // 28 refuses every offer.
        return untilMyTurn(game, 28);
    }

    /**
     * Waits for player 0's turn menu, with FIRE on the computer's messages only: untilMyTurn's
     * FIRE would skip its dice and move animations.
     */
    static void watchComputerTurn(Game game) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (game.state() != 11 || game.current() != 0 || dialog(game) || game.menuItem() < 0) {
            if (game.state() == -2) fail("game error: " + game.call("error"));
            assertTrue("the computer's turn does not end, state " + game.state(), System.currentTimeMillis() < end);
            if (dialog(game)) game.key(Game.FIRE);
            Thread.sleep(50);
        }
    }

    /** As above, answering trade offers with `button` (27 accept, 28 refuse); returns the offers seen. */
    static int untilMyTurn(Game game, int button) throws Exception {
        int offers = 0;
        long end = System.currentTimeMillis() + 60000;
        // The turn is back only in state 11, with player 0 current, no prompt open and the menu
        // idle.
        while (game.state() != 11 || game.current() != 0 || dialog(game) || game.menuItem() < 0) {
            int state = game.state();
            if (state == -2) fail("game error: " + game.call("error"));
            assertTrue("the computer's turn does not end, state " + state, System.currentTimeMillis() < end);
            if (dialog(game)) game.key(Game.FIRE);
            else if (state == 31 && game.field("dualPanel").equals("true")) {
                answerOffer(game, button);
                offers++;
            }
            else if (game.menuItem() == 550) game.key(Game.DOWN); // to 551: pass
            else if (state != 11 || game.menuItem() < 0) game.key(Game.FIRE);
            Thread.sleep(50);
        }
        return offers;
    }

    /** On the computer's offer (state 31): 27 accepts, 28 refuses. */
    static void answerOffer(Game game, int button) throws Exception {
        // depth shows the highlighted button id; at most 30 DOWN presses are made to reach it.
        for (int i = 0; i < 30 && !game.field("depth").equals(String.valueOf(button)); i++) game.key(Game.DOWN);
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
    }

    /** From the landing (state 13): continue, confirming the building question if it comes, and end the turn. */
    static void endTurn(Game game) throws Exception {
        fireUntil(game, 13);
        choose(game, 218);
        long end = System.currentTimeMillis() + 10000;
        // The end-turn item 213 appears only after the building question, if any, has been
        // answered.
        while (game.menuItem() != 213 || dialog(game)) {
            assertTrue("no end-turn item in state " + game.state() + " at " + game.menuItem() + " dialog " + dialog(game),
                    System.currentTimeMillis() < end);
            if (dialog(game)) game.key(Game.FIRE); // the building question: go on
            Thread.sleep(50);
        }
        choose(game, 213);
    }

    /** Moves the footer menu's cursor down to `item` and chooses it. */
    static void choose(Game game, int item) throws Exception {
        // menuIdle runs before every key, since keys reach the footer only once it has stopped
        // sliding.
        for (int i = 0; i < 8 && game.menuItem() != item; i++) {
            menuIdle(game);
            game.key(Game.DOWN);
        }
        assertEquals(item, game.menuItem());
        menuIdle(game);
        game.key(Game.FIRE);
    }

    /** Keys reach the footer menu only once it has stopped sliding. */
    static void menuIdle(Game game) throws Exception {
        // Waits at most 100 × 20 ms = 2 s, then goes on even if the footer is still sliding.
        for (int i = 0; i < 100 && !game.call("field", "footer", "transitionTicks").equals("0"); i++) Thread.sleep(20);
    }

    /** The cheat entry (menu item 100, state 100): `steps` typed as the dice total. */
    static void cheat(Game game, int steps) throws Exception {
        choose(game, 100);
        game.await(100);
        // A total of 17 is typed as '1' then '7'.
        String digits = String.valueOf(steps);
        for (int i = 0; i < digits.length(); i++) game.key(digits.charAt(i));
        game.key(Game.FIRE);
    }

    /** Rolls (menu item 202) with the die showing `die`. */
    static void roll(Game game, int die) throws Exception {
        game.call("nextDice", die, 1);
        choose(game, 202);
    }

    /**
     * While the human only answers its messages, the computer rolls, buys square 2, wins
     * the auction of square 4 that the human declined, builds on its squares and offers the human
     * a trade for the square it lacks; the human accepts.
     */
    @Test
    public void computerTurns() throws Exception {
        game = newGame();
        // A total of 1 from square 0 reaches the unowned square 1.
        cheat(game, 1);
        fireUntil(game, 12); // square 1, unowned
        choose(game, 207);
        awaitDialog(game);
        game.key(Game.FIRE);
        // Set before endTurn so the computer's coming roll is 2, taking it from square 0 to square
        // 2.
        game.call("nextDice", 2, 1); // the computer's coming roll
        endTurn(game);
        // A key that the computer's turn has no use for changes nothing.
        game.key(Game.LEFT);
        untilMyTurn(game);
        assertEquals(2, game.player(1, "getPosition"));
        assertEquals(1, owner(game, 2)); // bought at its price
        assertEquals(START_CASH - game.session("getPiecePrice", 2), game.funds(1));

        int cash = game.funds(1);
        // From square 1 a total of 3 reaches square 4.
        cheat(game, 3);
        fireUntil(game, 12); // square 4, unowned
        choose(game, 210); // decline: auction
        fireUntil(game, 36);
        choose(game, 551); // the human passes
        fireUntil(game, 13);
        assertEquals(1, owner(game, 4)); // the computer's bid won
        assertTrue(game.funds(1) < cash);

        // The human keeps to squares without owners (jail as a visitor, rest, start) and ends turns.
        int[] next = {6, 11, 20};
        boolean built = false;
        boolean traded = false;
        for (int round = 0; round < 16 && !(built && traded); round++) {
            endTurn(game);
            int[] owners = new int[20];
            for (int s = 0; s < 20; s++) owners[s] = owner(game, s);
            if (untilMyTurn(game, 27) > 0) {
                boolean gained = false;
                // Only a square owned by the human before the computer's turn and by the computer
                // after it counts as handed over.
                for (int s = 0; s < 20; s++) gained |= owners[s] == 0 && owner(game, s) == 1;
                assertTrue("the accepted offer hands the human's square over", gained);
                traded = true;
            }
            for (int s = 0; s < 20; s++) built |= owner(game, s) == 1 && buildings(game, s) > 0;
            int pos = game.player(0, "getPosition");
            int steps = 0;
            // Steps to the first target beyond the current square; e.g. square 4 → 2 to reach 6,
            // square 11 → 9 to reach 20, which is the start.
            for (int i = 0; steps == 0; i++) steps = next[i] > pos ? next[i] - pos : 0;
            // A jailed player gets no cheat entry, so the die is rolled instead; a 2 is not a
            // double.
            if (game.player(0, "isBusy") != 0) roll(game, 2); // sent to jail by a card: no cheat there
            else cheat(game, steps);
            fireUntil(game, 13);
        }
        assertTrue("the computer built", built);
        assertTrue("the computer offered a trade", traded);
    }

    /**
     * The go-to-jail square jails the human; he turns the bail down once (nothing
     * changes), then pays it and rolls on. Later a card he keeps (2) and a go-to-jail card jail
     * him again, and the kept card frees him.
     */
    @Test
    public void jailBailAndKeptCard() throws Exception {
        game = newGame();
        // From square 0 a total of 17 lands on go to jail, which moves the token to square 6.
        cheat(game, 17);
        untilMyTurn(game);
        assertEquals(6, game.player(0, "getPosition"));
        assertEquals(1, game.player(0, "isBusy"));
        choose(game, 217); // pay the bail...
        awaitDialog(game);
        game.key(Game.SOFT_RIGHT); // ...no
        menuIdle(game);
        assertEquals(1, game.player(0, "isBusy"));
        assertEquals(START_CASH, game.funds(0));
        choose(game, 217);
        awaitDialog(game);
        game.key(Game.FIRE);
        menuIdle(game);
        assertEquals(0, game.player(0, "isBusy"));
        assertEquals(START_CASH - 500000, game.funds(0));
        // From the jail square 6 a roll of 5 reaches the rest square 11.
        roll(game, 5); // to the rest square 11
        endTurn(game);
        untilMyTurn(game);

        game.call("nextCard", 2);
        // From square 11 a total of 3 reaches the card square 14.
        cheat(game, 3); // card square 14
        fireUntil(game, 13);
        assertEquals(1, game.player(0, "hasFlag", 2));
        endTurn(game);
        untilMyTurn(game);
        // Card 4 sends to jail from an open card square, card 16 from a locked one.
        game.call("nextCard", game.session("isSlotLockedAt", 3) != 0 ? 16 : 4);
        // From square 14 a total of 9 reaches 23, which is square 3.
        cheat(game, 9); // card square 3
        untilMyTurn(game);
        assertEquals(6, game.player(0, "getPosition"));
        assertEquals(1, game.player(0, "isBusy"));
        choose(game, 216); // use the card
        awaitDialog(game);
        game.key(Game.FIRE);
        menuIdle(game);
        assertEquals(0, game.player(0, "isBusy"));
        assertEquals(0, game.player(0, "hasFlag", 2));
        roll(game, 5);
        fireUntil(game, 13);
        assertEquals(11, game.player(0, "getPosition"));
    }

    /** Three doubles in a row jail the player instead of moving him; a double in jail frees him without bail. */
    @Test
    public void jailByThreeDoublesLeftByDouble() throws Exception {
        game = newGame();
        // The 6 lands on jail as a visitor, and as a double it gives player 0 another roll.
        roll(game, 6); // jail, as a visitor
        endTurn(game); // a double: the same player again
        fireUntil(game, 11);
        roll(game, 6);
        fireUntil(game, 12);
        choose(game, 207); // buy square 12
        endTurn(game);
        fireUntil(game, 11);
        // The third double in a row jails the player instead of moving him from 12 to 18.
        roll(game, 6);
        untilMyTurn(game);
        assertEquals(6, game.player(0, "getPosition"));
        assertEquals(1, game.player(0, "isBusy"));
        int cash = game.funds(0);
        roll(game, 6);
        fireUntil(game, 13);
        assertEquals(12, game.player(0, "getPosition"));
        assertEquals(0, game.player(0, "isBusy"));
        // No bail was taken, so the cash is the same as before the roll.
        assertEquals(cash, game.funds(0));
    }

    /**
     * Without a double the third turn in jail forces the bail and the move. The bail leaves the
     * player in debt, so the rent he then owes reaches its owner as nothing, not as a loss.
     */
    @Test
    public void jailForcedOutAfterThreeTurns() throws Exception {
        game = newGame();
        cheat(game, 17);
        untilMyTurn(game);
        for (int turn = 1; turn <= 2; turn++) {
            // A 2 is not a double, so the player stays on square 6 and the turn goes straight to
            // state 15.
            roll(game, 2);
            fireUntil(game, 15);
            assertEquals(6, game.player(0, "getPosition"));
            choose(game, 213);
            untilMyTurn(game);
        }
        game.call("own", 1, 8);
        game.call("cash", 0, 100000);
        int cash = game.funds(1);
        // On the third turn the forced bail is paid and the move is made, from 6 to the computer's
        // square 8.
        roll(game, 2);
        fireUntil(game, 13);
        assertEquals(8, game.player(0, "getPosition"));
        assertEquals(0, game.player(0, "isBusy"));
        // Funds are 100 000 - 500 000 bail - the value of square 8, the rent; e.g. with a value of
        // 100 000 that is -500 000.
        assertEquals(100000 - 500000 - game.session("getSlotValue", 8), game.funds(0));
        // The owner's cash is unchanged: the indebted player's rent reaches it as nothing.
        assertEquals(cash, game.funds(1));
    }

    /**
     * Landing on a card square draws the card on top of the deck. Card 9 (buy any unowned
     * property for 1 200 000) waits for a square: FIRE on one it cannot take changes nothing, on
     * the free square 4 it buys that square.
     */
    @Test
    public void eventCard() throws Exception {
        game = newGame();
        game.call("nextCard", 9);
        cheat(game, 3);
        fireUntil(game, 17);
        assertEquals(9, game.session("getCurrentEvent", 0));
        // In the pick mode (state 17) the cursor starts on the card square, 3.
        assertEquals("3", game.field("baseIndex"));
        game.key(Game.FIRE); // the card square itself
        assertEquals(17, game.state());
        assertEquals(START_CASH, game.funds(0));
        // RIGHT is pressed at most 10 times to reach square 4.
        for (int i = 0; i < 10 && !game.field("baseIndex").equals("4"); i++) game.key(Game.RIGHT);
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
        fireUntil(game, 13);
        assertEquals(0, owner(game, 4));
        assertEquals(START_CASH - 1200000, game.funds(0));
    }

    /**
     * Cards that move the token: 5 on to the start (salary), 6 back two squares. FIRE while the
     * card square's warning shows skips the warning, and the computer's move after it still ends.
     */
    @Test
    public void cardsMoveTheToken() throws Exception {
        game = newGame();
        game.call("nextCard", 5);
        cheat(game, 3);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms so that the FIRE below lands while the warning is still showing.
        while (game.call("field", "board", "warningTimer").equals("0")) {
            assertTrue("no card square warning", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        game.key(Game.FIRE);
        fireUntil(game, 13);
        assertEquals(0, game.player(0, "getPosition"));
        // Card 5 moves the token to the start, square 0, and pays the salary of 2 000 000.
        assertEquals(START_CASH + 2000000, game.funds(0));
        game.call("nextDice", 2, 1);
        endTurn(game);
        watchComputerTurn(game);
        assertEquals(2, game.player(1, "getPosition"));
        game.call("nextCard", 6);
        // From square 0 a total of 14 reaches card square 14, and card 6 moves the token back to
        // square 12.
        cheat(game, 14); // the computer's first roll cannot have reached 14: still open, variant 0
        fireUntil(game, 12);
        assertEquals(12, game.player(0, "getPosition"));
    }

    /**
     * Cards that move money or locks: 16 takes 500 000 from every other player, 7 locks every
     * card square. A lap over the start onto the locked square 3 then pays the salary once and
     * the locked square's fee once.
     */
    @Test
    public void cardsMoveMoneyAndLocks() throws Exception {
        game = newGame();
        game.call("nextCard", 16);
        cheat(game, 3);
        fireUntil(game, 13);
        // Card 16 takes 500 000 from the one other player and gives it to the drawer.
        assertEquals(START_CASH + 500000, game.funds(0));
        assertEquals(START_CASH - 500000, game.funds(1));
        game.call("nextDice", 4, 1); // the computer to square 4
        endTurn(game);
        untilMyTurn(game);
        game.call("nextCard", 7);
        // From square 3 a total of 11 reaches card square 14.
        cheat(game, 11); // square 14
        fireUntil(game, 13);
        assertEquals(1, game.session("isSlotLockedAt", 3));
        assertEquals(1, game.session("isSlotLockedAt", 14));
        game.call("nextDice", 1, 1); // the computer to 5: square 3 stays locked
        endTurn(game);
        untilMyTurn(game);
        game.call("nextCard", 0);
        int cash = game.funds(0);
        // From square 14 a total of 9 is 23, i.e. square 3, passing the start: +2 000 000 salary
        // and -1 000 000 fee for the locked square.
        cheat(game, 9); // over the start to square 3
        fireUntil(game, 13);
        assertEquals(cash + 2000000 - 1000000, game.funds(0));
        // Card 0, drawn on square 3, is kept as flag 0.
        assertEquals(1, game.player(0, "hasFlag", 0));
    }

    /**
     * Cards that act on a square the player picks, all drawn on square 3: 11 a free building on
     * his own square 1; the computer draws 11 too and builds on its square 2; 13 takes the
     * human's building back and 10 knocks down one of the computer's.
     */
    @Test
    public void cardsOnPickedSquares() throws Exception {
        game = newGame();
        game.call("own", 0, 1);
        game.call("own", 1, 2);
        game.call("nextCard", 11);
        cheat(game, 3);
        pick(game, 1);
        fireUntil(game, 13);
        assertEquals(1, buildings(game, 1));
        game.call("nextDice", 3, 1); // the computer to square 3 as well
        game.call("nextCard", 11);
        endTurn(game);
        untilMyTurn(game);
        assertTrue(buildings(game, 2) > 0);
        game.call("nextCard", 13);
        // A total of 20 is a full lap on the 20-square board, back to square 3.
        cheat(game, 20); // round the board to square 3 again
        pick(game, 1);
        fireUntil(game, 13);
        assertEquals(0, buildings(game, 1));
        endTurn(game);
        untilMyTurn(game);
        game.call("nextCard", 10);
        int built = buildings(game, 2);
        cheat(game, 20);
        pick(game, 2);
        fireUntil(game, 13);
        assertEquals(built - 1, buildings(game, 2));
    }

    /** In the card's pick mode (state 17): the cursor to `square`, FIRE, and yes to the question. */
    static void pick(Game game, int square) throws Exception {
        fireUntil(game, 17);
        int[] keys = {Game.LEFT, Game.RIGHT};
        // The first 20 presses go LEFT and the next 20 go RIGHT (keys[i / 20]), so the square is
        // found whichever side of the cursor it is on.
        for (int i = 0; i < 40 && !game.field("baseIndex").equals(String.valueOf(square)); i++) game.key(keys[i / 20]);
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
    }

    /** Kept cards: 0 shifts a landing one square on, 1 waives one rent. */
    @Test
    public void keptCards() throws Exception {
        game = newGame();
        game.call("nextCard", 0);
        cheat(game, 3);
        fireUntil(game, 13);
        assertEquals(1, game.player(0, "hasFlag", 0));
        endTurn(game);
        untilMyTurn(game);
        // From square 3 a roll of 2 reaches 5. Card 0 shifts the landing on to square 6, which is
        // chosen in state 44.
        roll(game, 2); // to 5; FIRE on the card's question: use it
        fireUntil(game, 44);
        for (int i = 0; i < 10 && !game.field("baseIndex").equals("6"); i++) game.key(Game.RIGHT);
        game.key(Game.FIRE);
        fireUntil(game, 13);
        assertEquals(6, game.player(0, "getPosition"));
        assertEquals(0, game.player(0, "hasFlag", 0));
        endTurn(game);
        untilMyTurn(game);
        game.call("nextCard", 1);
        // From square 6 a total of 8 reaches card square 14, where card 1 is drawn and kept.
        cheat(game, 8); // square 14
        fireUntil(game, 13);
        endTurn(game);
        untilMyTurn(game);
        game.call("own", 1, 16);
        int cash = game.funds(0);
        // From square 14 a total of 2 reaches square 16.
        cheat(game, 2); // the computer's square 16
        awaitDialog(game);
        game.key(Game.FIRE); // waive the rent
        fireUntil(game, 13);
        assertEquals(cash, game.funds(0));
        assertEquals(0, game.player(0, "hasFlag", 1));
    }

    /**
     * The human cannot pay a rent and owns nothing to sell. The turn cannot be ended;
     * bankruptcy is turned down once, then declared: the game ends, the ranking (state 45) puts
     * the computer first, and FIRE returns to the main menu.
     */
    @Test
    public void bankruptcy() throws Exception {
        game = newGame();
        game.call("own", 1, 2);
        // 100 000 is short of the rent for square 2, so the player falls into debt.
        game.call("cash", 0, 100000);
        cheat(game, 2);
        fireUntil(game, 13);
        assertTrue(game.funds(0) < 0);
        choose(game, 218);
        fireUntil(game, 15);
        // Four DOWN presses cover the menu, and the end-turn item 213 is never under the cursor
        // while the player is in debt.
        for (int i = 0; i < 4; i++) {
            assertTrue("no end of turn in debt", game.menuItem() != 213);
            menuIdle(game);
            game.key(Game.DOWN);
        }
        choose(game, 215);
        awaitDialog(game);
        game.key(Game.SOFT_RIGHT); // not yet
        menuIdle(game);
        assertEquals(15, game.state());
        assertTrue(((Boolean) game.call("running")).booleanValue());
        choose(game, 215);
        awaitDialog(game);
        game.key(Game.FIRE);
        game.await(45);
        assertFalse(((Boolean) game.call("running")).booleanValue());
        // playerOrder[0] is the ranking's first place, here the computer (player 1).
        assertEquals(1, ((Integer) game.call("sessionInt", "playerOrder", 0)).intValue());
        game.key(Game.FIRE);
        awaitDialog(game);
        game.key(Game.FIRE);
        game.await(50);
    }

    /** In debt with a square to sell, "raise money" sells it and the turn can end. */
    @Test
    public void debtRaisedBySelling() throws Exception {
        game = newGame();
        game.call("own", 0, 1);
        game.call("own", 1, 2);
        game.call("cash", 0, 100000);
        cheat(game, 2);
        fireUntil(game, 13);
        assertTrue(game.funds(0) < 0);
        choose(game, 218);
        fireUntil(game, 15);
        choose(game, 214);
        awaitDialog(game);
        game.key(Game.FIRE);
        menuIdle(game);
        assertTrue(game.funds(0) >= 0);
        // Selling in debt mortgages square 1, and isSlotLocked reads 1 for it.
        assertEquals(1, game.session("isSlotLocked", 1)); // mortgaged
        choose(game, 213);
        untilMyTurn(game);
    }

    /** The computer that cannot pay goes bankrupt on its own: the game ends, its square goes to its creditor. */
    @Test
    public void computerGoesBankrupt() throws Exception {
        game = newGame();
        game.call("own", 0, 4);
        game.call("own", 1, 1);
        game.call("cash", 1, 1000); // with square 1 sold: 201 000, short of the rent of 240 000
        // Set before endTurn, so the computer rolls 4 from square 0 onto the human's square 4.
        game.call("nextDice", 4, 1);
        cheat(game, 11); // the rest square
        endTurn(game);
        long end = System.currentTimeMillis() + 60000;
        while (game.state() != 45) {
            assertTrue("no game over, state " + game.state(), System.currentTimeMillis() < end);
            if (dialog(game) || game.menuItem() < 0) game.key(Game.FIRE);
            Thread.sleep(50);
        }
        assertFalse(((Boolean) game.call("running")).booleanValue());
        // The human ranks first, and the bankrupt computer's square 1 goes to its creditor, player
        // 0.
        assertEquals(0, ((Integer) game.call("sessionInt", "playerOrder", 0)).intValue());
        assertEquals(0, owner(game, 1));
    }

    static int owner(Game game, int square) throws Exception {
        return game.session("getSlotOwner", square);
    }

    static int buildings(Game game, int square) throws Exception {
        // The building count is the sum of slot stats 0 and 1.
        return game.session("getSlotStat", square, 0)
                + game.session("getSlotStat", square, 1);
    }
}
