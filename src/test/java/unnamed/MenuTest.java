/*
 * Drives the running MIDlet through the screens around play, using the Game harness to press keys,
 * read fields and put or read records. Shared helpers move the main menu's cursor, pick footer
 * menu items, poll a field until it has a value, and open the pause menu. game() builds the usual
 * starting point: a cleared store, hints switched off in the options, and a new game that has
 * reached state 11. Each test then saves, restarts, toggles options or exits, and checks either
 * the records written to the store or the state after a new start().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.After;
import org.junit.Test;

/** Around the game: pause menu, save and continue, options, help, about, more games, exit, app pause. */
public class MenuTest {
    /**
     * These record names go to the harness's putRecord and record calls, which plant or read back
     * the saved game and the settings.
     */
    static final String SAVE = "savegamemub.dat", SETTINGS = "settings.dat";

    /** Moves the main menu's cursor right to entry `index` and chooses it. */
    static void menu(Game g, int index) throws Exception {
        // The cursor wraps around, as recordsOfAnotherVersionAreIgnored shows when LEFT goes from
        // entry 1 to entry 6, so ten presses are enough to pass through every entry from 0 to 6
        // whatever the starting point.
        for (int i = 0; i < 10 && !g.field("menuIndex").equals(String.valueOf(index)); i++) g.key(Game.RIGHT);
        g.key(Game.FIRE);
    }

