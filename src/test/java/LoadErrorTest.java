/*
 * Cuts a valid one-type script image to ten bytes and checks that start leaves a loading-crash
 * message and a game loop still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LoadErrorTest {
    @Test
    public void truncatedScriptShowsLoadingError() throws Exception {
        ScriptImage s = new ScriptImage();
        s.type(0, ScriptImage.OBJECT_SIZE);
        s.startup().op8(120, 1).op(250);
        // valid signature, cut inside the header
        GameHarness.resources("allscripts1.bin", Arrays.copyOf(s.bytes(), 10));
        GameHarness.start();

        assertTrue(GameUtil.showMessage);
        assertTrue(GameUtil.message, GameUtil.message.startsWith("Crash on loading script: "));
        // Gives the loop time to run frames before both are checked.
        Thread.sleep(300);
        assertTrue("game loop still running", CGame.running);
        assertEquals("", MainCanvas.lastErrorStr);
    }
}
