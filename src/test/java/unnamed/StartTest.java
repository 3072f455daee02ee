package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The game starts in its host and reaches the main menu, again with the record store it left. */
public class StartTest {
    @Test
    public void reachesMainMenuTwice() throws Exception {
        // Empties the record store, so this first start finds no saved game, which the cursor
        // check on New game depends on.
        Game.clearStore();
        Game game = Game.start();
        game.toMainMenu();
        assertEquals("1", game.field("menuIndex")); // no saved game: the cursor is on New game
        while (!game.field("menuIndex").equals("3")) game.key(Game.RIGHT);
        game.key(Game.FIRE);
        game.await(57); // options
        game.key(Game.SOFT_RIGHT);
        game.await(50); // leaving the options saved them
        game.stop();
        assertTrue(new File(System.getProperty("user.home"), ".microemulator").exists());
        // This second start reads the record store that the first run wrote on leaving the
        // options.
        game = Game.start();
        game.toMainMenu();
        game.stop();
    }
}