    /** Waits for the footer menu to open and stop sliding. */
    static void awaitMenu(Game g) throws Exception {
        // Polls for at most 100 × 50 ms: there must be a menu item and the footer's
        // transitionTicks must be 0, because keys pressed while the footer is still sliding may
        // not reach its items.
        for (int i = 0; i < 100 && (g.menuItem() == -1 || !g.call("field", "footer", "transitionTicks").equals("0")); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the footer menu, moves its cursor down to `item` and chooses it. */
    static void choose(Game g, int item) throws Exception {
        awaitMenu(g);
        for (int i = 0; i < 40 && g.menuItem() != item; i++) g.key(Game.DOWN);
        g.key(Game.FIRE);
    }

    /**
     * Polls every 50 ms for up to 10 s, then asserts with the field name as the message, so a
     * timeout shows which field never reached its value.
     */
    static void until(Game g, String field, String value) throws Exception {
        for (int i = 0; i < 200 && !g.field(field).equals(value); i++) Thread.sleep(50);
        assertEquals(field, value, g.field(field));
    }

    private static Game current;

    static Game start() throws Exception {
        return current = Game.start();
    }

    @After
    public void stop() {
        current.stop(); // also after a failure, so the next start is clean
    }

    /** With hints turned off in the options, a new game of a human (moving first) against a computer. */
    static Game game() throws Exception {
        // Clearing the store first removes any saved game or settings, so the main menu opens
        // without Continue and every option starts at its default.
        Game.clearStore();
        Game g = start();
        g.toMainMenu();
        menu(g, 3);
        g.await(57);
        choose(g, 1015); // hints off
        g.key(Game.SOFT_RIGHT);
        g.await(50);
        menu(g, 1);
        g.await(51);
        g.key(Game.FIRE);
        g.await(53);
        // The seed is set while state 53 is still shown, before the key that leaves it.
        g.call("seed", 1); // the first-player roll goes to seat 0, the human
        g.key(Game.SOFT_LEFT);
        g.await(54);
        // Seat order is announced in a dialog, which must be confirmed before the first turn,
        // state 11, begins.
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(11);
        return g;
    }

    static void pause(Game g) throws Exception {
        g.key(Game.SOFT_RIGHT);
        until(g, "menuOpen", "true");
    }

    @Test
    public void pauseMenu() throws Exception {
        Game g = game();
        // Starts with an empty save record; the null check after the "no" answer shows that
        // answering no did not save the game.
        g.call("putRecord", SAVE, new byte[0]);
        pause(g);
        choose(g, 200); // resume
        until(g, "menuOpen", "false");
        assertEquals(11, g.state());
        // Pairs of pause-menu action code and the state it opens: 1006 opens the options (57),
        // 1007 the help (55) and 1008 the about page (56), the same states the main menu reaches.
        int[][] pages = {{1006, 57}, {1007, 55}, {1008, 56}};
        for (int[] page : pages) {
            pause(g);
            choose(g, page[0]);
            g.await(page[1]);
            g.key(Game.SOFT_RIGHT);
            g.await(11);
            assertEquals("back in the pause menu", "true", g.field("menuOpen"));
            g.key(Game.SOFT_RIGHT); // and out of it
            until(g, "menuOpen", "false");
        }
        pause(g);
        choose(g, 201);
        until(g, "dialogOpen", "true");
        g.key(Game.SOFT_RIGHT); // "no": the game stays, unsaved
        until(g, "dialogOpen", "false");
        assertEquals(11, g.state());
        assertNull("not saved", g.call("record", SAVE));
        choose(g, 201);
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(50);
        byte[] saved = (byte[]) g.call("record", SAVE);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        // The save starts with a fixed header int followed by the int 164;
        // recordsOfAnotherVersionAreIgnored writes 163 there, and that save is not offered.
        assertEquals(0x4D554247, in.readInt());
        assertEquals(164, in.readInt());
        assertEquals("saved as a running game", 1, saved[saved.length - 1]);
        assertEquals("menu offers Continue", "0", g.field("menuIndex"));
    }

    @Test
    public void continueAfterRestart() throws Exception {
        Game g = game();
        g.call("nextDice", 2, 1);
        choose(g, 202); // roll: one die on this board, 2 -> square 2
        // Waits with no time limit for state 12, the offer to buy, confirming every dialog that
        // appears during the move.
        while (g.state() != 12) {
            if (g.field("dialogOpen").equals("true")) g.key(Game.FIRE);
            Thread.sleep(50);
        }
        choose(g, 207); // buy
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(13);
        g.call("own", 0, 1); // the rest of the colour group, as if traded
        g.call("own", 0, 4);
        choose(g, 204); // browse: the cursor starts on the player's square
        g.await(17);
        g.key(Game.FIRE);
        g.await(18);
        // Builds on the square under the browse cursor: two UP presses choose the level, and FIRE
        // plus the dialog confirm it, so square 2 ends up with a stat total of 2.
        choose(g, 600); // build
        g.await(19);
        g.key(Game.UP);
        g.key(Game.UP);
        g.key(Game.FIRE);
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(17);
        g.key(Game.SOFT_RIGHT);
        g.await(13);
        assertEquals(2, g.session("getSlotStatTotal", 2));
        // Seat 0 has 8 000 000 after buying and building, while seat 1 still has 10 000 000; both
        // figures are checked again after the restart.
        assertEquals(8000000, g.funds(0));
        pause(g);
        choose(g, 201);
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(50);
        g.stop();

        g = start();
        g.toMainMenu();
        assertEquals("Continue offered", "0", g.field("menuIndex"));
        // A running game is saved, so New Game first asks whether to drop it; answering no keeps
        // state 50, and running stays true.
        menu(g, 1); // new game: asks first
        until(g, "dialogOpen", "true");
        g.key(Game.SOFT_RIGHT); // no
        until(g, "dialogOpen", "false");
        assertEquals(50, g.state());
        assertEquals(Boolean.TRUE, g.call("running"));
        // From New Game, LEFT moves to Continue (entry 0); Continue restores the saved state 13,
        // not the start of the turn.
        g.key(Game.LEFT);
        g.key(Game.FIRE); // Continue
        g.await(13);
        assertEquals(2, g.session("getPlayerCount", 0));
        assertEquals(0, g.current());
        assertEquals(8000000, g.funds(0));
        assertEquals(10000000, g.funds(1));
        // Squares 1, 2 and 4 were given to seat 0 with own before the save, so they show that
        // ownership set through the harness is also stored; the unowned square 7 stays -1.
        for (int slot : new int[] {1, 2, 4}) assertEquals(0, g.session("getSlotOwner", slot));
        assertEquals(-1, g.session("getSlotOwner", 7));
        assertEquals(2, g.session("getSlotStatTotal", 2));
        assertEquals(2, g.player(0, "getPosition"));

        g.call("nextDice", 1, 2); // the turn goes on: the computer rolls with animations on, 1 -> square 1
        PlayTest.endTurn(g);
        RulesTest.watchComputerTurn(g);
        assertEquals(11, g.state());
        assertEquals("the computer moved", 1, g.player(1, "getPosition"));
        awaitMenu(g);

        pause(g); // and a new game after all: asked, then started
        choose(g, 201);
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(50);
        menu(g, 1);
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        g.await(51);
        // Confirming New Game drops the saved game, so running is false once the board choice (51)
        // is shown.
        assertEquals(Boolean.FALSE, g.call("running"));
    }

    @Test
    public void optionsSavedAndInForceAfterRestart() throws Exception {
        Game.clearStore();
        Game g = start();
        g.toMainMenu();
        menu(g, 3);
        g.await(57);
        // All four options default to on, so choosing items 1013 to 1016 once switches each of
        // them off.
        for (int item = 1013; item <= 1016; item++) choose(g, item);
        for (int i = 0; i < 4; i++) assertFalse("option " + i, (Boolean) g.call("option", i));
        assertNull("saved only when leaving", g.call("record", SETTINGS));
        g.key(Game.SOFT_RIGHT);
        g.await(50);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) g.call("record", SETTINGS)));
        // The settings record is a fixed int, the version 6 and one boolean per option;
        // recordsOfAnotherVersionAreIgnored shows that a record with version 5 is rejected.
        assertEquals(21074, in.readInt());
        assertEquals(6, in.readInt());
        for (int i = 0; i < 4; i++) assertFalse("saved option " + i, in.readBoolean());
        g.stop();

