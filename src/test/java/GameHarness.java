import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real CGame in MicroEmulator's headless launcher inside the test JVM. The runtime is all
 * static state and the emulator starts once per JVM, so surefire forks a fresh JVM for each test
 * class; the game folder target/game is on the test class path (pom.xml).
 */
class GameHarness {
    static final File GAME = new File(System.getProperty("game.dir", "target/game"));

    /** Empties the game folder and writes the resources given as name, bytes, name, bytes, ... */
    static void resources(Object... nameAndBytes) throws IOException {
        GAME.mkdirs();
        for (File f : GAME.listFiles())
            f.delete();
        for (int i = 0; i < nameAndBytes.length; i += 2) {
            FileOutputStream out = new FileOutputStream(new File(GAME, (String) nameAndBytes[i]));
            out.write((byte[]) nameAndBytes[i + 1]);
            out.close();
        }
    }

    /** Starts CGame (Headless adds --rms memory itself) and waits until MainCanvas.initGame has run. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "CGame"});
        waitFor("initGame to finish", () -> MainCanvas.LAST_EVENT_TIME != 0, 20000);
    }

    /**
     * Starts CGame as Headless.main does, running beforeMidlet once the emulator (with in-memory
     * record stores) is up and before CGame is built: a device whose record stores hold data.
     */
    static void start(Runnable beforeMidlet) throws ReflectiveOperationException {
        System.setProperty("java.awt.headless", "true");
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "CGame")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        beforeMidlet.run();
        emulator.initMIDlet(true);
        waitFor("initGame to finish", () -> MainCanvas.LAST_EVENT_TIME != 0, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The pixels the canvas shows now: its GameCanvas buffer, which flushGraphics puts on the display. */
    static BufferedImage screen() {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            return (BufferedImage) ((J2SEMutableImage) f.get(CGame.canvas)).getImage();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
                    n++;
        return n;
    }
}
