import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MainCanvas.hasScriptFile: a wrong signature or a missing file leaves the scripts off; a file too short to tell is loaded and fails. */
public class ScriptsOffTest {
    @Test
    public void scriptsOffUnlessSignatureMatches() throws Exception {
        GameHarness.resources("allscripts1.bin", new byte[] {'R', 'B', 'I', 'M', 0, 1, 0, 0});
        GameHarness.start();
        Thread.sleep(300);
        assertFalse(GameUtil.scriptsLoaded);
        assertTrue("game loop still running", CGame.running);
        assertFalse(GameUtil.showMessage);

        GameHarness.resources();
        assertFalse(MainCanvas.hasScriptFile());
        GameHarness.resources("allscripts1.bin", new byte[] {'R', 'B'});
        assertTrue(MainCanvas.hasScriptFile());
        assertFalse(InputRecorder.loadScript("allscripts1.bin"));
        assertEquals("Crash on loading script: \njava.io.EOFException", GameUtil.message);
    }
}