        g = start();
        // A restart still asks the sound question (state 49) even with settings stored; SOFT_RIGHT
        // answers it before the options are checked.
        g.await(49);
        g.key(Game.SOFT_RIGHT); // sound: no
        g.await(50);
        for (int i = 0; i < 4; i++) assertFalse("option " + i + " after restart", (Boolean) g.call("option", i));
        menu(g, 1);
        g.await(51);
        // Gives a hint time to appear at the board choice, so that a false alertShown means hints
        // are really off.
        Thread.sleep(300);
        assertEquals("hints off: none shown", "false", g.field("alertShown"));
    }

    @Test
    public void helpTopicsScrollAndAbout() throws Exception {
        Game.clearStore();
        Game g = start();
        g.toMainMenu();
        menu(g, 4);
        g.await(55);
        // The first four characters of dayLabel identify the help topic; RIGHT and LEFT change the
        // topic, and the two LEFT presses show that topics also move backwards.
        assertEquals("T290", g.field("dayLabel").substring(0, 4));
        g.key(Game.RIGHT);
        assertEquals("T296", g.field("dayLabel").substring(0, 4));
        g.key(Game.LEFT);
        g.key(Game.LEFT);
        assertEquals("T291", g.field("dayLabel").substring(0, 4));
        g.key(Game.UP); // already at the top
        // topLine is the help text's first visible line: UP at the top leaves it at 0, and each
        // DOWN or UP moves it by one.
        assertEquals("0", g.call("field", "actionPanel", "topLine"));
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        assertEquals("2", g.call("field", "actionPanel", "topLine"));
        g.key(Game.UP);
        assertEquals("1", g.call("field", "actionPanel", "topLine"));
        g.key(Game.SOFT_RIGHT);
        g.await(50);
        menu(g, 5);
        g.await(56);
        assertEquals("the descriptor's MIDlet-Version", "T304 1.0.0", g.field("dayLabel"));
        g.key(Game.SOFT_RIGHT);
        g.await(50);
    }

    @Test
    public void moreGames() throws Exception {
        Game.clearStore();
        Game g = start();
        g.toMainMenu();
        g.key(Game.RIGHT);
        assertEquals("the page is offered", "2", g.field("menuIndex"));
        g.key(Game.FIRE);
        g.await(58);
        assertEquals("true", g.call("moreGames", "open"));
        // The list stops at both ends: UP on entry 0 stays at 0, and three DOWN presses stop at
        // entry 2, which shows that there are three entries.
        g.key(Game.UP); // already on the first entry
        assertEquals("0", g.call("moreGames", "selected"));
        for (int i = 0; i < 3; i++) g.key(Game.DOWN);
        assertEquals("three entries", "2", g.call("moreGames", "selected"));
        g.key(Game.SOFT_RIGHT);
        g.await(50);
        // Leaving the page keeps the main menu's cursor on the entry that opened it.
        assertEquals("2", g.field("menuIndex"));
    }

    @Test
    public void exitAsksThenEnds() throws Exception {
        Game.clearStore();
        Game g = start();
        g.toMainMenu();
        menu(g, 6);
        until(g, "dialogOpen", "true");
        g.key(Game.SOFT_RIGHT); // no
        until(g, "dialogOpen", "false");
        assertEquals(50, g.state());
        assertEquals(Boolean.FALSE, g.call("ended"));
        g.key(Game.SOFT_RIGHT); // back from the main menu asks the same
        until(g, "dialogOpen", "true");
        g.key(Game.FIRE);
        for (int i = 0; i < 100 && !((Boolean) g.call("ended")).booleanValue(); i++) Thread.sleep(50);
        assertEquals(Boolean.TRUE, g.call("ended"));
        // Once the game has ended, the emulator's current MIDlet is no longer the game's MIDlet
        // class.
        assertFalse("MIDlet destroyed", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.ea.sdk.SDKMIDlet"));
    }

    @Test
    public void recordsOfAnotherVersionAreIgnored() throws Exception {
        Game.clearStore();
        Game g = start();
        g.toMainMenu();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(21074);
        // Written like a real settings record but with version 5, and with an extra int after the
        // four booleans.
        out.writeInt(5); // settings of another version, every option off
        for (int i = 0; i < 4; i++) out.writeBoolean(false);
        out.writeInt(-1);
        g.call("putRecord", SETTINGS, bytes.toByteArray());
        // The same header as a real save, with version 163 instead of 164 and a final running flag
        // of 1.
        g.call("putRecord", SAVE, new byte[] {0x4D, 0x55, 0x42, 0x47, 0, 0, 0, (byte) 163, 1});
        g.stop();
        g = start();
        g.toMainMenu();
        // Both records are ignored: every option stays at its default of true, and the cursor
        // starts on New Game (1) because Continue is not offered.
        for (int i = 0; i < 4; i++) assertTrue("default option " + i, (Boolean) g.call("option", i));
        assertEquals("no Continue", "1", g.field("menuIndex"));
        g.key(Game.LEFT); // Continue is skipped
        assertEquals("6", g.field("menuIndex"));
    }

    @Test
    public void foregroundPausesAndResumes() throws Exception {
        Game g = game();
        // LEFT is pressed and not released, so heldKeys is nonzero before the game loses the
        // foreground.
        g.call("press", Game.LEFT); // held as the phone leaves the foreground
        Thread.sleep(100);
        assertTrue(((Integer) g.call("heldKeys")).intValue() != 0);
        g.call("foreground", true);
        until(g, "menuOpen", "true"); // the pause menu is up
        g.call("foreground", false);
        // Leaving the foreground clears the held keys, so the later release of LEFT neither moves
        // the cursor nor closes the pause menu.
        assertEquals(0, ((Integer) g.call("heldKeys")).intValue());
        g.call("release", Game.LEFT);
        Thread.sleep(300);
        assertEquals(11, g.state());
        assertEquals("the pause menu waits", "true", g.field("menuOpen"));
        choose(g, 200);
        until(g, "menuOpen", "false");
    }
}
