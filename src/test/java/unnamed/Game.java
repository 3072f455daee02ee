package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ea.sdk.SDKMIDlet;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's loader, as the phone would, and drives it through
 * Probe, which runs inside that loader. Keys go in as the phone's key codes.
 */
final class Game {
    /**
     * These are game keys as the device sends them; digits and the star key are sent as their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8, STAR = 42;
    private final Class<?> probe;

    private Game(Class<?> probe) {
        this.probe = probe;
    }

    /** Starts the game; `jadLines` are extra descriptor lines such as "Cheat: 1". */
    static Game start(String... jadLines) throws Exception {
        // These are the main and test class directories, and both go on the emulated MIDlet's
        // class path.
        File classes = new File(SDKMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File tests = new File(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The descriptor is rewritten beside the test classes on every start.
        File jad = new File(tests, "game.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Board Game\nMIDlet-Vendor: EA\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Board Game,,com.ea.sdk.SDKMIDlet\n");
        for (String line : jadLines) w.write(line + "\n");
        w.close();
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                "--appclasspath", classes + File.pathSeparator + tests, "com.ea.sdk.SDKMIDlet",
                "--propertiesjad", jad.getPath()});
        // Probe is loaded through the MIDlet's own loader so it sees the running game's classes
        // and statics, not copies in the test loader.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return new Game(loader.loadClass("unnamed.Probe"));
    }

    /** A fresh record store for the next start. */
    static void clearStore() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles is null for a plain file or a missing directory; children go first so each
        // directory is empty when it is deleted.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : probe.getMethods()) {
            // Methods are matched by name and argument count only and invoked as static; the first
            // method of that arity wins.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return ((Integer) call("state")).intValue();
    }

    String field(String name) throws Exception {
        return (String) call("field", name);
    }

    /** The footer menu's action id under its cursor, or -1 while it is closed or sliding. */
    int menuItem() throws Exception {
        return ((Integer) call("menuItem")).intValue();
    }

    /** The player whose turn it is. */
    int current() throws Exception {
        return ((Integer) call("current")).intValue();
    }

    int funds(int player) throws Exception {
        return ((Integer) call("funds", player)).intValue();
    }

    /** A Player query by name with up to one int argument, e.g. player(0, "getPosition"); true = 1. */
    int player(int player, String query, int... arg) throws Exception {
        return ((Integer) (arg.length == 0 ? call("player", player, query) : call("player", player, query, arg[0]))).intValue();
    }

    /** A static SessionState query by name with up to two int arguments; true = 1. */
    int session(String query, int a, int... b) throws Exception {
        return ((Integer) call("session", query, a, b.length == 0 ? 0 : b[0])).intValue();
    }

    /** Waits for the board to reach `state`; fails with the game's error text if it fails first. */
    void await(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int now;
        while ((now = state()) != state) {
            // -2 is the game's error state.
            if (now == -2) fail("game error: " + call("error"));
            // After 20 seconds, assertEquals fails and reports the expected state and the one
            // reached.
            if (System.currentTimeMillis() > end) assertEquals("state", state, now);
            Thread.sleep(20);
        }
        Thread.sleep(150); // the 100 ms key cooldown every state entry sets
    }

    /** A key press and release, as a player's tap. */
    void key(int code) throws Exception {
        call("press", code);
        Thread.sleep(80);
        call("release", code);
        Thread.sleep(120);
    }

    /** From a new start to the main menu: the sound question answered with FIRE. */
    void toMainMenu() throws Exception {
        // 49 is the sound question and 50 the main menu.
        await(49);
        // On a busy machine a tap can land before the dialog takes keys: tap until it answers.
        long end = System.currentTimeMillis() + 20000;
        while (state() == 49 && System.currentTimeMillis() < end) {
            key(FIRE);
            Thread.sleep(300);
        }
        await(50);
    }

    void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Throwable ignored) {
            // the MIDlet is gone either way
        }
    }
}
